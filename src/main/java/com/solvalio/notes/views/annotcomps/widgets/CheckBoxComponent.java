package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.j;
import com.solvalio.android.pdf.form.field.g;
import com.solvalio.viewer.b.f;

public class CheckBoxComponent extends AnnotEditorComponent {
	@Override
	protected void showEditor() {		
		try {
			String onVal = ((j) m_Annot).getOnValue();
			String currState = ((j) m_Annot).getAppearanceState();
			// Appearance state and field value are always set together, so they stay equal.
			if (currState.equals(onVal)) {
				((j) m_Annot).setAppearanceState(onVal);
				((g) ((j) m_Annot).getField()).setValue(onVal);
			} else {
				((j) m_Annot).setAppearanceState("Off");
				((g) ((j) m_Annot).getField()).setValue("Off");
			}
		} catch (PDFException e) {
			// A PDFException from either setter goes to f.b with the activity and is not rethrown.
			f.b(getViewer().getActivity(), e);
		}
	}

	protected CheckBoxComponent() {
		super(null, null);
	}
}
