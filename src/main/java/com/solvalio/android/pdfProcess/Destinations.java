package com.solvalio.android.pdfProcess;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;

/**
 * The destinations that a document's links and actions go to: explicit ones, and those named in
 * its catalog (/Dests, or the /Names tree), which PDFBox looks up.
 */
public class Destinations {
	private final PDFDocument document;

	Destinations(PDFDocument document) {
		this.document = document;
	}

	/**
	 * The move to the destination ([page /XYZ left top zoom] and the like, or the name or string of
	 * a named one): the page, the left and top (y down from the top of the crop box) that it gives,
	 * and how it fits the page (1 /Fit, /FitB; 2 /FitH, /FitBH; 3 /FitV, /FitBV; 4 /XYZ with a zoom;
	 * 0 keeps the zoom). Null when it shows none of this document's pages.
	 */
	public GotoPageAction getGotoAction(PDFObject destination) throws PDFException {
		try {
			PDDestination d = PDDestination.create(destination == null ? null : destination.getCOSObject());
			if (d instanceof PDNamedDestination) {
				d = document.getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) d);
			}
			PDFPage page = document.getPage(d instanceof PDPageDestination ? ((PDPageDestination) d).retrievePageNumber() : -1);
			if (page == null) {
				return null;
			}
			int left = 0, top = -1, zoomMode = 0;
			float zoom = 0;
			if (d instanceof PDPageXYZDestination) {
				left = ((PDPageXYZDestination) d).getLeft();
				top = ((PDPageXYZDestination) d).getTop();
				zoom = Math.max(0, ((PDPageXYZDestination) d).getZoom());
				zoomMode = zoom > 0 ? 4 : 0;
			} else if (d instanceof PDPageFitWidthDestination) {
				top = ((PDPageFitWidthDestination) d).getTop();
				zoomMode = 2;
			} else if (d instanceof PDPageFitHeightDestination) {
				left = ((PDPageFitHeightDestination) d).getLeft();
				zoomMode = 3;
			} else if (d instanceof PDPageFitDestination) {
				zoomMode = 1;
			}
			// a missing left or top (-1) keeps the page's left or top
			return new GotoPageAction(page, Math.max(0, left), top < 0 ? 0 : (int) (page.getCropBox().bottom - top), zoomMode, zoom);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
