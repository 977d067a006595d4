/*
 * Holds the DataStoreBook entries read from a booklist XML root; entries sit directly under the
 * root, and the list stays null when there are none.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "booklist")
public class BookList extends XmlDerivedObject
{
    @ElementList(inline = true, required = false)
    private List<DataStoreBook> books;

    public List<DataStoreBook> getBooks()
    {
        return books;
    }

    public void setBooks(List<DataStoreBook> books)
    {
        this.books = books;
    }
}
