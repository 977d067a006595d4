/*
 * Saves a course through the web service. When the server echoes back exactly one course, that
 * copy is added to the active book and made the active course if it is the one waiting to become
 * active. The callback always runs and gets the server's list plus either the newly active course
 * or null.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SaveCourse extends RoboAsyncTask<Course.CourseList> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private Course course;
    private SettingsActivity.SaveCourseCallback callback;

    public SaveCourse(PearsonWebService webService, ActiveBook activeBook, Course course,
            SettingsActivity.SaveCourseCallback callback) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.course = course;
        this.callback = callback;
    }

    @Override
    public Course.CourseList call() {

        Log.d("ANDROID-266", "SC:call saveCourse()");

        // The web service is expected to return a list holding the saved course; a null reply is
        // logged and returned.
        Course.CourseList c = webService.saveCourse(this.course, this.activeBook);
        if (c == null) {
            Log.d("ANDROID-266", "SC:call c == null");
            Log.e("Datastore: Save Course", "Unable to save course.");
        }
        return c;
    }

    @Override
    protected void onSuccess(Course.CourseList courseList) {

        Log.d("ANDROID-266", "SC:onSuccess");
        // Only a response with exactly one course is added to the book. Null, empty or larger lists
        // reach the callback with no active course, so the course list is still refreshed.
        if (courseList != null && courseList.getCourses() != null && courseList.getCourses().size() == 1) {

            Log.d("ANDROID-266", "SC:onSuccess setting courseWithId");
            // From here on the server's copy is used in place of this.course.
            Course courseWithId = courseList.getCourses().get(0);

            Log.d("ANDROID-266", "SC:onSuccess adding course to activeBook");
            activeBook.addCourse(courseWithId);

            // Compares the course passed to the constructor with the pending one, so this relies
            // on Course.equals. For example, if the user picked this course to become active, the
            // saved copy becomes the active course.
            if (this.course.equals(activeBook.getPendingActiveCourse())) {
                Log.d("ANDROID-266", "SC:onSuccess course == pendingActiveCourse");
                activeBook.setActiveCourse(courseWithId);
                callback.courseSaved(courseList, courseWithId);
            } else {
                Log.d("ANDROID-266", "SC:onSuccess course != pendingActiveCourse");
                // The course was added to the book but not made active; the null second argument
                // tells the callback the active course did not change.
                callback.courseSaved(courseList, null);
            }
        } else {
            callback.courseSaved(courseList, null);
        }
    }
}
