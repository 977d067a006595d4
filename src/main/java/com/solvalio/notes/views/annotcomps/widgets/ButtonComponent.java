package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.b_2;
import com.solvalio.android.pdf.annotations.base.j;
import com.solvalio.android.pdf.annotations.base.k;
import com.solvalio.android.pdf.annotations.base.s;
import com.solvalio.android.pdf.form.field.g;
import com.solvalio.android.pdf.form.field.o;
import com.solvalio.viewer.b.f;
import com.solvalio.viewer.views.PDFPageView;

public class ButtonComponent extends AnnotEditorComponent {

	public ButtonComponent(b_2 a, PDFPageView pageView) {
		super(a, pageView);
	}

	@Override
	protected void showEditor() {

		// Nothing happens unless the annotation is a k.
		if (getToggleAnnot() == null)
			return;

		String valToSet = null, onVal = getToggleAnnot().getOnValue();
		String currState = getToggleAnnot().getAppearanceState();
		// When on, only a j widget turns off; any other type stays on and nothing is written.
		if (currState.equals(onVal)) {
			// We're currently ON.
			// Only a j widget is turned off; any other stays on.
			if (!(m_Annot instanceof j))
				return;
			// A lower-case "off" is written to the field value.
			valToSet = "off"; //$NON-NLS-1$
		} else {
			// We're currently OFF.
			// Turn on widget.
			valToSet = onVal;
		}

		applyValue(valToSet);
	}

	private void applyValue(String value) {
		try {
			// A j writes through a g field and an s through an o field. Other types write nothing.
			if (m_Annot instanceof j) {
				((g) getToggleAnnot().getField()).setValue(value);
			} else if (m_Annot instanceof s) {
				((o) getToggleAnnot().getField()).setValue(value);
			}
		} catch (PDFException e) {
			f.b(getViewer().getActivity(), e);
		}
	}

	private k getToggleAnnot() {
		return (k) m_Annot;
	}
}
