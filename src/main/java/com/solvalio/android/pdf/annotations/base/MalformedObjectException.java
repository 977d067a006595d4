package com.solvalio.android.pdf.annotations.base;

/**
 * A PDF object that is not of the shape its entry needs (a colour array of 2 numbers, say).
 */
public class MalformedObjectException extends Exception {
	public MalformedObjectException(String message) {
		super(message);
	}
}
