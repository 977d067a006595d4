package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.DateTimeValue;
import com.solvalio.android.pdf.form.FormField;

/**
 * The widget of a text field that takes a date or a time, which the viewer fills through a picker.
 */
public interface DateTimeWidget {
	/**
	 * The field, a DateTimeField.
	 */
	FormField getField();

	DateTimeValue getDateTimeValue();
}
