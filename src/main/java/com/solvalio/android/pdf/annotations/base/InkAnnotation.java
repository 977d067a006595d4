/*
 * Reads each array of /InkList into one stroke of points when an annotation dictionary is
 * populated, after the base class has read its own entries. It then draws every stroke as an open
 * path, between a single style setup and a single paint. The strokes vector is filled by populate
 * and read by buildAppearance.
 */
package com.solvalio.android.pdf.annotations.base;

import java.util.Vector;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * Free-hand strokes (Ink), one line through the points of each array of its /InkList.
 */
public class InkAnnotation extends BaseAnnotation {
	/**
	 * One float array per /InkList entry, in list order; populate appends to it.
	 */
	private final Vector<float[]> strokes = new Vector<>();

	public InkAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		// A missing /InkList leaves strokes empty, so the appearance holds only the style and
		// paint operators.
		PDFArray inkList = (PDFArray) annotationDict.get("InkList");
		for (int i = 0; inkList != null && i < inkList.size(); i++) {
			strokes.add(readPoints((PDFArray) inkList.get(i)));
		}
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		appendStyle(content);
		for (float[] stroke : strokes) {
			// The false argument leaves each stroke open, with its last point not joined to its
			// first.
			appendPath(content, toLocal(stroke), false);
		}
		appendPaint(content);
	}

	@Override
	public String getSubtype() {
		return "Ink";
	}

	@Override
	public String getDefaultSubject() {
		return "Pencil";
	}
}
