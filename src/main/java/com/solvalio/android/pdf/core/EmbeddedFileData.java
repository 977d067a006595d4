package com.solvalio.android.pdf.core;

/**
 * What is known of an embedded file's stream.
 */
public class EmbeddedFileData {
	/**
	 * The file's size in bytes from the stream's /Params, or -1 where the stream doesn't give it.
	 */
	protected int size = -1;

	public int getSize() {
		return size;
	}
}
