/*
 * Runs a note search through the web service for the active book with caller-supplied key/value
 * arguments. The resulting list goes to the notes manager's search callback, and a null result is
 * logged as a failed search and still delivered.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;

import roboguice.util.RoboAsyncTask;

public class SearchNotes extends RoboAsyncTask<Note.NoteList> {

    private PearsonWebService webService;
    /**
     * Search parameters as string pairs, passed to searchNotes unchanged; the task neither reads
     * nor checks them.
     */
    private HashMap<String, String> args;
    private ActiveBook activeBook;
    private NotesManagerSearchResult.NoteSearchCallback callback;

    public SearchNotes(PearsonWebService webService, ActiveBook activeBook,
            HashMap<String, String> args, NotesManagerSearchResult.NoteSearchCallback callback) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public Note.NoteList call() throws Exception {

        Note.NoteList result = this.webService.searchNotes(args, this.activeBook);
        if (result == null) {
            Log.e("Datastore: Search Notes", "Failed to search notes");
        }
        return result;
    }

    @Override
    protected void onSuccess(Note.NoteList noteList) throws Exception {
        // Null reaches the callback when the search fails, so the callback must handle null.
        this.callback.searchCompleted(noteList);
    }
}
