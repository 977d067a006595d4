/*
 * Exercises the book info and download screen against the stub service on a large screen. Each
 * test signs in through the rule, then opens the screen either from a bookshelf cell's More info
 * button or with the extras the reader passes, building the activity from that intent. Checks read
 * view texts and visibilities, list rows as the adapter binds them now, checkbox drawables, and
 * files written under the app's private directories. Holding the stub's monitor with synchronized
 * stops it answering, so the screen can be seen mid-request. waitFor polls up to 500 times, idling
 * the main looper between checks.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;

/** The book info and download screen, opened as the bookshelf and the reader open it, against the stub service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class BookMoreInfoActivityTest {
    /**
     * Gives each test a freshly started stub and waits for background work before stopping it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by signIn; every helper that reads the app or its DataStore needs signIn to have run
     * first.
     */
    private PearsonApplication app;

    @Test
    public void showsTheBookWithItsExpiringOrExpiredSubscription() throws Exception {
        signIn("student", "reader1");
        Activity biology = moreInfo("Introduction to Biology");
        assertEquals("More Info", text(biology, R.id.bookshelf_more_info_title));
        assertEquals("Introduction to Biology", text(biology, R.id.bookshelf_book_cell_title));
        assertEquals("Ada Green", text(biology, R.id.bookshelf_book_cell_author));
        assertEquals("1", text(biology, R.id.bookshelf_book_cell_edition));
        assertEquals("Book ID: 101", text(biology, R.id.book_more_info_bookid));
        // A book with no subscription notice hides that line entirely rather than leaving it
        // blank.
        assertEquals(View.GONE, biology.findViewById(R.id.bookshelf_book_cell_subscription).getVisibility());

        Activity history = moreInfo("World History");
        // The expiry date is matched only as two digits, two digits and four digits, so the test
        // doesn't depend on the date the stub reports.
        assertTrue(text(history, R.id.bookshelf_book_cell_subscription)
                .matches("Your subscription expires on \\d\\d/\\d\\d/\\d{4}\\."));

        BookMoreInfoActivity chemistry = moreInfo("Basic Chemistry");
        assertEquals(View.VISIBLE, chemistry.findViewById(R.id.bookshelf_book_cell_subscription_expired).getVisibility());
        // For an expired book the chapter list and the download button are made invisible but keep
        // their space.
        assertEquals(View.INVISIBLE, chemistry.getListView().getVisibility());
        assertEquals(View.INVISIBLE, chemistry.findViewById(R.id.downloadSelectedContent).getVisibility());
    }

    @Test
    public void chosenChapterTextAndMediaDownloadForOfflineUse() throws Exception {
        signIn("student", "reader1");
        // The bookshelf is built and filled before the screen is opened with the reader's extras;
        // its result is not used here.
        bookshelf();
        BookMoreInfoActivity info = readerDownloads(5001);
        assertEquals("Download Manager", text(info, R.id.bookshelf_more_info_title));
        // The screen lists this book's chapters once they arrive, three rows for this book.
        waitFor(() -> info.getListView().getChildCount() == 3);
        View cells = info.getListView().getChildAt(0);
        assertEquals("Cells", text(cells, R.id.chapter_cell_title));

        cells.findViewById(R.id.chapter_download_checkbok).performClick();
        cells.findViewById(R.id.media_download_checkbox).performClick();
        // Adds both sizes the row shows, with a dash counting 0. For example "0.25 MB" and a dash
        // make 0.25, which must read back as "0.25 MB". Locale.US keeps the decimal point a dot.
        float size = megabytes(text(cells, R.id.text_size)) + megabytes(text(cells, R.id.media_size));
        assertTrue(size > 0);
        assertEquals(String.format(Locale.US, "%.2f MB", size), text(info, R.id.space_required));

        info.findViewById(R.id.downloadSelectedContent).performClick();
        // Rows are rebuilt through the adapter, so this checks the state bound after the click: a
        // spinner in place of the chapter checkbox.
        assertEquals(View.VISIBLE, row(info, 0).findViewById(R.id.circular_progress_bar).getVisibility());
        assertEquals(View.GONE, row(info, 0).findViewById(R.id.chapter_download_checkbok).getVisibility());
        assertTrue(info.findViewById(R.id.cancelAllDownloads).isEnabled());

        // A disabled Cancel all and a media checkbox drawn as the cross image both mark the
        // download as finished.
        waitFor(() -> !info.findViewById(R.id.cancelAllDownloads).isEnabled()
                && shows(row(info, 0), R.id.media_download_checkbox, R.drawable.cross_image));
        assertTrue(shows(row(info, 0), R.id.chapter_download_checkbok, R.drawable.cross_image));
        // The second chapter was not chosen, so its checkbox keeps its plain drawable.
        assertFalse(shows(row(info, 1), R.id.chapter_download_checkbok, R.drawable.cross_image));
        // The stored page is encrypted on disk; read through the app's decryption stream, it has
        // to start with the PDF header.
        try (InputStream page = app.getDecryptionInputStream(
                new FileInputStream(new File(app.getDir("pages", 0), "pdf-5001-2")))) {
            assertEquals("%PDF", new String(page.readNBytes(4), "US-ASCII"));
        }
        // The chapter's media is stored as a file under the offline media directory, checked here
        // only for existence.
        assertTrue(new File(app.getDir("offlinemedia", 0), "5001/1011/101002/membrane.html").exists());
    }

    @Test
    public void cancellingStopsTheDownloadBeforeAnyPageIsStored() throws Exception {
        signIn("student", "reader1");
        BookMoreInfoActivity info = moreInfo("Introduction to Biology");
        waitFor(() -> info.getListView().getChildCount() == 3);
        info.getListView().getChildAt(0).findViewById(R.id.chapter_download_checkbok).performClick();
        // While the test holds the stub's lock the service answers nothing, so the download is still running.
        synchronized (server.server()) {
            info.findViewById(R.id.downloadSelectedContent).performClick();
            // Lets the main thread act on the download click before the cancel arrives.
            ShadowLooper.idleMainLooper();
            info.findViewById(R.id.cancelAllDownloads).performClick();
        }

        // Waits after the lock is released, letting the stalled request finish or fail.
        waitFor(() -> !info.findViewById(R.id.cancelAllDownloads).isEnabled());
        assertEquals(View.VISIBLE, row(info, 0).findViewById(R.id.chapter_download_checkbok).getVisibility());
        assertFalse(shows(row(info, 0), R.id.chapter_download_checkbok, R.drawable.cross_image));
        assertFalse(info.findViewById(R.id.downloadSelectedContent).isEnabled());
        // A cancelled download leaves the checkbox back in place, not crossed, and no stored page
        // for the chapter.
        assertFalse(new File(app.getDir("pages", 0), "pdf-5001-1").exists());
    }

    @Test
    public void theChosenCourseIsKeptForOfflineUse() throws Exception {
        signIn("teacher", "teach2");
        BookMoreInfoActivity info = moreInfo("Introduction to Biology");
        TextView course = info.findViewById(R.id.more_info_offline_course);
        waitFor(() -> course.getText().toString().equals("Offline course: Self study"));
        // No course is stored for book 101, edition 1, before one is chosen.
        assertNull(app.getDataStore().loadCourse(101, 1));

        course.performClick();
        // Picks the item at list position 2; the screen then synchronizes and shows a progress
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Synchronizing…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Once the dialog closes, the chosen course must be stored under that book and edition.
        assertEquals(702, app.getDataStore().loadCourse(101, 1).getCourseId());
    }

    @Test
    public void syncSendsANoteWrittenOfflineToTheServer() throws Exception {
        signIn("student", "reader1");
        BookMoreInfoActivity info = moreInfo("Introduction to Biology");
        DataStore dataStore = app.getDataStore();
        UserBook userBook = dataStore.getActiveBook(5001).getUserBook();
        Note note = new Note();
        note.setBookId(101);
        note.setBookEditionId(1);
        note.setUserBookId(5001);
        note.setPageOrder(1);
        note.setPageNumber("1");
        note.setCourseId(701);
        note.setPendingId(System.currentTimeMillis());
        note.setDesc("Cells divide");
        // Saving while offline keeps the note locally only; its note id stays 0 until a sync sends
        // it.
        dataStore.setOffline(true);
        dataStore.saveNote(userBook, note);
        dataStore.setOffline(false);
        assertEquals(0, dataStore.getNotes(101, 1, 1, 701).getNotes().get(0).getNoteId());

        // Holding the lock stalls the sync, so the progress dialog can be checked while it is
        // still showing.
        synchronized (server.server()) {
            info.findViewById(R.id.syncPersonalizations).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Syncing notes, highlights and bookmarks…",
                    shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the sync the stored note must carry a nonzero id.
        assertNotEquals(0, dataStore.getNotes(101, 1, 1, 701).getNotes().get(0).getNoteId());
    }

    @Test
    public void renewLeadsToTheSubscriptionPageThroughTheLeaveAppDialog() throws Exception {
        signIn("student", "reader1");
        Activity history = moreInfo("World History");
        TextView renew = history.findViewById(R.id.bookshelf_more_info_subscriptionButton);
        assertEquals(View.VISIBLE, renew.getVisibility());
        assertEquals("Renew Subscription", renew.getText().toString());

        renew.performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leaving eText", shadowOf(leave).getTitle().toString());
        // The positive button of the leave-app dialog starts a browser view of the subscribe URL.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is built on the stub's base URL with the book's code as a query.
        assertEquals(server.server().getBaseUrl() + "ebook/subscribe?book=HIS102", browser.getDataString());
    }

    @Test
    public void lockedBooksAndOfflineUseOfferNoDownload() throws Exception {
        signIn("teacher", "teach2");
        BookMoreInfoActivity physics = moreInfo("Physics Preview");
        assertEquals("This book has an update. Update it to keep reading.",
                text(physics, R.id.bookshelf_book_cell_subscription));
        assertEquals(View.VISIBLE, physics.findViewById(R.id.updateLabel).getVisibility());
        // A book with a pending update shows the update notice and hides the chapter section.
        assertEquals(View.GONE, physics.findViewById(R.id.chapters).getVisibility());

        // With no active network, later screens must report offline and disable downloads.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BookMoreInfoActivity biology = moreInfo("Introduction to Biology");
        assertEquals("You are offline. Connect to the internet to download chapters.",
                text(biology, R.id.downloadInstructions));
        assertEquals(View.INVISIBLE, biology.findViewById(R.id.downloadSelectedContent).getVisibility());
        assertFalse(biology.findViewById(R.id.select_text_all_checkBox).isEnabled());
    }

    private void signIn(String user, String password) throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        server.signIn(user, password);
    }

    /** The bookshelf after sign-in, once it shows the user's books. */
    private GridView bookshelf() throws Exception {
        // Builds a new HomeActivity on each call and waits until its grid shows at least one cell.
        GridView shelf = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.bookshelf_grid);
        waitFor(() -> shelf.getChildCount() > 0);
        return shelf;
    }

    /** Opens the book's screen as the bookshelf's More info button does. */
    private BookMoreInfoActivity moreInfo(String title) throws Exception {
        GridView shelf = bookshelf();
        // Clicks every cell whose title matches; if none matches, nothing starts and the wait
        // below fails.
        for (int i = 0; i < shelf.getChildCount(); i++)
            if (title.equals(text(shelf.getChildAt(i), R.id.bookshelf_book_cell_title)))
                shelf.getChildAt(i).findViewById(R.id.bookshelf_book_cell_moreInfo).performClick();
        final Intent[] started = { null };
        // getNextStartedActivity takes the oldest start not yet taken, so the screen must be the
        // first unconsumed start. The array carries the intent out of the lambda.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(BookMoreInfoActivity.class, started[0]).setup().get();
    }

    /**
     * Opens the screen with the extras the reader's Download menu item gives it for the book the
     * reader holds (BookFragment, book_toolbar_download); the reader itself doesn't start here yet.
     */
    private BookMoreInfoActivity readerDownloads(int userBookId) {
        UserBook userBook = app.getDataStore().getActiveBook(userBookId).getUserBook();
        DataStoreBook book = userBook.getBook();
        // The extra keys and values must match what the screen reads; a wrong key leaves that
        // value at its default.
        Intent intent = new Intent(app, BookMoreInfoActivity.class).putExtra("DOWNLOAD_MANAGER", true)
                .putExtra("USER_BOOK_ID", userBook.getUserBookId()).putExtra("bookid", book.getBookId())
                .putExtra("bookeditionid", book.getBookEditionId())
                .putExtra("isdownloadable", userBook.isDownloadable())
                .putExtra("isAssetsDownloadable", userBook.isAssetsDownloadable())
                .putExtra("SubscriptionStatus", userBook.getSubscriptionStatus())
                .putExtra("expirationdate", userBook.getExpirationdate()).putExtra("BOOK_TITLE", book.getTitle())
                .putExtra("AUTHORS", userBook.getFullAuthorsString()).putExtra("EDITION", book.getBookEditionNumber());
        return Robolectric.buildActivity(BookMoreInfoActivity.class, intent).setup().get();
    }

    /** The list row at that position as the list binds it now. */
    private static View row(BookMoreInfoActivity info, int position) {
        // A null convert view makes the adapter build a new row, reflecting the current data even
        // if the visible list child hasn't been redrawn.
        return info.getListAdapter().getView(position, null, (ViewGroup) info.getListView());
    }

    private static boolean shows(View row, int checkBoxId, int drawableId) {
        CheckBox box = row.findViewById(checkBoxId);
        // Compares the resource the checkbox's button drawable was created from, as recorded by
        // the shadow.
        return shadowOf(box.getButtonDrawable()).getCreatedFromResId() == drawableId;
    }

    /** A size as a row shows it: "0.25 MB", or a dash when it rounds to nothing. */
    private static float megabytes(String shown) {
        // A shown size starting with a dash counts as 0; otherwise " MB" is stripped and the rest
        // parsed, which needs a dot as the decimal point.
        return shown.startsWith("-") ? 0 : Float.parseFloat(shown.replace(" MB", ""));
    }

    private static String text(Object parent, int id) {
        // Accepts a View or an Activity; any other parent throws ClassCastException.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checked before any sleep, so a condition that already holds returns at once.
        boolean met = condition.getAsBoolean();
        // At most 500 rounds of a 20 ms sleep plus running whatever is queued on the main looper,
        // about ten seconds of sleeping.
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            met = condition.getAsBoolean();
        }
        // Fails the test if the condition never held.
        assertTrue(met);
    }
}
