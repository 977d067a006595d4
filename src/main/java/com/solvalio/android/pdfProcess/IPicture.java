/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * a page's drawing, painted into a canvas in page units through the canvas's matrix.
 */
package com.solvalio.android.pdfProcess;

import android.graphics.Canvas;

public interface IPicture {
	void draw(Canvas canvas);
}
