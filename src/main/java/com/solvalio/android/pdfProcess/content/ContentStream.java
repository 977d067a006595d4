/*
 * Stand-in for the PDF library's content writer, which isn't in the tree: operators are written
 * as content-stream text, and the form they make is a PDFBox stream.
 */
package com.solvalio.android.pdfProcess.content;

import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Hex;

import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * Content operators as they are written: of a page, or of a form XObject with its bounding box
 * and resources.
 */
public class ContentStream {
	private final StringBuilder text = new StringBuilder();
	private final PDFDocument document;
	private final PDFDictionary resources;
	private final RectF bbox;

	public ContentStream() {
		this(null, null, null);
	}

	ContentStream(PDFDocument document, PDFDictionary resources, RectF bbox) {
		this.document = document;
		this.resources = resources;
		this.bbox = bbox;
	}

	/**
	 * Writes the operands, then the operator: numbers (to 4 decimals), names (/Fm1) and bytes (a
	 * hex string). append("re", 0, 0, 10.5f, 2) writes "0 0 10.5 2 re".
	 */
	public void append(String operator, Object... operands) {
		for (Object operand : operands) {
			if (operand instanceof PDFName) {
				text.append('/').append(((PDFName) operand).getName());
			} else if (operand instanceof byte[]) {
				text.append('<').append(Hex.getString((byte[]) operand)).append('>');
			} else {
				text.append(new BigDecimal(((Number) operand).doubleValue()).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
			}
			text.append(' ');
		}
		text.append(operator).append('\n');
	}

	public byte[] getBytes() {
		return text.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The form XObject of what has been written, numbered in its document so that pages can draw it
	 * with Do. Without resources of its own it uses those of the page it is drawn on.
	 */
	public PDFStream toStream() {
		COSStream stream = new COSStream();
		stream.setItem(COSName.TYPE, COSName.XOBJECT);
		stream.setItem(COSName.SUBTYPE, COSName.FORM);
		stream.setItem(COSName.BBOX, new PDRectangle(bbox.left, bbox.top, bbox.width(), bbox.height()).getCOSArray());
		if (resources != null) {
			stream.setItem(COSName.RESOURCES, resources.getCOSObject());
		}
		try (OutputStream out = stream.createOutputStream()) {
			out.write(getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		PDFStream form = (PDFStream) PDFObject.wrap(stream);
		if (document != null) {
			document.addObject(form);
		}
		return form;
	}
}
