package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

public interface TextField extends FormField {
	/**
	 * The kinds of value a date or time field takes.
	 */
	enum FormatType {
		DATE, TIME, DATETIME
	}

	String getValue();

	/**
	 * Sets the value that the user typed, as the field's scripts take it.
	 */
	void commitValue(String value) throws PDFException;
}
