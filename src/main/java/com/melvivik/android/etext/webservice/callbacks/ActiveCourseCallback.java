/*
 * Notified with the user course id once the active course is set.
 */
package com.melvivik.android.etext.webservice.callbacks;

public abstract class ActiveCourseCallback {
    public abstract void activeCourseSet(int userCourseId);
}
