/*
 * Wraps a PDFBox indirect object; resolve asks PDFBox for the target on each call, and equality
 * and hashing use only the object and generation numbers.
 */
package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSObject;

/**
 * An indirect reference; two references to one object are equal.
 */
public class PDFReference extends PDFObject {
	PDFReference(COSObject ref) {
		super(ref);
	}

	public PDFObject resolve() {
		return wrap(((COSObject) cos).getObject());
	}

	public int getObjectNumber() {
		// Narrowed from PDFBox's long.
		return (int) ((COSObject) cos).getObjectNumber();
	}

	public int getGenerationNumber() {
		return ((COSObject) cos).getGenerationNumber();
	}

	public boolean equals(Object o) {
		return o instanceof PDFReference && getObjectNumber() == ((PDFReference) o).getObjectNumber()
				&& getGenerationNumber() == ((PDFReference) o).getGenerationNumber();
	}

	public int hashCode() {
		// For example, object 12 with generation 0 hashes to 372.
		return getObjectNumber() * 31 + getGenerationNumber();
	}
}
