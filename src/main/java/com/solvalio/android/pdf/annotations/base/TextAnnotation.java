package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;

/**
 * A sticky note (Text): a note icon, a sheet in the colour with three lines of writing, at the top
 * left of the rectangle.
 */
public class TextAnnotation extends BaseAnnotation {
	public TextAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float s = Math.min(20, Math.min(rectangle.width(), rectangle.height())), top = rectangle.height();
		appendColor(content, "rg", getColor());
		content.append("RG", 0, 0, 0);
		content.append("w", 1);
		content.append("re", 0.5f, top - s + 0.5f, s - 1, s - 1);
		content.append("B");
		for (int line = 1; line <= 3; line++) {
			content.append("m", s / 5, top - line * s / 4);
			content.append("l", s * 4 / 5, top - line * s / 4);
		}
		content.append("S");
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	@Override
	public String getDefaultSubject() {
		return "Sticky Note";
	}
}
