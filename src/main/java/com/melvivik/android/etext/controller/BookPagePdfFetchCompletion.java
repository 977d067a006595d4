/*
 * Callback that receives the page whose PDF fetch has finished, along with an error message.
 */
package com.melvivik.android.etext.controller;

import com.melvivik.android.etext.model.ActivePage;

public interface BookPagePdfFetchCompletion {
    void pdfFetchCompleted(ActivePage activePage, String errorMessage);
}
