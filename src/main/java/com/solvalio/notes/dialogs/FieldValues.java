/*
 * Converts field text to script values and back.
 */
package com.solvalio.notes.dialogs;

import java.text.NumberFormat;

public class FieldValues {

	public static Object parseValue(String value) {
		if (value == null || value.trim().equals("")) {
			return "";
		}
		try {
			Double v = new Double(value);
			// intValue saturates, so 1e10 stays a Double; "3.0" becomes Integer 3.
			if (v.equals(new Double(v.intValue()))) {
				return new Integer(v.intValue());
			} else {
				return v;
			}
		} catch (NumberFormatException e) {}
		
		return value;
	}
	
	public static String formatValue(Object value) {
		if (value instanceof Double) {
			NumberFormat format = NumberFormat.getInstance();
			// No grouping and all fraction digits, using the default locale's decimal mark.
			format.setMaximumFractionDigits(Integer.MAX_VALUE);
			format.setGroupingUsed(false);
			return format.format(value);
		}
		
		return value.toString();
	}
	
	
}
