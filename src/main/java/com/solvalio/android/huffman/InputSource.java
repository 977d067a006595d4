package com.solvalio.android.huffman;

/**
 * The stream a segment comes from; HuffmanTable.read takes the segment's bytes themselves.
 */
public class InputSource {
}
