package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.annotations.DateTimeWidget;
import com.solvalio.android.pdf.form.DateTimeValue;
import com.solvalio.android.pdf.form.field.AbstractFormField;

/**
 * The widget of a text field whose format is a date or a time: the viewer fills it through a picker.
 */
public class DateTimeTextWidget extends ButtonWidget implements DateTimeWidget {
	public DateTimeTextWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	public DateTimeValue getDateTimeValue() {
		return (DateTimeValue) field;
	}
}
