/*
 * Adds nothing to the movable component: dragging shifts the annotation's rectangle by the
 * finger's movement, kept inside the page.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

public class SoundComponent extends AnnotComponentMovable {
	public SoundComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
