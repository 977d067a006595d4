package com.solvalio.android.pdf.objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.common.PDStream;

import com.solvalio.android.pdf.PDFException;

/**
 * A stream: its dictionary, and its data decoded through its filters by PDFBox.
 */
public class PDFStream extends PDFDictionary {
	PDFStream(COSStream stream) {
		super(stream);
	}

	public InputStream getInputStream() throws PDFException {
		try {
			return ((COSStream) cos).createInputStream();
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	/**
	 * The decoded data as text (PDFDocEncoding, or UTF-16 after its byte-order mark).
	 */
	public String getText() throws PDFException {
		try (InputStream in = getInputStream()) {
			return new COSString(in.readAllBytes()).getString();
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	public byte[] getDecodedData() throws PDFException {
		try (InputStream in = getInputStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	/**
	 * The data decoded through the filters before the one named, which is left to the caller.
	 */
	public byte[] getStreamData(String filterName) throws PDFException {
		try (InputStream in = new PDStream((COSStream) cos).createInputStream(List.of(filterName))) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
