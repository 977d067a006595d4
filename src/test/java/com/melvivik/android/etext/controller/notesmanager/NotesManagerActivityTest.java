/*
 * Checks the notes manager activity under Robolectric against a stub server: text, chapter,
 * page-range and recent-note searches, who may edit a shared note, handing a page back to the
 * reader, reopening on the last list and closing when offline. Most tests call signInWithNotes
 * first, which signs a user in, makes Biology in course 701 the current book and stores private
 * notes on pages 1, 3 and 5. The tests then build the activity with open, pick a main-list option
 * with choose and read the rows through results. Results can appear after a click returns, so the
 * helpers poll with waitFor, which sleeps and drains the main looper until a condition holds or
 * the test fails.
 */
package com.melvivik.android.etext.controller.notesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.NoteEditorActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;

@RunWith(RobolectricTestRunner.class)
public class NotesManagerActivityTest {
    /**
     * JUnit applies this rule around each test, and its signIn logs the given user in to the stub
     * server before any activity is built.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by signInWithNotes; open and every test that reads it need that call to have run first.
     */
    private PearsonApplication app;

    @Test
    public void findsNotesByText() throws Exception {
        Activity manager = openWithNotes();
        choose(manager, 0);
        ((EditText) manager.findViewById(R.id.notes_manager_search_field)).setText("NUCLEUS");
        manager.findViewById(R.id.notes_manager_search_button).performClick();

        assertEquals(List.of("The Nucleus|Page 3|The nucleus holds DNA"), results(manager));
    }

    @Test
    public void findsNotesOfAChapter() throws Exception {
        Activity manager = openWithNotes();
        // Option 1 lists the book's chapters instead of notes, so the test must wait for the
        // chapter adapter before clicking.
        choose(manager, 1);
        ListView chapters = (ListView) manager.findViewById(R.id.content_listView);
        waitFor(() -> chapters.getAdapter() != null);
        // Row 1 is the second chapter; the assertion below pins it to The Nucleus before it is
        // clicked.
        View nucleus = chapters.getAdapter().getView(1, null, chapters);
        assertEquals("The Nucleus", text(nucleus, R.id.basket_list_view_item_title));
        // Clicking a chapter lists only the notes in it, here the page 3 note.
        chapters.performItemClick(nucleus, 1, 1);

        assertEquals(List.of("The Nucleus|Page 3|The nucleus holds DNA"), results(manager));
    }

    @Test
    public void reopensOnTheChapterListItWasClosedOn() throws Exception {
        Activity manager = openWithNotes();
        choose(manager, 1);
        // Closing while the chapter list shows is what the reopened activity must restore.
        manager.onBackPressed();

        Activity reopened = open();
        // A one-slot array lets the lambda store the view it finds, since a local captured by a
        // lambda must be effectively final.
        ListView[] chapters = { null };
        // The lookup sits inside the condition because the reopened activity may not have put the
        // chapter list in place yet.
        waitFor(() -> (chapters[0] = (ListView) reopened.findViewById(R.id.content_listView)) != null
                && chapters[0].getAdapter() != null);
        assertEquals("The Nucleus", text(chapters[0].getAdapter().getView(1, null, chapters[0]), R.id.basket_list_view_item_title));
    }

    @Test
    public void findsNotesInAPageRangeAndNoneInAReversedOne() throws Exception {
        Activity manager = openWithNotes();
        choose(manager, 2);
        // The range is inclusive at both ends: 3 to 5 yields the notes on pages 3 and 5 in page
        // order, and leaves out page 1.
        pageRange(manager, "3", "5");
        assertEquals(List.of("The Nucleus|Page 3|The nucleus holds DNA", "Genetics|Page 5|Genes come in alleles"),
                results(manager));

        // Back returns to the range form; idling the main looper applies the navigation before the
        // fields are filled again.
        manager.findViewById(R.id.navigation_controller_back_button).performClick();
        ShadowLooper.idleMainLooper();
        // With start 5 and end 3, no note matches, so results finds the list hidden and returns an
        // empty list.
        pageRange(manager, "5", "3");
        assertEquals(List.of(), results(manager));
        // The decor view is searched because the label belongs to the results screen, not to a
        // view the test holds.
        assertEquals(manager.getString(R.string.notes_list_fragment_no_notes), text(manager.getWindow().getDecorView(), R.id.content_label));
    }

    @Test
    public void recentNotesComeNewestFirst() throws Exception {
        Activity manager = openWithNotes();
        // Option 3 lists recent notes; saved in page order 1, 3, 5, they come back as 5, 3, 1.
        choose(manager, 3);

        assertEquals(List.of("Genetics|Page 5|Genes come in alleles", "The Nucleus|Page 3|The nucleus holds DNA",
                "Cells|Page 1|Cells divide by mitosis"), results(manager));
    }

    @Test
    public void aStudentEditsOwnNoteButNotTheInstructorsSharedOne() throws Exception {
        // A separate client signed in as the instructor saves the shared note straight to the
        // server, away from the student's local store.
        PearsonWebClient teacher = new PearsonWebClient();
        assertTrue(teacher.login("teacher", StubServerRule.md5("teach2"), "1.0").success);
        UserBook teacherBook = biology(teacher);
        // Page 2 puts the shared note between the student's notes on pages 1 and 3.
        Note shared = note(teacherBook, 2, "Cells: see the lab sheet");
        shared.setNoteType(Note.NOTE_TYPE_SHARED);
        shared.setShareWithStudents("Y");
        teacher.saveNote(teacherBook, shared);
        Activity manager = openWithNotes();
        choose(manager, 0);
        ((EditText) manager.findViewById(R.id.notes_manager_search_field)).setText("cells");
        manager.findViewById(R.id.notes_manager_search_button).performClick();
        // Both notes match "cells"; the shared page 2 note comes first in the expected order.
        assertEquals(List.of("Cells|Page 2|Cells: see the lab sheet", "Cells|Page 1|Cells divide by mitosis"),
                results(manager));
        View sharedRow = row(manager, 0);
        assertEquals("Shared note", text(sharedRow, R.id.notes_manager_results_shared_label));
        // A student sees the shared label but no edit button on the instructor's note.
        assertEquals(View.GONE, sharedRow.findViewById(R.id.notes_manager_results_edit).getVisibility());

        // The edit button on the student's own note starts the note editor for a result.
        row(manager, 1).findViewById(R.id.notes_manager_results_edit).performClick();
        ShadowActivity.IntentForResult editing = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals("Cells divide by mitosis", editing.intent.getStringExtra("DESCRIPTION"));
        // The editor is built from the intent the manager sent, so it opens with that note's text.
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, editing.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editDescription)).setText("Cells divide by meiosis too");
        editor.findViewById(R.id.save).performClick();
        // Handing the editor's result back to the manager updates the edited row in place.
        shadowOf(manager).receiveResult(editing.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        assertEquals("Cells|Page 1|Cells divide by meiosis too", results(manager).get(1));
        HashMap<String, String> search = new HashMap<String, String>();
        search.put("notessearchterm", "meiosis");
        // The edit reaches the server later, so the test polls a server search for the new word.
        waitFor(() -> app.getWebService().searchNotes(search, app.getCurrentBook()).hasNotes());
        // The manager reports RESULT_OK once a note has changed.
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
    }

    @Test
    public void anInstructorMayEditASharedNote() throws Exception {
        signInWithNotes("teacher", "teach2");
        Note shared = note(app.getCurrentBook().getUserBook(), 2, "Cells: see the lab sheet");
        shared.setNoteType(Note.NOTE_TYPE_SHARED);
        shared.setShareWithStudents("Y");
        // Here the shared note goes through the app's data store, not through a second client.
        app.getDataStore().saveNote(app.getCurrentBook().getUserBook(), shared);
        Activity manager = open();
        choose(manager, 0);
        ((EditText) manager.findViewById(R.id.notes_manager_search_field)).setText("lab sheet");
        manager.findViewById(R.id.notes_manager_search_button).performClick();

        assertEquals(List.of("Cells|Page 2|Cells: see the lab sheet"), results(manager));
        // Signed in as the instructor, the same kind of shared note shows its edit button.
        assertEquals(View.VISIBLE, row(manager, 0).findViewById(R.id.notes_manager_results_edit).getVisibility());
    }

    @Test
    public void goToPageHandsTheNotesPageBackToTheReader() throws Exception {
        Activity manager = openWithNotes();
        choose(manager, 3);
        // Called only to wait until the recent list is filled; row 1 is then the page 3 note.
        results(manager);
        row(manager, 1).findViewById(R.id.notes_manager_results_goto).performClick();

        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // The reader gets the page number as a string under this extra, and the activity finishes.
        assertEquals("3", shadowOf(manager).getResultIntent().getStringExtra("Notes Search Page Number"));
    }

    @Test
    public void closesWithTheOfflineMessageWhenOffline() throws Exception {
        signInWithNotes("student", "reader1");
        // Going offline before the activity is built makes it show the offline dialog instead of
        // the options.
        app.getDataStore().setOffline(true);
        Activity manager = Robolectric.buildActivity(NotesManagerActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(manager.getString(R.string.you_appear_to_be_offline_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isFinishing());
        // Closing from the offline dialog leaves no result intent.
        assertNull(shadowOf(manager).getResultIntent());
    }

    /** Signs in, opens Biology in course 701 as the reader does and stores notes on pages 1, 3, 5. */
    private void signInWithNotes(String login, String password) throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        server.signIn(login, password);
        UserBook userBook = biology(app.getWebService());
        // The bookshelf records the user's role in the user's preferences.
        app.getSharedPreferences(Integer.toString(app.getUserId()), 0).edit()
                .putInt("roletypeid", userBook.getRoleTypeId()).commit();
        // Course 701 matches the course id that note() sets on every note.
        Course course = new Course();
        course.setCourseId(701);
        ActiveBook book = new ActiveBook(userBook, course, null);
        // The chapters are set on the book so that the chapter option has rows to show.
        book.setChapters(app.getWebService().fetchChapters(userBook));
        app.setCurrentBook(book);
        app.getDataStore().saveNote(userBook, note(userBook, 1, "Cells divide by mitosis"));
        app.getDataStore().saveNote(userBook, note(userBook, 3, "The nucleus holds DNA"));
        app.getDataStore().saveNote(userBook, note(userBook, 5, "Genes come in alleles"));
    }

    /** Opens the notes manager as the reader's Notes manager menu item does. */
    private Activity openWithNotes() throws Exception {
        signInWithNotes("student", "reader1");
        return open();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist on return.
     */
    private Activity open() {
        return Robolectric.buildActivity(NotesManagerActivity.class, new Intent(app, NotesManagerActivity.class))
                .setup().get();
    }

    /**
     * Picks book 101 from the bookshelf and fails the test with a message if it is absent.
     */
    private static UserBook biology(PearsonWebService webService) {
        for (UserBook userBook : webService.fetchBookshelf().getUserBooks())
            if (userBook.getBook().getBookId() == 101)
                return userBook;
        throw new AssertionError("no Biology on the bookshelf");
    }

    private static Note note(UserBook userBook, int page, String text) {
        Note note = new Note();
        note.setBookId(userBook.getBook().getBookId());
        note.setBookEditionId(userBook.getBook().getBookEditionId());
        note.setUserBookId(userBook.getUserBookId());
        // Page order and page number both come from the one page value.
        note.setPageOrder(page);
        note.setPageNumber(Integer.toString(page));
        // Ties each note to the course that signInWithNotes makes active.
        note.setCourseId(701);
        note.setPendingId(System.nanoTime());
        note.setNoteType(Note.NOTE_TYPE_PRIVATE);
        note.setShareWithStudents("N");
        note.setDesc(text);
        return note;
    }

    /**
     * Clicks a new view built for that row, passing the option as both position and id, then idles
     * so the chosen screen is shown.
     */
    private static void choose(Activity manager, int option) {
        ListView options = (ListView) manager.findViewById(R.id.notes_manager_main_list);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        ShadowLooper.idleMainLooper();
    }

    private static void pageRange(Activity manager, String first, String last) {
        ((EditText) manager.findViewById(R.id.notes_manager_page_range_start)).setText(first);
        ((EditText) manager.findViewById(R.id.notes_manager_page_range_end)).setText(last);
        // No idling here; results does it before reading the rows.
        manager.findViewById(R.id.notes_manager_page_range_button).performClick();
    }

    /** Waits for the search to end and gives each result row as chapter|page|note. */
    private static List<String> results(Activity manager) throws Exception {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) manager.findViewById(R.id.content_listView);
        View progress = manager.findViewById(R.id.content_progressbar);
        View label = manager.findViewById(R.id.content_label);
        // Done means the progress bar is gone and either the list has an adapter or the label is
        // shown.
        waitFor(() -> progress.getVisibility() != View.VISIBLE && (list.getAdapter() != null || label.getVisibility() == View.VISIBLE));
        List<String> rows = new ArrayList<String>();
        // A hidden list ends the loop at once, so a search with no results gives an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = row(manager, i);
            rows.add(text(row, R.id.notes_manager_results_chapter) + "|" + text(row, R.id.notes_manager_results_page)
                    + "|" + text(row, R.id.notes_manager_results_content));
        }
        return rows;
    }

    /**
     * Builds a new row view from the adapter rather than taking one attached to the list; clicks
     * in these tests go to that view.
     */
    private static View row(Activity manager, int position) {
        ListView list = (ListView) manager.findViewById(R.id.content_listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        // Fails with an exception if the id is absent or not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Up to 250 rounds of 20 ms, about five seconds, before the final assertion fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // Sleeping gives background work time to finish, and idling then runs anything it
            // posted to the main thread.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
