package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.util.Hex;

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

	/**
	 * The bytes as hex digits, in angle brackets as a PDF hex string when asked.
	 */
	public String toHexString(boolean withBrackets) {
		String hex = Hex.getString(getBytes());
		return withBrackets ? "<" + hex + ">" : hex;
	}
}
