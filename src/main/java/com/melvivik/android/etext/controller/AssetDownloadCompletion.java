/*
 * Asks for a downloaded document as a saved file, and ignores it when it arrives.
 */
package com.melvivik.android.etext.controller;

import android.net.Uri;

public class AssetDownloadCompletion extends DocumentDownloadCompletion {

    public AssetDownloadCompletion() {
        super(FormatPreference.File);
    }

    @Override
    public void documentDownloaded(Uri documentUri, String path) {
    }
}
