package com.solvalio.android.pdfProcess;

/**
 * A font that text written to page content uses.
 */
public abstract class PDFFont {
	public enum Style {
		NORMAL
	}
}
