/*
 * Turns a form's keystroke script into a FormatType, and a picked date into text for that type.
 * detectFormatType and getPattern read the argument between the script's parentheses through
 * extractFormatArg, and formatDate joins the date's parts with slashes in each type's order.
 */
package com.solvalio.notes.dialogs;

import com.solvalio.notes.javascript.FormatField.FormatType;

public class DateFormats {
	
	/**
	 * month is written as given (one-based) and nothing is zero-padded, so month 3 and day 7 give
	 * 3/7 before the year.
	 */
	public static String formatDate(FormatType formatType, int year, int month, int day) {
		switch (formatType) {
			case DATE_MDY:
				return month + "/" + day + "/" + year;
			case DATE_DMY:
				return day + "/" + month + "/" + year;
			case DATE_YMD:
				return year + "/" + month + "/" + day;
			case DATE_MY:
				return month + "/" + year;
			case DATE_MD:
				return month + "/" + day;
			case DATE_DM:
				return day + "/" + month;
		}
		
		return month + "/" + day + "/" + year;
	}
	
	private static String extractFormatArg(String script) {
		int start = script.indexOf("(");
		int end = script.indexOf(")");
		
		// For a quoted argument both ends move inward by one, dropping the quotes; an unquoted
		// argument such as 0 comes back whole.
		if (script.indexOf("\"") > -1) {
			start ++;
			end --;
		}
		
		return script.substring(start + 1, end);
	}
	
	/**
	 * The script's quoted format as a SimpleDateFormat pattern, its m (month) and M (minute)
	 * swapped and t (am/pm) made a: "dd.mm.yyyy" gives "dd.MM.yyyy", "HH:MM" "HH:mm". Null for a
	 * format given by number, as AFTime_Keystroke(0).
	 */
	public static String getPattern(String script) {
		if (script.indexOf("\"") < 0) {
			return null;
		}
		StringBuilder pattern = new StringBuilder();
		for (char c : extractFormatArg(script).toCharArray()) {
			pattern.append(c == 'm' ? 'M' : c == 'M' ? 'm' : c == 't' ? 'a' : c);
		}
		return pattern.toString();
	}
	
	
	
	public static FormatType detectFormatType(String script) {
		if (script.contains("AFDate_Keystroke")) {
			// Any hour letter makes a date script DATETIME; the order checks below compare only
			// the first y, m and d.
			if (!extractFormatArg(script).contains("h") && !extractFormatArg(script).contains("H")) {
				if (!extractFormatArg(script).contains("d")) {
					return FormatType.DATE_MY;
				}
				
				if (!extractFormatArg(script).contains("y")) {
					if (extractFormatArg(script).indexOf("m") < extractFormatArg(script).indexOf("d")) {
						return FormatType.DATE_MD;
					} else {
						return FormatType.DATE_DM;
					}
				}
				
				// Here d and y are both present; for "dd.mm.yyyy", y follows m and d precedes it,
				// so the result is DATE_DMY.
				if (extractFormatArg(script).indexOf("y") < extractFormatArg(script).indexOf("m")) {
					return FormatType.DATE_YMD;
				}
				
				if (extractFormatArg(script).indexOf("d") < extractFormatArg(script).indexOf("m")) {
					return FormatType.DATE_DMY;
				}
				
				return FormatType.DATE_MDY;
			} else {
				return FormatType.DATETIME;
			}
		}
		if (script.contains("AFTime_Keystroke")) {
			// A quoted time format containing ss falls through and, with no number script named,
			// ends as NORMAL.
			if (!extractFormatArg(script).contains("ss")) {
				return FormatType.TIME;
			}
		}
		
		if (script.contains("AFNumber_Keystroke") ||
				script.contains("AFPercent_Keystroke") ||
				script.contains("AFSpecial_Keystroke")) {
			return FormatType.NUMERIC;
		}
		
		return FormatType.NORMAL;
	}
}
