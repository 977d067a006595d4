/*
 * Stand-in for the PDF library's font writer, which isn't in the tree: the fonts are PDFBox's
 * standard 14 Type 1 fonts.
 */
package com.solvalio.android.pdfProcess;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * One of the standard fonts, which a PDF viewer has without embedding. The size is given again with
 * each text drawn.
 */
public class PDFFontStandard extends PDFFont {
	public enum PDFFontFamily {
		COURIER, TIMESROMAN, HELVETICA
	}

	final Standard14Fonts.FontName name;

	public PDFFontStandard(PDFFontFamily family, PDFFont.Style style, float size) {
		name = family == PDFFontFamily.COURIER ? Standard14Fonts.FontName.COURIER
				: family == PDFFontFamily.TIMESROMAN ? Standard14Fonts.FontName.TIMES_ROMAN : Standard14Fonts.FontName.HELVETICA;
	}
}
