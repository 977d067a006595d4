package com.solvalio.android.pdfViewer.images;

/**
 * How an image is drawn: in its colours, or as a stencil mask that paints the fill colour.
 */
public class ImageOptions {
	private final boolean mask;

	public ImageOptions(boolean mask) {
		this.mask = mask;
	}

	public boolean isMask() {
		return mask;
	}
}
