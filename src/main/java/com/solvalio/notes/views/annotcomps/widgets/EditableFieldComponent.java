/*
 * Opens the editor for a combo box widget's choice field: a ChoiceFieldDialog when the field is
 * editable, otherwise a ListFieldDialog, and each receives the widget and this component.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.app.Dialog;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.ComboBoxWidget;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.viewer.dialogs.ChoiceFieldDialog;
import com.solvalio.viewer.dialogs.ListFieldDialog;
import com.solvalio.viewer.views.PDFPageView;

public class EditableFieldComponent extends AnnotEditorComponent {

	public EditableFieldComponent(BaseAnnotation2 a, PDFPageView pageView) {
		super(a, pageView);
	}

	@Override
	protected void showEditor() {
		ChoiceFormField field = (ChoiceFormField) ((ComboBoxWidget) getAnnot()).getField();
		final Dialog d;

		if (field.isEditable()) {
			d = new ChoiceFieldDialog(getContext(), (ComboBoxWidget) getAnnot(), this);
		} else {
			d = new ListFieldDialog(getContext(), (ComboBoxWidget) getAnnot(), this);
		}
		d.show();

	}

}
