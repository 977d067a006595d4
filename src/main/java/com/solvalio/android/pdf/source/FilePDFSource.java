/*
 * Supplies a document's bytes from a file path; each getInputStream opens a fresh stream from the
 * file's start, for the caller to close.
 */
package com.solvalio.android.pdf.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilePDFSource implements PDFSource {
	private final File file;

	public FilePDFSource(String path) {
		file = new File(path);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	/**
	 * A file is saved back in place when it may be written.
	 */
	@Override
	public boolean canSave() {
		// Checked on every call; also false when the file is missing.
		return file.canWrite();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
