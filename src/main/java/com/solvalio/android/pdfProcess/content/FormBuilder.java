package com.solvalio.android.pdfProcess.content;

import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * Starts a new form XObject (an appearance) of a document: its bounding box and resources.
 */
public class FormBuilder {
	private final PDFDocument document;
	private final PDFDictionary resources;
	private final RectF bbox;

	/**
	 * The bounding box is in PDF units, y upwards (top is its lower y); resources may be null.
	 */
	public FormBuilder(PDFDocument document, PDFDictionary resources, RectF bbox) {
		this.document = document;
		this.resources = resources;
		this.bbox = bbox;
	}

	public ContentStream build() {
		return new ContentStream(document, resources, bbox);
	}
}
