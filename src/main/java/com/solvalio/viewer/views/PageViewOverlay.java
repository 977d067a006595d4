package com.solvalio.viewer.views;

import android.graphics.Canvas;

/**
 * Draws over each page the viewer shows, after its content and annotations.
 */
public interface PageViewOverlay {
	/**
	 * The canvas is in the page view's pixels: the page's top left corner at 0, 0.
	 */
	void draw(Canvas canvas, PDFPageView pageView);
}
