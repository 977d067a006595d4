/*
 * Saves a note for a user book to the local data store on a background thread and hands the data
 * store's returned note to an optional callback on the UI thread.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;

import roboguice.util.RoboAsyncTask;

public class SaveNote extends RoboAsyncTask<Note> {

    private DataStore dataStore;
    private UserBook userBook;
    private Note note;
    private NoteSaveCallback callback;

    public SaveNote(DataStore dataStore, UserBook userBook,
            Note note, NoteSaveCallback callback) {

        super();
        this.dataStore = dataStore;
        this.userBook = userBook;
        this.note = note;
        this.callback = callback;
    }

    @Override
    public Note call() throws Exception {

        Log.d("Pearson SaveNote", "Saving note");
        // The note returned here, not this.note, is what the callback receives.
        return dataStore.saveNote(this.userBook, this.note);
    }

    @Override
    protected void onSuccess(Note saveResult) {
        // With a null callback the save still runs and its result is dropped.
        if (this.callback != null) {
            this.callback.saveNoteCompleted(saveResult);
        }
    }

    /**
     * Receives the note returned by DataStore.saveNote.
     */
    public interface NoteSaveCallback {
        public void saveNoteCompleted(Note saveResult);
    }
}
