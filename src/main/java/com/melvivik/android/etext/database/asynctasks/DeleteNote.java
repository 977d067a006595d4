/*
 * Deletes a note from the local data store on a background thread and reports the outcome on the
 * UI thread. call() passes the user book and note to DataStore.deleteNote, and onSuccess turns the
 * returned boolean into the deleted note or null.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;

import roboguice.util.RoboAsyncTask;

public class DeleteNote extends RoboAsyncTask<Boolean> {

    private Note note;
    private UserBook userBook;
    private DataStore dataStore;
    private DeleteNoteCallback callback;

    public DeleteNote(Note note, DataStore dataStore,
            UserBook userBook, DeleteNoteCallback callback) {

        super();
        this.note = note;
        this.dataStore = dataStore;
        this.userBook = userBook;
        this.callback = callback;
    }

    @Override
    public Boolean call() throws Exception {
        return this.dataStore.deleteNote(userBook, note);
    }

    @Override
    protected void onSuccess(Boolean success) throws Exception {
        if (this.callback != null) {
            // A false result reaches the callback as null, so listeners check for null rather than
            // a flag; with no callback the delete still runs.
            this.callback.noteDeleted(success ? note : null);
        }
    }
}
