package com.solvalio.android.pdf.annotations.base;

/**
 * A link (Link): an area whose action (/A) the viewer carries out; only its border, when it has a
 * width, is drawn.
 */
public class LinkAnnotation extends SquareAnnotation {
	public LinkAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	public String getSubtype() {
		return "Link";
	}

	@Override
	public String getDefaultSubject() {
		return "Link";
	}
}
