/*
 * Wraps a PDFBox name; matches and equalsName compare its text exactly, case included, so
 * equalsName overrides PDFObject's always-false answer.
 */
package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSName;

public class PDFName extends PDFObject {
	public PDFName(String name) {
		// Goes through COSName.getPDFName, as PDFDictionary keys do.
		this(COSName.getPDFName(name));
	}

	PDFName(COSName name) {
		super(name);
	}

	public String getName() {
		return ((COSName) cos).getName();
	}

	public boolean matches(String name) {
		return getName().equals(name);
	}

	/**
	 * The name without its slash.
	 */
	public String toString() {
		return getName();
	}

	public boolean equalsName(String name) {
		return matches(name);
	}
}
