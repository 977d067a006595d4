package com.solvalio.android.pdf.annotations.base;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfProcess.render.PageGraphics;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * A rubber stamp (Stamp), or an annotation of another kind that only has its appearance to show.
 * Built anew, it is its icon name (/Name, Draft by default) in Helvetica half the rectangle high,
 * in a frame, in the colour; the font goes into the resources of its page and of its appearance.
 */
public class StampAnnotation extends BaseAnnotation {
	private String name = "Draft";
	private String fontName;

	public StampAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		if (annotationDict.get("Name") instanceof PDFName) {
			name = ((PDFName) annotationDict.get("Name")).getName();
		}
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) throws PDFException {
		float w = rectangle.width(), h = rectangle.height(), size = h / 2;
		appendColor(content, "RG", getColor());
		content.append("w", 2);
		content.append("re", 1, 1, w - 2, h - 2);
		content.append("S");
		Matrix position = new Matrix();
		position.setTranslate(h / 4, -(h + size * 0.7f) / 2);
		fontName = getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, size));
		new PageGraphics(getPage(), content, new RectF(0, 0, w, h)).drawText(name, getColor(), position, fontName, size);
	}

	@Override
	public PDFDictionary createAppearance(PDFDocument doc, boolean forceRebuild) {
		PDFDictionary ap = super.createAppearance(doc, forceRebuild);
		if (ap != null) {
			PDFDictionary fonts = new PDFDictionary(), resources = new PDFDictionary();
			fonts.put(fontName, ((PDFDictionary) getPage().getResources().getEntry("Font")).getEntry(fontName));
			resources.put("Font", fonts);
			((PDFDictionary) ap.getEntry("N")).put("Resources", resources);
		}
		return ap;
	}

	@Override
	public String getSubtype() {
		return "Stamp";
	}

	@Override
	public String getDefaultSubject() {
		return "Stamp";
	}
}
