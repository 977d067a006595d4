/*
 * Stand-in for the PDF library's font engine, which isn't in the tree: a font context holds a
 * PDFBox font, which PDFBox loads, measures and draws.
 */
package com.solvalio.android.pdfViewer.fonts;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * The font that text is drawn in.
 */
public class FontContext {
	private final PDFont font;

	FontContext(PDFont font) {
		this.font = font;
	}
}
