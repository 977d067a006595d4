package com.solvalio.android.huffman;

/**
 * Header of a segment: the length of its data.
 */
public class StreamHeader {
	public int length;
}
