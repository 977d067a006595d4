package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

/**
 * A form field as the XFA mapping and the form scripts see it: its partial name, the field above
 * it, and its value set from text.
 */
public interface FormField {
	String getFieldName();

	FormField getParent();

	void setValue(String value) throws PDFException;
}
