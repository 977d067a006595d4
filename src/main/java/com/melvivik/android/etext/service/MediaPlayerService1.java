/*
 * Plays one audio source at a time in a bound service that, on API 26 and above, runs in the
 * foreground with a notification from the moment it is created. Clients get the instance through
 * MediaPlayerBinder1 and call playAudio, which first tears down any previous player and progress
 * task, then sets the data source, prepares asynchronously, and seeks and starts once prepared. A
 * MediaPlayerProgressTask polls position and duration on a pool thread and delivers them to the
 * listener on the main thread, reading the shared volatile mediaPlayer field and the paused flag
 * through isPlayingOrPaused. stopAudio is the single teardown path: pause, resume and seekTo act
 * on whatever player it has not yet released.
 */
package com.melvivik.android.etext.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

import java.io.IOException;

public class MediaPlayerService1 extends Service {

    private static final String TAG = "MediaPlayerService1";


    /**
     * Returns this same instance to bound clients, so they call its public methods directly.
     */
    private final IBinder binder = new MediaPlayerBinder1();

    private boolean started = false;
    /**
     * Set only by a successful pause and cleared by resume and stopAudio; isPlayingOrPaused needs
     * it because isPlaying reports false while paused.
     */
    private boolean paused = false;

    /**
     * Replaced by playAudio and setMediaPlayerProgressListener, and read at callback time by the
     * task and completion listener, so the current listener receives each callback.
     */
    private MediaPlayerProgressListener1 onMediaPlayerProgress;

    /**
     * At most one task is referenced; stopProgressTask cancels and drops it before playAudio
     * creates the next.
     */
    private AsyncTask<Void, MediaPlayerProgress, Void> progressTask;

    // Volatile: the progress task polls it from its own thread.
    private volatile MediaPlayer mediaPlayer;


    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground at creation is what keeps the service running while playing on
        // API 26 and above.
        showNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
        }
        return START_NOT_STICKY;
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notiBar = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_KEEP_ALIVE_SERVICE");
            notiBar.setContentTitle(getString(R.string.media_player1_service_title));
            notiBar.setContentText(getString(R.string.media_player1_service_description));
            notiBar.setSmallIcon(R.drawable.pearson);
            // startForeground requires a non-zero notification id.
            startForeground(3, notiBar.build());
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        closeNotifications();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAudio();
        closeNotifications();

    }

    private void closeNotifications() {
        stopProgressTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            Log.d(TAG, "Keep alive Service Destroyed");
            stopSelf();
        }
    }

    public void stopAudio() {
        // Cleared first so isPlayingOrPaused is false from here on, even before the player is
        // nulled.
        paused = false;

        if (mediaPlayer != null) {
            try {
                // Detaching the prepared listener keeps a still-pending prepareAsync from calling
                // start on a player being torn down.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.d(TAG, "(stop) media player was in an illegal state, presumably in the southeast");
            }

            // Release sits outside the try so it runs even when stop threw; nulling the field
            // makes every other method treat the service as idle.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        stopProgressTask();
    }

    private void stopProgressTask() {
        if (progressTask != null) {
            // cancel(false) does not interrupt the thread; the loop notices isCancelled within one
            // 100 ms sleep, and onCancelled then posts the (0, 0) reset.
            progressTask.cancel(false);
            progressTask = null;
        }
    }

    /**
     * Returns true only when the player was playing and pause succeeded, and only then sets
     * paused.
     */
    public boolean pause() {
        boolean didPause = false;

        if (isPlayingAudio()) {
            try {
                mediaPlayer.pause();
                didPause = true;
                paused = true;
            } catch (IllegalStateException e) {
                Log.d(TAG, "(pause) media player was in an illegal state, presumably in the southeast");
            }
        }

        return didPause;
    }

    public boolean resume() {
        boolean didResume = false;

        // paused is cleared even when nothing is started; resume returns true whenever a player
        // exists that is not currently playing.
        paused = false;

        if (mediaPlayer != null && !isPlayingAudio()) {
            mediaPlayer.start();
            didResume = true;
        }

        return didResume;
    }

    /**
     * Takes a position in milliseconds, as MediaPlayer.seekTo does; with no player it does
     * nothing.
     */
    public void seekTo(int progress) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(progress);
            } catch(IllegalStateException e) {
                Log.d(TAG, "(seekTo) media player was in an illegal state, presumably in the southeast");
            }
        }
    }

    /**
     * Any IllegalStateException from isPlaying is reported as not playing.
     */
    public boolean isPlayingAudio() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Log.d(TAG, "(isPlaying) media player was in an illegal state, presumably in the southeast");
            return false;
        }
    }

    public boolean isPlayingOrPaused() {
        try {
            return mediaPlayer != null && (mediaPlayer.isPlaying() || paused);
        } catch (IllegalStateException e) {
            Log.d(TAG, "(isPlayingOrPaused) media player was in an illegal state, presumably in the southeast");
            return false;
        }
    }

    /**
     * -1 marks no active playback; for example, after pausing twelve seconds in it returns 12000.
     */
    public int getCurrentPosition() {
        if (isPlayingOrPaused()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }

    /**
     * Swapping the listener does not start a progress task, so if playAudio ran without one, only
     * the completion callback reaches it.
     */
    public void setMediaPlayerProgressListener(MediaPlayerProgressListener1 listener) {
        onMediaPlayerProgress = listener;
    }


    /**
     * A null or empty data source returns before stopAudio, leaving current playback untouched;
     * callbackArg is handed back in onMediaPlayerCompleted, and seekToMillis is applied once the
     * player is prepared.
     */
    public void playAudio(String dataSource,
                          final MediaPlayerProgressListener1 listener,
                          final Object callbackArg,
                          final int seekToMillis) {

        if (TextUtils.isEmpty(dataSource)) {
            Log.e(TAG, "Empty audio url, exiting call to playAudio()");
            return;
        }

        // Releases the previous player and cancels its task before anything new is created.
        stopAudio();

        onMediaPlayerProgress = listener;

        if (onMediaPlayerProgress != null) {
            progressTask = new MediaPlayerProgressTask();
            // THREAD_POOL_EXECUTOR keeps the endless polling loop from blocking other AsyncTasks
            // on the default serial executor.
            progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The task may already be polling; it sees either null or this new player, and
        // isPlayingOrPaused stays false until playback starts.
        mediaPlayer = new MediaPlayer();

        try {

            if (dataSource.startsWith("/data")) {
                Uri uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities)), dataSource);
                // Above KITKAT the URI built with the second authority resource replaces the first
                // one.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities1)), dataSource);
                }
                mediaPlayer.setDataSource(this, uri);
            }
            else {
                mediaPlayer.setDataSource(dataSource);
            }

        } catch (IOException e) {
            // The player and progress task are released; the listener receives the (0, 0) reset.
            Log.e(TAG, "Error setting data source.", e);
            stopAudio();
            return;
        }

        try {
            // The task is stopped before the callback, so the listener sees completion first and
            // the posted (0, 0) reset after it.
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                if (onMediaPlayerProgress != null) {
                    stopProgressTask();
                    onMediaPlayerProgress.onMediaPlayerCompleted(callbackArg);
                }
            });

            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                // Seeking before start makes playback begin at the offset, e.g. 30000 starts at
                // thirty seconds; zero or negative starts at the beginning.
                if (seekToMillis > 0) {
                    try {
                        mediaPlayer.seekTo(seekToMillis);
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "(playAudio) illegal state exception in media player");
                    }
                }

                mediaPlayer.start();
            });

            // Returns at once; on the exceptions below, the player and progress task stay in place
            // until the next stopAudio.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "MediaPlayer failed due to IllegalArgumentException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d(TAG, "MediaPlayer failed due to IllegalStateException");
            e.printStackTrace();
        }
    }

    /**
     * Progress arrives as position and duration in milliseconds, plus a (0, 0) reset after the
     * task is cancelled; completion passes back the callbackArg given to playAudio.
     */
    public interface MediaPlayerProgressListener1 {
        void onMediaPlayerProgress(int progress, int total);
        void onMediaPlayerCompleted(Object callbackArg);
    }

    /**
     * Polls the player ten times a second until it is cancelled or the player throws.
     */
    private class MediaPlayerProgressTask extends AsyncTask<Void, MediaPlayerProgress, Void> {

        @Override
        protected Void doInBackground(Void... voidArgs) {
            // progress starts at 0
            MediaPlayerProgress progress = new MediaPlayerProgress();

            while (!isCancelled()) {
                // Reading the field once per pass avoids a null between check and use; a player
                // released meanwhile throws IllegalStateException, which ends the loop.
                MediaPlayer player = mediaPlayer;
                if (player != null && isPlayingOrPaused()) {
                    try {
                        progress.position = player.getCurrentPosition();
                        progress.total = player.getDuration();

                        // A zero position, such as just after start, is skipped, so only
                        // onCancelled sends a zero position.
                        if (progress.position != 0) {
                            // The same object is published on every pass, so by the time
                            // onProgressUpdate reads it on the main thread it may hold a later
                            // poll's values.
                            this.publishProgress(progress);
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Could not get media player progress; quitting progress task: ", e);
                        break;
                    }
                }
                // A tenth of a second between polls, so the UI thread is not flooded with updates.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends polling just as cancellation does.
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Runs on the main thread after doInBackground returns, in place of onPostExecute,
            // whenever cancel was called.
            super.onCancelled(aVoid);
            // reset the listener's progress once the task is cancelled
            if (onMediaPlayerProgress != null) {
                onMediaPlayerProgress.onMediaPlayerProgress(0, 0);
            }
        }

        @Override
        protected void onProgressUpdate(MediaPlayerProgress... values) {
            // publishProgress is called with a single value, so only the first element is used.
            MediaPlayerProgress progress = values[0];
            if (onMediaPlayerProgress != null) {
                onMediaPlayerProgress.onMediaPlayerProgress(progress.position, progress.total);
            }
        }

    }


    private class MediaPlayerProgress  {
        int position;
        int total;
    }

    public class MediaPlayerBinder1 extends Binder {
        public MediaPlayerService1 getService() {
            return MediaPlayerService1.this;
        }
    }

}
