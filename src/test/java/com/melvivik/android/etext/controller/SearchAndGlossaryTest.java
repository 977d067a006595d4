/*
 * Robolectric tests of the search and glossary activities, run against a stub server. The setup
 * signs a student in, takes the first book on the bookshelf with course 701, and makes it the
 * application's current book. It also routes the glossary's binding for the media player service
 * to a service instance the test owns, so a test can check whether that instance is playing audio.
 * Each test builds an activity through setup, acts on its views by id, and then calls waitFor.
 * waitFor sleeps and drains the main looper until its condition holds, which lets results that are
 * not ready when a click returns show up in the views.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.search.SearchActivity;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;

/** Search and glossary screens on the student's current Biology book, started as the reader starts them. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndGlossaryTest {
    /**
     * JUnit needs a rule field to be public. Every test relies on this rule to sign in and to
     * serve the bookshelf, search, glossary and asset requests.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    private UserBook biology;
    /**
     * The same Course instance is reused when the history test makes a second ActiveBook, so both
     * openings of the book carry course 701.
     */
    private final Course course = new Course();
    private MediaPlayerService player;

    @Before
    public void openBiology() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        // Signing in comes before the bookshelf fetch, because the bookshelf is fetched through
        // the web service for the signed-in student.
        server.signIn("student", "reader1");
        // The first user book on the shelf is the one under test. get(0) throws if the stub server
        // returns an empty shelf.
        biology = app.getWebService().fetchBookshelf().getUserBooks().get(0);
        course.setCourseId(701);
        app.setCurrentBook(new ActiveBook(biology, course, null));
        // The device's media player service, which the glossary binds to.
        player = Robolectric.setupService(MediaPlayerService.class);
        // Binding to this component name now delivers the binder of the player built above. The
        // glossary and the test therefore share one service, which is what lets
        // aTermsPronunciationPlays check isPlayingAudio on it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                player.onBind(null));
    }

    @After
    public void stopAudio() {
        // Stopping audio after each test keeps playback started by one test from running on into
        // the next.
        player.stopAudio();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the thumbnails for real
    public void aWordOnTwoPagesFindsBothAndATapReturnsThatPageToTheReader() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(activity, "nucleus");

        // The count label reads "N results". Here N is 2 because the word is found on two pages.
        assertEquals("2 results", text(activity, R.id.search_result_count));
        ListView results = activity.findViewById(R.id.search_results_list);
        List<String> pages = new ArrayList<>();
        // getView with a null convertView inflates a new row for each position, so the rows can be
        // read without the ListView being laid out.
        for (int i = 0; i < 2; i++)
            pages.add(text(results.getAdapter().getView(i, null, results), R.id.search_result_cell_pagenumber));
        assertEquals(List.of("Page 3", "Page 4"), pages);
        // Position 1 is the second hit, which the check above shows is "Page 4".
        View hit = results.getAdapter().getView(1, null, results);
        assertEquals("The Nucleus", text(hit, R.id.search_result_cell_chaptername));
        assertEquals("Around the nucleus lies the cytoplasm, a jelly in which the ribosomes build proteins "
                + "and the mitochondria release energy from sugar.", text(hit, R.id.search_result_cell_snippet));
        ImageView thumbnail = hit.findViewById(R.id.search_result_cell_image);
        // The thumbnail is loaded after the row is bound, so the test polls until the ImageView
        // has a drawable.
        waitFor(() -> thumbnail.getDrawable() != null);

        // Clicking row 1 (id 1) should finish the activity with RESULT_OK and the hit's page, "4",
        // as the string extra PageNumber.
        results.performItemClick(hit, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4", shadowOf(activity).getResultIntent().getStringExtra("PageNumber"));
    }

    @Test
    public void aWordOnNoPageGivesNoResults() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(activity, "photosynthesis");

        // A word found on no page still fills the label, as "0 results", and leaves an empty list.
        assertEquals("0 results", text(activity, R.id.search_result_count));
        assertEquals(0, ((ListView) activity.findViewById(R.id.search_results_list)).getCount());
    }

    @Test
    public void anEmptyQueryStartsNoSearch() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The search field is left empty before the button is clicked.
        activity.findViewById(R.id.search_button).performClick();
        // There is no condition to poll for, because the test checks that nothing happened. A
        // fixed 200 ms pause followed by draining the looper gives a search that had started time
        // to show itself.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        // The progress bar stays hidden, no adapter is set, and the count label stays empty, so no
        // search ran.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_controller_progress_bar).getVisibility());
        assertNull(((ListView) activity.findViewById(R.id.search_results_list)).getAdapter());
        assertEquals("", text(activity, R.id.search_result_count));
    }

    @Test
    public void theHistoryListsEarlierQueriesAndRerunsOne() throws Exception {
        SearchActivity first = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(first, "nucleus");
        // The second query is "membrane", so it is the more recent of the two.
        search(first, "membrane");
        first.finish();
        // The book opened again: its earlier searches are only in the user database now.
        app.setCurrentBook(new ActiveBook(biology, course, null));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        // The option button opens the history list.
        activity.findViewById(R.id.navigation_controller_option_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView history = activity.findViewById(R.id.search_history_list);
        List<String> queries = new ArrayList<>();
        for (int i = 0; i < history.getCount(); i++)
            queries.add(((TextView) history.getAdapter().getView(i, null, history)).getText().toString());
        // Queries are listed newest first: "membrane", searched last, is at index 0, ahead of
        // "nucleus".
        assertEquals(List.of("membrane", "nucleus"), queries);

        // Tapping position 1, "nucleus", puts it back in the field and runs it again, which gives
        // the same 2 results as before.
        history.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("nucleus", text(activity, R.id.search_field));
        assertEquals("2 results", text(activity, R.id.search_result_count));
    }

    @Test
    public void aHistoryTheSystemRestoresListsTheQueriesAgain() throws Exception {
        ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
        search(first.get(), "nucleus");
        // The history is opened before the state is saved, so the restored activity is expected to
        // show it.
        first.get().findViewById(R.id.navigation_controller_option_button).performClick();
        ShadowLooper.idleMainLooper();
        Bundle saved = new Bundle();
        // The lifecycle order is pause, then save into the bundle, then stop.
        first.pause().saveInstanceState(saved).stop();

        // setup(saved) hands the bundle to the new activity's create and restore steps. The
        // history must then list the saved query again at row 0.
        SearchActivity restored = Robolectric.buildActivity(SearchActivity.class).setup(saved).get();
        ListView history = restored.findViewById(R.id.search_history_list);
        assertEquals("nucleus", ((TextView) history.getAdapter().getView(0, null, history)).getText().toString());
    }

    @Test
    public void searchAndGlossaryCloseWithTheOfflineMessageWhenOffline() throws Exception {
        // The data store is put offline before either activity is built, so each one meets the
        // offline state as it starts.
        app.getDataStore().setOffline(true);
        closesOffline(Robolectric.buildActivity(SearchActivity.class).setup().get());
        closesOffline(Robolectric.buildActivity(GlossaryActivity.class).setup().get());
    }

    @Test
    public void theGlossaryShowsAPickedTermsDefinition() throws Exception {
        GlossaryActivity glossary = openGlossary();
        ImageView picture = glossary.findViewById(R.id.glossary_media_imageView);
        // The first term's picture loads asynchronously, so the test polls until the ImageView has
        // a drawable.
        waitFor(() -> picture.getDrawable() != null);

        ListView terms = glossary.findViewById(R.id.glossary_listView);
        // Row 3 of the term list is "gene". Tapping it at position 3, id 3, should show its term
        // and definition in the detail views.
        assertEquals("gene", ((TextView) terms.getAdapter().getView(3, null, terms)
                .findViewById(R.id.basket_list_view_item_title)).getText().toString());
        terms.performItemClick(null, 3, 3);
        waitFor(() -> text(glossary, R.id.glossary_term_textView).equals("gene"));
        assertEquals("A stretch of DNA that codes for one protein.", text(glossary, R.id.glossary_definition_textView));
    }

    @Test
    public void anotherLanguageGivesTheOtherDefinition() throws Exception {
        GlossaryActivity glossary = openGlossary();
        glossary.findViewById(R.id.glossary_language_button).performClick();
        // Item 1 of the language dialog is chosen. The shown term then switches to its Spanish
        // form, and the button label changes to "Español".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        waitFor(() -> text(glossary, R.id.glossary_term_textView).equals("célula"));
        assertEquals("La unidad más pequeña de la vida que puede realizar todos los procesos vitales.",
                text(glossary, R.id.glossary_definition_textView));
        assertEquals("Español", text(glossary, R.id.glossary_language_button));
    }

    @Test
    public void aTermsPronunciationPlays() throws Exception {
        GlossaryActivity glossary = openGlossary();
        // The pronunciation URL is the book's asset base URL followed by the mp3 path for this
        // term.
        String audio = biology.getEbookAssetsUrl() + "/mp3/BIO101-g1-en.wav";
        // ShadowMediaPlayer only plays a data source that has registered media info.
        // MediaInfo(800, 0) gives it a duration of 800 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(800, 0));

        glossary.findViewById(R.id.glossary_audio_button).performClick();
        // The audio button plays through the bound service, so the test polls that service until
        // it reports playback.
        waitFor(() -> player.isPlayingAudio());
    }

    /** The glossary opened from the reader's menu, showing its first term. */
    private GlossaryActivity openGlossary() throws Exception {
        // The glossary opens on its first term, "cell". The test waits for that term and checks
        // its definition before returning, so callers start from a loaded screen.
        GlossaryActivity glossary = Robolectric.buildActivity(GlossaryActivity.class).setup().get();
        waitFor(() -> text(glossary, R.id.glossary_term_textView).equals("cell"));
        assertEquals("The smallest unit of life that can carry out all life processes.",
                text(glossary, R.id.glossary_definition_textView));
        return glossary;
    }

    /**
     * Types the query, taps search, and waits until the progress bar is GONE, which the tests
     * treat as the point where the results are shown.
     */
    private void search(SearchActivity activity, String query) throws Exception {
        ((EditText) activity.findViewById(R.id.search_field)).setText(query);
        activity.findViewById(R.id.search_button).performClick();
        View progress = activity.findViewById(R.id.navigation_controller_progress_bar);
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /**
     * Each activity is built just before this call, so the latest dialog is the one that activity
     * showed. Clicking its positive button must finish the activity.
     */
    private void closesOffline(Activity activity) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.you_appear_to_be_offline_message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * Accepts either an Activity or a View to search by id. Any other type, or a view that is not
     * a TextView, makes the cast throw.
     */
    private static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 seconds, draining the main looper after
     * each sleep. It then asserts the condition, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
