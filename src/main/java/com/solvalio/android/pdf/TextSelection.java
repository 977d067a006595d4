package com.solvalio.android.pdf;

import android.graphics.PointF;

import java.util.Vector;

/**
 * Selected text as the quadrilaterals that it covers.
 */
public interface TextSelection {
	Vector<PointF[]> getQuadrilaterals();
}
