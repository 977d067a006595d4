/*
 * Reports a signature as UNSUPPORTED, its message naming the filter and subfilter given at
 * construction.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

public class UnsupportedSignatureValidator implements SignatureValidator {
	private final String filter;
	private final String subFilter;

	public UnsupportedSignatureValidator(String filter, String subFilter) {
		this.filter = filter;
		this.subFilter = subFilter;
	}

	/**
	 * Builds a new validity on each call; a null filter or subfilter shows as "null".
	 */
	public SignatureValidity getValidity() {
		return new SignatureValidity(SignatureValidity.State.UNSUPPORTED,
				"Unsupported signature: filter " + filter + ", subfilter " + subFilter);
	}
}
