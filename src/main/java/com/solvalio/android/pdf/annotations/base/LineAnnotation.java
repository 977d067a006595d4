package com.solvalio.android.pdf.annotations.base;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * A line (Line) from x1, y1 to x2, y2 (page units, y down from the zoom as in the rectangle), with
 * an arrowhead at either end that its line endings (/LE) make OpenArrow or ClosedArrow.
 */
public class LineAnnotation extends BaseAnnotation {
	private final float[] ends;
	private final String[] endings = { "None", "None" };

	/**
	 * The contents and the intent (/IT) are written when given.
	 */
	public LineAnnotation(String contents, float x1, float y1, float x2, float y2, String intent, float zoom) {
		super(zoom);
		ends = new float[] { x1, y1, x2, y2 };
		setContents(contents);
		if (intent != null) {
			dictionary.put("IT", new PDFName(intent));
		}
	}

	public float getX1() {
		return ends[0];
	}

	public float getY1() {
		return ends[1];
	}

	public float getX2() {
		return ends[2];
	}

	public float getY2() {
		return ends[3];
	}

	/**
	 * Puts the ends there: /L and the rectangle (with room for arrowheads) follow, and the
	 * appearance is made again.
	 */
	public void setPoints(float x1, float y1, float x2, float y2) {
		float[] points = { x1, y1, x2, y2 };
		PDFArray line = new PDFArray();
		for (int i = 0; i < 4; i++) {
			ends[i] = points[i];
			line.add(new PDFNumber(i % 2 == 0 ? points[i] : zoom - points[i]));
		}
		dictionary.put("L", line);
		float room = Math.max(6, 3 * getBorderWidth());
		setRectangle(new RectF(Math.min(x1, x2) - room, Math.min(y1, y2) - room, Math.max(x1, x2) + room, Math.max(y1, y2) + room));
		markDirty();
	}

	public void move(float dx, float dy) {
		setPoints(ends[0] + dx, ends[1] + dy, ends[2] + dx, ends[3] + dy);
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		super.populate(annotationDict, context, resources, destinations, zoom);
		PDFArray le = (PDFArray) annotationDict.get("LE");
		for (int i = 0; le != null && i < Math.min(2, le.size()); i++) {
			PDFObject ending = le.get(i);
			endings[i] = ending instanceof PDFName ? ((PDFName) ending).getName() : "None";
		}
	}

	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) {
		float[] p = toLocal(ends);
		appendStyle(content);
		appendPath(content, p, false);
		for (int end = 0; end < 2; end++) {
			if (endings[end].equals("OpenArrow") || endings[end].equals("ClosedArrow")) {
				// the head's sides, 3 widths (at least 6) long, at 30 degrees to the line
				float x = p[2 * end], y = p[2 * end + 1];
				double angle = Math.atan2(p[3 - 2 * end] - y, p[2 - 2 * end] - x);
				float size = Math.max(6, 3 * getBorderWidth());
				content.append("m", x + size * (float) Math.cos(angle + Math.PI / 6), y + size * (float) Math.sin(angle + Math.PI / 6));
				content.append("l", x, y);
				content.append("l", x + size * (float) Math.cos(angle - Math.PI / 6), y + size * (float) Math.sin(angle - Math.PI / 6));
				if (endings[end].equals("ClosedArrow")) {
					content.append("h");
				}
			}
		}
		appendPaint(content);
	}

	@Override
	public String getSubtype() {
		return "Line";
	}

	@Override
	public String getDefaultSubject() {
		return "Line";
	}
}
