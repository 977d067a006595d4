/*
 * Fetches the user's course list for a book from the web service. If that book is still the active
 * one when the reply arrives, the list is merged into the active book and the resulting active
 * course is recorded as last accessed. The book id is captured at construction so onSuccess can
 * tell whether the book changed while the request ran.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import roboguice.util.RoboAsyncTask;

public class FetchMyCourses extends RoboAsyncTask<Course.CourseList> {

    private PearsonWebService webService;
    private ActiveBook activeBook;
    private DataStore dataStore;
    /**
     * Id of the user book's book at construction time; onSuccess compares it against the book that
     * is active when the reply arrives.
     */
    private long bookId;
    private UserBook userBook;
    private CourseListCallback callback;

    public FetchMyCourses(PearsonWebService webService, ActiveBook activeBook,
            DataStore dataStore, CourseListCallback callback, UserBook userBook) {

        super();
        this.webService = webService;
        this.activeBook = activeBook;
        this.dataStore = dataStore;
        this.callback = callback;
        this.userBook = userBook;
        // Reading the id here requires userBook and its book to be non-null when the task is
        // created.
        this.bookId = userBook.getBook().getBookId();
    }

    @Override
    public Course.CourseList call() throws Exception {

        // Loads the session stored for this user book before the course request, as the other web
        // service tasks do.
        webService.loadLocalSessionId(this.userBook);

        Log.d("ANDROID-266", "FMC:call");
        Course.CourseList result = webService.fetchMyCourses(this.userBook);
        if (result == null) {
            Log.d("ANDROID-266", "FMC:call result == null");
            Log.e("Datastore: Fetch My Courses", "Failed to fetch course list");
        }
        return result;
    }

    @Override
    protected void onSuccess(Course.CourseList courseList) throws Exception {

        // Only update the active book if it still holds the book these courses were fetched for.
        if (activeBook != null && activeBook.getUserBook() != null && activeBook.getUserBook().getBook() != null &&
                activeBook.getUserBook().getBook().getBookId() == bookId) {

            Log.d("ANDROID-266", "FMC:onSuccess updating course list");
            activeBook.updateCourseList(courseList);
            // After updateCourseList the active book is expected to have an active course. For
            // example, if the merge leaves course 15 active, both the user book and the data store
            // entry for bookId get 15.
            int courseId = activeBook.getActiveCourse().getCourseId();
            activeBook.getUserBook().setLastAccessedCourseId(courseId);

            Log.d("ANDROID-266", "FMC:onSuccess dataStore.setLastAccessedCourseId: " + courseId);
            dataStore.setLastAccessedCourseId(bookId, courseId);

            // The callback gets the active book's merged list, not the raw reply.
            callback.courseListRetrieved(activeBook.getCourseList());
        } else {
            // If the user switched from book 42 to book 7 while the request ran, nothing is stored
            // and the raw list for book 42, which may be null, goes to the callback.
            callback.courseListRetrieved(courseList);
        }
    }
}
