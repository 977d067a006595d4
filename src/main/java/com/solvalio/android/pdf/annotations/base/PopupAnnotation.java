/*
 * Draws the popup window as a white box with a black frame 1 unit wide. It skips drawing unless
 * /Open was true when the dictionary was populated. populate reads the flag once, and draw checks
 * it before handing over to the base class.
 */
package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * The window (Popup) in which another annotation's text is shown: a white box with a black
 * frame, painted only while it is open (/Open).
 */
public class PopupAnnotation extends BaseAnnotation {
	/**
	 * False by default, so a popup that has not been populated from a dictionary is not drawn.
	 */
	private boolean open;

	public PopupAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		// The false passed as the default makes a missing /Open count as closed.
		open = PDFNumbers.toBoolean(annotationDict.get("Open"), false);
	}

	@Override
	public void draw(Canvas canvas, boolean panning) {
		if (open) {
			super.draw(canvas, panning);
		}
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		content.append("g", 1);
		content.append("G", 0);
		content.append("w", 1);
		// The frame's centre line is half its width in from each edge, so the stroke stays inside
		// the box: for a 100 by 50 rectangle, the path starts at 0.5, 0.5 and spans 99 by 49.
		content.append("re", 0.5f, 0.5f, rectangle.width() - 1, rectangle.height() - 1);
		// B fills with the white set by g, then strokes with the black set by G.
		content.append("B");
	}

	@Override
	public String getSubtype() {
		return "Popup";
	}

	@Override
	public String getDefaultSubject() {
		return "Pop-up";
	}
}
