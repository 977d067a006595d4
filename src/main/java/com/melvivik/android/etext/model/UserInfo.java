package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A user as a server names it: the id, the names, the e-mail address, the SMS user id and, on a
 * book server, the local user id that server knows the user by.
 */
@Root(name = "userinfo")
public class UserInfo extends XmlDerivedObject {

    @Attribute(name = "userid", required = false)
    private int userId;

    @Attribute(name = "firstname", required = false)
    private String firstName;

    @Attribute(name = "lastname", required = false)
    private String lastName;

    @Attribute(name = "localuserid", required = false)
    private int localUserId;

    @Attribute(name = "authkey", required = false)
    private String authKey;

    @Attribute(name = "email", required = false)
    private String email;

    @Attribute(name = "smsuserid", required = false)
    private String smsUserId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getEmail() {
        return email;
    }

    public String getSMSUserId() {
        return smsUserId;
    }

    public int getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(int localUserId) {
        this.localUserId = localUserId;
    }
}
