package com.solvalio.android.pdf.util;

import com.solvalio.notes.dialogs.FieldValues;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * A script's value as a field shows it: whole numbers without ".0"; nothing for null.
	 */
	public static String formatForDisplay(Object value) {
		return value == null ? "" : FieldValues.formatValue(value);
	}
}
