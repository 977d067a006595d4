/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * the checked exception its parsing and painting report.
 */
package com.solvalio.android.pdf;

public class PDFException extends Exception {
	public PDFException(String message) {
		super(message);
	}
}
