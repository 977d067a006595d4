package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;

/**
 * A form field's widget annotation: the scripts reach the field through it.
 */
public interface Widget {
	FormField getField();
}
