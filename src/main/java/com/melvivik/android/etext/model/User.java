/*
 * Plain holder with no XML annotations. It repeats UserInfo's id, names, e-mail and SMS user id,
 * but has no auth key or local user id.
 */
package com.melvivik.android.etext.model;

/**
 * The logged-in user of a session.
 */
public class User {

    /**
     * Reads 0, and each string field null, until its setter runs.
     */
    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String smsUserId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSMSUserId() {
        return smsUserId;
    }

    public void setSMSUserId(String smsUserId) {
        this.smsUserId = smsUserId;
    }
}
