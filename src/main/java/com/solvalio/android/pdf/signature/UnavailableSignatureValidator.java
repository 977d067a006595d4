package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;

/**
 * Stands for a signature that can't be checked here, as when the crypto classes fail to load.
 */
public class UnavailableSignatureValidator implements SignatureValidator {
	public SignatureValidity getValidity() {
		return new SignatureValidity(SignatureValidity.State.UNAVAILABLE, "Signature checking is not available");
	}
}
