/*
 * Exercises notes, highlights and bookmarks in the reader under Robolectric with native graphics,
 * so the page view can be drawn into a bitmap and its pixels checked. signIn binds both media
 * player services and opens the bookshelf; open taps a book and waits for page 1 with its notes
 * and highlights loaded; the touch helpers turn view-local points into touch events sent to the
 * reader. Each outcome is checked three ways: in the page's cached annotations, in what the server
 * returns through the application's web service, and in the colours drawn. editor() and finish()
 * share the editing field and must be called in that order for each note editor.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Annotation;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.PearsonWebClient;

/** Notes, highlights and bookmarks made in the reader, opened from the bookshelf against the stub service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderAnnotationsTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** The default colour, yellow, as a highlight shows it at half opacity on the white page. */
    private static final int HIGHLIGHT = Color.rgb(255, 255, 128);
    /** The book's hotspot colour, #FFCC99 at its 60% region alpha, on the white page. */
    private static final int HOTSPOT = Color.rgb(255, 224, 194);

    private PearsonApplication app;
    private HomeActivity home;
    /**
     * Kept so the bookmark test can take the reader through the rest of its lifecycle; open
     * replaces it and reader each time.
     */
    private ActivityController<BookActivity> controller;
    private BookActivity reader;

    @Test
    public void theBookmarkItemTogglesThePagesBookmarkWhichIsKeptWhenTheBookReopens() throws Exception {
        signIn("student", "reader1");
        open(5001);
        // icon compares the drawable resource the menu icon was created from: plain before the
        // click, selected after.
        assertEquals(R.drawable.toolbar_bookmark, icon(R.id.book_toolbar_bookmark));

        shadowOf(reader).clickMenuItem(R.id.book_toolbar_bookmark);
        // The bookmark reaches the server in the background, so the server's list is polled until
        // it holds page 1 alone.
        waitFor(() -> bookmarkedPages().equals(List.of(1)));
        assertEquals(R.drawable.toolbar_bookmark_selected, icon(R.id.book_toolbar_bookmark));

        reader.onBackPressed();
        // Back followed by pause, stop and destroy closes this reader fully, so the second open
        // builds a new one that must read the bookmark back.
        controller.pause().stop().destroy();
        open(5001);
        assertEquals(R.drawable.toolbar_bookmark_selected, icon(R.id.book_toolbar_bookmark));
        shadowOf(reader).clickMenuItem(R.id.book_toolbar_bookmark);
        waitFor(() -> bookmarkedPages().isEmpty());
        assertEquals(R.drawable.toolbar_bookmark, icon(R.id.book_toolbar_bookmark));
    }

    @Test
    public void aLongPressAddsANoteThatShowsOnThePageAndIsSaved() throws Exception {
        signIn("student", "reader1");
        open(5001);
        // A new note left with Cancel is dropped.
        NoteEditorActivity editor = newNote(200, 300);
        // A new note's editor starts with empty text.
        assertEquals("", text(editor, R.id.editDescription));
        editor.findViewById(R.id.cancel).performClick();
        finish(editor);
        assertTrue(page().getNotes().isEmpty());
        // The 20×20 box around the press point must show nothing in the note indicator's colour.
        assertFalse(drawn(new RectF(190, 290, 210, 310), noteColour()));

        editor = newNote(200, 300);
        ((EditText) editor.findViewById(R.id.editDescription)).setText("Cells divide");
        editor.findViewById(R.id.save).performClick();
        finish(editor);

        // Saving reaches the server in the background; the poll waits for one server note with a
        // non-zero id.
        waitFor(() -> serverNotes(1).size() == 1 && serverNotes(1).get(0).getNoteId() != 0);
        assertEquals("Cells divide", serverNotes(1).get(0).getDesc());
        Note shown = page().getNotes().get(0);
        // The note's drawn rectangle contains the long-press point.
        assertTrue(annotations().getRect(shown).contains(200, 300));
        assertTrue(drawn(annotations().getRect(shown), noteColour()));
    }

    @Test
    public void aTappedNoteIsReadThenEditedAndDeleted() throws Exception {
        signIn("student", "reader1");
        open(5001);
        writeNote(200, 300, "Cells divide");

        // A tap on the note opens its read view in the reader, with title and text.
        tap(200, 300);
        assertEquals("Cells divide", text(reader, R.id.description));
        assertEquals("Private Note", text(reader, R.id.title));
        reader.findViewById(R.id.edit).performClick();
        NoteEditorActivity editor = editor();
        assertEquals("Cells divide", text(editor, R.id.editDescription));
        // Only instructors choose whether a note is shared.
        assertEquals(View.GONE, editor.findViewById(R.id.radioGroupPrivateShared).getVisibility());
        ((EditText) editor.findViewById(R.id.editDescription)).setText("Cells divide\nby mitosis");
        editor.findViewById(R.id.save).performClick();
        finish(editor);
        assertEquals("Cells divide\nby mitosis", text(reader, R.id.description));
        // The reader shows the newline while the server stores it as <br />.
        waitFor(() -> serverNotes(1).get(0).getDesc().equals("Cells divide<br />by mitosis"));

        reader.findViewById(R.id.edit).performClick();
        editor = editor();
        editor.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        finish(editor);
        waitFor(() -> serverNotes(1).isEmpty());
        assertTrue(page().getNotes().isEmpty());
        assertFalse(drawn(new RectF(190, 290, 210, 310), noteColour()));
    }

    @Test
    public void aStudentDragsOwnNoteButNotTheInstructorsSharedNoteOrHighlight() throws Exception {
        PearsonWebClient teacher = new PearsonWebClient();
        // A second client signs in as the instructor on its own, apart from the web service the
        // reader uses.
        assertTrue(teacher.login("teacher", StubServerRule.md5("teach2"), "1.0").success);
        signIn("student", "reader1");
        // The instructor's copy of the book, user book 6001, is where the shared note and the
        // highlight are saved.
        UserBook teachersBook = teacher.fetchBookshelf().getUserBooks().stream()
                .filter(ub -> ub.getUserBookId() == 6001).findFirst().get();
        Note shared = new Note();
        place(shared, 150, 250);
        shared.setNoteType(Note.NOTE_TYPE_SHARED);
        shared.setShareWithStudents("Y");
        shared.setDesc("See the lab sheet");
        shared = teacher.saveNote(teachersBook, shared);
        Highlight marked = new Highlight();
        place(marked, 100, 650);
        marked.setWidth(300);
        marked.setHeight(40);
        marked.setColor("Green");
        teacher.saveHighlight(teachersBook, marked);
        // The student has chosen the instructor's course in the settings.
        Course course = new Course();
        course.setCourseId(701);
        // Course 701 is the course place() gives the instructor's annotations, so making it active
        // brings them onto the student's page.
        app.getDataStore().setActiveCourse(course, 101, 1, null);
        open(5001);
        writeNote(200, 300, "Cells divide");
        // The student's own note is the one not marked shared; its y before the drag is kept to
        // detect the move.
        long own = serverNotes(1).stream().filter(n -> !n.isShared()).findFirst().get().getNoteId();
        int before = serverNote(own).getY();

        drag(200, 300, 260, 420);
        // The server's y grows once the drag has been saved.
        waitFor(() -> serverNote(own).getY() > before);
        Note moved = serverNote(own);
        Note shown = annotations().getNoteById(own);
        assertTrue(annotations().getRect(shown).contains(260, 420));
        // The note shown and the note saved agree on position.
        assertEquals(List.of(shown.getX(), shown.getY()), List.of(moved.getX(), moved.getY()));

        Note sharedNote = annotations().getNoteById(shared.getNoteId());
        RectF sharedRect = annotations().getRect(sharedNote);
        drag(sharedRect.centerX(), sharedRect.centerY(), sharedRect.centerX() + 100, sharedRect.centerY() + 100);
        // Dragging the shared note leaves its rectangle where it was; a tap then opens it with the
        // edit button INVISIBLE.
        assertEquals(sharedRect, annotations().getRect(sharedNote));
        tap(sharedRect.centerX(), sharedRect.centerY());
        assertEquals("Shared Note", text(reader, R.id.title));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.edit).getVisibility());

        RectF highlightRect = annotations().getRect(page().getHighlights().get(0));
        tap(highlightRect.centerX(), highlightRect.centerY());
        // Tapping the instructor's highlight neither enters edit mode nor brings up the delete
        // button.
        assertEquals(Highlight.EDIT_MODE_NONE, page().getHighlights().get(0).getEditMode());
        assertNull(reader.findViewById(R.id.popup_delete_button));
    }

    @Test
    public void aLongPressAddsAHighlightInTheDefaultColourThatIsResizedMovedAndDeleted() throws Exception {
        signIn("student", "reader1");
        open(5001);
        longPress(150, 400);
        find(R.id.new_highlight_button).performClick();
        // The long press offers a new-highlight button, and the new highlight takes the default
        // Yellow.
        assertEquals("Yellow", shownHighlight().getColorName());
        RectF created = annotations().getRect(shownHighlight());
        // The new highlight is selected: its corner handle stretches it.
        drag(created.right + 5, created.bottom + 5, created.right + 125, created.bottom + 45);
        // The handle is pulled 120 right and 40 down; the poll waits until the saved width is more
        // than twice the original.
        waitFor(() -> serverHighlights().size() == 1 && serverHighlights().get(0).getWidth() > 2 * created.width());
        Highlight saved = serverHighlights().get(0);
        assertEquals(List.of("Yellow", "FFFF00"), List.of(saved.getColorName(), saved.getColorCode()));
        // Tapping away from the highlight ends its selection, so the next tap on its centre
        // selects it again.
        tap(120, 180);
        RectF stretched = annotations().getRect(shownHighlight());
        waitFor(() -> drawn(stretched, HIGHLIGHT));

        tap(stretched.centerX(), stretched.centerY());
        assertTrue(shownHighlight().isEditing());
        assertEquals(View.VISIBLE, find(R.id.popup_delete_button).getVisibility());
        drag(stretched.centerX(), stretched.centerY(), stretched.centerX() - 30, stretched.centerY() - 80);
        // Moving it 30 left and 80 up lowers x and y on the server but keeps the size.
        waitFor(() -> serverHighlights().get(0).getY() < saved.getY());
        Highlight moved = serverHighlights().get(0);
        assertEquals(List.of(saved.getWidth(), saved.getHeight()), List.of(moved.getWidth(), moved.getHeight()));
        assertTrue(moved.getX() < saved.getX());

        find(R.id.popup_delete_button).performClick();
        waitFor(() -> serverHighlights().isEmpty());
        assertTrue(page().getHighlights().isEmpty());
        // The check area is the stretched rectangle shifted by the same 30 and 80.
        assertFalse(drawn(new RectF(stretched.left - 30, stretched.top - 80, stretched.right - 30, stretched.bottom - 80), HIGHLIGHT));
    }

    @Test
    public void theViewMenuHidesAndShowsLinksNotesAndHighlights() throws Exception {
        signIn("student", "reader1");
        open(5001);
        writeNote(200, 300, "Cells divide");
        longPress(100, 400);
        find(R.id.new_highlight_button).performClick();
        tap(120, 180);
        RectF note = annotations().getRect(page().getNotes().get(0)), highlight = annotations().getRect(shownHighlight());
        // The link to page 3 is a hotspot, drawn in the book's hotspot colour.
        waitFor(() -> page().getLinks() != null);
        Region pageLink = page().getLinks().stream().filter(l -> l.getLinkTypeId() == 5).findFirst().get();
        // The link's rectangle comes from the scroll view under the note's centre, which shows
        // page 1.
        RectF link = annotations().scrollViewContainingScreenPoint(note.centerX(), note.centerY()).getRect(pageLink);
        waitFor(() -> drawn(note, noteColour()) && drawn(highlight, HIGHLIGHT) && drawn(link, HOTSPOT));

        shadowOf(reader).clickMenuItem(R.id.book_toolbar_view);
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(3, started.intent.getIntExtra("ContentListController:CollectionType", 0));
        Activity view = Robolectric.buildActivity(ContentListActivity.class, started.intent).setup().get();
        // The toggles act on the reader while the list is still open: no result is handed back
        // before the drawing is checked.
        view.findViewById(R.id.view_control_links).performClick();
        view.findViewById(R.id.view_control_notes).performClick();
        view.findViewById(R.id.view_control_highlights).performClick();
        assertFalse(drawn(note, noteColour()) || drawn(highlight, HIGHLIGHT) || drawn(link, HOTSPOT));

        // Turning notes back on restores them alone; links and highlights stay hidden.
        view.findViewById(R.id.view_control_notes).performClick();
        assertTrue(drawn(note, noteColour()));
        assertFalse(drawn(highlight, HIGHLIGHT) || drawn(link, HOTSPOT));
    }

    // Opening the reader

    private void signIn(String user, String password) throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        // Both media player services bind to instances set up here, so the reader can start its
        // players.
        for (Class<? extends Service> service : List.of(MediaPlayerService.class, MediaPlayerService1.class))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                    new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
        // Saves the sign-in, so the home screen built next opens the bookshelf directly, and the
        // poll waits for its first cell.
        server.signIn(user, password);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) home.findViewById(R.id.bookshelf_grid)).getChildCount() > 0);
    }

    /** Taps the book on the bookshelf and, the first time, its cover: the reader shows page 1. */
    private void open(int userBookId) throws Exception {
        ViewGroup grid = home.findViewById(R.id.bookshelf_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.bookshelf_book_cell_image);
            if (((BookshelfFragment.ButtonTag) image.getTag()).userBookId == userBookId)
                image.performClick();
        }
        // The reader is built from the next intent queued on the application's shadow, the one the
        // cell click started.
        controller = Robolectric.buildActivity(BookActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        reader = controller.get();
        TextView label = reader.getWindow().getDecorView().findViewById(R.id.page_label_text_view);
        waitFor(() -> {
            View cover = reader.findViewById(R.id.book_cover_pdfView);
            if (cover != null && cover.isShown())
                cover.performClick();
            // page() stays null until the reader has a current book; the poll also waits for notes
            // and highlights to be loaded.
            return "1".equals(label.getText().toString()) && page() != null && page().getNotes() != null
                    && page().getHighlights() != null;
        });
    }

    // What the reader shows

    private MultipageAnnotatedScrollView annotations() {
        return reader.findViewById(R.id.book_annotations);
    }

    /** The page shown, with the notes and highlights it holds. */
    private ActivePage page() {
        return app.getCurrentBook() == null ? null : app.getCurrentBook().getCachedPage(1);
    }

    private Highlight shownHighlight() {
        return page().getHighlights().get(0);
    }

    private int icon(int menuItem) {
        MenuItem item = shadowOf(reader).getOptionsMenu().findItem(menuItem);
        // getCreatedFromResId gives the drawable resource id the icon was made from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private int noteColour() {
        Bitmap icon = BitmapFactory.decodeResource(reader.getResources(), R.drawable.note_indicator_private);
        // The centre pixel of the private note indicator is the colour drawn() looks for where a
        // note shows.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /** Whether the colour covers a good part of the area of the page view. */
    private boolean drawn(RectF area, int colour) {
        View v = annotations();
        v.invalidate();
        // Invalidating and idling lets pending changes reach the view before it is drawn into the
        // bitmap.
        ShadowLooper.idleMainLooper();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0, all = 0;
        // The area is clipped to the bitmap; a pixel counts when its red, green and blue
        // differences from the colour sum to less than 24.
        for (int x = (int) Math.max(0, area.left); x < Math.min(b.getWidth(), area.right); x++)
            for (int y = (int) Math.max(0, area.top); y < Math.min(b.getHeight(), area.bottom); y++) {
                int c = b.getPixel(x, y);
                all++;
                n += Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.green(c) - Color.green(colour))
                        + Math.abs(Color.blue(c) - Color.blue(colour)) < 24 ? 1 : 0;
            }
        // More than a quarter must match: a 20×20 area has 400 pixels and needs at least 101; an
        // area wholly off the view gives 0 of 0 and so false.
        return n > all / 4;
    }

    // Notes through the editor

    private NoteEditorActivity newNote(float x, float y) throws Exception {
        longPress(x, y);
        find(R.id.new_note_button).performClick();
        return editor();
    }

    private void writeNote(float x, float y, String text) throws Exception {
        NoteEditorActivity editor = newNote(x, y);
        ((EditText) editor.findViewById(R.id.editDescription)).setText(text);
        editor.findViewById(R.id.save).performClick();
        finish(editor);
        // Waits until every note on the page has a non-zero id, so callers can look notes up by id
        // afterwards.
        waitFor(() -> page().getNotes().stream().allMatch(n -> n.getNoteId() != 0));
    }

    /**
     * Set by editor() and read by finish(): the start request of the editor currently open.
     */
    private ShadowActivity.IntentForResult editing;

    private NoteEditorActivity editor() {
        // Takes the reader's next start-for-result request and fails unless it is the note editor.
        editing = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(NoteEditorActivity.class.getName(), editing.intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoteEditorActivity.class, editing.intent).setup().get();
    }

    /** Hands the editor's result back to the reader, as the system does when it closes. */
    private void finish(NoteEditorActivity editor) {
        assertTrue(editor.isFinishing());
        // Passes the editor's result code and intent to the reader as the system would on closing,
        // then idles so the reader applies it.
        shadowOf(reader).receiveResult(editing.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    // What the server holds for the student's Biology

    private List<Note> serverNotes(int page) {
        Note.NoteList notes = app.getWebService().fetchNotes(app.getCurrentBook(), page);
        // When the server reports no notes, an empty list is returned instead.
        return notes.hasNotes() ? notes.getNotes() : List.of();
    }

    private Note serverNote(long id) {
        // get() throws when no server note on page 1 has that id.
        return serverNotes(1).stream().filter(n -> n.getNoteId() == id).findFirst().get();
    }

    private List<Highlight> serverHighlights() {
        return app.getWebService().fetchHighlights(app.getCurrentBook(), 1);
    }

    private List<Integer> bookmarkedPages() {
        // Bookmarks are reduced to their page orders so a test can compare them to a plain list.
        return app.getWebService().fetchBookmarks(app.getCurrentBook()).stream().map(Bookmark::getPageOrder).toList();
    }

    /** An annotation of the instructor on page 1 of Biology in course 701. */
    private static void place(Annotation annotation, int x, int y) {
        annotation.setBookId(101);
        annotation.setBookEditionId(1);
        annotation.setPageOrder(1);
        annotation.setPageNumber("1");
        annotation.setCourseId(701);
        annotation.setShareAcrossCourses("Y");
        annotation.setX(x);
        annotation.setY(y);
    }

    // Touches

    private void longPress(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // Holds for a simulated second between down and up so the long press fires before the
        // finger lifts.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, down, x, y);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        // Idles 500 ms after the up so whatever the tap posted with a delay runs before the caller
        // checks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Presses, holds a moment and moves in steps to the end point, then lifts. */
    private void drag(float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // A 200 ms hold, then five moves: from (200,300) to (260,420) they land at (212,324),
        // (224,348), (236,372), (248,396) and (260,420).
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 5; step++)
            touch(MotionEvent.ACTION_MOVE, down, x + (toX - x) * step / 5, y + (toY - y) * step / 5);
        touch(MotionEvent.ACTION_UP, down, toX, toY);
    }

    private void touch(int action, long downTime, float x, float y) {
        int[] at = new int[2];
        annotations().getLocationInWindow(at);
        // The shared downTime ties the events into one gesture; the point moves from view to
        // window coordinates.
        reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + at[0], y + at[1], 0));
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private View find(int id) throws Exception {
        View[] found = { null };
        // The array slot lets the lambda hand back the view it found.
        waitFor(() -> (found[0] = reader.getWindow().getDecorView().findViewById(id)) != null);
        return found[0];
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
