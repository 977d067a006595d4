/*
 * Receives decoded sample rows starting at row y and draws them with the given colour model.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorModel;

public interface RowRenderer {
	ColorModel getColorModel();

	void drawRows(int y, int[][] rows, Canvas canvas, Paint paint, ColorModel cs);
}
