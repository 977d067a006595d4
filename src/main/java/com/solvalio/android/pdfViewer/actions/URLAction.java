/*
 * Holds the URI an action opens, fixed once the action is built.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Open a URI (URI).
 */
public class URLAction extends Action {
	private final String url;

	public URLAction(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
