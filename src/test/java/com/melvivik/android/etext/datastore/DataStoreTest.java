/*
 * Signs the stub server's student in, makes the first bookshelf book the current book in course
 * 701, and saves one note on page 1 through DataStore. The test passes only when the saved note
 * comes back with a non-zero id, and that id and text are read back from the user database for the
 * same book, edition, page and course.
 */
package com.melvivik.android.etext.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void aNoteSavedAfterLoginIsStoredOnTheServerAndInTheUserDatabase() throws Exception {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        DataStore dataStore = app.getDataStore();
        server.signIn("student", "reader1");
        // Later steps rely on this signed-in user, so a failed sign-in stops the test here rather
        // than inside saveNote.
        assertEquals(1001, app.getUserId());

        UserBook userBook = app.getWebService().fetchBookshelf().getUserBooks().get(0);
        Course course = new Course();
        course.setCourseId(701);
        app.setCurrentBook(new ActiveBook(userBook, course, null));
        Note note = new Note();
        note.setBookId(userBook.getBook().getBookId());
        note.setBookEditionId(userBook.getBook().getBookEditionId());
        note.setUserBookId(userBook.getUserBookId());
        note.setPageOrder(1);
        note.setPageNumber("1");
        note.setCourseId(701);
        note.setPendingId(System.currentTimeMillis());
        note.setDesc("Cells divide");

        Note saved = dataStore.saveNote(userBook, note);

        assertNotEquals(0, saved.getNoteId());
        // The query repeats the note's own book, edition, page order 1 and course 701, so the
        // first row returned should be this note.
        Note stored = dataStore.getNotes(note.getBookId(), note.getBookEditionId(), 1, 701).getNotes().get(0);
        assertEquals("Cells divide", stored.getDesc());
        assertEquals(saved.getNoteId(), stored.getNoteId());
    }
}
