package com.solvalio.android.pdfViewer.actions;

/**
 * Something the document asks the viewer to do (an /A or /AA entry, or a document-level script).
 */
public abstract class Action {
}
