/*
 * Reads /Vertices into a flat point array when populated and draws them as one path, between the
 * base class's style and paint steps. The path is closed unless a subclass clears closed.
 * Subclasses share vertices and closed; PolyLineAnnotation sets closed to false after this
 * constructor runs.
 */
package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * A closed shape through its /Vertices (Polygon), filled with the interior colour.
 */
public class PolygonAnnotation extends BaseAnnotation {
	/**
	 * Empty until populate runs, so an appearance built before then has no vertices to draw.
	 */
	protected float[] vertices = new float[0];
	/**
	 * Read on each appearance build, so a change shows in the next appearance that is built.
	 */
	protected boolean closed = true;

	/**
	 * The intent (/IT) is written when given.
	 */
	public PolygonAnnotation(float zoom, String intent) {
		super(zoom);
		if (intent != null) {
			dictionary.put("IT", new PDFName(intent));
		}
	}

	/**
	 * False for a polyline, whose last point isn't joined to the first.
	 */
	public boolean isClosed() {
		return closed;
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		vertices = readPoints((PDFArray) annotationDict.get("Vertices"));
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		appendStyle(content);
		appendPath(content, toLocal(vertices), closed);
		appendPaint(content);
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public String getDefaultSubject() {
		return "Polygon";
	}
}
