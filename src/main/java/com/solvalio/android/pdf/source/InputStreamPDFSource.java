package com.solvalio.android.pdf.source;

import java.io.InputStream;

/**
 * A document read from a stream has no file: it has no name or path and is saved only as a copy.
 */
public class InputStreamPDFSource implements PDFSource {
	private final InputStream in;

	public InputStreamPDFSource(InputStream in) {
		this.in = in;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public boolean canSave() {
		return false;
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}
}
