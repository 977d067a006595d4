package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.form.field.AbstractFormField;

/**
 * A signature field's widget: its own appearance is kept; without one, its background and border.
 */
public class PushButtonWidget extends FormFieldWidget {
	public PushButtonWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected boolean keepsAppearance() {
		return true;
	}
}
