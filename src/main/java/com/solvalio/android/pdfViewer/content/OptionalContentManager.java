package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.OptionalContent;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A helper class to manage everything to do with optional content.
 * This manages parsing the optional content info and handing out individual optional content
 * instances.
 */
public class OptionalContentManager {


	/**
	 * Create a placeholder optional content object to wrap this dictionary
	 */
	private OptionalContent createGroup(PDFDictionary ocg, boolean isOrdered) throws PDFException {
		// Build the name
		String name = ((PDFString) ocg.get("Name")).toUnicode(); //$NON-NLS-1$

		// Determine the default state
		int defaultState = baseState;
		if (onSet.contains(ocg)) {
			defaultState = 1;
		} else if (offSet.contains(ocg)) {
			defaultState = 0;
		}

		// Create the optional content object
		OptionalContent group = new OptionalContent(ocg.getReference(), name, defaultState);
		groupsByDict.put(ocg, group);

		if (isOrdered) {
			orderedGroups.add(group);
		}

		return group;
	}

	/**
	 * Retrieve an existing or create a new optional content instance for the dictionary passed.
	 */
	public OptionalContent getOrCreateGroup(PDFDictionary ocg) throws PDFException {
		// Find or create the optional content instance
		OptionalContent group = (OptionalContent) groupsByDict.get(ocg);

		if (group == null) {
			group = createGroup(ocg, false);
		}
		return group;
	}

	/**
	 * read the OCProperties dictionary from the documents catalog
	 */
	public Vector readProperties(PDFDictionary catalog) throws PDFException {
		PDFDictionary ocProperties = (PDFDictionary) catalog.get("OCProperties"); //$NON-NLS-1$
		if (ocProperties == null) {
			return orderedGroups;
		}

		// Read the default properties
		PDFDictionary defProps = (PDFDictionary) ocProperties.get("D"); //$NON-NLS-1$
		if (defProps == null) {
			return orderedGroups;
		}

		// Determine the base state of the groups
		PDFName baseStateName = (PDFName) defProps.get("BaseState"); //$NON-NLS-1$
		if (baseStateName != null && baseStateName.matches("OFF")) { //$NON-NLS-1$
			baseState = 0;
		}

		// Read the list of on/off optional groups
		onSet = new HashSet();
		PDFArray onGroups = (PDFArray) defProps.get("ON"); //$NON-NLS-1$
		if (onGroups != null) {
			for (int i = 0; i < onGroups.size(); i++) {
				onSet.add(onGroups.get(i));
			}
		}
		offSet = new HashSet();
		PDFArray offGroups = (PDFArray) defProps.get("OFF"); //$NON-NLS-1$
		if (offGroups != null) {
			for (int i = 0; i < offGroups.size(); i++) {
				offSet.add(offGroups.get(i));
			}
		}

		PDFArray order = (PDFArray) defProps.get("Order"); //$NON-NLS-1$
		// Read the order of membership dicts
		for (int i = 0; order != null && i < order.size(); i++) {
			PDFObject obj = order.get(i);
			if (obj instanceof PDFDictionary) {
				createGroup((PDFDictionary) obj, true);
			} else if (obj instanceof PDFArray) {
				PDFArray ary = (PDFArray) obj;
				// The first entry may be a label,
				// which we'll ignore
				for (int j = 0; j < ary.size(); j++) {
					obj = ary.get(j);
					if (obj instanceof PDFDictionary) {
						createGroup((PDFDictionary) obj, true);
					}
				}
			}
		}

		// Look for the radio button groups that are embedded in the optional content
		PDFArray rbGroups = (PDFArray) defProps.getIgnoreCase("rbgroups"); //$NON-NLS-1$
		radioGroups = new Vector();
		// Read the radio button groups
		for (int i = 0; rbGroups != null && i < rbGroups.size(); i++) {

			PDFArray rbGroup = (PDFArray) rbGroups.get(i);
			Vector group = new Vector();
			for (int j = 0; j < rbGroup.size(); j++) {

				OptionalContent someContent = getOrCreateGroup((PDFDictionary) rbGroup.get(j));

				group.add(someContent);
				someContent.setRadioGroup(group);
			}
			radioGroups.add(group);

		}

		return orderedGroups;
	}

	/**
	 * The instances we've created, referenced by their dictionaries
	 */
	private Hashtable groupsByDict = new Hashtable();

	/**
	 * The optional groups defined in the Order in the OCProperties dictionary.
	 * Vector&lt;OptionalContent&gt;
	 */
	private Vector orderedGroups = new Vector();

	/**
	 * The state defined in OCProperties &gt; D &gt; BaseState
	 */
	private int baseState = 1;

	/**
	 * The groups turned on by default. HashSet&lt;PDFDictionary&gt;
	 */
	private HashSet onSet = new HashSet();

	/**
	 * The groups turned off by default. HashSet&lt;PDFDictionary&gt;
	 */
	private HashSet offSet = new HashSet();
	/**
	 * Groups of radio button states that are mutually exclusive
	 * Vector&lt;Vector&lt;OptionalContent&gt;&gt;
	 */
	private Vector radioGroups;
}
