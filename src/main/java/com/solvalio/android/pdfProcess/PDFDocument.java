/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree.
 * PDFBox parses the document; its pages render through java.awt, so this runs on the JVM
 * (Robolectric), not on a device.
 */
package com.solvalio.android.pdfProcess;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;

public class PDFDocument {
	private final PDDocument document;
	private final PDFRenderer renderer;
	private final PDFPage[] pages;

	/**
	 * Reads the whole stream; the caller closes it. Unreadable data gives a PDFException.
	 */
	public PDFDocument(InputStream in, IPassword password) throws PDFException {
		try {
			document = Loader.loadPDF(new RandomAccessReadBuffer(in));
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
		renderer = new PDFRenderer(document);
		pages = new PDFPage[document.getNumberOfPages()];
	}

	/**
	 * The same PDFPage for the same index, or null when the document has no such page.
	 */
	public synchronized PDFPage getPage(int index) {
		if (index < 0 || index >= pages.length) {
			return null;
		}
		if (pages[index] == null) {
			pages[index] = new PDFPage(renderer, document.getPage(index), index);
		}
		return pages[index];
	}
}
