/*
 * Receives the course list once a course request returns it.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Course;

public abstract class CourseListCallback {
    public abstract void courseListRetrieved(Course.CourseList courseList);
}
