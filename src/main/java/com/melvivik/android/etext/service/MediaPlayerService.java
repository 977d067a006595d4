/*
 * Plays one audio stream at a time for bound clients, which reach the service through the binder's
 * getService. playAudio stops any earlier playback, starts a progress task when a listener is
 * given, sets the data source from a URL or a local "/data" path, and prepares asynchronously,
 * starting playback (after an optional seek) once prepared. The progress task polls the player
 * every 100 ms on a pool thread and reports position and duration on the UI thread, and reports
 * (0,0) when cancelled. Pause, resume, seek and the state queries catch IllegalStateException from
 * the player. On Android 8 and above the service runs in the foreground.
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

public class MediaPlayerService extends Service {

    private final IBinder binder = new MediaPlayerBinder();

    private boolean started = false;

    // Volatile: the progress task polls it from its own thread.
    private volatile MediaPlayer mediaPlayer;

    /**
     * Replaced on each playAudio; stays null when no listener was passed.
     */
    private AsyncTask<Void, MediaPlayerProgress, Void> progressTask;

    /**
     * Read by the completion callback and by the task's UI-thread callbacks.
     */
    private MediaPlayerProgressListener onMediaPlayerProgress;

    /** Set to true when audio is paused */
    private boolean paused = false;

    @Override
    public void onCreate() {
        super.onCreate();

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
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // show that we're doing an important background task as required by Android 8

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_KEEP_ALIVE_SERVICE");
            builder.setContentTitle(getString(R.string.media_player_service_title));
            builder.setContentText(getString(R.string.media_player_service_description));
            builder.setSmallIcon(R.drawable.pearson);

            // Notification id 2 keeps it separate from the keep-alive service's id 1, although
            // both use the same channel id string.
            startForeground(2, builder.build());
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

        // stopAudio also stops the progress task, so the stopProgressTask call inside
        // closeNotifications is then a no-op.
        stopAudio();
        closeNotifications();
    }

    private void closeNotifications() {
        stopProgressTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            Log.d("MediaPlayerService", "Keep alive Service Destroyed");

            stopSelf();
        }
    }

    /**
     * Stops playing audio, if it is playing.
     */
    public void stopAudio() {
        // no longer paused
        paused = false;

        // stop media player
        if (mediaPlayer != null) {
            // stop
            try {
                // Clearing the prepared listener keeps the callback set by playAudio from calling
                // start() on this player.
                mediaPlayer.setOnPreparedListener(null);
                // stop can throw in some player states; the catch lets release still run.
                mediaPlayer.stop();
            } catch (IllegalStateException illegalStateException) {
                // presumably, in the southeast
                Log.d("MediaPlayerService", "(stop) media player was in an illegal state, presumably in the southeast");
            }

            // release
            mediaPlayer.release();
            // A null player is what every query and the progress loop treat as "nothing loaded".
            mediaPlayer = null;
        }

        // stop task
        stopProgressTask();
    }

    private void stopProgressTask() {
        if (progressTask != null) {
            // cancel(false) does not interrupt the sleep; the loop exits at its next isCancelled
            // check, within about 100 ms, and onCancelled then sends (0,0).
            progressTask.cancel(false);
            // Nulling makes repeated calls no-ops.
            progressTask = null;
        }
    }

    /**
     * Pauses audio, if it is playing.
     *
     * @return Whether audio was paused.
     */
    public boolean pause() {
        // Only a player that is actually playing is paused; a preparing or already paused one
        // returns false.
        if (isPlayingAudio()) {
            try {
                mediaPlayer.pause();
                // The flag lets isPlayingOrPaused and getCurrentPosition keep reporting while
                // playback is halted.
                paused = true;
                return true;

            } catch (IllegalStateException illegalStateException) {
                // presumably, in the southeast
                Log.d("MediaPlayerService", "(pause) media player was in an illegal state, presumably in the southeast");
                return false;
            }
        }
        return false;
    }

    /**
     * Resumes audio, if audio was playing (paused).
     *
     * @return Whether audio was resumed.
     */
    public boolean resume() {
        // Cleared unconditionally, even when nothing gets resumed.
        paused = false;

        boolean didResume = false;
        // Any existing player that is not playing is started, not only one halted through pause().
        if (mediaPlayer != null && !isPlayingAudio()) {
            mediaPlayer.start();
            didResume = true;
        }
        return didResume;
    }

    /**
     * Seeks to a position in the audio
     */
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            try {
                // The position is in milliseconds, as MediaPlayer.seekTo(int) takes it.
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException illegalStateException) {
                // presumably, in the southeast
                Log.d("MediaPlayerService", "(seekTo) media player was in an illegal state, presumably in the southeast");
            }
        }
    }

    public void playAudio(String audioUrl, MediaPlayerProgressListener onMediaPlayerProgress) {
        // A null completion token and a start of 0 mean no seek happens before playback.
        playAudio(audioUrl, onMediaPlayerProgress, null, 0);
    }

    /**
     * Whether audio is currently playing.
     */
    public boolean isPlayingAudio() {
        try {
            return (mediaPlayer != null && mediaPlayer.isPlaying());
        } catch (IllegalStateException illegalStateException) {
            // presumably, in the southeast
            Log.d("MediaPlayerService", "(isPlaying) media player was in an illegal state, presumably in the southeast");
            return false;
        }
    }

    public boolean isPlayingOrPaused() {
        try {
            // paused covers the halted state in which isPlaying reports false.
            return (mediaPlayer != null && (mediaPlayer.isPlaying() || paused));
        } catch (IllegalStateException illegalStateException) {
            // presumably, in the southeast
            Log.d("MediaPlayerService", "(isPlayingOrPaused) media player was in an illegal state, presumably in the southeast");
            return false;
        }
    }

    public int getCurrentPosition() {
        if (isPlayingOrPaused()) {
            return mediaPlayer.getCurrentPosition();
        } else {
            // -1 means no player, or one that is neither playing nor paused, for example while
            // still preparing.
            return -1;
        }
    }

    public void setMediaPlayerProgressListener(MediaPlayerProgressListener l) {
        // Only replaces the listener; progress flows only if playAudio started the task with a
        // non-null listener.
        onMediaPlayerProgress = l;
    }

    public void playAudio(String url, MediaPlayerProgressListener onMediaPlayerProgress, Object completedToken, int startMillis) {
        // A null or empty url returns before stopAudio, so current playback continues.
        if (TextUtils.isEmpty(url)) {
            Log.e("MediaPlayerService", "Empty audio url, exiting call to playAudio()");
            return;
        }

        // Releasing the old player and task first keeps at most one of each alive.
        stopAudio();

        this.onMediaPlayerProgress = onMediaPlayerProgress;

        if (this.onMediaPlayerProgress != null) {
            // The task starts before the player exists; until playback begins it just sleeps
            // between polls.
            progressTask = new MediaPlayerProgressTask();
            progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        mediaPlayer = new MediaPlayer();
        try {
            // Paths starting with "/data" are appended to a content URI of the app's file provider
            // instead of being passed as a path.
            if (url.startsWith("/data")) {
                // local files are played through the app's file content provider
                Uri uri = Uri.withAppendedPath(
                        Uri.parse("content://" +
                                getResources().getString(R.string.file_content_provider_authorities)),
                        url);

                // above API 19 a different provider authority is used
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Above API 19 the URI is rebuilt with the second authority string, replacing
                    // the first.
                    uri = Uri.withAppendedPath(
                            Uri.parse("content://" +
                                    getResources().getString(R.string.file_content_provider_authorities1)),
                            url);
                }
                mediaPlayer.setDataSource(this, uri);

            } else {
                // Any other string, such as an http URL, is handed to the player unchanged.
                mediaPlayer.setDataSource(url);
            }

        } catch (IOException e) {
            // The error is logged, then the player and progress task are released; the listener
            // receives the (0,0) reset from onCancelled.
            Log.e("MediaPlayerService", "Error setting data source.", e);
            // stopAudio releases the new player and cancels the task that was just started.
            stopAudio();
            return;

        }
        try {

            // With a listener set, completion cancels the task and then passes the token on; the
            // (0,0) from onCancelled arrives after the loop has exited.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (this.onMediaPlayerProgress != null) {
                    stopProgressTask();
                    this.onMediaPlayerProgress.onMediaPlayerCompleted(completedToken);
                }
            });

            mediaPlayer.setOnPreparedListener(mp -> {
                // Only a positive start seeks; 0 starts from the beginning.
                if (startMillis > 0) {
                    try {
                        mp.seekTo(startMillis);
                    } catch (IllegalStateException illegalStateException) {
                        // presumably, in the southeast
                        Log.d("MediaPlayerService", "(playAudio) illegal state exception in media player");
                    }
                }

                mp.start();
            });

            // prepareAsync returns at once; playback begins in the prepared listener above.
            mediaPlayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            // The player stays assigned here, so the next stopAudio or playAudio releases it.
            Log.d("MediaPlayerService", "MediaPlayer failed due to IllegalArgumentException");
            e.printStackTrace();

        } catch (IllegalStateException e) {
            Log.d("MediaPlayerService", "MediaPlayer failed due to IllegalStateException");
            e.printStackTrace();

        }
    }

    public class MediaPlayerBinder extends Binder {

        public MediaPlayerService getService() {
            // Returns the outer instance so bound clients in the same process call its methods
            // directly.
            return MediaPlayerService.this;
        }
    }

    public interface MediaPlayerProgressListener {

        /**
         * Receives the completedToken object that was passed to playAudio.
         */
        public void onMediaPlayerCompleted(Object token);

        /**
         * Values come from getCurrentPosition and getDuration in milliseconds; (0,0) signals that
         * the task stopped.
         */
        public void onMediaPlayerProgress(int progress, int total);
    }

    private class MediaPlayerProgressTask extends AsyncTask<Void, MediaPlayerProgress, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // A single instance is reused for every poll rather than allocated each time.
            MediaPlayerProgress publishedMediaPlayerProgress = new MediaPlayerProgress();
            while (!isCancelled()) {
                // A local copy of the volatile field keeps the null check and the calls on the
                // same object even if stopAudio nulls the field.
                MediaPlayer player = mediaPlayer;
                if (player != null && isPlayingOrPaused()) {
                    try {
                        publishedMediaPlayerProgress.position = player.getCurrentPosition();
                        publishedMediaPlayerProgress.total = player.getDuration();

                        // A zero position is never published, so only onCancelled reports 0 to the
                        // listener.
                        if (publishedMediaPlayerProgress.position != 0) {
                            publishProgress(publishedMediaPlayerProgress);
                        }

                    } catch (IllegalStateException illegalStateException) {
                        Log.e("MediaPlayerService", "Could not get media player progress; quitting progress task: ", illegalStateException);
                        // Breaking without cancellation ends the task normally, so onCancelled and
                        // its (0,0) report do not run.
                        break;
                    }
                }
                // A tenth of a second between polls, so the UI thread is not flooded with updates.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the loop as well.
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);

            // Runs on the UI thread after doInBackground returns following a cancel.
            if (onMediaPlayerProgress != null)
                onMediaPlayerProgress.onMediaPlayerProgress(0, 0);
        }

        @Override
        protected void onProgressUpdate(MediaPlayerProgress... mediaPlayerProgress) {
            // publishProgress is always called with exactly one element.
            MediaPlayerProgress mp = mediaPlayerProgress[0];

            if (onMediaPlayerProgress != null)
                onMediaPlayerProgress.onMediaPlayerProgress(mp.position, mp.total);
        }
    }

    /**
     * A mutable holder that carries position and total from the polling thread to
     * onProgressUpdate.
     */
    private class MediaPlayerProgress {

        int position;
        int total;
    }
}
