package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Resources for a particular named kind of object (as referenced by /Font Bj
 * for a Widget.)
 */
public class FontResources {
	public FontResources(PDFDictionary dict, String type, String namePrefix) {
		this.dict = dict;
		resourceType = type;
		this.namePrefix = namePrefix;
	}

	/**
	 * Retrieve the PDF object for the name passed in
	 */
	public PDFObject getResource(String name) throws PDFException {
		if (dict != null) {
			PDFObject val = dict.get(name);
			if (val == null) {
				val = dict.getIgnoreCase(name);
			}
			return val;
		}
		return null;
	}

	/**
	 * Assign a name to the object passed in
	 */
	public String assignName(PDFReference fn, PDFDictionary acroFormDict) throws PDFException {
		return generateName(fn, acroFormDict, namePrefix);
	}

	/**
	 * Allocate a new number for the given object
	 * 
	 * @param fn
	 *            the font to use
	 * @param acroFormDict
	 *            The AcroForm dictionary. This must not be null.
	 * @throws PDFException
	 */
	public String generateName(PDFReference fn, PDFDictionary acroFormDict, String namePrefix) throws PDFException {
		// Check for an existing name
		String ret = (String) nameCache.get(fn);
		if (ret != null) {
			return ret;
		}

		PDFDictionary resDict = (PDFDictionary) acroFormDict.getIgnoreCase(resourceType);

		// The default resources don't exist. Create them
		if (resDict == null) {
			resDict = new PDFDictionary();
			acroFormDict.put(resourceType, resDict);
			dict = resDict;
		}

		// An additional safety against forms which lack any resources.
		if (dict == null) {
			dict = resDict;
		}

		/**
		 * This name needs to be unique, so the counter is incremented
		 * until an unused name is found.
		 */
		synchronized (this) {
			StringBuilder bldr = new StringBuilder(String.valueOf(namePrefix)).append(counter++);
			ret = bldr.toString();

			while (resDict.getIgnoreCase(ret) != null) {
				bldr = new StringBuilder(String.valueOf(namePrefix)).append(counter++);
				ret = bldr.toString();
			}
		}

		// Put the font in the resource dictionary
		resDict.put(ret, fn);

		// And add a name to reference it in the future
		nameCache.put(fn, ret);

		return ret;
	}

	/**
	 * Retrieve the list of keys from the font resources dictionary
	 */
	public Enumeration getKeys() {
		return dict != null ? dict.keys() : null;
	}

	/**
	 * Copy the font resources into the given dictionary
	 */
	public void copyFrom(FontResources fonts, PDFDictionary acroDict) throws PDFException {
		if (fonts != null && fonts.dict != null) {
			dict = new PDFDictionary();
			Enumeration keys = fonts.dict.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				dict.put(key, fonts.dict.getRaw(key));
			}
			acroDict.put(resourceType, dict);
		} else {
			dict = null;
			if (acroDict.getIgnoreCase(resourceType) != null) {
				acroDict.remove(resourceType);
			}
		}
	}

	/**
	 * retrieve the font from this resource dictionary by its name
	 */
	public PDFDictionary findFont(String name) throws PDFException {
		if (dict != null) {
			PDFDictionary ret = (PDFDictionary) dict.get(name);
			if (ret == null) {
				ret = (PDFDictionary) dict.getIgnoreCase(name);
			}
			if (ret == null) {
				for (Enumeration enu = dict.elements(); enu.hasMoreElements();) {
					PDFObject pi = (PDFObject) enu.nextElement();
					PDFObject pio = pi.resolve();
					if (pio instanceof PDFDictionary) {
						PDFDictionary test = (PDFDictionary) pio;
						PDFName font = (PDFName) test.getIgnoreCase("BaseFont");//$NON-NLS-1$
						if (font != null && font.toString().equals(name)) {
							return test;
						}
					}
				}
			}
			return ret;
		}
		return null;
	}

	/**
	 * Retrieve a list of the subtypes of all the items in this
	 * font resources context.
	 */
	public Vector getSubtypes() {
		if (dict == null) {
			return null;
		}

		Vector ret = new Vector();
		for (Enumeration enu = dict.elements(); enu.hasMoreElements();) {
			PDFObject pi = (PDFObject) enu.nextElement();
			if (pi instanceof PDFReference) {
				ret.add(pi);
			}
		}
		return ret;
	}

	/**
	 * Offset for adding the next font name
	 */
	private int counter = 1;

	/**
	 * The cache of font names
	 */
	private Hashtable nameCache = new Hashtable();

	/**
	 * Prefix to be used for any generated font names
	 */
	private String namePrefix;

	/**
	 * The dictionary of fonts
	 */
	PDFDictionary dict;

	/**
	 * The name of the resource type
	 */
	private String resourceType;
}
