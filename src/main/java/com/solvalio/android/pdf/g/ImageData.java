package com.solvalio.android.pdf.g;

import android.graphics.Matrix;

/**
 * A text object, from BT to ET: where its next glyph goes (the text matrix) and where its line
 * starts (the line matrix).
 */
public class ImageData {
	public final Matrix textMatrix = new Matrix();
	public final Matrix lineMatrix = new Matrix();
}
