/*
 * Receives the chapter list once the chapters have been fetched.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Chapter;

public abstract class ChapterFetchCallback {
    public abstract void chaptersFetched(Chapter.ChapterList chapterList);
}
