package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.FormContext;
import com.solvalio.notes.javascript.FormatField;

/**
 * The value of a date or time field as its format scripts see it.
 */
public interface DateTimeValue extends FormatField {
	/**
	 * Sets the parts given; month counts from 0, and a time alone gives 0 for the date's parts.
	 */
	void setDateTime(int day, int month, int year, int hour, int minute, int second) throws PDFException;

	FormContext getForm();

	/**
	 * Whether the field has scripts that format it.
	 */
	boolean hasJavaScript();
}
