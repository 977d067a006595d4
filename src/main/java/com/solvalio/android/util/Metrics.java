/*
 * Both getters throw NullPointerException through "throw null" instead of returning a value.
 */
package com.solvalio.android.util;

public class Metrics {

	public int getCount() {
		throw null;
	}

	public float getScale() {
		throw null;
	}

}
