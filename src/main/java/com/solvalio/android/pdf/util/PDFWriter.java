package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
}
