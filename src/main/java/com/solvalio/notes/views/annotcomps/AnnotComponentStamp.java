/*
 * Adds nothing to the movable component: a drag moves the annotation's rectangle, clamped to the
 * page's display size.
 */
package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;

public class AnnotComponentStamp extends AnnotComponentMovable {
	public AnnotComponentStamp(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
