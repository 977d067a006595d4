package com.solvalio.android.pdf.d;

/**
 * A content-stream operator, as PDFBox's content-stream parser reads it.
 */
public class Operator {
	private final String name;

	public Operator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean matches(String name) {
		return this.name.equals(name);
	}
}
