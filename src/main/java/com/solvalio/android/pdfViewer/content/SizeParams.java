/*
 * Reads the optional Size entry from an embedded file stream's Params dictionary into the
 * inherited size field, leaving that field untouched when the stream, the dictionary or the entry
 * is absent.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.EmbeddedFileData;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFStream;

public class SizeParams extends EmbeddedFileData {
	public SizeParams(PDFStream s) throws PDFException {
		if (s == null) {
			return;
		}

		// Read the size from the Params dictionary
		PDFDictionary params = (PDFDictionary) s.getIgnoreCase("Params");

		if (params == null) {
			return;
		}
		// Checking for the entry first means a missing Size returns early instead of a null being
		// handed to PDFNumbers.toInt.
		if (params.getIgnoreCase("Size") == null) {
			return;
		}
		size = PDFNumbers.toInt(params.getIgnoreCase("Size"));
	}

}
