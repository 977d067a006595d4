package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.IEmbeddedFile;
import com.solvalio.android.pdf.core.EmbeddedFileData;

/**
 * An implementation of the embedded files interface used to
 * store information about a file attachment.
 */
public class NamedEmbeddedFile implements IEmbeddedFile {

	/**
	 * Currently, just record the name of the embedded file
	 */
	public NamedEmbeddedFile(String name, EmbeddedFileData namesDict) {
		this.name = name;
	}

	@Override
	public String toString() {
		if (name != null) {
			return name;
		}
		return "Unknown"; //$NON-NLS-1$
	}
	
	/**
	 * The name of the embedded file.
	 */
	private String name;
}
