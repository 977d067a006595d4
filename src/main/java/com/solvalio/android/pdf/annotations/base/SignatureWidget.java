/*
 * Draws a list box's options from top to bottom. First it paints a light-blue band behind each
 * option whose display text matches the display text of a chosen value, then it draws the text of
 * every option over the bands. The field must be a ChoiceFormField.
 */
package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.android.pdfProcess.content.ContentStream;

import java.util.Vector;

/**
 * A list box's widget: its options one under the other, those chosen on a blue band.
 */
public class SignatureWidget extends ComboBoxWidget {
	public SignatureWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected void appendContent(ContentStream content, float width, float height) throws PDFException {
		ChoiceFormField choice = (ChoiceFormField) field;
		Vector<String> options = choice.getDisplayOptions();
		Vector<String> chosen = new Vector<String>();
		for (Object value : choice.getValues()) {
			chosen.add(choice.getDisplayValue((String) value));
		}
		float line = getFont().getSize() * 1.15f;
		for (int i = 0; i < options.size(); i++) {
			if (chosen.contains(options.get(i))) {
				content.append("rg", 0.6f, 0.75f, 0.9f);
				// For height 100 and font size 10, line is 11.5, and option 0's band starts at y
				// 85.35.
				content.append("re", 0, height - 2 - line * (i + 1) - line * 0.1f, width, line);
				content.append("f");
			}
		}
		appendText(content, options.toArray(new String[0]), getHorzTextAlign(), width, height);
	}
}
