package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;

/**
 * A file attached to the page (FileAttachment): a sheet with a turned-down corner in the colour,
 * at the top left of the rectangle.
 */
public class FileAttachmentAnnotation extends BaseAnnotation {
	public FileAttachmentAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float s = Math.min(20, Math.min(rectangle.width(), rectangle.height())), top = rectangle.height(), c = s / 3;
		appendColor(content, "RG", getColor());
		content.append("w", 1);
		appendPath(content, new float[] { s / 6, top, s * 5 / 6 - c, top, s * 5 / 6, top - c, s * 5 / 6, top - s, s / 6, top - s }, true);
		appendPath(content, new float[] { s * 5 / 6 - c, top, s * 5 / 6 - c, top - c, s * 5 / 6, top - c }, false);
		content.append("S");
	}

	@Override
	public String getSubtype() {
		return "FileAttachment";
	}

	@Override
	public String getDefaultSubject() {
		return "File Attachment";
	}
}
