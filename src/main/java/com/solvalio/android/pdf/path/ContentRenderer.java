package com.solvalio.android.pdf.path;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.ContentReader;
import com.solvalio.android.pdfViewer.content.ContentState;
import com.solvalio.android.pdfViewer.content.FontSet;
import com.solvalio.android.pdfViewer.content.ResourceScope;

/**
 * Draws content streams onto a canvas through a PathRenderer, with the resources and fonts set.
 */
public class ContentRenderer {
	public Canvas canvas;
	private ResourceScope resources;
	private FontSet fonts;
	/**
	 * The CTM that the state starts with, as far as it records it: the canvas holds the transform.
	 */
	private final Matrix initialTM;

	public ContentRenderer(ResourceScope resources, FontSet fonts, Canvas canvas, Matrix initialTM) {
		this.resources = resources;
		this.fonts = fonts;
		this.canvas = canvas;
		this.initialTM = initialTM;
	}

	public ResourceScope getResources() {
		return resources;
	}

	public void setResources(ResourceScope resources) {
		this.resources = resources;
	}

	public FontSet getFonts() {
		return fonts;
	}

	public void setFonts(FontSet fonts) {
		this.fonts = fonts;
	}

	public void render(ContentReader content) throws PDFException {
		DrawTarget target = new DrawTarget(canvas);
		PathRenderer renderer = new PathRenderer(resources, new ContentState(target, initialTM), target);
		renderer.fonts = fonts;
		renderer.processStream(content);
	}
}
