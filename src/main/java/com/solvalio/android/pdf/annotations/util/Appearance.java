package com.solvalio.android.pdf.annotations.util;

/**
 * An annotation's normal appearance (/AP /N) as it is drawn: a FormXObject, or for appearance
 * states a Hashtable of FormXObjects by state name.
 */
public class Appearance {
	private final Object content;

	public Appearance(Object content) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}
}
