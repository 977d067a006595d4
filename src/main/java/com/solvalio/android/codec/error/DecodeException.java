/*
 * A checked exception that carries a message describing a decoding failure.
 */
package com.solvalio.android.codec.error;

public class DecodeException extends Exception {
	public DecodeException(String message) {
		super(message);
	}
}
