/*
 * Receives the user book once its further info has been fetched.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.UserBook;

public abstract class BookMoreInfoCallback {
    public abstract void bookInfoFetchCompleted(UserBook userBook);
}
