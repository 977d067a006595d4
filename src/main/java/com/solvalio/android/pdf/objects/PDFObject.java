/*
 * Stand-in for the PDF library's object model, which isn't in the tree: each object is a view of a
 * PDFBox COS object, so reading, decoding and writing hand on to PDFBox.
 */
package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * A PDF value. Objects of kinds without a class of their own (booleans) are plain PDFObjects.
 */
public class PDFObject {
	final COSBase cos;

	PDFObject(COSBase cos) {
		this.cos = cos;
	}

	/**
	 * The object for a PDFBox value, or null for none or the null object.
	 */
	public static PDFObject wrap(COSBase cos) {
		if (cos == null || cos instanceof COSNull) {
			return null;
		} else if (cos instanceof COSObject) {
			return new PDFReference((COSObject) cos);
		} else if (cos instanceof COSStream) {
			return new PDFStream((COSStream) cos);
		} else if (cos instanceof COSDictionary) {
			return new PDFDictionary((COSDictionary) cos);
		} else if (cos instanceof COSArray) {
			return new PDFArray((COSArray) cos);
		} else if (cos instanceof COSName) {
			return new PDFName((COSName) cos);
		} else if (cos instanceof COSString) {
			return new PDFString((COSString) cos);
		} else if (cos instanceof COSInteger) {
			return new PDFInteger((COSInteger) cos);
		} else if (cos instanceof COSFloat) {
			return new PDFNumber((COSFloat) cos);
		}
		return new PDFObject(cos);
	}

	public COSBase getCOSObject() {
		return cos;
	}

	/**
	 * The object itself; a reference gives the object that it points to.
	 */
	public PDFObject resolve() {
		return this;
	}

	/**
	 * The text of a string object; other objects give their PDF form.
	 */
	public String getString() {
		return toString();
	}

	/**
	 * The text of a string object, the name of a name.
	 */
	public String getValue() {
		return getString();
	}

	public boolean equals(Object o) {
		return o instanceof PDFObject && cos.equals(((PDFObject) o).cos);
	}

	public int hashCode() {
		return cos.hashCode();
	}

	public String toString() {
		return cos.toString();
	}

	public String getStringValue() {
		return getString();
	}

	/**
	 * Whether this is the name given; false for objects other than names.
	 */
	public boolean equalsName(String name) {
		return false;
	}
}
