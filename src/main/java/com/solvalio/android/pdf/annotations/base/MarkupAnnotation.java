package com.solvalio.android.pdf.annotations.base;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * Text markup over the quadrilaterals of its /QuadPoints (each upper left, upper right, lower
 * left, lower right): a Highlight fills them, an Underline, StrikeOut or Squiggly (a zigzag) draws
 * a line along them, in the colour. Its subtype is the one its dictionary has; a new one is a
 * Highlight until setSubtype changes it.
 */
public class MarkupAnnotation extends BaseAnnotation {
	private float[] quadPoints = new float[0];

	/**
	 * The intent (/IT) is written when given.
	 */
	public MarkupAnnotation(float zoom, String intent) {
		super(zoom);
		if (intent != null) {
			dictionary.put("IT", new PDFName(intent));
		}
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		quadPoints = readPoints((PDFArray) annotationDict.get("QuadPoints"));
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float[] q = toLocal(quadPoints);
		String subtype = getSubtype();
		boolean highlight = subtype.equals("Highlight");
		appendColor(content, highlight ? "rg" : "RG", getColor());
		for (int i = 0; i + 7 < q.length; i += 8) {
			// the line is a 14th of the quadrilateral's height, at least 1
			float height = (float) Math.hypot(q[i] - q[i + 4], q[i + 1] - q[i + 5]);
			content.append("w", Math.max(1, height / 14));
			if (highlight) {
				appendPath(content, new float[] { q[i], q[i + 1], q[i + 2], q[i + 3], q[i + 6], q[i + 7], q[i + 4], q[i + 5] }, true);
			} else if (subtype.equals("StrikeOut")) {
				appendPath(content, new float[] { (q[i] + q[i + 4]) / 2, (q[i + 1] + q[i + 5]) / 2, (q[i + 2] + q[i + 6]) / 2, (q[i + 3] + q[i + 7]) / 2 }, false);
			} else if (subtype.equals("Squiggly") && height > 0) {
				int teeth = Math.max(1, Math.round((float) Math.hypot(q[i + 6] - q[i + 4], q[i + 7] - q[i + 5]) / (height / 4)));
				for (int j = 0; j <= teeth; j++) {
					float t = (float) j / teeth, up = j % 2 == 0 ? 0 : height / 8;
					float x = q[i + 4] + (q[i + 6] - q[i + 4]) * t + (q[i] - q[i + 4]) / height * up;
					float y = q[i + 5] + (q[i + 7] - q[i + 5]) * t + (q[i + 1] - q[i + 5]) / height * up;
					content.append(j == 0 ? "m" : "l", x, y);
				}
			} else {
				// lifted by half the line's width, to stay inside the rectangle
				float lx = (q[i] - q[i + 4]) / 28, ly = (q[i + 1] - q[i + 5]) / 28;
				appendPath(content, new float[] { q[i + 4] + lx, q[i + 5] + ly, q[i + 6] + lx, q[i + 7] + ly }, false);
			}
		}
		content.append(highlight ? "f" : "S");
	}

	@Override
	public String getSubtype() {
		PDFObject subtype = dictionary.getRaw("Subtype");
		return subtype instanceof PDFName ? ((PDFName) subtype).getName() : "Highlight";
	}

	@Override
	public String getDefaultSubject() {
		return getSubtype();
	}
}
