/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * the type of a document's password source. The app passes null; the facade asks for no password.
 */
package com.solvalio.android.pdf;

public interface IPassword {
}
