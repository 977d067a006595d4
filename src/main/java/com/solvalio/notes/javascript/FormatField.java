package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;

import java.util.Calendar;

/**
 * A text field whose keystroke script gives it a date, time or number format, so that the viewer
 * can offer a picker for it.
 */
public interface FormatField {
	enum FormatType {
		DATE_MDY, DATE_DMY, DATE_YMD, DATE_MY, DATE_MD, DATE_DM, DATETIME, TIME, NUMERIC, NORMAL
	}

	String getValue();

	FormatType getFormatType();

	void setValue(String value, Calendar calendar) throws PDFException;
}
