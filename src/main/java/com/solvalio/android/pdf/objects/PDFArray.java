package com.solvalio.android.pdf.objects;

import org.apache.pdfbox.cos.COSArray;

/**
 * An array; its entries come resolved.
 */
public class PDFArray extends PDFObject {
	public PDFArray() {
		this(new COSArray());
	}

	PDFArray(COSArray array) {
		super(array);
	}

	public PDFObject get(int index) {
		return wrap(((COSArray) cos).getObject(index));
	}

	public int size() {
		return ((COSArray) cos).size();
	}

	public void add(PDFObject value) {
		((COSArray) cos).add(value.cos);
	}

	/**
	 * The entry as the array holds it: a reference stays a reference.
	 */
	public PDFObject getEntry(int index) {
		return wrap(((COSArray) cos).get(index));
	}

	public PDFDictionary getDict(int index) {
		return (PDFDictionary) get(index);
	}
}
