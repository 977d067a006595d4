package com.solvalio.android.pdf.signature;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignatureSetup {
	/**
	 * Registers BouncyCastle as the "BC" provider that the validators name. Android ships a cut-down
	 * copy under that name, which is replaced.
	 */
	public static synchronized void init() {
		if (!(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider)) {
			Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
