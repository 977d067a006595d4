package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

/**
 * The standard fonts that text can be drawn in: helvetica (sans serif), courier (monospaced) and
 * times-roman (serif).
 */
public class StandardFonts {
	private static final StandardFontTF[] FONTS = { new StandardFontTF("helvetica", Typeface.SANS_SERIF),
			new StandardFontTF("courier", Typeface.MONOSPACE), new StandardFontTF("times-roman", Typeface.SERIF) };

	/**
	 * The font of that name, or null for another name.
	 */
	public static StandardFontTF getFont(String name) {
		for (StandardFontTF font : FONTS) {
			if (font.getFontName().equals(name)) {
				return font;
			}
		}
		return null;
	}
}
