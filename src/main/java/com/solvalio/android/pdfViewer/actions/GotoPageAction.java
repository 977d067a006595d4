package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Go to a place on a page of the document (GoTo): its left and top in page units, y down from the
 * top, and the zoom mode and scale that the destination gives (see Destinations.getGotoAction).
 */
public class GotoPageAction extends Action {
	private final PDFPage page;
	private final int x;
	private final int y;
	private final int zoomMode;
	private final double scale;

	public GotoPageAction(PDFPage page, int x, int y, int zoomMode, double scale) {
		this.page = page;
		this.x = x;
		this.y = y;
		this.zoomMode = zoomMode;
		this.scale = scale;
	}

	public PDFPage getPage() {
		return page;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public double getScale() {
		return scale;
	}
}
