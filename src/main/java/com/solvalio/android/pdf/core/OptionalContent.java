package com.solvalio.android.pdf.core;

import java.util.Vector;

import com.solvalio.android.pdf.objects.PDFReference;

/**
 * One optional-content group (a layer): its name, whether it is shown by default (1) or hidden (0),
 * and the radio group of layers of which at most one is shown.
 */
public class OptionalContent {
	private final PDFReference reference;
	private final String name;
	private final int defaultState;
	private Vector radioGroup;

	public OptionalContent(PDFReference reference, String name, int defaultState) {
		this.reference = reference;
		this.name = name;
		this.defaultState = defaultState;
	}

	public String getName() {
		return name;
	}

	public int getDefaultState() {
		return defaultState;
	}

	/**
	 * Vector&lt;OptionalContent&gt;, this group among them
	 */
	public void setRadioGroup(Vector radioGroup) {
		this.radioGroup = radioGroup;
	}

	public Vector getRadioGroup() {
		return radioGroup;
	}
}
