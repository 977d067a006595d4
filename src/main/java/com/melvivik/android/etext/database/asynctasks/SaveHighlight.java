/*
 * Saves a highlight to the local data store on a background thread, first stamping it with the
 * course user id of the active book's active course. The highlight returned by the data store goes
 * to the HighlightSaveCallback on the UI thread.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.util.Log;

import roboguice.util.RoboAsyncTask;

public class SaveHighlight extends RoboAsyncTask<Highlight> {

    private ActiveBook activeBook;
    private Highlight highlight;
    private DataStore dataStore;
    private HighlightSaveCallback callback;

    public SaveHighlight(DataStore dataStore, ActiveBook activeBook,
            Highlight highlight, HighlightSaveCallback callback) {

        super();
        this.dataStore = dataStore;
        this.activeBook = activeBook;
        this.highlight = highlight;
        this.callback = callback;
    }

    @Override
    public Highlight call() throws Exception {

        Log.d("Pearson SaveHighlight", "Saving highlight for printed page number " + highlight.getPageNumber());
        // Set before saving so the stored highlight belongs to the course active at save time;
        // this needs an active course to be present.
        highlight.setCourseUserId(activeBook.getActiveCourse().getCourseUserId());
        return dataStore.saveHighlight(this.highlight, this.activeBook);
    }

    @Override
    protected void onSuccess(Highlight saveResult) {
        // There is no null check on the callback, so one must be supplied.
        this.callback.saveHighlightCompleted(saveResult);
    }

    /**
     * Implemented by callers that need the highlight returned by the data store after the save.
     */
    public interface HighlightSaveCallback {
        public void saveHighlightCompleted(Highlight saveResult);
    }
}
