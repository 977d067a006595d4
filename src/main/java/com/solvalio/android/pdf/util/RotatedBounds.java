package com.solvalio.android.pdf.util;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * The size of a box's content when it is turned, and the transform that turns it into the box.
 */
public class RotatedBounds {
	public final PointF size;
	public final Matrix transform;

	public RotatedBounds(PointF size, Matrix transform) {
		this.size = size;
		this.transform = transform;
	}
}
