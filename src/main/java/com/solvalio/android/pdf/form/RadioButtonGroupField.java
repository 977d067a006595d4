/*
 * Adds to a form field the group's value, read back as text.
 */
package com.solvalio.android.pdf.form;

public interface RadioButtonGroupField extends FormField {
	String getValue();
}
