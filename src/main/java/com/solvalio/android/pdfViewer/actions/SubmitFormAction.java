package com.solvalio.android.pdfViewer.actions;

/**
 * Send the form's fields to a URL (SubmitForm).
 */
public class SubmitFormAction extends Action {
	private final String url;

	public SubmitFormAction(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
