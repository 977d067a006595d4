/*
 * Stand-in for the PDF library's font engine, which isn't in the tree: a font context holds a
 * PDFBox font, which PDFBox loads, measures and draws.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;

import com.solvalio.android.pdf.PDFException;

/**
 * The font that text is drawn in, at a size.
 */
public class FontContext {
	private final PDFont font;
	private final float size;

	FontContext(PDFont font) {
		this(font, 0);
	}

	private FontContext(PDFont font, float size) {
		this.font = font;
		this.size = size;
	}

	/**
	 * The same font at another size.
	 */
	public FontContext deriveFont(float size) {
		return new FontContext(font, size);
	}

	public float getSize() {
		return size;
	}

	/**
	 * The width of the text at this size, in text space units.
	 */
	public float getStringWidth(String text) throws PDFException {
		try {
			return font.getStringWidth(text) / 1000 * size;
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
