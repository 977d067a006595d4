package com.solvalio.android.huffman;

/**
 * Reads MSB first through a 32-bit window: bits holds the next 32 unread bits, bitCount the bits
 * consumed from the word at position, nextWord the word after it. HuffmanTable.decodeSymbol
 * moves the same window itself.
 */
public class BitReader {
	long bits;
	int bitCount;
	long nextWord;
	int position;
	ByteArraySource source;

	public BitReader(ByteArraySource source) {
		this.source = source;
		bits = source.readWordAt(0);
		nextWord = source.readWordAt(4);
	}

	/**
	 * The next n bits (at most 32), right-aligned.
	 */
	public int readBits(int n) {
		int value = (int) (bits >> (32 - n));
		bitCount += n;
		if (bitCount >= 32) {
			bitCount -= 32;
			position += 4;
			bits = nextWord;
			nextWord = source.readWordAt(position + 4);
			n = bitCount;
		}
		if (n != 0) {
			bits = ((bits << n) & 0xFFFFFFFFL) | (nextWord >> (32 - bitCount));
		}
		return value;
	}
}
