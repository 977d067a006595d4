/*
 * Drives the reader end to end under Robolectric with native graphics, so checks are made on what
 * it actually draws. Each test signs in through the rule, builds the bookshelf, clicks a cover and
 * builds BookActivity by hand from the intent the bookshelf started. shot renders the window into
 * a bitmap, count classifies its pixels as near black or near white, and pageArea picks the region
 * between the page-turn buttons. waitFor polls while giving the main looper time, so background
 * page loads can finish. signIn must run before openBook, which reads the app and home fields it
 * sets.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;

/** The reader, opened from the bookshelf against the stub web service, checked by what it draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookActivityTest {
    /**
     * Per test, the rule starts a fresh stub on its own port, points the app at it, and afterwards
     * waits for background work before stopping it.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by signIn; openBook reads it to catch the started intent, so signIn has to come first.
     */
    private PearsonApplication app;
    private HomeActivity home;
    /**
     * Set by openBook; tests use it to drive the reader through pause, stop, restart and destroy.
     */
    private ActivityController<BookActivity> controller;
    private BookActivity reader;

    /** Runs the main looper while background work goes on, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2400 rounds of a 25 ms sleep plus 25 ms of main-looper time, about a minute of
        // sleeping. The condition is checked before each round, so one that already holds costs
        // nothing.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        // The final assert makes a timeout fail the test instead of returning as if the condition
        // had been met.
        assertTrue(condition.getAsBoolean());
    }

    /** Signs in as the student and shows the bookshelf. */
    private void signIn() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        // Bound services hand back their binder, as the system does.
        for (Class<? extends Service> service : List.of(MediaPlayerService.class, MediaPlayerService1.class))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        // The rule waits for the DataStore login callback and asserts success, so HomeActivity is
        // only built once the user is signed in.
        server.signIn("student", "reader1");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the cover of the user book on the bookshelf and starts the reader it asks for. */
    private void openBook(int userBookId) throws Exception {
        // Cells can appear after setup, so the grid is rescanned on every poll rather than once.
        ViewGroup grid = home.findViewById(R.id.bookshelf_grid);
        // A one-element array lets the lambda hand the found view back. If several cells match,
        // the last one scanned wins.
        View[] cover = { null };
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View image = grid.getChildAt(i).findViewById(R.id.bookshelf_book_cell_image);
                // Assumes every cell's image carries a ButtonTag; any other tag throws
                // ClassCastException.
                if (((BookshelfFragment.ButtonTag) image.getTag()).userBookId == userBookId)
                    cover[0] = image;
            }
            return cover[0] != null;
        });
        cover[0].performClick();
        // performClick only records the start. The intent is taken from the shadow application,
        // and it must name BookActivity before the reader is built from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the activity visible, so the reader is laid
        // out before anything is drawn.
        controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
        reader = controller.get();
    }

    /** Opens the biology book for the first time: its cover shows; a tap on it opens page 1. */
    private void openBiologyAtFirstPage() throws Exception {
        signIn();
        openBook(5001);
        // The cover view appears only after the book's data arrives, so it is awaited before the
        // tap.
        waitFor(() -> reader.findViewById(R.id.book_cover_pdfView) != null);
        reader.findViewById(R.id.book_cover_pdfView).performClick();
        waitForPage("1");
    }

    private Bitmap shot() {
        View v = reader.getWindow().getDecorView();
        // Uses the decor view's current size; a view not yet laid out has zero width, and
        // createBitmap throws on that.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Pixels of the area that are near black (dark) or white (light). */
    private static int count(Bitmap b, Rect area, boolean dark) {
        int[] pixels = new int[area.width() * area.height()];
        b.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        int n = 0;
        for (int c : pixels) {
            // Each channel runs 0 to 255, so the sum runs 0 to 765. Dark means a sum below 384;
            // light means one above 750. Pure white, 765, counts as light, while mid-gray
            // 128,128,128, sum 384, counts as neither.
            int sum = Color.red(c) + Color.green(c) + Color.blue(c);
            n += (dark ? sum < 384 : sum > 750) ? 1 : 0;
        }
        return n;
    }

    /** The part of the page view between the page-turn buttons, left or right half or whole. */
    private Rect pageArea(int half) {
        View page = reader.findViewById(R.id.book_annotations);
        // The left button's right edge and the right button's left edge bound the page
        // horizontally.
        int left = reader.findViewById(R.id.book_page_left).getRight(), right = reader.findViewById(R.id.book_page_right).getLeft();
        int middle = (left + right) / 2;
        // A negative half takes left to middle, a positive one middle to right, and zero the whole
        // span. With left 100 and right 700 the middle is 400, so half -1 covers x 100 to 400.
        return new Rect(half > 0 ? middle : left, page.getTop(), half < 0 ? middle : right, page.getBottom());
    }

    /** A page's text drawn dark on a white page. */
    private boolean textDrawn(Bitmap b, Rect area) {
        // Over 50 dark pixels means some text is present; over half light means a white page
        // behind it rather than a blank or dark view.
        return count(b, area, true) > 50 && count(b, area, false) > area.width() * area.height() / 2;
    }

    private TextView pageLabel() {
        return reader.getWindow().getDecorView().findViewById(R.id.page_label_text_view);
    }

    /** Waits for the page to be drawn and its load to end, when the page-turn buttons show again. */
    private void waitForPage(String printedNumber) throws Exception {
        // Compares the label text with the printed page number, a string, rather than with a page
        // index. The right button showing again marks the load as over.
        waitFor(() -> reader.findViewById(R.id.book_page_right).getVisibility() == View.VISIBLE
                && textDrawn(shot(), pageArea(0)) && printedNumber.equals(pageLabel().getText().toString()));
    }

    /**
     * Height of the tallest line of text in the left half of the page. A dark band cut by the top
     * edge, such as the read-aloud controls pinned there, doesn't count.
     */
    private int tallestLineHeight() {
        Bitmap b = shot();
        Rect area = pageArea(-1);
        int top = -1, tallest = 0;
        for (int y = area.top; y < area.bottom; y++) {
            // A row counts as dark if even one pixel in it is near black.
            boolean dark = count(b, new Rect(area.left, y, area.right, y + 1), true) > 0;
            if (dark && top < 0)
                top = y;
            if (!dark && top >= 0) {
                // A dark run that began at the very top row is dropped. A run still open at the
                // bottom edge is never counted. Example: dark rows 120 to 131 and a light row at
                // 132 give a height of 12.
                tallest = top > area.top ? Math.max(tallest, y - top) : tallest;
                top = -1;
            }
        }
        return tallest;
    }

    /** Types the page number into the page dialog that the page label opens, and confirms it. */
    private void goToPrintedPage(String number) {
        ((View) pageLabel().getParent()).performClick();
        // The label's parent starts PageControlDialog for a result. The test builds it from that
        // intent and then feeds its result back to the reader, as the system would.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PageControlDialog.class.getName(), started.intent.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(PageControlDialog.class, started.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.page_control_pageField)).setText(number);
        dialog.findViewById(R.id.page_control_confirm).performClick();
        shadowOf(reader).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private void touch(int action, long downTime, float... xy) {
        // xy holds x,y pairs, one per pointer, with ids 0, 1 and so on. A trailing odd value is
        // ignored.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event of one gesture must share downTime. The event time is taken fresh on each
        // call.
        reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Ten milliseconds of looper time lets the reader act on each event before the next one is
        // sent.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aBookOpensFromTheBookshelfAtItsCoverAndThenAtItsFirstPageDrawn() throws Exception {
        signIn();
        openBook(5001);
        waitFor(() -> reader.findViewById(R.id.book_cover_pdfView) != null);
        View cover = reader.findViewById(R.id.book_cover_pdfView);
        Rect coverArea = new Rect(cover.getLeft(), cover.getTop(), cover.getRight(), cover.getBottom());
        // Samples the cover's centre column on every fourth row for that exact colour. Since
        // height/4 rows are sampled, more than height/8 hits means over half of them match; a
        // cover 800 high needs over 100 of its 200 samples.
        waitFor(() -> {
            Bitmap b = shot();
            int green = 0;
            for (int y = coverArea.top; y < coverArea.bottom; y += 4)
                green += b.getPixel(coverArea.centerX(), y) == Color.rgb(46, 139, 87) ? 1 : 0;
            return green > coverArea.height() / 8;
        });

        cover.performClick();

        waitForPage("1");
        Bitmap page = shot();
        // FileOutputStream throws FileNotFoundException if the target directory doesn't exist.
        try (FileOutputStream out = new FileOutputStream("target/reader-page-1.png")) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void pagesTurnByButtonAndSwipeAndTheBookReopensAtTheLastPageRead() throws Exception {
        openBiologyAtFirstPage();

        reader.findViewById(R.id.book_page_right).performClick();
        waitForPage("2");
        reader.findViewById(R.id.book_page_left).performClick();
        waitForPage("1");
        long down = SystemClock.uptimeMillis();
        // A leftward drag from x 250 to 80 at a constant y turns to the next page.
        touch(MotionEvent.ACTION_DOWN, down, 250, 200);
        touch(MotionEvent.ACTION_MOVE, down, 180, 200);
        touch(MotionEvent.ACTION_UP, down, 80, 200);
        waitForPage("2");

        reader.onBackPressed();
        // Destroying the controller ends this reader. Reopening from the same bookshelf must land
        // on page 2, the last page read.
        controller.pause().stop().destroy();
        openBook(5001);
        waitForPage("2");
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void aPinchZoomsIntoThePage() throws Exception {
        openBiologyAtFirstPage();
        int before = tallestLineHeight();

        // Two fingers spread apart over the first paragraph, wider than the smallest span a pinch needs.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 175, 125);
        // The pointer index is shifted into the action, so this marks pointer 1 going down while
        // pointer 0 stays at its start.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 175, 125, 305, 255);
        for (int step = 1; step <= 11; step++)
            touch(MotionEvent.ACTION_MOVE, down, 175 - 15 * step, 125 - 11 * step, 305 + 15 * step, 255 + 11 * step);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 10, 4, 470, 376);
        touch(MotionEvent.ACTION_UP, down, 10, 4);

        // Zoom is judged by text size. If the tallest line was 12 pixels, the wait ends once it
        // passes 18.
        waitFor(() -> tallestLineHeight() > before * 3 / 2);
    }

    @Test
    @Config(qualifiers = "land")
    public void twoPageViewShowsFacingPagesInLandscape() throws Exception {
        openBiologyAtFirstPage();

        // Two-page view must be enabled in landscape before it is chosen.
        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.book_toolbar_double_page).isEnabled());
        shadowOf(reader).clickMenuItem(R.id.book_toolbar_double_page);
        reader.findViewById(R.id.book_page_right).performClick();

        // The book puts even pages on the left: pages 2 and 3 face each other.
        waitFor(() -> {
            Bitmap b = shot();
            return textDrawn(b, pageArea(-1)) && textDrawn(b, pageArea(1));
        });
    }

    @Test
    public void thePageLabelGoesToAPrintedPageAndRefusesOneTheBookLacks() throws Exception {
        openBiologyAtFirstPage();

        goToPrintedPage("5");
        waitForPage("5");

        goToPrintedPage("99");
        String error = reader.getString(R.string.page_load_error);
        // Page 99 must raise an alert titled with the page-load error, and the reader must stay on
        // page 5.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        waitForPage("5");
    }

    @Test
    public void theLastPagePrefetchesNothingPastTheEndOfTheBook() throws Exception {
        openBiologyAtFirstPage();
        // The handler is called on the dying thread, so the list has to accept additions from
        // other threads.
        List<Throwable> died = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            goToPrintedPage("6");
            waitForPage("6");
            // The page after the last is asked for in the background; no page comes of it.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getSimpleName().equals("PageDownloadBackgroundThread")));
        } finally {
            // The previous default handler is restored even when the wait fails, so it does not
            // leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means no thread died with an uncaught exception while the last page was
        // shown.
        assertEquals(List.of(), died);
    }

    @Test
    public void historyGoesBackToThePageLeftByAJump() throws Exception {
        openBiologyAtFirstPage();
        reader.findViewById(R.id.book_page_right).performClick();
        waitForPage("2");
        goToPrintedPage("5");
        waitForPage("5");

        // The history item returns to page 2, the page left by the jump, not page 1.
        shadowOf(reader).clickMenuItem(R.id.book_toolbar_history);

        waitForPage("2");
    }

    @Test
    public void aChapterDownloadedForOfflineUseIsReadWithTheServerDown() throws Exception {
        signIn();
        DataStore dataStore = app.getDataStore();
        ActiveBook book = dataStore.getActiveBook(5001);
        // As the download screen does: the book made current, its chapters fetched and stored.
        app.setCurrentBook(book);
        // The chapter list has to be fetched before downloadChapter, which must report success for
        // chapter 1011.
        dataStore.getChapterList(book.getUserBook());
        assertTrue(dataStore.downloadChapter(book, 1011, null, false));
        // The book's cover, bookmarks and icons follow in a background task.
        server.awaitBackgroundWork();

        // With the stub stopped and no active network, pages 1 and 2 can only come from the stored
        // chapter.
        server.server().stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openBook(5001);
        waitFor(() -> reader.findViewById(R.id.book_cover_pdfView) != null);
        reader.findViewById(R.id.book_cover_pdfView).performClick();
        waitForPage("1");
        // The action bar's offline marker must show while the book is read this way.
        assertEquals(View.VISIBLE, reader.getActionBar().getCustomView().findViewById(R.id.book_actionbar_offline).getVisibility());
        reader.findViewById(R.id.book_page_right).performClick();
        waitForPage("2");
    }

    @Test
    public void theReaderClosesWhenTheServerNowReportsTheBookExpired() throws Exception {
        openBiologyAtFirstPage();

        server.server().expire(5001);
        // The cycle restarts the reader, which asks the stub again and must finish itself once it
        // sees the book expired.
        controller.pause().stop().restart().start().resume();

        waitFor(reader::isFinishing);
    }
}
