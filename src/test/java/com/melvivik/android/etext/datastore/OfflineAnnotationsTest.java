/*
 * Drives DataStore through an offline session against the stub server. While it is marked offline,
 * new notes, highlights and bookmarks are kept only in the user database with a pending state, and
 * a delete of an already synced note is recorded the same way. syncPersonalizations then sends all
 * of it once the store is back online. Both tests start from openBiology, which signs in, stores
 * the bookshelf, opens user book 5001 with its settings and sets the active course, so the fixed
 * ids in annotate match that book. Bookmark calls report through callbacks, which waitFor collects
 * by idling the main looper.
 */
package com.melvivik.android.etext.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.database.Cursor;

import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Annotation;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;

/** Notes, highlights and bookmarks of the student's Biology (course 701) made offline through DataStore, then synced with the stub service. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAnnotationsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    private DataStore dataStore;
    private PearsonWebService web;
    private ActiveBook book;

    /**
     * Order matters here: getActiveBook reads the bookshelf the loader stored, and highlight()
     * later reads the default colour from the settings downloaded here.
     */
    @Before
    public void openBiology() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        dataStore = app.getDataStore();
        server.signIn("student", "reader1");
        web = app.getWebService();
        // The bookshelf stores the user's books; the reader then opens one in its course.
        new BookshelfLoader(app, null).loadInBackground();
        book = dataStore.getActiveBook(5001);
        app.setCurrentBook(book);
        dataStore.downloadBookSettings(book);
        Course course = web.getCourse(book.getUserBook(), 701);
        // 101 and 1 are the book and edition ids that annotate and pendingState also use.
        dataStore.setActiveCourse(course, 101, 1, null);
    }

    @Test
    public void whatIsMadeOfflineStaysPendingAndIsSentOnTheNextSync() throws Exception {
        // The chapter was downloaded for offline use while online.
        assertTrue(dataStore.downloadPagesForChapter(book, 1011, null, 1, 2));
        // Saved while online, so this note already exists on the server; resetting its pending id
        // makes the later delete act on a synced note.
        Note synced = dataStore.saveNote(book.getUserBook(), note(1, "Cells", 10, 10));
        synced.resetPendingId();
        Page page = web.fetchPage(book, 2);

        dataStore.setOffline(true);
        // An offline save returns null instead of a server copy, and the row stays only in the
        // user database.
        assertNull(dataStore.saveNote(book.getUserBook(), note(2, "Membrane", 20, 20)));
        assertNull(dataStore.saveHighlight(highlight(2, 30, 40, 100, 20), book));
        setBookmark(true, page);
        assertEquals(Set.of(2), bookmarks().keySet());
        dataStore.deleteNote(book.getUserBook(), synced);
        // Each row made offline is expected in pending state 1, and the offline delete of the
        // synced page-1 note is expected as 4; the server still lists that note until the sync
        // runs.
        assertEquals(List.of(1, 1, 1), List.of(pendingState("note", 2), pendingState("highlight", 2), pendingState("bookmark", 2)));
        assertEquals(4, pendingState("note", 1));
        assertEquals(List.of("Cells"), descriptions(web.fetchNotes(book, 1).getNotes()));

        dataStore.setOffline(false);
        // After the sync, the server holds the offline note, highlight and bookmark, no longer
        // holds the deleted note, and every local row is back in pending state 0.
        dataStore.syncPersonalizations(book.getUserBook());

        assertEquals(List.of("Membrane"), descriptions(web.fetchNotes(book, 2).getNotes()));
        assertFalse(web.fetchNotes(book, 1).hasNotes());
        assertEquals(1, web.fetchHighlights(book, 2).size());
        assertEquals(List.of(2), pageOrders(web.fetchBookmarks(book)));
        assertEquals(List.of(0, 0, 0), List.of(pendingState("note", 2), pendingState("highlight", 2), pendingState("bookmark", 2)));
    }

    @Test
    public void aNoteMadeOfflineStaysWhenItsPageIsViewedOnlineBeforeTheSync() throws Exception {
        // Going online again before any sync leaves the note pending, so fetching page 2 through
        // DataStore must keep the local row even though the server has no note there yet.
        dataStore.setOffline(true);
        assertNull(dataStore.saveNote(book.getUserBook(), note(2, "Membrane", 20, 20)));
        dataStore.setOffline(false);

        assertEquals(List.of("Membrane"), descriptions(dataStore.getNotes(book, 2).getNotes()));
        assertEquals(1, pendingState("note", 2));
    }

    private Note note(int page, String text, int x, int y) {
        Note note = new Note();
        annotate(note, page, x, y);
        note.setPendingId(System.nanoTime());
        note.setNoteType(Note.NOTE_TYPE_PRIVATE);
        note.setShareWithStudents("N");
        note.setDesc(text);
        return note;
    }

    private Highlight highlight(int page, int x, int y, float width, float height) {
        Highlight highlight = new Highlight();
        annotate(highlight, page, x, y);
        highlight.setPendingId(System.nanoTime());
        highlight.setColor(book.getSettings().getDefaultHighlightColor());
        highlight.setWidth(width);
        highlight.setHeight(height);
        return highlight;
    }

    /** The page, place, course and role fields as the reader fills them for a new annotation. */
    private void annotate(Annotation annotation, int page, int x, int y) {
        annotation.setBookId(101);
        annotation.setBookEditionId(1);
        annotation.setUserBookId(5001);
        annotation.setPageOrder(page);
        annotation.setPageNumber(Integer.toString(page));
        annotation.setPageId(10100 + page);
        annotation.setCourseId(701);
        annotation.setRoleTypeId(2);
        annotation.setShareAcrossCourses("Y");
        annotation.setX(x);
        annotation.setY(y);
    }

    private void setBookmark(boolean on, Page page) throws Exception {
        // A one-slot array lets the anonymous callback store the result: null means no callback
        // has run yet, true means success and false means failure.
        Boolean[] done = { null };
        dataStore.setBookmark(on, new SetBookmarkCompletion() {
            @Override
            public void setBookmarkSuccess(Page page) {
                done[0] = true;
            }

            @Override
            public void setBookmarkFailure(String error) {
                done[0] = false;
            }
        }, book, page);
        // The callback may be posted to the main looper, so the wait has to idle it; a failure
        // callback then fails the assert below.
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
    }

    /** The book's bookmarks as the reader's bookmark list fetches them. */
    private Map<Integer, Bookmark> bookmarks() throws Exception {
        // The list holds the callback's map because the anonymous class cannot reassign a local
        // variable; an empty list means the callback has not run yet.
        List<Map<Integer, Bookmark>> fetched = new ArrayList<>();
        dataStore.fetchBookmarksReport(new BookmarkFetchCallback() {
            @Override
            public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks) {
                fetched.add(bookmarks);
            }
        });
        waitFor(() -> !fetched.isEmpty());
        // A null map from the callback is turned into an empty one, so callers can always take
        // keySet.
        return fetched.get(0) == null ? Map.of() : fetched.get(0);
    }

    /** The pending state of the table's row for that page of Biology. */
    private int pendingState(String table, int pageOrder) {
        // The selection fixes book id 101 and binds only the page order; the assert fails the test
        // when no row exists, and only the first matching row is read.
        Cursor c = dataStore.getUserDatabase().query(table, new String[] { "pendingstate" },
                "bookid=101 AND pageorder=?", new String[] { Integer.toString(pageOrder) }, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static List<Integer> pageOrders(List<Bookmark> bookmarks) {
        List<Integer> orders = new ArrayList<>();
        if (bookmarks != null)
            for (Bookmark bookmark : bookmarks)
                orders.add(bookmark.getPageOrder());
        return orders;
    }

    private static List<String> descriptions(List<Note> notes) {
        List<String> texts = new ArrayList<>();
        for (Note note : notes)
            texts.add(note.getDesc());
        return texts;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. Each round idles the main looper so
        // posted callbacks can run, and the final assert fails the test on a timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
