package com.solvalio.android.pdf.annotations.base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

/**
 * An annotation with text (/Contents), painted from its normal appearance, which it builds from its
 * own entries when it has none or has changed.
 */
public abstract class BaseAnnotation extends BaseAnnotation2 {
	/**
	 * The interior colour (/IC) that shapes are filled with; null for none.
	 */
	protected Integer interiorColor;

	public BaseAnnotation(float zoom) {
		super(zoom);
	}

	@Override
	public String getContents() {
		PDFObject contents = dictionary.getRaw("Contents");
		return contents == null ? null : contents.resolve().getString();
	}

	public void setContents(String contents) {
		if (contents != null) {
			dictionary.put("Contents", new PDFString(contents));
		} else {
			dictionary.remove("Contents");
		}
	}

	/**
	 * Paints the appearance from the top left of the rectangle, at the opacity of the colour (/CA).
	 */
	@Override
	public void draw(Canvas canvas, boolean panning) {
		Picture picture = getDrawingPicture();
		if (picture != null) {
			canvas.saveLayerAlpha(null, Color.alpha(getColor()));
			canvas.drawPicture(picture);
			canvas.restore();
		}
	}

	/**
	 * The appearance recorded as a picture the size of the rectangle; it is built first when there
	 * is none or the annotation has changed. The page's resources are those of the appearance.
	 */
	@Override
	public Picture getDrawingPicture() {
		if (picture == null) {
			try {
				PDFDocument document = getPage() == null ? null : getPage().getDocument();
				createAppearance(document, getNormalAppearance() == null);
				ResourceScope resources = getPage() == null ? null : new ResourceScope(null, getPage().getResources());
				recordAppearance(AppearanceUtil.createAppearance((PDFDictionary) dictionary.get("AP"), new ParseContext(document), resources, getRectangle()));
			} catch (PDFException e) {
				ErrorLogger.log(e);
			}
		}
		return picture;
	}

	@Override
	protected void populate(PDFDictionary annotationDict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		try {
			interiorColor = AppearanceUtil.parseColor((PDFArray) annotationDict.get("IC"));
		} catch (MalformedObjectException e) {
			interiorColor = null;
		}
	}

	/**
	 * The x, y pairs of an array of page points, y turned down from the zoom as in the rectangle.
	 */
	protected float[] readPoints(PDFArray array) {
		float[] points = new float[array == null ? 0 : array.size()];
		for (int i = 0; i < points.length; i++) {
			points[i] = i % 2 == 0 ? PDFNumbers.toFloat(array.get(i)) : zoom - PDFNumbers.toFloat(array.get(i));
		}
		return points;
	}

	/**
	 * The points in the appearance's units: from the bottom left of the rectangle, y up.
	 */
	protected float[] toLocal(float[] points) {
		float[] local = new float[points.length];
		for (int i = 0; i + 1 < points.length; i += 2) {
			local[i] = points[i] - rectangle.left;
			local[i + 1] = rectangle.bottom - points[i + 1];
		}
		return local;
	}

	protected void appendPath(ContentStream content, float[] local, boolean close) {
		for (int i = 0; i + 1 < local.length; i += 2) {
			content.append(i == 0 ? "m" : "l", local[i], local[i + 1]);
		}
		if (close) {
			content.append("h");
		}
	}

	protected void appendColor(ContentStream content, String operator, int color) {
		content.append(operator, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
	}

	/**
	 * The stroke in the colour and border width, and the fill in the interior colour, of the path
	 * that follows.
	 */
	protected void appendStyle(ContentStream content) {
		appendColor(content, "RG", getColor());
		content.append("w", getBorderWidth());
		if (interiorColor != null) {
			appendColor(content, "rg", interiorColor);
		}
	}

	/**
	 * Paints the path: filled when there is an interior colour, stroked when the border has a width
	 * (0 strokes a hairline).
	 */
	protected void appendPaint(ContentStream content) {
		boolean stroke = getBorderWidth() >= 0;
		content.append(interiorColor != null ? (stroke ? "B" : "f") : (stroke ? "S" : "n"));
	}
}
