/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * PDFBox finds the standard fonts itself, so the asset manager the app sets is only kept, and
 * text drawn on a canvas uses the platform's typeface of the same kind.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class StandardFontTF {
	public static AssetManager mAssetMgr;

	private final String fontName;
	private final Typeface typeface;

	StandardFontTF(String fontName, Typeface typeface) {
		this.fontName = fontName;
		this.typeface = typeface;
	}

	/**
	 * The name it is known by in StandardFonts: helvetica, courier or times-roman.
	 */
	public String getFontName() {
		return fontName;
	}

	public Typeface getTypeface() {
		return typeface;
	}
}
