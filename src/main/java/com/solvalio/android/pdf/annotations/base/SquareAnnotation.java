package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;

/**
 * A rectangle (Square): its border in the colour, filled with the interior colour.
 */
public class SquareAnnotation extends BaseAnnotation {
	public SquareAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float inset = getBorderWidth() / 2;
		appendStyle(content);
		appendShape(content, inset, inset, rectangle.width() - 2 * inset, rectangle.height() - 2 * inset);
		appendPaint(content);
	}

	/**
	 * The outline of the shape in the box x, y (bottom left), w, h.
	 */
	protected void appendShape(ContentStream content, float x, float y, float w, float h) {
		content.append("re", x, y, w, h);
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	@Override
	public String getDefaultSubject() {
		return "Rectangle";
	}
}
