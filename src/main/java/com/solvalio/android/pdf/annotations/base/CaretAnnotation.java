package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;

/**
 * A caret (Caret) marking where text goes in: a filled peak across the rectangle's width.
 */
public class CaretAnnotation extends BaseAnnotation {
	/**
	 * The intent (/IT) is written when given; a new caret is size units wide and high.
	 */
	public CaretAnnotation(float zoom, String intent, int size) {
		super(zoom);
		if (intent != null) {
			dictionary.put("IT", new PDFName(intent));
		}
		setBounds(0, 0, size, size);
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float w = rectangle.width(), h = rectangle.height();
		appendColor(content, "rg", getColor());
		content.append("m", 0, 0);
		content.append("c", w / 2, 0, w / 2, h / 2, w / 2, h);
		content.append("c", w / 2, h / 2, w / 2, 0, w, 0);
		content.append("f");
	}

	@Override
	public String getSubtype() {
		return "Caret";
	}

	@Override
	public String getDefaultSubject() {
		return "Inserted Text";
	}
}
