package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;

/**
 * Free text typed onto the page (intent FreeTextTypewriter): no frame, no background, and every
 * line shown even past the box.
 */
public class FreeTextTypewriter extends FreeTextBox {
	public FreeTextTypewriter(float bw) {
		super(bw);
		setIntent("FreeTextTypewriter");
	}

	/**
	 * Whether the dictionary's intent is FreeTextTypewriter, in any case.
	 */
	public static boolean isTypewriter(PDFDictionary dict) {
		PDFObject intent = dict == null ? null : dict.getRaw("IT");
		return intent instanceof PDFName && ((PDFName) intent).getName().equalsIgnoreCase("FreeTextTypewriter");
	}
}
