package com.solvalio.android.pdfViewer.actions;

import android.graphics.RectF;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Go to a page of the document (GoTo).
 */
public class GotoPageAction extends Action {
	private final PDFPage page;
	private int left = -1, top = -1;
	private int zoomMode;
	private double scale;

	/**
	 * The destination's kind gives the zoom mode: 1 fit the page (/Fit), 2 fit its width (/FitH),
	 * 3 fit its height (/FitV), 4 the zoom given (/XYZ), 0 keep the zoom (/FitR).
	 */
	public GotoPageAction(PDFPage page, PDPageDestination destination) {
		this.page = page;
		if (destination instanceof PDPageXYZDestination) {
			left = ((PDPageXYZDestination) destination).getLeft();
			top = ((PDPageXYZDestination) destination).getTop();
			scale = ((PDPageXYZDestination) destination).getZoom();
			zoomMode = 4;
		} else if (destination instanceof PDPageFitWidthDestination) {
			top = ((PDPageFitWidthDestination) destination).getTop();
			zoomMode = 2;
		} else if (destination instanceof PDPageFitHeightDestination) {
			left = ((PDPageFitHeightDestination) destination).getLeft();
			zoomMode = 3;
		} else if (destination instanceof PDPageFitRectangleDestination) {
			left = ((PDPageFitRectangleDestination) destination).getLeft();
			top = ((PDPageFitRectangleDestination) destination).getTop();
		} else if (destination instanceof PDPageFitDestination) {
			zoomMode = 1;
		}
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * The destination's left edge in page units from the page's left; 0 when it has none.
	 */
	public int getX() {
		return left < 0 ? 0 : (int) (left - page.getCropBox().left);
	}

	/**
	 * The destination's top in page units down from the page's top; 0 when it has none.
	 */
	public int getY() {
		RectF crop = page.getCropBox();
		return top < 0 ? 0 : (int) (crop.bottom - top);
	}

	public int getZoomMode() {
		return zoomMode;
	}

	/**
	 * The zoom of an /XYZ destination, 0 or less when it keeps the zoom.
	 */
	public double getScale() {
		return scale;
	}
}
