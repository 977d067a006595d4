/*
 * Toggles a check box widget: when it is not on, both its appearance state and its field value are
 * set to the widget's on value, otherwise both are set to "Off"; a PDFException from either write
 * is shown to the user.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.TextWidget;
import com.solvalio.android.pdf.form.field.CheckBoxField2;
import com.solvalio.viewer.util.ViewerUtils;

public class CheckBoxComponent extends AnnotEditorComponent {
	@Override
	protected void showEditor() {		
		try {
			String onVal = ((TextWidget) m_Annot).getOnValue();
			String currState = ((TextWidget) m_Annot).getAppearanceState();
			// Any state other than the on value, "Off" included, counts as unchecked.
			if (!currState.equals(onVal)) {
				((TextWidget) m_Annot).setAppearanceState(onVal);
				((CheckBoxField2) ((TextWidget) m_Annot).getField()).setValue(onVal);
			} else {
				((TextWidget) m_Annot).setAppearanceState("Off");
				((CheckBoxField2) ((TextWidget) m_Annot).getField()).setValue("Off");
			}
		} catch (PDFException e) {
			ViewerUtils.showError(getViewer().getActivity(), e);
		}
	}

	protected CheckBoxComponent() {
		super(null, null);
	}
}
