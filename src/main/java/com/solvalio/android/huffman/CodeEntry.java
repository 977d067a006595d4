package com.solvalio.android.huffman;

/**
 * One table line: the length of its prefix code, the magnitude bits that follow it and the
 * value the range starts at.
 */
public class CodeEntry {
	public int codeLength;
	public int extraBits;
	public int value;

	public CodeEntry(int codeLength, int extraBits, int value) {
		this.codeLength = codeLength;
		this.extraBits = extraBits;
		this.value = value;
	}
}
