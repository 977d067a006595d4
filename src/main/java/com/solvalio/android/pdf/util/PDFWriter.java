package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfwriter.COSWriter;

/**
 * Writes PDF syntax (an FDF file's field dictionaries) to a stream, one byte a character.
 */
public class PDFWriter {
	private final OutputStream out;

	public PDFWriter(OutputStream out) {
		this.out = out;
	}

	public void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The text as a PDF string, escaped, in PDFDocEncoding or else UTF-16 (PDFBox writes it).
	 */
	public void writeString(String text) throws IOException {
		COSWriter.writeString(new COSString(text), out);
	}
}
