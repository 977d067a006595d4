/*
 * Wraps a PDFBox integer or real; the numbers this class builds are reals.
 */
package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSNumber;

public class PDFNumber extends PDFObject {
	public PDFNumber(float value) {
		this(new COSFloat(value));
	}

	PDFNumber(COSNumber number) {
		super(number);
	}

	public float floatValue() {
		return ((COSNumber) cos).floatValue();
	}

	/**
	 * Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
	 */
	public int getIntValue() {
		return (int) floatValue();
	}
}
