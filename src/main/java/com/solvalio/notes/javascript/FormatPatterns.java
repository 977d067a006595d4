package com.solvalio.notes.javascript;

import com.solvalio.notes.dialogs.FieldValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class FormatPatterns {
	public static String invalidFormatMessage = "The value entered does not match the format of the field.";
	public static String amMarker = "am";
	public static String pmMarker = "pm";
	public static String minValueMessage = "Invalid value: must be greater than or equal to %s.";
	public static String rangeMessage = "Invalid value: must be greater than or equal to %s and less than or equal to %s.";
	public static String maxValueMessage = "Invalid value: must be less than or equal to %s.";
	public static String invalidDateMessage = "Invalid date/time: please ensure that the date/time exists. Field ";
	/**
	 * Each name is followed by its month number in brackets, so Sept and Sep both map to 9.
	 */
	public static String monthNames = "January[1]" +
			"February[2]" +
			"March[3]" +
			"April[4]" +
			"May[5]" +
			"June[6]" +
			"July[7]" +
			"August[8]" +
			"September[9]" +
			"October[10]" +
			"November[11]" +
			"December[12]" +
			"Sept[9]" +
			"Jan[1]" +
			"Feb[2]" +
			"Mar[3]" +
			"Apr[4]" +
			"Jun[6]" +
			"Jul[7]" +
			"Aug[8]" +
			"Sep[9]" +
			"Oct[10]" +
			"Nov[11]" +
			"Dec[12]";
	
	private static Pattern timePattern = Pattern.compile("\\d+");
	/**
	 * These read amMarker and pmMarker at class load, so those fields must stay declared above
	 * them. Statics initialise in text order.
	 */
	private static Pattern pmPattern = Pattern.compile(pmMarker, Pattern.CASE_INSENSITIVE);
	private static Pattern amPattern = Pattern.compile(amMarker, Pattern.CASE_INSENSITIVE);
	
	/**
	 * Matches one or two digits per part, e.g. "9:05:30"; the next pattern covers "9:05".
	 */
	private static Pattern partialTimePattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}");
	private static Pattern partialZuluTimePattern = Pattern.compile("\\d{1,2}:\\d{1,2}");
	
	/**
	 * Full names come before abbreviations, and Sept comes before Sep, so a scan in array order
	 * tries the longer form first.
	 */
	private static final Pattern [] monthNamePatterns = new Pattern[] {Pattern.compile("January", Pattern.CASE_INSENSITIVE), Pattern.compile("February", Pattern.CASE_INSENSITIVE), Pattern.compile("March", Pattern.CASE_INSENSITIVE),
		Pattern.compile("April", Pattern.CASE_INSENSITIVE), Pattern.compile("May", Pattern.CASE_INSENSITIVE), Pattern.compile("June", Pattern.CASE_INSENSITIVE),
		Pattern.compile("July", Pattern.CASE_INSENSITIVE), Pattern.compile("August", Pattern.CASE_INSENSITIVE), Pattern.compile("September", Pattern.CASE_INSENSITIVE),
		Pattern.compile("October", Pattern.CASE_INSENSITIVE), Pattern.compile("November", Pattern.CASE_INSENSITIVE), Pattern.compile("December", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Sept", Pattern.CASE_INSENSITIVE), Pattern.compile("Jan", Pattern.CASE_INSENSITIVE), Pattern.compile("Feb", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Mar", Pattern.CASE_INSENSITIVE), Pattern.compile("Apr", Pattern.CASE_INSENSITIVE), Pattern.compile("Jun", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Jul", Pattern.CASE_INSENSITIVE), Pattern.compile("Aug", Pattern.CASE_INSENSITIVE), Pattern.compile("Sep", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Oct", Pattern.CASE_INSENSITIVE), Pattern.compile("Nov", Pattern.CASE_INSENSITIVE), Pattern.compile("Dec", Pattern.CASE_INSENSITIVE),
		Pattern.compile("(?:)", Pattern.CASE_INSENSITIVE) };
	
	/**
	 * Accepts comma or dot as the decimal mark, in the forms "12.5", ".5" and "12."
	 */
	private static final Pattern [] signedNumberPatterns = new Pattern[] {Pattern.compile("[+-]?\\d+([.,]\\d+)?"), Pattern.compile("[+-]?[.,]\\d+"), Pattern.compile("[+-]?\\d+[.,]")};
	/**
	 * Every part is optional, so "", "-" and "12," all match; this suits input that is still being
	 * typed.
	 */
	private static final Pattern [] numberWithCommaPatterns = new Pattern[] {Pattern.compile("[+-]?\\d*,?\\d*")};
	private static final Pattern [] decimalPatterns = new Pattern[] {Pattern.compile("[+-]?\\d+(\\.\\d+)?"), Pattern.compile("[+-]?\\.\\d+"), Pattern.compile("[+-]?\\d+\\.")};
	private static final Pattern [] numberWithDotPatterns = new Pattern[] {Pattern.compile("[+-]?\\d*\\.?\\d*")};
	/**
	 * The partial form accepts 0 to 5 digits while typing; the complete form needs exactly 5.
	 */
	private static final Pattern [] partialZipPatterns = new Pattern[] {Pattern.compile("\\d{0,5}")};
	private static final Pattern [] zipPatterns = new Pattern[] {Pattern.compile("\\d{5}")};
	/**
	 * The separator is a dot, hyphen or space, or none: "12345-6789" and "123456789" both match.
	 */
	private static final Pattern [] zipPlus4PartialPatterns = new Pattern[] {Pattern.compile("\\d{0,5}(\\.|[- ])?\\d{0,4}")};
	private static final Pattern [] zipPlus4Patterns = new Pattern[] {Pattern.compile("\\d{5}(\\.|[- ])?\\d{4}")};
	/**
	 * These are prefixes of a phone number, with or without a parenthesised area code.
	 */
	private static final Pattern [] phonePatterns = new Pattern[] {
		Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
		
		Pattern.compile("\\(\\d{0,3}"),
		Pattern.compile("\\(\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
		Pattern.compile("\\(\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
		Pattern.compile("\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
		
		Pattern.compile("011(\\.|[- \\d])*")};
	/**
	 * Complete numbers: 7 digits ("555-1234"), 10 digits, or "(555) 555-1234".
	 */
	private static final Pattern [] phoneNumberPatterns = new Pattern[] {
		Pattern.compile("\\d{3}(\\.|[- ])?\\d{4}"),
		
		Pattern.compile("\\d{3}(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"),
		Pattern.compile("\\(\\d{3}\\)(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"),
		
		Pattern.compile("011(\\.|[- \\d])*")};
	private static final Pattern [] threeTwoFourPatterns = new Pattern[] {Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,2}(\\.|[- ])?\\d{0,4}")};
	/**
	 * Complete 3-2-4 digit groups, e.g. "123-45-6789"; the pattern above accepts their prefixes.
	 */
	private static final Pattern [] ssnPatterns = new Pattern [] {Pattern.compile("\\d{3}(\\.|[- ])?\\d{2}(\\.|[- ])?\\d{4}")};

	/**
	 * Keystroke scripts (partial) and their committed values (complete) of AFSpecial_*, by psf:
	 * 0 zip, 1 zip+4, 2 phone, 3 SSN.
	 */
	private static final Pattern [][] partialSpecialPatterns = new Pattern[][] {partialZipPatterns, zipPlus4PartialPatterns, phonePatterns, threeTwoFourPatterns};
	private static final Pattern [][] specialPatterns = new Pattern[][] {zipPatterns, zipPlus4Patterns, phoneNumberPatterns, ssnPatterns};
	private static final String [] specialLayouts = new String[] {"#####", "#####-####", "(###) ###-####", "###-##-####"};
	/**
	 * The formats of AFTime_Format and AFTime_Keystroke, by ptf.
	 */
	private static final String [] timeFormats = new String[] {"HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt"};
	private static final Pattern monthNumberPattern = Pattern.compile("\\[(\\d+)\\]");

	/*
	 * The AF functions that form scripts call. Each takes the script's arguments in args and reads
	 * and writes the current event (value, change, rc) of the scope it is called from.
	 */

	/**
	 * AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend): the
	 * number shown with nDec decimals, grouped by sepStyle: 0 "1,234.56", 1 "1234.56", 2
	 * "1.234,56", 3 "1234,56", with strCurrency before it or after it. A value that is no number
	 * stays as it is.
	 */
	public static void AFNumber_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String currency = args.length > 4 ? Context.toString(args[4]) : "";
		boolean prepend = args.length > 5 && Context.toBoolean(args[5]);
		formatNumber(thisObj, args, 1, prepend ? currency : "", prepend ? "" : currency);
	}

	/**
	 * AFNumber_Keystroke(nDec, sepStyle, ...): only digits, a sign and one decimal mark (a comma
	 * for sepStyle 2 and 3) may be typed; the committed value must be a number.
	 */
	public static void AFNumber_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		boolean comma = Context.toNumber(args[1]) >= 2;
		keystroke(thisObj, comma ? numberWithCommaPatterns : numberWithDotPatterns, comma ? signedNumberPatterns : decimalPatterns);
	}

	/**
	 * AFPercent_Format(nDec, sepStyle): the value times 100 as AFNumber_Format shows it, with "%".
	 */
	public static void AFPercent_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatNumber(thisObj, args, 100, "", "%");
	}

	public static void AFPercent_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		AFNumber_Keystroke(cx, thisObj, args, funObj);
	}

	/**
	 * AFDate_FormatEx(cFormat): a date typed in the format's order shown in the format; see
	 * parseDate and printDate.
	 */
	public static void AFDate_FormatEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(thisObj, Context.toString(args[0]));
	}

	/**
	 * AFDate_KeystrokeEx(cFormat): any text may be typed; a committed value that is no existing
	 * date in the format is refused with invalidDateMessage and the field's name.
	 */
	public static void AFDate_KeystrokeEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		dateKeystroke(thisObj, Context.toString(args[0]));
	}

	/**
	 * AFTime_Format(ptf): as AFTime_FormatEx with timeFormats[ptf].
	 */
	public static void AFTime_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		formatDate(thisObj, timeFormats[(int) Context.toNumber(args[0])]);
	}

	public static void AFTime_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		dateKeystroke(thisObj, timeFormats[(int) Context.toNumber(args[0])]);
	}

	/**
	 * AFTime_FormatEx(cFormat) and AFTime_KeystrokeEx(cFormat): as the date ones; a format with
	 * no date letters needs a time in the value and takes today's date.
	 */
	public static void AFTime_FormatEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		AFDate_FormatEx(cx, thisObj, args, funObj);
	}

	public static void AFTime_KeystrokeEx(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		AFDate_KeystrokeEx(cx, thisObj, args, funObj);
	}

	/**
	 * AFSpecial_Format(psf): a complete zip, zip+4, phone or SSN shown as 12345, 12345-6789,
	 * (555) 555-1234 or 555-1234, 123-45-6789. Other values, and phone numbers of other lengths
	 * (011...), stay as typed.
	 */
	public static void AFSpecial_Format(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int psf = (int) Context.toNumber(args[0]);
		EventScriptable event = event(thisObj);
		String value = String.valueOf(event.jsGet_value());
		String digits = value.replaceAll("\\D", "");
		String layout = psf == 2 && digits.length() == 7 ? "###-####" : specialLayouts[psf];
		if (!matches(specialPatterns[psf], value) || layout.replaceAll("[^#]", "").length() != digits.length()) {
			return;
		}
		StringBuilder formatted = new StringBuilder();
		int d = 0;
		for (char c : layout.toCharArray()) {
			formatted.append(c == '#' ? digits.charAt(d++) : c);
		}
		event.jsSet_value(formatted.toString());
	}

	/**
	 * AFSpecial_Keystroke(psf): what is typed must begin a zip, zip+4, phone number or SSN; the
	 * committed value must be complete.
	 */
	public static void AFSpecial_Keystroke(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		int psf = (int) Context.toNumber(args[0]);
		keystroke(thisObj, partialSpecialPatterns[psf], specialPatterns[psf]);
	}

	/**
	 * AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan): a value outside the
	 * bounds asked for is refused with the range, minimum or maximum message.
	 */
	public static void AFRange_Validate(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		EventScriptable event = event(thisObj);
		double value = Context.toNumber(event.jsGet_value());
		boolean above = Context.toBoolean(args[0]);
		boolean below = Context.toBoolean(args[2]);
		double min = Context.toNumber(args[1]);
		double max = Context.toNumber(args[3]);
		String message = null;
		if (above && below && (value < min || value > max)) {
			message = String.format(rangeMessage, FieldValues.formatValue(args[1]), FieldValues.formatValue(args[3]));
		} else if (above && value < min) {
			message = String.format(minValueMessage, FieldValues.formatValue(args[1]));
		} else if (below && value > max) {
			message = String.format(maxValueMessage, FieldValues.formatValue(args[3]));
		}
		if (message != null) {
			FieldScriptable.showAlert(message);
			event.jsSet_rc(false);
		}
	}

	/**
	 * The event of the scope the function is called from: the shared scope or a field event's own.
	 */
	private static EventScriptable event(Scriptable thisObj) {
		return (EventScriptable) ScriptableObject.getProperty(thisObj, "event");
	}

	private static boolean matches(Pattern[] patterns, String text) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * While typing, the value with the change in place of the selection must match a partial
	 * pattern, else the key is refused (rc false). The committed value must match a complete
	 * pattern, else invalidFormatMessage is shown and it is refused.
	 */
	private static void keystroke(Scriptable thisObj, Pattern[] partial, Pattern[] complete) {
		EventScriptable event = event(thisObj);
		String value = String.valueOf(event.jsGet_value());
		if (Context.toBoolean(ScriptableObject.getProperty(event, "willCommit"))) {
			if (!matches(complete, value)) {
				FieldScriptable.showAlert(invalidFormatMessage);
				event.jsSet_rc(false);
			}
			return;
		}
		int start = (int) Context.toNumber(ScriptableObject.getProperty(event, "selStart"));
		int end = (int) Context.toNumber(ScriptableObject.getProperty(event, "selEnd"));
		if (!matches(partial, value.substring(0, start) + event.jsGet_change() + value.substring(end))) {
			event.jsSet_rc(false);
		}
	}

	private static void formatNumber(Scriptable thisObj, Object[] args, int factor, String prefix, String suffix) {
		EventScriptable event = event(thisObj);
		String value = String.valueOf(event.jsGet_value());
		if (!matches(signedNumberPatterns, value)) {
			return;
		}
		int nDec = (int) Context.toNumber(args[0]);
		int sepStyle = (int) Context.toNumber(args[1]);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator(sepStyle < 2 ? '.' : ',');
		symbols.setGroupingSeparator(sepStyle < 2 ? ',' : '.');
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setGroupingUsed(sepStyle % 2 == 0);
		format.setMinimumFractionDigits(nDec);
		format.setMaximumFractionDigits(nDec);
		format.setRoundingMode(RoundingMode.HALF_UP);
		event.jsSet_value(prefix + format.format(new BigDecimal(value.replace(',', '.')).multiply(BigDecimal.valueOf(factor))) + suffix);
	}

	private static void formatDate(Scriptable thisObj, String format) {
		EventScriptable event = event(thisObj);
		Calendar date = parseDate(String.valueOf(event.jsGet_value()), format);
		if (date != null) {
			event.jsSet_value(printDate(date, format));
		}
	}

	private static void dateKeystroke(Scriptable thisObj, String format) {
		EventScriptable event = event(thisObj);
		if (Context.toBoolean(ScriptableObject.getProperty(event, "willCommit"))
				&& parseDate(String.valueOf(event.jsGet_value()), format) == null) {
			FieldScriptable.showAlert(invalidDateMessage + ScriptableObject.getProperty(event, "targetName"));
			event.jsSet_rc(false);
		}
	}

	/**
	 * Reads a date typed in the order of the format's y, m and d: first a time h:m[:s] (with an
	 * am/pm marker), then, where the format spells the month (mmm), a month name, then the other
	 * numbers in turn. Two-digit years are 19xx from 50 on, else 20xx; a missing year is this
	 * year, a missing day the 1st, and a format without date letters takes today but needs a
	 * time. Null when a number is missing or the date or time does not exist.
	 */
	private static Calendar parseDate(String value, String format) {
		Calendar now = Calendar.getInstance();
		String letters = "";
		for (char c : format.toCharArray()) {
			if ("ymd".indexOf(c) >= 0 && letters.indexOf(c) < 0) {
				letters += c;
			}
		}
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = letters.isEmpty() ? now.get(Calendar.DATE) : 1;
		int hour = 0;
		int minute = 0;
		int second = 0;
		Matcher time = partialTimePattern.matcher(value);
		if (time.find() || (time = partialZuluTimePattern.matcher(value)).find()) {
			String[] parts = time.group().split(":");
			hour = Integer.parseInt(parts[0]);
			minute = Integer.parseInt(parts[1]);
			second = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
			if (pmPattern.matcher(value).find() && hour < 12) {
				hour += 12;
			} else if (amPattern.matcher(value).find() && hour == 12) {
				hour = 0;
			}
			value = value.substring(0, time.start()) + value.substring(time.end());
		} else if (letters.isEmpty()) {
			return null;
		}
		if (format.contains("mmm")) {
			// the last pattern matches anything: no month name, so the month is read as a number
			int i = 0;
			Matcher name;
			while (!(name = monthNamePatterns[i].matcher(value)).find()) {
				i++;
			}
			if (i < monthNamePatterns.length - 1) {
				Matcher number = monthNumberPattern.matcher(monthNames);
				for (int k = 0; k <= i; k++) {
					number.find();
				}
				month = Integer.parseInt(number.group(1));
				value = value.substring(0, name.start()) + value.substring(name.end());
				letters = letters.replace("m", "");
			}
		}
		Matcher number = timePattern.matcher(value);
		for (char letter : letters.toCharArray()) {
			if (!number.find()) {
				return null;
			}
			int n = Integer.parseInt(number.group());
			if (letter == 'y') {
				year = n < 50 ? n + 2000 : n < 100 ? n + 1900 : n;
			} else if (letter == 'm') {
				month = n;
			} else {
				day = n;
			}
		}
		Calendar date = Calendar.getInstance();
		date.setLenient(false);
		date.clear();
		date.set(year, month - 1, day, hour, minute, second);
		try {
			date.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
		return date;
	}

	/**
	 * Writes the date in the format: yyyy yy, mmmm (name) mmm (short name) mm m, dd d, HH H (24
	 * hours), hh h (12 hours), MM M, ss s, tt (amMarker or pmMarker); doubled letters are
	 * zero-padded, other characters copied.
	 */
	private static String printDate(Calendar date, String format) {
		String month = monthNamePatterns[date.get(Calendar.MONTH)].pattern();
		int hour = date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			int n = 1;
			while (i + n < format.length() && format.charAt(i + n) == c) {
				n++;
			}
			switch (c) {
				case 'y':
					out.append(n >= 4 ? String.valueOf(date.get(Calendar.YEAR)) : pad(date.get(Calendar.YEAR) % 100, 2));
					break;
				case 'm':
					out.append(n >= 4 ? month : n == 3 ? month.substring(0, 3) : pad(date.get(Calendar.MONTH) + 1, n));
					break;
				case 'd':
					out.append(pad(date.get(Calendar.DATE), n));
					break;
				case 'H':
					out.append(pad(date.get(Calendar.HOUR_OF_DAY), n));
					break;
				case 'h':
					out.append(pad(hour, n));
					break;
				case 'M':
					out.append(pad(date.get(Calendar.MINUTE), n));
					break;
				case 's':
					out.append(pad(date.get(Calendar.SECOND), n));
					break;
				case 't':
					out.append(date.get(Calendar.AM_PM) == Calendar.AM ? amMarker : pmMarker);
					break;
				default:
					out.append(format, i, i + n);
			}
			i += n;
		}
		return out.toString();
	}

	private static String pad(int value, int letters) {
		return letters >= 2 && value < 10 ? "0" + value : String.valueOf(value);
	}
}
