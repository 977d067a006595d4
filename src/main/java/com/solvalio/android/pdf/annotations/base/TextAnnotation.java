package com.solvalio.android.pdf.annotations.base;

import org.apache.pdfbox.cos.COSBoolean;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * A sticky note (Text): a note icon, a sheet in the colour with three lines of writing, at the top
 * left of the rectangle; its popup is shown while it is open (/Open).
 */
public class TextAnnotation extends BaseAnnotation {
	private boolean open;

	public TextAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		open = PDFNumbers.toBoolean(annotationDict.get("Open"), false);
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
		dictionary.put("Open", PDFObject.wrap(COSBoolean.getBoolean(open)));
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float s = Math.min(20, Math.min(rectangle.width(), rectangle.height())), top = rectangle.height();
		appendColor(content, "rg", getColor());
		content.append("RG", 0, 0, 0);
		content.append("w", 1);
		content.append("re", 0.5f, top - s + 0.5f, s - 1, s - 1);
		content.append("B");
		for (int line = 1; line <= 3; line++) {
			content.append("m", s / 5, top - line * s / 4);
			content.append("l", s * 4 / 5, top - line * s / 4);
		}
		content.append("S");
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	@Override
	public String getDefaultSubject() {
		return "Sticky Note";
	}
}
