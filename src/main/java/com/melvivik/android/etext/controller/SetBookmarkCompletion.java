/*
 * Callback for a bookmark request: the page on success, or an error message.
 */
package com.melvivik.android.etext.controller;

import com.melvivik.android.etext.model.Page;

public interface SetBookmarkCompletion {
    void setBookmarkSuccess(Page page);
    void setBookmarkFailure(String error);
}
