/*
 * Holds the script Color object's named colors as arrays. Each array starts with a color-space tag
 * followed by components from 0 to 1: "T" has none, "G" one gray level, "RGB" three and "CMYK"
 * four.
 */
package com.solvalio.notes.javascript;

import org.mozilla.javascript.ScriptableObject;

public class ColorSpaces extends ScriptableObject {

	private final static Object transparent = new Object[] {"T" };
	private final static Object gray = new Object[] {"G", 0f };
	private final static Object r = new Object[] {"RGB", 1f, 0f, 0f };
	private final static Object g = new Object[] {"RGB", 0f, 1f, 0f };
	private final static Object b = new Object[] {"RGB", 0f, 0f, 1f };
	private final static Object c = new Object[] {"CMYK", 1f, 0f, 0f, 0f };
	private final static Object m = new Object[] {"CMYK", 0f, 1f, 0f, 0f };
	private final static Object y = new Object[] {"CMYK", 0f, 0f, 1f, 0f };
	private final static Object w = new Object[] {"G", 1f };
	/**
	 * s25, s50 and s75 are gray levels 0.25, 0.5 and 0.75.
	 */
	private final static Object s25 = new Object[] {"G", 0.25f };
	private final static Object s50 = new Object[] {"G", 0.50f };
	private final static Object s75 = new Object[] {"G", 0.75f };

	@Override
	public String getClassName() {
		return "Color";
	}
}
