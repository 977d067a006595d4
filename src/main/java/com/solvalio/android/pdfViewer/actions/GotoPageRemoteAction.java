package com.solvalio.android.pdfViewer.actions;

/**
 * Go to a page, counted from 0, of another PDF file (GoToR).
 */
public class GotoPageRemoteAction extends Action {
	private final String fileName;
	private final int pageNumber;

	public GotoPageRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
