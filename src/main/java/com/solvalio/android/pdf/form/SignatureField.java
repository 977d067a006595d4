/*
 * Adds to a form field a yes-or-no check for whether it is signed.
 */
package com.solvalio.android.pdf.form;

public interface SignatureField extends FormField {
	boolean hasBeenSigned();
}
