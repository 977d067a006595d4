/*
 * Sends a default color setting for the active book's user book to the web service on a background
 * thread. The boolean result is only logged when false, and with no onSuccess override nothing is
 * reported back to the caller.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SaveUserBookSettings extends RoboAsyncTask<Boolean> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private String defaultColor;

    public SaveUserBookSettings(PearsonWebService webService, ActiveBook activeBook, String defaultColor) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.defaultColor = defaultColor;
    }

    @Override
    public Boolean call() throws Exception {

        // The boxed Boolean from the web service is unboxed by the negation below.
        Boolean result = this.webService.saveBookSettings(this.activeBook.getUserBook(), this.defaultColor);
        if (!result) {
            Log.e("Datastore: Save User Book Settings", "Saving book settings failed");
        }
        return result;
    }
}
