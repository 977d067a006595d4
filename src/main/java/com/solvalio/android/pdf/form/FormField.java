package com.solvalio.android.pdf.form;

/**
 * A form field as the XFA mapping sees it: its partial name and the field above it.
 */
public interface FormField {
	String getFieldName();

	FormField getParent();
}
