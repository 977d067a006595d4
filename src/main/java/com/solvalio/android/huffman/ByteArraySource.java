package com.solvalio.android.huffman;

/**
 * A window of a byte array read as big-endian 32-bit words; bytes past its end read as 0.
 */
public class ByteArraySource {
	private byte[] data;
	private int offset;
	private int length;

	public ByteArraySource(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public long readWordAt(int pos) {
		long word = 0;
		for (int i = pos; i < pos + 4; i++) {
			word = (word << 8) | (i < length ? data[offset + i] & 0xFF : 0);
		}
		return word;
	}
}
