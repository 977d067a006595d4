/*
 * Checks the settings activity under Robolectric against a stub server: choosing and joining
 * courses, instructor course creation and editing, a save the server refuses, an LMS course's
 * section, the student roster and personal settings. Before building the activity, each test calls
 * openBiology, which signs in, loads the bookshelf into the data store, fetches book 101's
 * settings and makes that book current. Course and roster lists fill after the activity is set up,
 * so tests poll with waitFor on rows, which gives -1 until a list with an adapter is shown. Taps
 * go to row views built new from the adapters by row, and the outcome is checked in the views, the
 * result intent, the data store and the server.
 */
package com.melvivik.android.etext.controller.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.BookshelfLoader;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit applies this rule around each test; it signs users in and, through server(), can make
     * the stub server refuse course saves.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Set by openBiology, and reset there each time a test signs in a second user.
     */
    private PearsonApplication app;

    /** Signs in, loads the bookshelf into the user database and opens the Biology book from it, as the reader does. */
    private ActiveBook openBiology(String login, String password) throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        DataStore dataStore = app.getDataStore();
        server.signIn(login, password);
        new BookshelfLoader(app, null).loadInBackground().close();
        ActiveBook book = dataStore.getActiveBookByBookId(101);
        // Settings are downloaded before the book becomes current, and the highlight tests read
        // them from it.
        dataStore.downloadBookSettings(book);
        app.setCurrentBook(book);
        // The same object is returned so tests can watch its active course change.
        return book;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; each round sleeps for background work and
        // then runs what it posted to the main thread.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The rows of the list the activity shows now, -1 while it shows none. */
    private static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // -1 keeps "no list yet" apart from an empty list: with no list found or no adapter set it
        // is -1, while an adapter with no rows gives 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Sends a down and an up event at (1, 1), a whole touch for views that react to touches rather
     * than clicks, then idles so the response runs.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        // Fails with an exception if the id is absent or not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theChosenCourseBecomesTheBooksActiveCourseAndHoldsItsNotes() throws Exception {
        ActiveBook book = openBiology("student", "reader1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A student has three courses; row 1 is Biology 101, course 701.
        waitFor(() -> rows(activity, R.id.course_list) == 3);
        ListView courses = activity.findViewById(R.id.course_list);
        assertEquals("Biology 101", text(row(courses, 1), R.id.course_title));

        // Picking the radio button alone makes the course active; no save button is involved.
        row(courses, 1).findViewById(R.id.course_select_radiobutton).performClick();

        assertEquals(701, book.getActiveCourse().getCourseId());
        assertEquals("Active course: Biology 101", text(activity.findViewById(R.id.settings_activity_master_fragment), R.id.course_name));
        // The caller learns of the change through this result extra.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("Course Changed", false));
        // The choice is stored as the user book's last accessed course in the data store.
        assertEquals(701, app.getDataStore().getActiveBookByBookId(101).getUserBook().getLastAccessedCourseId());
        // The note gets no course id of its own, so the id saveNote returns comes from the active
        // course, 701.
        Note note = new Note();
        note.setPageOrder(1);
        note.setPendingId(System.currentTimeMillis());
        assertEquals(701, app.getDataStore().saveNote(book.getUserBook(), note).getCourseId());
    }

    @Test
    public void aStudentFindsCoursesByTitleOrIdAndJoinsOneWithItsPassword() throws Exception {
        ActiveBook book = openBiology("student", "reader1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.course_list) == 3);
        // Opens the join pane, with the course search form and its results list.
        activity.findViewById(R.id.new_course_join_course_button).performClick();
        ShadowLooper.idleMainLooper();
        ListView found = activity.findViewById(R.id.join_course_results_list);
        EditText term = activity.findViewById(R.id.join_course_search_term);

        ((RadioButton) activity.findViewById(R.id.course_title_search_selector)).setChecked(true);
        // The term field gets focus as it would while the user types.
        shadowOf(activity).setCurrentFocus(term);
        term.setText("biology");
        activity.findViewById(R.id.join_course_search_button).performClick();
        // A title search is by words, so "biology" matches one course, C701.
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("eText course ID: C701", text(row(found, 0), R.id.course_id));
        ((RadioButton) activity.findViewById(R.id.course_id_search_selector)).setChecked(true);
        term.setText("C702");
        activity.findViewById(R.id.join_course_search_button).performClick();
        // The results list is replaced, so the test waits for the new first row rather than for a
        // count.
        waitFor(() -> text(row(found, 0), R.id.course_id).equals("eText course ID: C702"));
        assertEquals(View.VISIBLE, row(found, 0).findViewById(R.id.course_password_required).getVisibility());

        // C702 needs a password, so joining opens the password dialog.
        row(found, 0).findViewById(R.id.join_course_button).performClick();
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.course_password_dialog_password_field)).setText("cells");
        // A wrong password shows an "Incorrect password" alert and leaves the dialog open.
        passwordDialog.findViewById(R.id.course_password_dialog_ok_button).performClick();
        assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(passwordDialog.isShowing());
        // the password in another case is refused too
        ShadowAlertDialog.reset();
        ((EditText) passwordDialog.findViewById(R.id.course_password_dialog_password_field)).setText("Genes");
        passwordDialog.findViewById(R.id.course_password_dialog_ok_button).performClick();
        assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(passwordDialog.isShowing());
        assertNotEquals(702, book.getActiveCourse().getCourseId());
        ((EditText) passwordDialog.findViewById(R.id.course_password_dialog_password_field)).setText("genes");
        // The right password joins the course and makes 702 active; the course list grows from
        // three to four, with C702 at row 2.
        passwordDialog.findViewById(R.id.course_password_dialog_ok_button).performClick();

        assertEquals(702, book.getActiveCourse().getCourseId());
        waitFor(() -> rows(activity, R.id.course_list) == 4);
        assertEquals("eText course ID: C702", text(row(activity.findViewById(R.id.course_list), 2), R.id.course_id));
    }

    @Test
    public void anInstructorCreatesACourseAndEditsItButNotWithABlankTitleAndStudentsFindItByTitle() throws Exception {
        ActiveBook book = openBiology("teacher", "teach2");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The instructor starts with four courses.
        waitFor(() -> rows(activity, R.id.course_list) == 4);
        activity.findViewById(R.id.new_course_join_course_button).performClick();
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.course_title_field)).setText("   ");
        activity.findViewById(R.id.course_save_button).performClick();
        assertEquals("Enter a course title.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.course_title_field).getVisibility());
        ((EditText) activity.findViewById(R.id.course_title_field)).setText("Biology 102");
        ((EditText) activity.findViewById(R.id.course_section_name_field)).setText("Lab");
        activity.findViewById(R.id.course_save_button).performClick();
        // The new course is added as row 4, shown as "Course: title - section", and course 704
        // becomes active.
        waitFor(() -> rows(activity, R.id.course_list) == 5);
        ListView list = activity.findViewById(R.id.course_list);
        assertEquals("Course: Biology 102 - Lab", text(row(list, 4), R.id.course_section));
        assertEquals(704, book.getActiveCourse().getCourseId());

        // Clicking a course row opens the edit form filled with that course's title.
        list.performItemClick(row(list, 4), 4, 4);
        ShadowLooper.idleMainLooper();
        EditText title = activity.findViewById(R.id.course_title_field);
        assertEquals("Biology 102", title.getText().toString());
        title.setText("Biology 102 Honours");
        activity.findViewById(R.id.course_save_button).performClick();
        // The list reloads after the save, so the test waits for both the count and the new title.
        waitFor(() -> rows(activity, R.id.course_list) == 5
                && text(row(activity.findViewById(R.id.course_list), 4), R.id.course_title).equals("Biology 102 Honours"));
        // The server holds the new title too.
        assertEquals("Biology 102 Honours", app.getWebService().getCourse(book.getUserBook(), 704).getCourseName(true));

        // A student finds the course by the words of its title.
        openBiology("student", "reader1");
        SettingsActivity student = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> rows(student, R.id.course_list) == 3);
        student.findViewById(R.id.new_course_join_course_button).performClick();
        ShadowLooper.idleMainLooper();
        ((RadioButton) student.findViewById(R.id.course_title_search_selector)).setChecked(true);
        EditText term = student.findViewById(R.id.join_course_search_term);
        shadowOf(student).setCurrentFocus(term);
        // A lower-case term of several words still finds the renamed course, C704.
        term.setText("biology 102 honours");
        student.findViewById(R.id.join_course_search_button).performClick();
        ListView found = student.findViewById(R.id.join_course_results_list);
        waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("eText course ID: C704", text(row(found, 0), R.id.course_id));
    }

    @Test
    public void aCourseEditTheServerRefusesIsNotKeptInTheCourseList() throws Exception {
        openBiology("teacher", "teach2");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.course_list) == 4);
        // From here on, the stub server refuses every course save.
        server.server().refuseCourseSaves();
        ListView list = activity.findViewById(R.id.course_list);
        // Row 2 is Biology 101, whose title the refused save must leave in place.
        list.performItemClick(row(list, 2), 2, 2);
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.course_title_field)).setText("Biology 102");
        activity.findViewById(R.id.course_save_button).performClick();
        // After the refusal, the list shows the old title again.
        waitFor(() -> rows(activity, R.id.course_list) == 4
                && text(row(activity.findViewById(R.id.course_list), 2), R.id.course_title).equals("Biology 101"));
        // The progress bar is hidden again and the list is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.course_list_progressbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.course_list).getVisibility());
    }

    @Test
    public void anInstructorSavesAnLmsCoursesSectionAndTheCourseStaysAvailable() throws Exception {
        ActiveBook book = openBiology("teacher", "teach2");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> rows(activity, R.id.course_list) == 4);
        ListView list = activity.findViewById(R.id.course_list);
        // Row 3 is course 703, the LMS course.
        list.performItemClick(row(list, 3), 3, 3);
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.course_section_name_field)).setText("LMS 2");
        activity.findViewById(R.id.course_save_button).performClick();
        // The section name reaches the server later, so the test polls for it, and the course
        // stays available afterwards.
        waitFor(() -> "LMS 2".equals(app.getWebService().getCourse(book.getUserBook(), 703).getSectionName(true)));
        assertTrue(app.getWebService().getCourse(book.getUserBook(), 703).isAvailable());
    }

    @Test
    public void anInstructorEmailsStudentsOfTheRosterAndRemovesOneButNotFromAnLmsCourse() throws Exception {
        ActiveBook book = openBiology("teacher", "teach2");
        // The roster shown is that of the active course, here 701.
        app.getDataStore().setActiveCourse(app.getWebService().getCourse(book.getUserBook(), 701), 101, 1, null);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView chooser = activity.findViewById(R.id.chooser);
        // Chooser row 1 opens the roster, which fills later with two students.
        chooser.performItemClick(row(chooser, 1), 1, 1);
        waitFor(() -> rows(activity, R.id.student_roster_list_listview) == 2);
        ListView roster = activity.findViewById(R.id.student_roster_list_listview);
        assertEquals("Lee Learner", text(row(roster, 1), R.id.student_name));

        // Outside edit mode, tapping a student starts a send intent to that one address.
        roster.performItemClick(row(roster, 0), 0, 0);
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] { "sam.student@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The edit toggle is tapped with touch events; in edit mode a row click selects the row.
        tap(activity.findViewById(R.id.student_roster_edit_togglebutton));
        roster.performItemClick(row(roster, 0), 0, 0);
        roster.performItemClick(row(roster, 1), 1, 1);
        activity.findViewById(R.id.send_email_to_selected_button).performClick();
        // Rows 0 and 1 are both selected, so the email goes to two addresses.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        // Clicking a selected row clears it, leaving only row 1 selected for removal.
        roster.performItemClick(row(roster, 0), 0, 0);
        activity.findViewById(R.id.remove_selected_from_roster_button).performClick();
        ShadowLooper.idleMainLooper();
        // Removal waits for this confirmation; the toast then reports the count, and row 0's
        // student remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity, R.id.student_roster_list_listview) == 1);
        assertEquals("Removed 1 student(s) from the roster.", ShadowToast.getTextOfLatestToast());
        assertEquals("Sam Student", text(row(roster, 0), R.id.student_name));

        // The roster of LMS course 703 is next; chooser row 0 and then row 1 reload it.
        app.getDataStore().setActiveCourse(app.getWebService().getCourse(book.getUserBook(), 703), 101, 1, null);
        chooser.performItemClick(row(chooser, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        chooser.performItemClick(row(chooser, 1), 1, 1);
        waitFor(() -> rows(activity, R.id.student_roster_list_listview) == 1);
        // The edit toggle is hidden for an LMS course, so no student can be removed from it.
        assertEquals(View.GONE, activity.findViewById(R.id.student_roster_edit_togglebutton).getVisibility());
    }

    @Test
    public void aStudentSeesTheProfileAndSetsTextAudioAndTheDefaultHighlightColour() throws Exception {
        openBiology("student", "reader1");
        // The audio flag is set in the store and the book is read back, so the current book
        // carries it.
        app.getDataStore().setBookHasAudio(5001, true);
        ActiveBook book = app.getDataStore().getActiveBookByBookId(101);
        app.setCurrentBook(book);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView chooser = activity.findViewById(R.id.chooser);
        // A student's chooser has two entries; row 1 is Personal Settings.
        assertEquals(2, chooser.getAdapter().getCount());
        assertEquals("Personal Settings", text(row(chooser, 1), R.id.settings_master_list_item_title));
        chooser.performItemClick(row(chooser, 1), 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("Sam Student", ((TextView) activity.findViewById(R.id.name_value)).getText().toString());
        assertEquals("sam.student@example.com", ((TextView) activity.findViewById(R.id.email_value)).getText().toString());
        CheckBox textAudio = activity.findViewById(R.id.text_audio_checkbox);
        assertEquals(View.VISIBLE, textAudio.getVisibility());
        assertTrue(textAudio.isChecked());
        // Unchecking turns off audio text both on the current book and in the data store, and sets
        // the "Text Audio Changed" result extra.
        textAudio.performClick();
        assertFalse(book.getUserBook().getBook().isAudioTextEnabled());
        assertFalse(app.getDataStore().getActiveBook(5001).getUserBook().getBook().isAudioTextEnabled());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("Text Audio Changed", false));
        View yellow = activity.findViewById(R.id.settings_highlight_1), blue = activity.findViewById(R.id.settings_highlight_3);
        // The default highlight slot has a light grey background; clicking slot 3 moves the mark
        // to it, and the server's default colour becomes "Blue".
        assertEquals(Color.LTGRAY, ((ColorDrawable) yellow.getBackground()).getColor());
        blue.performClick();
        assertEquals(Color.LTGRAY, ((ColorDrawable) blue.getBackground()).getColor());
        waitFor(() -> "Blue".equals(app.getWebService().getBookSettings(book.getUserBook()).getDefaultHighlightColor()));
    }

    @Test
    public void aHighlightColourMissingFromTheSettingsLeavesTheOthersInTheirSlots() throws Exception {
        ActiveBook book = openBiology("student", "reader1");
        // Colour 2 is cleared before the activity is built; slot 3 must still show the blue
        // drawable, not shift into the empty slot.
        book.getSettings().setHighlightColor2(null);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView chooser = activity.findViewById(R.id.chooser);
        chooser.performItemClick(row(chooser, 1), 1, 1);
        ShadowLooper.idleMainLooper();

        ImageView blue = activity.findViewById(R.id.settings_highlight_3);
        assertEquals(R.drawable.highlight_blue, shadowOf(blue.getDrawable()).getCreatedFromResId());
    }
}
