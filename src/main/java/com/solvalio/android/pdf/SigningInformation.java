package com.solvalio.android.pdf;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * What a signature is made with: the signer's key and certificate chain (the signer's first), and
 * the reason given; the viewer's signing dialog fills it.
 */
public class SigningInformation {
	private PrivateKey key;
	private Certificate[] chain;
	private String reason;

	public PrivateKey getKey() {
		return key;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public void setKey(PrivateKey key, Certificate[] chain) {
		this.key = key;
		this.chain = chain;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
