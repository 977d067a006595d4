/*
 * Common view of a signature check: one SignatureValidity per validator.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

public interface SignatureValidator {
	SignatureValidity getValidity();
}
