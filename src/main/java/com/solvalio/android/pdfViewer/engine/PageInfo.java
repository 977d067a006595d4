package com.solvalio.android.pdfViewer.engine;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * The document whose page (its fields and widgets) is being read.
 */
public class PageInfo extends ParseContext {
	public PageInfo() {
	}

	public PageInfo(PDFDocument document) {
		super(document);
	}

	public PDFDocument getDocument() {
		return document;
	}
}
