package com.melvivik.android.etext.controller;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Receives a downloaded document, as a saved file or as a drawable according to the format
 * preference; subclasses override the matching documentDownloaded.
 */
public abstract class DocumentDownloadCompletion {

    public enum FormatPreference {
        File,
        Drawable
    }

    private FormatPreference formatPreference;

    public DocumentDownloadCompletion(FormatPreference formatPreference) {
        this.formatPreference = formatPreference;
    }

    public FormatPreference getFormatPreference() {
        return formatPreference;
    }

    public void documentDownloaded(Uri documentUri, String path) {
    }

    public void documentDownloaded(Drawable drawable) {
    }
}
