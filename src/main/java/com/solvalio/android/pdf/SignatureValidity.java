package com.solvalio.android.pdf;

/**
 * What a signature validator found, with a line telling why: the signer, the check that failed,
 * or the filter that isn't supported.
 */
public class SignatureValidity {
	public enum State {
		VALID, INVALID, UNAVAILABLE, UNSUPPORTED
	}

	private final State state;
	private final String details;

	public SignatureValidity(State state, String details) {
		this.state = state;
		this.details = details;
	}

	public State getState() {
		return state;
	}

	public String getDetails() {
		return details;
	}
}
