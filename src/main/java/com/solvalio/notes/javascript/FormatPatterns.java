package com.solvalio.notes.javascript;

import java.util.regex.Pattern;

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
}
