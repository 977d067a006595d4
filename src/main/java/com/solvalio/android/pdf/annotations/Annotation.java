package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An annotation of a page, as the viewer finds, hits and paints it.
 */
public interface Annotation {
	String getContents();

	RectF getRectangle();

	boolean isHidden();

	void paint(Canvas canvas, boolean panning);
}
