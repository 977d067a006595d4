package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;

/**
 * The document whose annotations are being read; with none, there are no layers.
 */
public class ParseContext {
	protected final PDFDocument document;

	public ParseContext() {
		this(null);
	}

	public ParseContext(PDFDocument document) {
		this.document = document;
	}

	public OptionalContentManager getLayerManager() {
		return document == null ? null : document.getLayerManager();
	}
}
