/*
 * Asks the web service to enroll the active book's user in a given course and passes the server's
 * response to the join callback. call() runs on a background thread and onSuccess on the UI
 * thread.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class JoinCourse extends RoboAsyncTask<JoinCourseResponse> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private Course course;
    private SettingsActivity.JoinCourseCallback callback;

    public JoinCourse(PearsonWebService webService, ActiveBook activeBook,
            Course course, SettingsActivity.JoinCourseCallback callback) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.course = course;
        this.callback = callback;
    }

    @Override
    public JoinCourseResponse call() throws Exception {

        // A null response means the join failed; it is logged at debug level only and still
        // returned.
        JoinCourseResponse result = this.webService.joinCourse(this.activeBook, this.course);
        if (result == null) {
            Log.d("Datastore: Join Course", "Join course failed");
        }
        return result;
    }

    @Override
    protected void onSuccess(JoinCourseResponse result) throws Exception {
        // The response goes to the callback as is, null included; this task does not change the
        // active book's course list.
        this.callback.courseJoined(result);
    }
}
