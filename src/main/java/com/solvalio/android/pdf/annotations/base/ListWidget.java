package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;

import java.util.Enumeration;

/**
 * A radio button's widget: drawn in its on state (a name of its /AP /N) or Off, as /AS says; its
 * own appearance is kept.
 */
public class ListWidget extends FormFieldWidget {
	public ListWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	@Override
	protected boolean keepsAppearance() {
		return true;
	}

	/**
	 * The state other than Off of the normal appearance; null without one.
	 */
	public String getOnValue() {
		PDFObject ap = dictionary.getRaw("AP");
		PDFObject normal = ap == null ? null : ((PDFDictionary) ap.resolve()).getRaw("N");
		normal = normal == null ? null : normal.resolve();
		if (normal instanceof PDFDictionary && !(normal instanceof PDFStream)) {
			for (Enumeration<String> states = ((PDFDictionary) normal).keys(); states.hasMoreElements();) {
				String state = states.nextElement();
				if (!state.equals("Off")) {
					return state;
				}
			}
		}
		return null;
	}
}
