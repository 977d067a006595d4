package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;

/**
 * A polygon with a cloudy border (intent PolygonCloud): each side a row of arcs.
 */
public class CloudAnnotation extends PolygonAnnotation {
	public CloudAnnotation(float zoom) {
		super(zoom, "PolygonCloud");
	}

	/**
	 * Each side is cut into arcs about 2 r long that bulge r to its right (outwards when the
	 * vertices run counter-clockwise), r being 4 plus twice the border width.
	 */
	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float[] v = toLocal(vertices);
		float r = 4 + 2 * getBorderWidth();
		appendStyle(content);
		for (int i = 0; i + 1 < v.length; i += 2) {
			float x = v[i], y = v[i + 1];
			float dx = v[(i + 2) % v.length] - x, dy = v[(i + 3) % v.length] - y;
			float length = (float) Math.hypot(dx, dy);
			int arcs = Math.max(1, Math.round(length / (2 * r)));
			float nx = length == 0 ? 0 : dy / length * r, ny = length == 0 ? 0 : -dx / length * r;
			if (i == 0) {
				content.append("m", x, y);
			}
			for (int j = 0; j < arcs; j++) {
				float x0 = x + dx * j / arcs, y0 = y + dy * j / arcs, x1 = x + dx * (j + 1) / arcs, y1 = y + dy * (j + 1) / arcs;
				content.append("c", x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1, y1);
			}
		}
		content.append("h");
		appendPaint(content);
	}

	@Override
	public String getDefaultSubject() {
		return "Cloud";
	}
}
