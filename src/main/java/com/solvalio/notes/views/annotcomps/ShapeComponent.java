/*
 * Adds nothing to the movable component: a drag shifts the annotation's rectangle, kept within its
 * page.
 */
package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;

public class ShapeComponent extends AnnotComponentMovable {
	public ShapeComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
