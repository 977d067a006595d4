package com.solvalio.android.geom;

import android.graphics.PointF;

/**
 * A line segment from a start point to an end point.
 */
public class Line {
	private PointF start;
	private PointF end;

	public Line(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}
}
