package com.solvalio.android.pdf;

/**
 * Told of the changes made to a document: pages, annotations and form widgets.
 */
public interface DocumentChangeListener {
	void documentChanged(DocumentEvent event);
}
