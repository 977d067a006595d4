/*
 * Fetches the roster of the active book's active course from the web service in the background and
 * hands it to the roster callback. call() first loads the session id stored for the book's user
 * book, then requests the roster for the book and its current active course. A null reply is
 * logged and still delivered.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class FetchCourseRoster extends RoboAsyncTask<CourseRoster.CourseRosterList> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private StudentRosterFragment.CourseRosterCallback callback;

    public FetchCourseRoster(PearsonWebService webService, ActiveBook activeBook,
            StudentRosterFragment.CourseRosterCallback callback) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.callback = callback;
    }

    @Override
    public CourseRoster.CourseRosterList call() throws Exception {

        // Loaded before the roster request so that the request on this web service runs with the
        // session saved for this user book.
        this.webService.loadLocalSessionId(this.activeBook.getUserBook());
        CourseRoster.CourseRosterList result = this.webService.getCourseRoster(this.activeBook, this.activeBook.getActiveCourse());
        if (result == null) {
            Log.e("Datastore: Fetch Course Roster", "Failed to fetch course roster list");
        }
        return result;
    }

    @Override
    protected void onSuccess(CourseRoster.CourseRosterList courseRosterList) throws Exception {
        // A null list means the fetch failed and is passed on unchanged, so the callback must
        // handle null.
        this.callback.courseRosterListRetrieved(courseRosterList);
    }
}
