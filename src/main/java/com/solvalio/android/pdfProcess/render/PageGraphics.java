/*
 * Stand-in for the PDF library's page writer, which isn't in the tree: drawing is written as
 * content-stream operators, and PDFBox encodes the text in the page's fonts.
 */
package com.solvalio.android.pdfProcess.render;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfViewer.content.FontSet;

/**
 * Draws into content written on a page, in a box: its origin is the box's top left corner, x runs
 * right, rectangles run down and text matrices up, as PDF's y does.
 */
public class PageGraphics {
	private final PDFPage page;
	private final ContentStream content;
	private final RectF box;

	/**
	 * The box is in PDF units, y upwards: top is its lower y, bottom its upper y.
	 */
	public PageGraphics(PDFPage page, ContentStream content, RectF box) {
		this.page = page;
		this.content = content;
		this.box = box;
	}

	public PDFPage getPage() {
		return page;
	}

	public float getHeight() {
		return box.height();
	}

	/**
	 * A rectangle x, y from the top left, w wide and h down.
	 */
	public void drawRect(PDFPaint paint, float x, float y, float w, float h) {
		content.append("q");
		boolean fill = paint.getStyle() == PDFPaint.Style.FILL;
		appendColor(fill ? "rg" : "RG", fill ? paint.getFillColor() : paint.getStrokeColor());
		if (!fill) {
			content.append("w", paint.getStrokeWidth());
		}
		content.append("re", box.left + x, box.bottom - y - h, w, h);
		content.append(fill ? "f" : "S");
		content.append("Q");
	}

	/**
	 * The text in the page's font of that resource name, placed by the matrix (the text matrix, from
	 * the top left of the box).
	 */
	public void drawText(String text, int color, Matrix matrix, String fontName, float size) throws PDFException {
		float[] m = new float[9];
		matrix.getValues(m);
		PDFDictionary font = (PDFDictionary) ((PDFDictionary) page.getResources().get("Font")).get(fontName);
		byte[] encoded;
		try {
			encoded = new FontSet(null).getFont(font).encode(text);
		} catch (IOException | IllegalArgumentException e) {
			throw new PDFException(e.toString());
		}
		content.append("BT");
		appendColor("rg", color);
		content.append("Tf", new PDFName(fontName), size);
		content.append("Tm", m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y],
				m[Matrix.MTRANS_X] + box.left, m[Matrix.MTRANS_Y] + box.bottom);
		content.append("Tj", encoded);
		content.append("ET");
	}

	private void appendColor(String operator, int color) {
		content.append(operator, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
	}
}
