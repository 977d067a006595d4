/*
 * Searches public courses through the web service for the active book's user book, using a search
 * type and free text. The resulting course list goes to the join-course screen's callback. call()
 * runs on a background thread and onSuccess on the UI thread.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.JoinCourseFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SearchPublicCourses extends RoboAsyncTask<Course.CourseList> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private JoinCourseFragment.SearchPublicCoursesCallback callback;
    /**
     * Passed to searchPublicCourses as is; this task does not check its value.
     */
    private int searchType;
    private String searchText;

    public SearchPublicCourses(PearsonWebService webService, ActiveBook activeBook,
            JoinCourseFragment.SearchPublicCoursesCallback callback, int searchType, String searchText) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.callback = callback;
        this.searchType = searchType;
        this.searchText = searchText;
    }

    @Override
    public Course.CourseList call() throws Exception {

        // Null means the search failed; it is logged and still returned.
        Course.CourseList result = this.webService.searchPublicCourses(this.activeBook.getUserBook(),
                this.searchType, this.searchText);
        if (result == null) {
            Log.e("Datastore: Search Public Courses", "Failed to fetch public search results");
        }
        return result;
    }

    @Override
    protected void onSuccess(Course.CourseList result) throws Exception {
        // The list goes to the callback unchanged, null included; nothing is added to the active
        // book.
        this.callback.courseListRetrieved(result);
    }
}
