package com.solvalio.android.pdf.form;

import java.util.Calendar;

/**
 * A text field that takes a date, a time or both.
 */
public interface DateTimeField extends TextField {
	TextField.FormatType getDateTimeFormat();

	/**
	 * Reads the date or time of the field's text, which getCalendar then gives.
	 */
	void parseDate();

	/**
	 * The date or time read, or null when the text has none.
	 */
	Calendar getCalendar();
}
