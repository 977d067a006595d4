/*
 * Robolectric tests of ContentListActivity, the list screens behind the reader's Baskets menu,
 * against a stub server. The setup signs in, makes the first bookshelf book with course 701 the
 * current book, and fetches its main collection. It then waits for the callback to store that
 * collection as the book's root baskets. Tests move through the lists by matching row titles, and
 * check the link that a finished activity returns in its result intent. The helpers find the
 * visible list through the activity's navigation view and drain the main looper before reading it,
 * because each pushed screen fills its list through a fetch.
 */
package com.melvivik.android.etext.controller.baskets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;

/** The reader's Baskets menu: ContentListActivity started as BookFragment does, for the signed-in student's Biology. */
@RunWith(RobolectricTestRunner.class)
public class ContentListActivityTest {
    /**
     * JUnit needs a rule field to be public. The rule signs in and serves the bookshelf, baskets,
     * pages and bookmarks.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    private DataStore dataStore;
    private ActiveBook book;

    @Before
    public void openBiologyAsTheReaderDoes() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        dataStore = app.getDataStore();
        server.signIn("student", "reader1");
        UserBook userBook = app.getWebService().fetchBookshelf().getUserBooks().get(0);
        Course course = new Course();
        course.setCourseId(701);
        book = new ActiveBook(userBook, course, null);
        app.setCurrentBook(book);
        // The ids 101 and 701 match the book id and course id that the note test writes. The
        // collection comes back through a callback, not as a return value.
        dataStore.getMainCollectionForCurrentBook(101, 1, 701, false, new MainCollectionFetchCallback() {
            @Override
            public void mainCollectionFetchCompleted(Basket.BasketCollection collection) {
                book.setRootBaskets(collection);
            }
        });
        // The activity reads the root baskets from the current book, so the tests cannot start
        // until the callback has stored them.
        waitFor(() -> book.getRootBaskets() != null);
    }

    @Test
    public void theTableOfContentsExpandsToPagesAndGoesToOne() {
        ContentListActivity activity = start();
        click(activity, "Table of Contents");
        assertEquals("Table of Contents", title(activity));
        // On the table of contents, the option button is labelled "Expand". Pressing it lists
        // chapters and pages in one list, so "Genetics" moves to row 6.
        View expand = activity.findViewById(R.id.navigation_controller_option_button);
        assertEquals("Expand", ((TextView) expand).getText().toString());
        expand.performClick();
        assertEquals("Genetics", text(activity, 6));
        click(activity, "Page 6");
        // A page link has type 5 and carries the page number as a string.
        assertLink(activity, 5, "6");
    }

    @Test
    public void aBasketEntryOpensToItsChildrenWhoseLinkGoesBackToTheReader() {
        ContentListActivity activity = start();
        click(activity, "Study guide");
        click(activity, "Cells");
        assertEquals("Cells", title(activity));
        click(activity, "Diagram of a cell");
        // A basket entry's own link has type 1 and carries the entry's value, here an image file
        // name.
        assertLink(activity, 1, "cell-diagram.png");
    }

    @Test
    public void aBasketEntryListRestoredByTheSystemClosesWithoutALink() {
        Intent intent = new Intent(app, ContentListActivity.class).putExtra("ContentListController:CollectionType", 0);
        ActivityController<ContentListActivity> first = Robolectric.buildActivity(ContentListActivity.class, intent).setup();
        waitFor(() -> list(first.get()).getAdapter() != null);
        click(first.get(), "Study guide");
        click(first.get(), "Cells");
        Bundle saved = new Bundle();
        // The lifecycle order is pause, then save into the bundle, then stop, with the activity
        // nested two levels deep in a basket.
        first.pause().saveInstanceState(saved).stop();

        ContentListActivity restored = Robolectric.buildActivity(ContentListActivity.class, intent).setup(saved).get();
        // When restored at a nested entry list, the activity finishes and sets no result intent,
        // so the reader gets no link.
        assertTrue(restored.isFinishing());
        assertNull(shadowOf(restored).getResultIntent());
    }

    @Test
    public void theBookmarksListGoesToABookmarkedPage() {
        // The bookmark is made through the web service for page 4, and the call must report
        // success.
        assertTrue(app.getWebService().setBookmark(true, book, app.getWebService().fetchPage(book, 4)));
        ContentListActivity activity = start();
        click(activity, "Bookmarks");
        click(activity, "4");
        assertLink(activity, 5, "4");
    }

    @Test
    public void aBookmarksListRestoredByTheSystemListsTheBookmarksAgain() {
        assertTrue(app.getWebService().setBookmark(true, book, app.getWebService().fetchPage(book, 4)));
        // Unlike start(), this intent has no collection-type extra.
        ActivityController<ContentListActivity> first = Robolectric.buildActivity(ContentListActivity.class, new Intent(app, ContentListActivity.class)).setup();
        waitFor(() -> list(first.get()).getAdapter() != null);
        click(first.get(), "Bookmarks");
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop();

        ContentListActivity restored = Robolectric.buildActivity(ContentListActivity.class, new Intent(app, ContentListActivity.class)).setup(saved).get();
        // Right after a restore, the navigation view may not exist yet, so list(restored) is
        // null-checked before its adapter is read.
        waitFor(() -> list(restored) != null && list(restored).getAdapter() != null);
        click(restored, "4");
        assertLink(restored, 5, "4");
    }

    @Test
    public void theNotesListGoesToAPageWithANote() {
        Note note = new Note();
        note.setBookId(101);
        note.setBookEditionId(1);
        note.setUserBookId(5001);
        note.setPageOrder(5);
        note.setPageNumber("5");
        note.setCourseId(701);
        // The current time is used as the pending id so each saved note gets a distinct value.
        note.setPendingId(System.currentTimeMillis());
        note.setDesc("Alleles");
        // Saving through the data store puts the note into the Notes list, where its row shows the
        // page number "5".
        dataStore.saveNote(book.getUserBook(), note);
        ContentListActivity activity = start();
        click(activity, "Notes");
        click(activity, "5");
        assertLink(activity, 5, "5");
    }

    @Test
    public void offlineRowsForPagesNotStoredAreGreyedAndDisabled() throws Exception {
        // Only the pages this call stores stay readable offline. The call must report success.
        assertTrue(dataStore.downloadPagesForChapter(book, 1011, null, 1, 2));
        Basket toc = book.getBasketByType(Basket.BASKET_TYPE_TOC);
        // The callback is empty because the test polls the current book's TOC basket for entries
        // instead.
        dataStore.getBasketEntriesForBasket(new BasketEntriesFetchCallback() {
            @Override
            public void basketCollectionFetchCompleted(Basket.BasketCollection collection) {
            }
        }, toc.getId(), "en");
        waitFor(() -> book.getBasketByType(Basket.BASKET_TYPE_TOC).getEntries() != null);
        // Going offline only after the fetches keeps the stored pages and TOC entries in place
        // while the rows are drawn offline.
        dataStore.setOffline(true);

        ContentListActivity activity = start();
        // Offline, the root list still shows three collections.
        assertEquals(3, list(activity).getAdapter().getCount());
        click(activity, "Table of Contents");
        ListView list = list(activity);
        int grey = activity.getColor(R.color.grayish);
        assertEquals("Cells", text(activity, 0));
        assertTrue(list.getAdapter().isEnabled(0));
        assertFalse(grey == row(list, 0).getCurrentTextColor());
        assertEquals("The Nucleus", text(activity, 1));
        assertFalse(list.getAdapter().isEnabled(1));
        // Row 1, "The Nucleus", is a page that was not stored, so it is disabled and drawn in the
        // grey colour. Row 0, "Cells", stays enabled and is not grey.
        assertEquals(grey, row(list, 1).getCurrentTextColor());
    }

    @Test
    public void backPopsOneLevelAtATime() {
        ContentListActivity activity = start();
        click(activity, "Table of Contents");
        ListView toc = list(activity);
        // Tapping the disclosure button of row 2 pushes that entry's children directly, so the
        // title becomes "Genetics".
        toc.getAdapter().getView(2, null, toc).findViewById(R.id.basket_list_view_item_disclosure).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Genetics", title(activity));
        assertEquals("Page 5", text(activity, 0));
        View back = activity.findViewById(R.id.navigation_controller_back_button);

        back.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Table of Contents", title(activity));
        assertEquals("Cells", text(activity, 0));
        back.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Collections", title(activity));
        // At the root, the back button is hidden and a further press is not possible. The activity
        // stays open.
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** Started as the reader's Baskets item does: collection type 0, for request code 1. */
    private ContentListActivity start() {
        Intent intent = new Intent(app, ContentListActivity.class).putExtra("ContentListController:CollectionType", 0);
        ContentListActivity activity = Robolectric.buildActivity(ContentListActivity.class, intent).setup().get();
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    /**
     * Drains the looper first so a pending push has run. Returns null while the navigation view
     * has not been created.
     */
    private static ListView list(ContentListActivity activity) {
        ShadowLooper.idleMainLooper();
        View v = activity.getNavInternal().getView();
        return v == null ? null : (ListView) v.findViewById(R.id.content_listView);
    }

    /**
     * Inflates a new row for the position and returns its title view. The list does not need to be
     * laid out.
     */
    private static TextView row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.basket_list_view_item_title);
    }

    private static String text(ContentListActivity activity, int position) {
        return row(list(activity), position).getText().toString();
    }

    private static String title(ContentListActivity activity) {
        return activity.getNavTextView().getText().toString();
    }

    /** Taps the row showing that text, then waits for the next list (a pushed screen's fetch) if one comes. */
    private static void click(ContentListActivity activity, String text) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (text.equals(text(activity, i))) {
                // A disabled row would ignore the tap, so the test fails here with the row's text
                // rather than later at a confusing point.
                assertTrue(text + " is disabled", adapter.isEnabled(i));
                list.performItemClick(row(list, i), i, adapter.getItemId(i));
                // The wait ends either when a leaf row finishes the activity with a link or when a
                // list with an adapter is showing. If the current list already has an adapter, it
                // returns at once.
                waitFor(() -> activity.isFinishing() || list(activity) != null && list(activity).getAdapter() != null);
                return;
            }
        // No row matched the text, so the screen is not the one the test expected.
        throw new AssertionError("No row " + text);
    }

    /** The result the reader reads back for request code 1. */
    private static void assertLink(Activity activity, int type, String value) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        // The default of -1 makes a missing link type fail the comparison instead of matching a
        // real type.
        assertEquals(type, result.getIntExtra("BasketEntry:Link:Type", -1));
        assertEquals(value, result.getStringExtra("BasketEntry:Link:Value"));
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 seconds, draining the main looper after
     * each sleep. An interrupt is rethrown as an AssertionError because the callers do not declare
     * InterruptedException.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
