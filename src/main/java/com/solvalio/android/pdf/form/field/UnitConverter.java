package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.util.PDFNumbers;

public class UnitConverter extends FieldLookup {
	public static String pointUnit = "pt";
	public static String millimeterUnit = "mm";
	public static String centimeterUnit = "cm";

	/**
	 * Returns the millimeter value from a string of the form <Number><Unit>. Currently supported are 'mm', 'cm' and 'pt'.
	 * If no known units are provided the number is taken as inches.
	 * 
	 * 
	 * @param numberWithUnits
	 * @return millimeter value
	 */
	public static double toMillimeters(String numberWithUnits) {
		if (numberWithUnits == null) {
			return 0;
		}
		double millimeters = 0;
		int units = 0;

		// count the leading digits and dots
		for (; units < numberWithUnits.length()
				&& (Character.isDigit(numberWithUnits.charAt(units)) || numberWithUnits.charAt(units) == '.'); units++);

		if (units > 0) {
			double number = PDFNumbers.parseDouble(numberWithUnits.substring(0, units));

			// "mm" must directly follow the number and matches in any case. "cm" and "pt" may
			// appear anywhere later but only in lower case. For example, "12pt" gives about 4.23
			// and "2cm" gives 20.
			if (units < numberWithUnits.length() &&
					numberWithUnits.substring(units).toLowerCase().startsWith(millimeterUnit)) {
				millimeters = number;
			} else if (numberWithUnits.indexOf(centimeterUnit) > 0) {
				millimeters = number * 10.0;
			} else if (numberWithUnits.indexOf(pointUnit) > 0) {
				millimeters = number * 25.4 / 72.0;
			} else {
				millimeters = number * 25.4; // assume units are in inches
			}
		}

		return millimeters;
	}
}
