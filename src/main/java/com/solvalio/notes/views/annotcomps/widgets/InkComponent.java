package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A signature field's widget: its editor is the viewer's signing dialog, for a field not yet signed.
 */
public class InkComponent extends AnnotEditorComponent {
	public InkComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
		SignatureField field = (SignatureField) getWidget().getField();
		if (!field.hasBeenSigned()) {
			getViewer().getDocumentController().showSignDialog(field, new SigningInformation());
		}
	}
}
