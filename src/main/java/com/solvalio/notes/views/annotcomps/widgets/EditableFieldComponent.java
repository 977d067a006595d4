package com.solvalio.notes.views.annotcomps.widgets;

import android.app.Dialog;

import com.solvalio.android.pdf.annotations.base.b_2;
import com.solvalio.android.pdf.annotations.base.x;
import com.solvalio.android.pdf.form.field.u;
import com.solvalio.viewer.views.PDFPageView;

public class EditableFieldComponent extends AnnotEditorComponent {

	public EditableFieldComponent(b_2 a, PDFPageView pageView) {
		super(a, pageView);
	}

	@Override
	protected void showEditor() {
		u field = (u) ((x) getAnnot()).getField();
		final Dialog d;

		// Editable fields open the c dialog and others the d dialog; both get this component.
		if (field.isEditable()) {
			d = new com.solvalio.viewer.d.c(getContext(), (x) getAnnot(), this);
		} else {
			d = new com.solvalio.viewer.d.d(getContext(), (x) getAnnot(), this);
		}
		d.show();

	}

}
