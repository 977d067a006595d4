/*
 * Removes a batch of students from the roster of the active book's active course through the web
 * service. The integer the web service returns is passed to the roster callback on the UI thread.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.ArrayList;

import roboguice.util.RoboAsyncTask;

public class RemoveStudentFromCourse extends RoboAsyncTask<Integer> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private ArrayList<CourseRoster> studentsToRemove; // all users are removed from the same course
    private StudentRosterFragment.RemoveStudentCallback callback;

    public RemoveStudentFromCourse(PearsonWebService webService, ActiveBook activeBook,
            StudentRosterFragment.RemoveStudentCallback callback, ArrayList<CourseRoster> studentsToRemove) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.callback = callback;
        this.studentsToRemove = studentsToRemove;
    }

    @Override
    public Integer call() throws Exception {

        // All listed students are removed from the course that is active when call() runs, not
        // when the task was created.
        return this.webService.removeStudentsFromRoster(this.activeBook,
                this.activeBook.getActiveCourse(), this.studentsToRemove);
    }

    @Override
    protected void onSuccess(Integer result) throws Exception {
        // The integer from removeStudentsFromRoster is passed on unchanged; this task updates
        // neither the roster nor the active book.
        this.callback.studentRemovedFromRoster(result);
    }
}
