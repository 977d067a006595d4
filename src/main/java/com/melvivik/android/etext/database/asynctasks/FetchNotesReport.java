/*
 * Fetches the notes report for the active book from the web service and stores it in the local
 * data store, keyed by book id, edition id and active course id. The report is then set on the
 * active book and passed to the callback. The save runs on the background thread, before the
 * UI-thread update.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import roboguice.util.RoboAsyncTask;

public class FetchNotesReport extends RoboAsyncTask<Note.NoteList> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private NotesReportCallback callback;
    private DataStore dataStore;

    public FetchNotesReport(PearsonWebService webService, ActiveBook activeBook,
            DataStore dataStore, NotesReportCallback callback) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.dataStore = dataStore;
        this.callback = callback;
    }

    @Override
    public Note.NoteList call() throws Exception {

        Note.NoteList result = this.webService.fetchNotesReport(this.activeBook);

        // Persist the results on the local datastore.
        DataStoreBook book = this.activeBook.getUserBook().getBook();
        long bookId = book.getBookId();
        int editionId = book.getBookEditionId();
        int courseId = activeBook.getActiveCourse().getCourseId();
        // The save runs before the null check, so a null result from a failed fetch or a title
        // with no notes is also handed to saveNotesReport for this book, edition and course.
        dataStore.saveNotesReport(result, bookId, editionId, courseId);

        if (result == null) {
            Log.e("DataStore: Fetch Note Report", "NoteReport fetch failed, or there are no notes in this title");
        }
        return result;
    }

    @Override
    protected void onSuccess(Note.NoteList noteList) throws Exception {
        super.onSuccess(noteList);

        // The report is stored on the active book before the callback runs, so the callback can
        // read it from there.
        this.activeBook.setNotesReport(noteList);
        callback.notesReportFetchCompleted(noteList);
    }
}
