package com.solvalio.android.pdf.objects;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.content.ContentStream;

/**
 * A dictionary; what it reads through references comes resolved, and what is put is written to
 * the underlying PDFBox dictionary.
 */
public class PDFDictionary extends PDFObject {
	public PDFDictionary() {
		this(new COSDictionary());
	}

	PDFDictionary(COSDictionary dict) {
		super(dict);
	}

	COSDictionary dict() {
		return (COSDictionary) cos;
	}

	/**
	 * The value under the key, its reference resolved.
	 */
	public PDFObject get(String key) throws PDFException {
		return wrap(dict().getDictionaryObject(COSName.getPDFName(key)));
	}

	/**
	 * The value as the dictionary holds it: a reference stays a reference.
	 */
	public PDFObject getRaw(String key) {
		return wrap(dict().getItem(COSName.getPDFName(key)));
	}

	/**
	 * The value under the key spelt in any case, its reference resolved.
	 */
	public PDFObject getIgnoreCase(String key) throws PDFException {
		for (COSName name : dict().keySet()) {
			if (name.getName().equalsIgnoreCase(key)) {
				return wrap(dict().getDictionaryObject(name));
			}
		}
		return null;
	}

	/**
	 * The same as get, as the annotation files spell it.
	 */
	public PDFObject getDirect(String key) throws PDFException {
		return get(key);
	}

	public PDFObject getObject(String key) throws PDFException {
		return get(key);
	}

	public PDFObject getEntry(String key) {
		PDFObject value = getRaw(key);
		return value == null ? null : value.resolve();
	}

	public void putObject(String key, PDFObject value) {
		put(key, value);
	}

	public void removeObject(String key) {
		remove(key);
	}

	/**
	 * Puts the form XObject that the content written makes.
	 */
	public void putContent(String key, ContentStream content) {
		put(key, content.toStream());
	}

	/**
	 * The value under the key here or, where it is missing, in the nearest parent (/Parent) that
	 * has it, as inheritable attributes of pages and fields are found.
	 */
	public PDFObject lookup(String key) throws PDFException {
		for (PDFDictionary d = this; d != null; d = (PDFDictionary) d.get("Parent")) {
			PDFObject value = d.get(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	public void put(String key, PDFObject value) {
		dict().setItem(COSName.getPDFName(key), value == null ? null : value.cos);
	}

	public void remove(String key) {
		dict().removeItem(COSName.getPDFName(key));
	}

	/**
	 * A reference to this dictionary as an indirect object, or null for a direct one.
	 */
	public PDFReference getReference() {
		COSObjectKey key = cos.getKey();
		return key == null ? null : new PDFReference(new COSObject(cos, key));
	}

	public Enumeration<String> keys() {
		Vector<String> keys = new Vector<String>();
		for (COSName name : dict().keySet()) {
			keys.add(name.getName());
		}
		return keys.elements();
	}

	/**
	 * The values as the dictionary holds them: references stay references.
	 */
	public Enumeration<PDFObject> elements() {
		Vector<PDFObject> values = new Vector<PDFObject>();
		for (COSBase value : dict().getValues()) {
			values.add(wrap(value));
		}
		return Collections.enumeration(values);
	}

	/**
	 * The text of the string under the key, or null.
	 */
	public String getString(String key) throws PDFException {
		PDFObject value = get(key);
		return value == null ? null : value.getString();
	}

	/**
	 * A new dictionary with the same entries.
	 */
	public PDFDictionary copy() {
		return new PDFDictionary(new COSDictionary(dict()));
	}

	/**
	 * Adds to the target the source's entries that it lacks, a dictionary as a copy; of a dictionary
	 * both have (a kind of resource), the source's entries that the target's lacks.
	 */
	public static void merge(PDFDictionary target, PDFDictionary source) throws PDFException {
		for (Enumeration<String> keys = source.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			PDFObject mine = target.get(key);
			PDFObject theirs = source.get(key);
			if (mine == null) {
				target.put(key, theirs instanceof PDFDictionary ? ((PDFDictionary) theirs).copy() : source.getRaw(key));
			} else if (mine instanceof PDFDictionary && theirs instanceof PDFDictionary) {
				for (Enumeration<String> names = ((PDFDictionary) theirs).keys(); names.hasMoreElements();) {
					String name = names.nextElement();
					if (((PDFDictionary) mine).get(name) == null) {
						((PDFDictionary) mine).put(name, ((PDFDictionary) theirs).getRaw(name));
					}
				}
			}
		}
	}
}
