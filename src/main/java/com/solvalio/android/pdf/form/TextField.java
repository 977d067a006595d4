package com.solvalio.android.pdf.form;

public interface TextField extends FormField {
	String getValue();
}
