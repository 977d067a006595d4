/*
 * A form field whose value getValue returns as a plain Object.
 */
package com.solvalio.android.pdf.form;

public interface CheckBoxField extends FormField {
	Object getValue();
}
