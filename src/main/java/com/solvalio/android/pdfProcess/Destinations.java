package com.solvalio.android.pdfProcess;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFObject;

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
	 * The page that the destination ([page /XYZ left top zoom] and the like, or the name or string
	 * of a named one) shows; null when it shows none of this document's pages.
	 */
	public PDFPage getPage(PDFObject destination) throws PDFException {
		try {
			PDDestination d = PDDestination.create(destination == null ? null : destination.getCOSObject());
			if (d instanceof PDNamedDestination) {
				d = document.getPDDocument().getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) d);
			}
			return document.getPage(d instanceof PDPageDestination ? ((PDPageDestination) d).retrievePageNumber() : -1);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
