package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.form.field.AbstractFormField;

/**
 * A push button's widget whose normal appearance has named states, drawn in the one /AS names.
 */
public class CheckBoxWidget extends RadioWidget {
	public CheckBoxWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}
}
