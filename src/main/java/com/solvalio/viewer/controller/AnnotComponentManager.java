/*
 * Holds the annotation components shown for a DocumentController. getOrCreateComponent reuses a
 * held component whose annotation equals the given one, or has the viewer view build a new one,
 * adds it to the scroll wrapper and makes it the only held component.
 */
package com.solvalio.viewer.controller;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class AnnotComponentManager {

	protected DocumentController handler; // parent controller

	protected Vector<AnnotComponent> components; // annot components

	public AnnotComponentManager(DocumentController docHandler) {
		this.handler = docHandler;

		components = new Vector<AnnotComponent>();
	}

	/**
	 * Every held component is removed and the list cleared first, so after this call the vector
	 * holds just the new one.
	 */
	private void addComponent(AnnotComponent a) {
		removeAllComponents();
		components.add(a);
	}

	public AnnotComponent getOrCreateComponent(BaseAnnotation2 ua, PDFPageView pdfPageView) {

		AnnotComponent annot = null;
		boolean found = false;
		for (AnnotComponent c : components) {

			if (c.getAnnot().equals(ua)) {
				found = true;
				annot = c;
				break;
			}
		}

		if (!found) {
			annot = handler.getViewerView().initAnnotComponent(ua, pdfPageView);
			// A null from initAnnotComponent leaves the held components untouched and is returned
			// to the caller as null.
			if (annot != null) {
				handler.getScrollWrapper().addView(annot);
				this.addComponent(annot);
			}
		}
		return annot;
	}

	public boolean removeAllComponents() {
		boolean removed_one = false;
		if (!components.isEmpty()) {
			removed_one = true;
			for (AnnotComponent c : components) {
				c.remove();
			}
			components.clear();
		}

		return removed_one;
	}

	public Vector<AnnotComponent> getComponents() {
		return components;
	}

}
