package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdfProcess.content.ContentStream;

/**
 * A push button's widget: its caption (/MK /CA) in the middle; its own appearance is kept.
 */
public class RadioWidget extends FormFieldWidget {
	public RadioWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected boolean keepsAppearance() {
		return true;
	}

	@Override
	protected void appendContent(ContentStream content, float width, float height) throws PDFException {
		if (getCaption() != null) {
			appendText(content, new String[] { getCaption() }, 0, width, height);
		}
	}
}
