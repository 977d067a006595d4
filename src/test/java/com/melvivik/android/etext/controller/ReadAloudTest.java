/*
 * Plays the read-aloud audio of page 1 in the reader under Robolectric, with the app's media
 * player services bound to instances the test sets up and a media info provider that records every
 * clip a player is given. openBiology signs in against the stub server, opens the book from the
 * shelf and waits for page 1 with the speech controls showing; speech() finds that control bar,
 * and click() and text() act inside it. The tests cover play, pause, seeking, stop, the clip
 * counter, tap-to-play, a page without audio and the settings switch for text audio. stopAudio
 * runs after each test to stop a clip left playing.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;

/** Page 1 of the student's Biology is read aloud: two sentences, each a flow with its own clip. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    private HomeActivity home;
    private BookActivity reader;
    private MediaPlayerService player;
    /**
     * Each data source a ShadowMediaPlayer was given, in order; openBiology's provider appends to
     * it, so its size counts the clips started.
     */
    private final List<DataSource> played = new ArrayList<>();

    @After
    public void stopAudio() {
        // player is still null if a test failed before openBiology set it.
        if (player != null)
            player.stopAudio();
    }

    @Test
    public void theSpeechControlsPlayPauseScrubAndStopThePageMarkingTheWordSpoken() throws Exception {
        openBiology();
        click(R.id.audio_play_pause);
        waitFor(() -> player.isPlayingAudio());
        assertEquals(1, played.size());
        // seconds measures the downloaded WAV file itself, not the 2800 ms the provider reports;
        // at 0.4 s a word, seven words give 2.8 s and 26 give 10.4 s.
        assertEquals(2.8, seconds(played.get(0)), 0.01); // the first sentence's seven words
        // A simulated second moves the elapsed time and the marked word on; the word check below
        // accepts either of two words to allow for the gap between real and simulated time.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        waitFor(() -> text(R.id.audio_time_elapsed).equals("00:01") && page().getActiveWord() != null);
        // The provider's 2800 ms total shows as 00:02, so the display drops the fraction of a
        // second.
        assertEquals("00:02", text(R.id.audio_time_total));
        // The active flow's label holds the sentence; only its first word is checked.
        assertEquals("Every", page().getActiveFlow().getLabel().split(" ")[0]);
        assertTrue(List.of("thing", "is").contains(page().getActiveWord().getString()));

        click(R.id.audio_play_pause);
        assertFalse(player.isPlayingAudio());
        SeekBar scrubber = speech().findViewById(R.id.audio_scrubber);
        // The listener is called by hand in the order a real drag produces: start tracking, a user
        // change to 2000 ms, then stop, which resumes playback from there.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(scrubber).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(scrubber);
        drag.onProgressChanged(scrubber, 2000, true);
        ShadowLooper.idleMainLooper();
        drag.onStopTrackingTouch(scrubber);
        assertTrue(player.isPlayingAudio());
        // At 400 ms a word, 2000 ms is the start of the sixth word; the word check allows the next
        // one as well.
        assertTrue(player.getCurrentPosition() >= 2000);
        waitFor(() -> "made".equals(page().getActiveWord().getString()) || "of".equals(page().getActiveWord().getString()));

        // Stop clears the active flow but leaves the controls showing.
        click(R.id.audio_stop);
        assertFalse(player.isPlayingOrPaused());
        assertNull(page().getActiveFlow());
        assertEquals(View.VISIBLE, speech().getVisibility());
    }

    @Test
    public void theClipCounterShowsTheFlowPlayed() throws Exception {
        openBiology();
        click(R.id.audio_play_pause);
        waitFor(() -> player.isPlayingAudio());
        assertEquals("1 of 2", text(R.id.audio_clip_count));

        // Three simulated seconds carry playback past the first clip's 2.8 s, so a second clip is
        // handed to the player and the counter moves on.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        waitFor(() -> played.size() == 2 && player.isPlayingAudio());
        assertEquals(10.4, seconds(played.get(1)), 0.01); // the second sentence's 26 words
        assertEquals("2 of 2", text(R.id.audio_clip_count));
    }

    @Test
    public void aTappedWordPlaysFromThatWord() throws Exception {
        openBiology();
        click(R.id.audio_play_pause);
        waitFor(() -> player.isPlayingAudio());

        // "smallest" is the fifth word of the second sentence.
        tapWord("smallest");
        waitFor(() -> played.size() == 2 && player.isPlayingAudio());
        assertEquals(10.4, seconds(played.get(1)), 0.01);
        assertEquals("2 of 2", text(R.id.audio_clip_count));
        // Playing from the fifth word starts four words in: 4 × 400 ms = 1600 ms, so the position
        // is at least that.
        assertTrue(player.getCurrentPosition() >= 4 * 400);
    }

    @Test
    public void aPageWithoutAudioShowsNoSpeechControls() throws Exception {
        openBiology();
        // The right-hand button turns to page 2; once its label reads 2 the speech controls must
        // be GONE.
        reader.findViewById(R.id.book_page_right).performClick();
        TextView label = reader.getWindow().getDecorView().findViewById(R.id.page_label_text_view);
        waitFor(() -> "2".equals(label.getText().toString()) && speech().getVisibility() == View.GONE);
    }

    @Test
    public void turningTextAudioOffInTheSettingsHidesTheSpeechControls() throws Exception {
        openBiology();
        shadowOf(reader).clickMenuItem(R.id.book_toolbar_settings);
        // The settings screen is started for a result; it is built from that intent here and its
        // result handed back by hand below.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ListView chooser = settings.findViewById(R.id.chooser);
        // Clicks the second entry of the settings chooser, whose panel holds the text audio
        // checkbox.
        chooser.performItemClick(chooser.getAdapter().getView(1, null, chooser), 1, 1);
        ShadowLooper.idleMainLooper();
        CheckBox textAudio = settings.findViewById(R.id.text_audio_checkbox);
        assertTrue(textAudio.isChecked());
        textAudio.performClick();
        settings.finish();
        // receiveResult passes the settings' result code and intent to the reader as the system
        // would on closing, after which the reader hides the speech controls.
        shadowOf(reader).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitFor(() -> speech().getVisibility() == View.GONE);
    }

    /** Signs in as the student, opens Biology from the bookshelf and waits for page 1 and its speech controls. */
    private void openBiology() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        // Every clip a player is given is recorded and reported as lasting 2800 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2800, 0);
        });
        player = Robolectric.setupService(MediaPlayerService.class);
        // Binding either service intent now returns the binder of an instance set up here; the
        // first instance is kept in player so tests can query its state.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
                new ComponentName(app, MediaPlayerService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService1.class),
                new ComponentName(app, MediaPlayerService1.class),
                Robolectric.setupService(MediaPlayerService1.class).onBind(null));
        // Saves the student's sign-in, so the home screen built next opens the bookshelf directly.
        server.signIn("student", "reader1");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup grid = home.findViewById(R.id.bookshelf_grid);
        waitFor(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.bookshelf_book_cell_image);
            // Each cell's image carries a ButtonTag; only the one for user book 5001 is clicked.
            if (((BookshelfFragment.ButtonTag) image.getTag()).userBookId == 5001)
                image.performClick();
        }
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        reader = controller.get();
        TextView label = reader.getWindow().getDecorView().findViewById(R.id.page_label_text_view);
        // A cover may show first on opening; the poll taps it whenever it is shown, then waits for
        // page 1's label and visible speech controls.
        waitFor(() -> {
            View cover = reader.findViewById(R.id.book_cover_pdfView);
            if (cover != null && cover.isShown())
                cover.performClick();
            return "1".equals(label.getText().toString()) && speech() != null && speech().getVisibility() == View.VISIBLE;
        });
    }

    /** The read-aloud controls the reader adds over the page, beside its own audio player of the same layout. */
    private ViewGroup speech() {
        // The reader's own player and the read-aloud bar share the audio_controls id, so
        // findViewById alone gives whichever it meets first.
        ViewGroup main = reader.findViewById(R.id.book_main_view);
        View found = null;
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i).getId() == R.id.audio_controls)
                found = main.getChildAt(i);
        // found is the last direct child with that id; if it is the very view findViewById
        // returns, the read-aloud bar is taken as not added yet and null is returned.
        return found == reader.findViewById(R.id.audio_controls) ? null : (ViewGroup) found;
    }

    private void click(int id) {
        speech().findViewById(id).performClick();
        // Idles the main looper so whatever the click posted runs before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) speech().findViewById(id)).getText().toString();
    }

    /** How long the clip the player was given lasts: the app plays its downloaded copy of the flow's clip. */
    private static double seconds(DataSource clip) throws Exception {
        // The DataSource keeps the file path in its private dataSource field, read by reflection;
        // frame length over frame rate gives seconds, e.g. 44,800 frames at 16,000 a second is 2.8
        // s.
        AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File((String) ReflectionHelpers.getField(clip, "dataSource")));
        return wav.getFrameLength() / wav.getFormat().getFrameRate();
    }

    private ActivePage page() {
        // The current book's cached page 1 carries the active flow and word as playback goes on.
        return app.getCurrentBook().getCachedPage(1);
    }

    /** Finds where the page shows the word, by the reader's own hit test, and taps there. */
    private void tapWord(String word) {
        MultipageAnnotatedScrollView annotations = reader.findViewById(R.id.book_annotations);
        // Scans the view in 2-pixel steps, row by row, asking the reader's getWord at each point;
        // the first point that hits the word is tapped.
        for (int y = 0; y < annotations.getHeight(); y += 2)
            for (int x = 0; x < annotations.getWidth(); x += 2) {
                AnnotatedScrollView.FetchWordResult hit = annotations.getWord(x, y);
                if (hit != null && word.equals(hit.selectedWord.getString())) {
                    int[] at = new int[2];
                    // dispatchTouchEvent on the activity takes window coordinates, so the view's
                    // position in the window is added to the view-local point.
                    annotations.getLocationInWindow(at);
                    long down = SystemClock.uptimeMillis();
                    reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0));
                    reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x + at[0], y + at[1], 0));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        // Reached only when no scanned point hit the word.
        throw new AssertionError("The page does not show " + word);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms real sleep and 25 ms of main looper time: about 10 s of each
        // before the final assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }
}
