package com.solvalio.android.huffman;

/**
 * The lines of a table: the ranges, then the lower range, the upper range and, when hasSentinel
 * is set, the out-of-band line last.
 */
public class TableSpec {
	public boolean hasSentinel;
	public CodeEntry[] entries;

	public TableSpec(boolean hasSentinel, CodeEntry[] entries) {
		this.hasSentinel = hasSentinel;
		this.entries = entries;
	}
}
