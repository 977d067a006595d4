package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.form.field.AbstractFormField;

/**
 * A check box's widget: like a radio button's, in its one on state or Off.
 */
public class TextWidget extends ListWidget {
	public TextWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}
}
