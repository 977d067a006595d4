package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The reply to joining a course: the id of the new user-course membership.
 */
@Root(name = "joincourse")
public class JoinCourseResponse extends XmlDerivedObject {

    @Attribute(name = "usercourseid")
    private int userCourseId;

    public int getUserCourseId() {
        return userCourseId;
    }

    public void setUserCourseId(int userCourseId) {
        this.userCourseId = userCourseId;
    }
}
