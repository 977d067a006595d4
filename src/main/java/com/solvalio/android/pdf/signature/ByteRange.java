package com.solvalio.android.pdf.signature;

import java.io.IOException;
import java.util.Vector;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * One offset/length pair of a signature's /ByteRange.
 */
public class ByteRange {
	private final int offset;
	private final int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The bytes that the ranges cover, from the open document whose file holds these signature
	 * contents between the first two ranges; null when no open document holds them.
	 */
	static byte[] signedContent(byte[] contents, Vector<ByteRange> ranges) throws IOException {
		int[] byteRange = new int[ranges.size() * 2];
		for (int i = 0; i < ranges.size(); i++) {
			byteRange[2 * i] = ranges.get(i).offset;
			byteRange[2 * i + 1] = ranges.get(i).length;
		}
		return PDFDocument.getSignedContent(contents, byteRange);
	}
}
