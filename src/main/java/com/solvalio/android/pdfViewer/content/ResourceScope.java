package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;

/**
 * A resource dictionary within the chain of those around it (a form's within its page's).
 */
public class ResourceScope {
	private final ResourceScope parent;
	private final PDFDictionary resources;

	public ResourceScope(ResourceScope parent, PDFDictionary resources) {
		this.parent = parent;
		this.resources = resources;
	}

	/**
	 * The resources as one dictionary: this scope's own, or, unless ownOnly, those of the whole
	 * chain, each kind's names found nearer winning; into the dictionary given, or a new one.
	 */
	public PDFDictionary derive(PDFDictionary into, boolean ownOnly) throws PDFException {
		PDFDictionary derived = into == null ? new PDFDictionary() : into;
		for (ResourceScope s = this; s != null; s = ownOnly ? null : s.parent) {
			if (s.resources != null) {
				PDFDictionary.merge(derived, s.resources);
			}
		}
		return derived;
	}

	/**
	 * The resource of the kind (Font, XObject, ColorSpace, Properties…) under the name, found here
	 * or else in the scopes around; null when none has it.
	 */
	public PDFObject get(String kind, String name) throws PDFException {
		PDFDictionary named = resources == null ? null : (PDFDictionary) resources.get(kind);
		PDFObject value = named == null ? null : named.get(name);
		return value != null || parent == null ? value : parent.get(kind, name);
	}

	/**
	 * Puts the form into the resources' /XObject under a name that neither they nor this scope
	 * use yet (Fm1, Fm2…), and gives the name, for "Do".
	 */
	public PDFName registerXObject(PDFDictionary target, PDFReference form) throws PDFException {
		PDFDictionary xobjects = (PDFDictionary) target.get("XObject");
		if (xobjects == null) {
			xobjects = new PDFDictionary();
			target.put("XObject", xobjects);
		}
		String name;
		int i = 0;
		do {
			name = "Fm" + ++i;
		} while (xobjects.get(name) != null || get("XObject", name) != null);
		xobjects.put(name, form);
		return new PDFName(name);
	}
}
