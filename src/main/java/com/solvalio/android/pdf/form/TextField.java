package com.solvalio.android.pdf.form;

public interface TextField extends FormField {
	/**
	 * The kinds of value a date or time field takes.
	 */
	enum FormatType {
		DATE, TIME, DATETIME
	}

	String getValue();
}
