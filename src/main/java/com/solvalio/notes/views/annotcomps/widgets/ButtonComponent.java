package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.ListWidget;
import com.solvalio.android.pdf.annotations.base.TextWidget;
import com.solvalio.android.pdf.form.field.ButtonField;
import com.solvalio.android.pdf.form.field.CheckBoxField2;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

public class ButtonComponent extends AnnotEditorComponent {

	public ButtonComponent(BaseAnnotation2 a, PDFPageView pageView) {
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
			if (!(m_Annot instanceof TextWidget))
				return;
			// The standard "Off" name is written to the field value.
			valToSet = "Off"; //$NON-NLS-1$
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
			if (m_Annot instanceof TextWidget) {
				((CheckBoxField2) getToggleAnnot().getField()).setValue(value);
			} else if (m_Annot instanceof ListWidget) {
				((ButtonField) getToggleAnnot().getField()).setValue(value);
			}
		} catch (PDFException e) {
			ViewerUtils.showError(getViewer().getActivity(), e);
		}
	}

	private ListWidget getToggleAnnot() {
		return (ListWidget) m_Annot;
	}
}
