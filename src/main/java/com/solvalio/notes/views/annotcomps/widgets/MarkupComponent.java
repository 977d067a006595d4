package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;

public class MarkupComponent extends AnnotEditorComponent {
	public MarkupComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
	}
}
