/*
 * Wraps a PDFBox integer, and intValue reads it exactly instead of going through a float.
 */
package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSInteger;

public class PDFInteger extends PDFNumber {
	public PDFInteger(int value) {
		this(COSInteger.get(value));
	}

	PDFInteger(COSInteger number) {
		super(number);
	}

	public int intValue() {
		return ((COSInteger) cos).intValue();
	}
}
