/*
 * Receives the fetched bookmarks in a map keyed by Integer.
 */
package com.melvivik.android.etext.webservice.callbacks;

import java.util.HashMap;

import com.melvivik.android.etext.model.Bookmark;

public abstract class BookmarkFetchCallback {
    public abstract void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks);
}
