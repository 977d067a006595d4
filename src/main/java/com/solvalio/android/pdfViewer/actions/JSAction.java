package com.solvalio.android.pdfViewer.actions;

/**
 * An action that runs a JavaScript text.
 */
public class JSAction extends Action {
	private final String javascript;

	public JSAction(String javascript) {
		this.javascript = javascript;
	}

	public String getJavascript() {
		return javascript;
	}
}
