/*
 * Holds the file name a Launch action opens, set once when the action is built.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Open a file (Launch).
 */
public class LaunchAction extends Action {
	private final String fileName;

	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
