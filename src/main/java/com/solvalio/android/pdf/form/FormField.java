package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Vector;

/**
 * A form field as the XFA mapping, the form scripts and its widgets see it: its partial and full
 * names, the field above it, its value set from text, its actions, widgets and required flag.
 */
public interface FormField {
	String getFieldName();

	FormField getParent();

	void setValue(String value) throws PDFException;

	String getFullFieldName();

	TriggerActions getTriggerActions();

	Vector getWidgets();

	boolean isRequired();
}
