/*
 * Maps an author element's firstname and lastname attributes. Both are required, so a strict
 * Simple XML read rejects an author missing either one.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "author")
public class Author extends XmlDerivedObject {

    @Attribute(name = "firstname")
    private String firstName;

    @Attribute(name = "lastname")
    private String lastName;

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
}
