/*
 * A form field whose chosen values getValues returns as a raw Vector.
 */
package com.solvalio.android.pdf.form;

import java.util.Vector;

public interface ChoiceField extends FormField {
	Vector getValues();
}
