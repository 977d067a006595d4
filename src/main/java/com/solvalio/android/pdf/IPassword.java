/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * a document's password source. The app passes null, and an encrypted document then fails to open.
 */
package com.solvalio.android.pdf;

public interface IPassword {
	/**
	 * The passwords to try on an encrypted document, in order.
	 */
	String[] getPasswords();
}
