/*
 * Holds the icon children of bookicons inline. The constructor makes an empty list, but the field
 * is public and can be reassigned.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "bookicons")
public class BookIconList extends XmlDerivedObject {

    @ElementList(inline = true, required = false)
    public List<BookIcon> icons;

    public BookIconList() {
        icons = new ArrayList<BookIcon>();
    }

    public List<BookIcon> getBookIconList() {
        return icons;
    }
}
