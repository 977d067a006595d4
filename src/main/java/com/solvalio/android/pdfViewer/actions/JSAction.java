package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdf.PDFException;

/**
 * An action that runs a JavaScript text.
 */
public class JSAction extends Action {
	private final String javascript;

	public JSAction(String javascript) {
		this.javascript = javascript;
	}

	public String getJavascript() throws PDFException {
		return javascript;
	}
}
