/*
 * Stand-in for the PDF library's content-stream tokenizer, which isn't in the tree: PDFBox's
 * content-stream parser reads the tokens.
 */
package com.solvalio.android.pdf.core;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdfparser.PDFStreamParser;

import com.solvalio.android.pdf.PDFException;

/**
 * The tokens of a decoded content stream.
 */
public class ContentReader {
	private final byte[] data;

	public ContentReader(byte[] decodedData) {
		data = decodedData;
	}

	/**
	 * The operands (PDFBox COS objects) and operators (PDFBox Operators, an inline image as one BI
	 * operator holding its parameters and data) in stream order.
	 */
	public List<Object> getTokens() throws PDFException {
		try {
			return new PDFStreamParser(data).parse();
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
