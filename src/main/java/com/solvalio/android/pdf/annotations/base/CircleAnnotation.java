package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdfProcess.content.ContentStream;

/**
 * An ellipse (Circle) in the rectangle, drawn as a square annotation is.
 */
public class CircleAnnotation extends SquareAnnotation {
	/**
	 * How far the control points of a quarter ellipse's Bezier curve lie from its ends.
	 */
	private static final float K = 0.5523f;

	public CircleAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void appendShape(ContentStream content, float x, float y, float w, float h) {
		float rx = w / 2, ry = h / 2, cx = x + rx, cy = y + ry;
		content.append("m", cx + rx, cy);
		content.append("c", cx + rx, cy + K * ry, cx + K * rx, cy + ry, cx, cy + ry);
		content.append("c", cx - K * rx, cy + ry, cx - rx, cy + K * ry, cx - rx, cy);
		content.append("c", cx - rx, cy - K * ry, cx - K * rx, cy - ry, cx, cy - ry);
		content.append("c", cx + K * rx, cy - ry, cx + rx, cy - K * ry, cx + rx, cy);
	}

	@Override
	public String getSubtype() {
		return "Circle";
	}

	@Override
	public String getDefaultSubject() {
		return "Oval";
	}
}
