package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSString;

public class PDFString extends PDFObject {
	public PDFString(String text) {
		this(new COSString(text));
	}

	PDFString(COSString string) {
		super(string);
	}

	/**
	 * The text, decoded from PDFDocEncoding or, after a byte-order mark, from UTF-16.
	 */
	public String getString() {
		return ((COSString) cos).getString();
	}

	public String getText() {
		return getString();
	}

	public String toUnicode() {
		return getString();
	}

	public PDFString(byte[] bytes) {
		this(new COSString(bytes));
	}

	public byte[] getBytes() {
		return ((COSString) cos).getBytes();
	}

	public String getTextValue() {
		return getString();
	}
}
