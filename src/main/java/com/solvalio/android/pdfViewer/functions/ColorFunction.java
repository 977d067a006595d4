package com.solvalio.android.pdfViewer.functions;

import com.solvalio.android.pdf.PDFException;

/**
 * A PDF function: maps the input values to the output values, into out when it fits.
 */
public interface ColorFunction {
	float[] evaluate(float[] in, float[] out) throws PDFException;
}
