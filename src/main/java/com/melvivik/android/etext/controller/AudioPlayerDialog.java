/*
 * Plays one audio track from the "Asset Location" intent extra through a bound MediaPlayerService,
 * shown as a dialog-style activity. onCreate starts and binds the service and wires the
 * play/pause, stop and scrubber controls. Each control path checks mediaPlayerService, which is
 * null until onServiceConnected runs and again after a disconnect. On connection, playback starts
 * automatically if the service is idle. The service reports back through onMediaPlayerProgress and
 * onMediaPlayerCompleted, which drive the scrubber and the time labels, while seekTo holds the
 * position to restart from when resume fails.
 */
package com.melvivik.android.etext.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;

import java.util.concurrent.TimeUnit;

import roboguice.activity.RoboActivity;

/**
 * A dialog allowing the user to play a single audio track.
 */
public class AudioPlayerDialog extends RoboActivity implements MediaPlayerService.MediaPlayerProgressListener {

    private MediaPlayerService mediaPlayerService;

    /**
     * The playback position to restart from when the service cannot resume. It is updated on pause
     * and on scrubbing, and reset to 0 on stop and before a fresh start.
     */
    private int seekTo;
    
    private ImageButton audioPlay;
    private ImageButton audioStop;
    private SeekBar audioScrubber;
    private TextView audioTimeElapsed;
    private TextView audioTimeTotal;
    private ProgressBar audioLoading;
    
    private String audioUrl;

    private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mediaPlayerService = ((MediaPlayerService.MediaPlayerBinder) service).getService();
            mediaPlayerService.setMediaPlayerProgressListener(AudioPlayerDialog.this);
            if (mediaPlayerService != null && !mediaPlayerService.isPlayingAudio()) {
                
                // The pause icon goes up before the resume attempt, because either a resume or a
                // fresh play follows.
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
                
                // When resume reports failure, playback starts fresh from position 0.
                if (!mediaPlayerService.resume()) {
                    seekTo = 0;
                    playAudio();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaPlayerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing extra leaves audioUrl null, and it is passed on to the service unchanged.
        audioUrl = getIntent().getStringExtra("Asset Location");

        Intent mediaPlayerIntent = new Intent(this, MediaPlayerService.class);
        // The service is both started and bound. onServiceConnected fires later, so the controls
        // wired below can run before mediaPlayerService is set.
        ContextCompat.startForegroundService(this, mediaPlayerIntent);
        bindService(mediaPlayerIntent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        final Window window = this.getWindow();
        // requestFeature must come before setContentView, and setFeatureInt after it, for the
        // custom title layout to take effect.
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.audio_controls);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.audio_player_title);

        RelativeLayout audioControlContainer = (RelativeLayout) findViewById(R.id.audio_controls);
        audioControlContainer.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParam = (ViewGroup.MarginLayoutParams) audioControlContainer.getLayoutParams();
        // setMargins takes raw pixel values, not density-independent units.
        layoutParam.setMargins(10, 10, 10, 10);
        audioControlContainer.setLayoutParams(layoutParam);

        audioLoading = (ProgressBar) findViewById(R.id.audio_loading);
        // The spinner stays hidden until playAudio shows it, and the first progress callback hides
        // it again.
        audioLoading.setVisibility(View.INVISIBLE);
        
        audioPlay = (ImageButton) findViewById(R.id.audio_play_pause);
        audioPlay.setVisibility(View.VISIBLE);
        // While audio is playing, a tap pauses it and saves the position into seekTo. Otherwise it
        // resumes, or, if resume fails, starts again from 0.
        audioPlay.setOnClickListener((view) -> {
            if (mediaPlayerService != null) {
                if (mediaPlayerService.isPlayingAudio()) {
                    if (mediaPlayerService != null) {
                        mediaPlayerService.pause();
                        seekTo = mediaPlayerService.getCurrentPosition();
                        audioPlay.setImageResource(R.drawable.audio_controls_play);
                    }
                } else {
                    audioPlay.setImageResource(R.drawable.audio_controls_pause);
                    if (!mediaPlayerService.resume()) {
                        seekTo = 0;
                        playAudio();
                    }
                    
                }
            }
        });

        audioStop = (ImageButton) findViewById(R.id.audio_stop);
        audioStop.setVisibility(View.VISIBLE);
        audioStop.setOnClickListener((view) -> stopAudio());

        audioScrubber = (SeekBar) findViewById(R.id.audio_scrubber);
        audioScrubber.setVisibility(View.VISIBLE);
        audioScrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The setProgress calls in onMediaPlayerProgress also fire
                // this callback, with fromUser false, and must not seek.
                if (fromUser) {
                    seekTo = progress;
                    if (mediaPlayerService != null) {
                        mediaPlayerService.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Audio Player Dialog", "Stopped tracking touch, resuming");
                // Dragging paused playback in onStartTrackingTouch, so releasing the thumb resumes
                // it.
                resumeAudio();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService != null) {
                    mediaPlayerService.pause();
                }
            }
        });

        audioTimeElapsed = (TextView) findViewById(R.id.audio_time_elapsed);
        audioTimeElapsed.setVisibility(View.VISIBLE);
        audioTimeElapsed.setText(R.string.default_audio_time);
        
        audioTimeTotal = (TextView) findViewById(R.id.audio_time_total);
        audioTimeTotal.setVisibility(View.VISIBLE);
        audioTimeTotal.setText(R.string.default_audio_time); 
    }

    @Override
    protected void onStop() {
        // Unbinding alone does not stop a started service. Stopping playback is left to done() and
        // to completion.
        super.onStop();
        if (mediaPlayerService != null) {
            try {
                // Guarded because unbinding a connection that is no longer bound throws
                // IllegalArgumentException.
                unbindService(mediaPlayerServiceConnection);
            } catch (IllegalArgumentException e) {
                // Already unbound, no biggie.
            }
        }
    }

    /**
     * Play the current audio, using the asset location from the launching intent.
     */
    private void playAudio() {

        if (mediaPlayerService != null) {
            // The play button is hidden while loading and shown again by the first progress
            // callback.
            audioLoading.setVisibility(View.VISIBLE);
            audioPlay.setVisibility(View.INVISIBLE);
            audioPlay.setImageResource(R.drawable.audio_controls_pause);
            if (audioTimeElapsed != null)
                audioTimeElapsed.setText(formatTime(0));
            if (audioScrubber != null)
                audioScrubber.setProgress(0);
            // Both current callers set seekTo to 0 before calling, so playback starts from the
            // beginning.
            mediaPlayerService.playAudio(audioUrl, this, null, seekTo);
        }
    }

    private void resumeAudio() {

        if (mediaPlayerService != null) {
            boolean playing = false;
            if (mediaPlayerService.resume()) {
                Log.d("Audio Player Dialog", "was able to resume audio");
                playing = true;
            } else if (seekTo > 0 && !playing) {
                // We paused and appear to have lost player, return to where we were before.
                Log.d("Audio Player Dialog", "was not able to resume audio, using start/seek");
                playing = true;
                mediaPlayerService.playAudio(audioUrl, this, null, seekTo);
            }

            if (playing && audioPlay != null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    private void stopAudio() {

        if (mediaPlayerService != null) {
            // Resetting seekTo means a later resumeAudio will not restart playback after a stop.
            seekTo = 0;
            mediaPlayerService.stopAudio();
            audioPlay.setImageResource(R.drawable.audio_controls_play);
            audioScrubber.setProgress(0);
            audioTimeElapsed.setText(formatTime(0));
        }
    }

    /**
     * A helper method for media players to format time stamps. Takes time in milliseconds and returns a string in the form
     * "minutes:seconds", padded seconds.
     */
    private String formatTime(long millis) {
        // Zero shows the default_audio_time string, the same text the labels start with.
        if (millis == 0)
            return getString(R.string.default_audio_time);

        // For 125000 ms, minutes is 2 and seconds is 125 - 120 = 5, giving "02:05". %02d only
        // pads, so 100 or more minutes prints three digits.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        return formatTime(minutes, seconds);
    }

    /**
     * Format time as minutes:seconds, padding the seconds with a 0 if necessary.
     */
    private static String formatTime(long minutes, long seconds) {
        return String.format("%02d:%02d", minutes, seconds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // getLocationOnScreen overwrites both entries with the decor view's screen position.
            int[] dialogDimensions = { getWindow().getAttributes().x, getWindow().getAttributes().y };

            getWindow().getDecorView().getLocationOnScreen(dialogDimensions);

            // The event coordinates are tested against the decor view's width and height. A
            // release outside those bounds stops audio and closes the activity, and every touch is
            // reported as consumed.
            if (!isPointInsideView(
                    dialogDimensions[0],
                    dialogDimensions[1],
                    getWindow().getDecorView().getWidth(),
                    getWindow().getDecorView().getHeight(),
                    (int) event.getX(),
                    (int) event.getY())) {
                done();
            }
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops playback through done() and then still goes through the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            done();
        return super.onKeyDown(keyCode, event);
    }

    private void done() {
        stopAudio();
        this.finish();
    }

    /**
     * A <code>MediaPlayerProgressListener</code> that updates the progress bar and timers.
     */
    @Override
    public void onMediaPlayerProgress(int currentPosition, int totalDuration) {
        
        // The first progress report after playAudio ends the loading state by swapping the spinner
        // for the play/pause button.
        if (audioLoading.isShown()) {
            audioLoading.setVisibility(View.INVISIBLE);
            audioPlay.setVisibility(View.VISIBLE);
        }
        
        audioScrubber.setMax(totalDuration);
        audioScrubber.setProgress(currentPosition);
        // Elapsed time is capped at the total, so the label never shows more than the duration.
        audioTimeElapsed.setText(formatTime(Math.min(currentPosition, totalDuration)));
        audioTimeTotal.setText(formatTime(totalDuration));
    }

    @Override
    public void onMediaPlayerCompleted(Object player) {
        // Completion resets the controls and seekTo, so the next play starts from 0.
        stopAudio();
    }    
    
    /**
     * Tells whether or not a given point, in view-local coordinates, rests within the given view.
     * 
     * @param posX
     *            View's position (X co-ordinate) on screen
     * @param posY
     *            View's position (Y co-ordinate) on screen
     * @param width
     *            View's width
     * @param height
     *            View's height
     * 
     * @param x
     *            the x co-ordinate of the point being tested.
     * @param y
     *            the y co-ordinate of the point being tested.
     */
    private boolean isPointInsideView(int posX, int posY, int width, int height, int x, int y) {

        // The bounds are inclusive, so a point exactly on the right or bottom edge counts as
        // inside.
        if (x >= 0 && x <= width && y >= 0 && y <= height) {
            return true;
        }

        return false;
    }
}
