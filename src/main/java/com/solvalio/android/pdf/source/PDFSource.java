package com.solvalio.android.pdf.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a document's bytes come from: a file, which can be saved back, or a stream.
 */
public interface PDFSource {
	String getName();

	/**
	 * The file's path, or null when the document has no file.
	 */
	String getPath();

	boolean canSave();

	InputStream getInputStream() throws IOException;
}
