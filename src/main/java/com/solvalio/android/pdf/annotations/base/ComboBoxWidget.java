/*
 * Writes a combo box widget's shown content as a single line: the display text of the chosen
 * value, placed by the widget's horizontal alignment. When no value is chosen, only the background
 * and border that FormFieldWidget writes remain.
 */
package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.android.pdfProcess.content.ContentStream;

/**
 * A combo box's widget: the option shown for the value chosen.
 */
public class ComboBoxWidget extends FormFieldWidget {
	public ComboBoxWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected void appendContent(ContentStream content, float width, float height) throws PDFException {
		ChoiceFormField choice = (ChoiceFormField) field;
		if (choice.getValue() != null) {
			appendText(content, new String[] { choice.getDisplayValue(choice.getValue()) }, getHorzTextAlign(), width, height);
		}
	}
}
