package com.solvalio.android.pdf;

/**
 * How pages are drawn: whether form fields are highlighted (editable ones tinted, required ones
 * also framed in red).
 */
public class PDFRenderHints {
	private static boolean highlightFields;

	public static boolean isHighlightFields() {
		return highlightFields;
	}

	public static void setHighlightFields(boolean highlight) {
		highlightFields = highlight;
	}
}
