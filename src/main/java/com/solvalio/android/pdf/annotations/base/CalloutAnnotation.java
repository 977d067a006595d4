/*
 * Free text with a callout line whose points come from /CL. The line is drawn over the painted box
 * and also written as an open stroked path into the built appearance. Until populate has read /CL,
 * calloutLine is empty, so neither path adds a line.
 */
package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;
import com.solvalio.android.util.GraphicsUtils;

/**
 * Free text with a callout line (intent FreeTextCallout) through the points of its /CL, in the
 * border's colour and width.
 */
public class CalloutAnnotation extends FreeTextBox {
	/**
	 * Alternating x, y values in page units, with y turned down by readPoints. An empty array
	 * means no line.
	 */
	private float[] calloutLine = new float[0];

	public CalloutAnnotation(float bw) {
		super(bw);
		// Writes the callout intent into the dictionary of a newly made annotation.
		dictionary.put("IT", new PDFName("FreeTextCallout"));
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		// A missing /CL gives an empty array, because readPoints counts a null array as size 0.
		calloutLine = readPoints((PDFArray) annotationDict.get("CL"));
	}

	@Override
	public void draw(Canvas canvas, boolean panning) {
		super.draw(canvas, panning);
		Paint paint = GraphicsUtils.createStrokePaint(getBorderWidth());
		paint.setColor(getBorderColor());
		// Each consecutive pair of points makes one segment, and the i + 3 test needs two whole
		// points. With 6 values (3 points), i takes 0 and 2, giving two segments. The points are
		// shifted by the rectangle's top left because the picture is drawn from there.
		for (int i = 0; i + 3 < calloutLine.length; i += 2) {
			canvas.drawLine(calloutLine[i] - rectangle.left, calloutLine[i + 1] - rectangle.top, calloutLine[i + 2] - rectangle.left,
					calloutLine[i + 3] - rectangle.top, paint);
		}
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) throws PDFException {
		super.buildAppearance(content, formBuilder);
		appendColor(content, "RG", getBorderColor());
		content.append("w", getBorderWidth());
		// toLocal moves the points into the appearance's bottom-left, y-up units. The path is left
		// open (no h) and is stroked after the box's own appearance.
		appendPath(content, toLocal(calloutLine), false);
		content.append("S");
	}
}
