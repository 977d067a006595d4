package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * Something that happened in a document (e.g. type 17, a widget's page to be redrawn), for the
 * document's listeners.
 */
public class DocumentEvent {
	private final int eventType;
	private final int pageIndex;
	private final Object object;

	/**
	 * The document is the one that fires the event.
	 */
	public DocumentEvent(PDFDocument document, int eventType, int pageIndex, Object object) {
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
