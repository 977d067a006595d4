package com.solvalio.android.pdfViewer.content;

import java.util.Vector;

import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.OptionalContent;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;

/**
 * Whether content marked with an optional content group (OCG) or membership dictionary (OCMD) is
 * shown, from the states of its groups and the OCMD's visibility policy /P.
 */
public class OptionalContentVisibility {
	private final Vector<OptionalContent> groups = new Vector<>();
	private String policy = "AnyOn";
	private final Vector<LayerListener> listeners = new Vector<>();

	public OptionalContentVisibility(PDFDictionary oc, OptionalContentManager manager) throws PDFException {
		PDFName type = (PDFName) oc.get("Type");
		PDFObject ocgs = oc;
		if (type != null && type.matches("OCMD")) {
			ocgs = oc.get("OCGs");
			PDFName p = (PDFName) oc.get("P");
			if (p != null) {
				policy = p.getName();
			}
		}
		if (ocgs instanceof PDFArray) {
			PDFArray array = (PDFArray) ocgs;
			for (int i = 0; i < array.size(); i++) {
				groups.add(manager.getOrCreateGroup((PDFDictionary) array.get(i)));
			}
		} else if (ocgs instanceof PDFDictionary) {
			groups.add(manager.getOrCreateGroup((PDFDictionary) ocgs));
		}
	}

	/**
	 * An OCMD without groups has no effect: its content is shown.
	 */
	public boolean isVisible() {
		int on = 0;
		for (OptionalContent group : groups) {
			on += group.getDefaultState();
		}
		switch (policy) {
		case "AllOn":
			return on == groups.size();
		case "AnyOff":
			return on < groups.size() || groups.isEmpty();
		case "AllOff":
			return on == 0;
		default:
			return on > 0 || groups.isEmpty();
		}
	}

	/**
	 * Keeps what is shown with these layers; it asks isVisible each time it paints.
	 */
	public void attach(LayerListener listener) {
		listeners.add(listener);
	}
}
