package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Go to a page of the document (GoTo).
 */
public class GotoPageAction extends Action {
	private final PDFPage page;

	public GotoPageAction(PDFPage page) {
		this.page = page;
	}

	public PDFPage getPage() {
		return page;
	}
}
