package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A rich-text field's widget: edited as its plain text, in the text field's box.
 */
public class FormFieldComponent extends MarkupComponent {
	public FormFieldComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}
}
