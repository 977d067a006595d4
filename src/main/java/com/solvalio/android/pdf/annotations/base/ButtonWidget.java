package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.form.field.TextField2;
import com.solvalio.android.pdfProcess.content.ContentStream;

/**
 * A text field's widget: the field's text, as its format scripts show it, a line for each line of
 * the text.
 */
public class ButtonWidget extends FormFieldWidget {
	public ButtonWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected void appendContent(ContentStream content, float width, float height) throws PDFException {
		String value = ((TextField2) field).getValue();
		if (value != null) {
			appendText(content, formatValue(value).split("\n"), getHorzTextAlign(), width, height);
		}
	}
}
