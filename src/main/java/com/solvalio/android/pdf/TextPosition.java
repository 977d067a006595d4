package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A piece of found or selected text with the quadrilateral it covers on the page. The bounds (the
 * callers pass none), the angle and the page number are not kept: nothing reads them.
 */
public class TextPosition {
	private String text;
	private PointF[] quad;

	public TextPosition(String text, RectF bounds, PointF[] quad, float angle) {
		this.text = text;
		this.quad = quad;
	}

	public TextPosition(String text, RectF bounds, PointF[] quad, float angle, int page) {
		this(text, bounds, quad, angle);
	}

	public String getText() {
		return text;
	}

	public PointF[] getQuadrilateral() {
		return quad;
	}
}
