/*
 * Draws like the polygon it extends, through /Vertices, but clears closed so the path stays open.
 */
package com.solvalio.android.pdf.annotations.base;

/**
 * An open line through its /Vertices (PolyLine).
 */
public class PolyLineAnnotation extends PolygonAnnotation {
	public PolyLineAnnotation(float zoom, String intent) {
		super(zoom, intent);
		closed = false;
	}

	@Override
	public String getSubtype() {
		return "PolyLine";
	}

	@Override
	public String getDefaultSubject() {
		return "Polygonal Line";
	}
}
