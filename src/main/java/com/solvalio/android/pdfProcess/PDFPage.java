/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree.
 * PDFBox renders the page into a java.awt image, which is handed to the canvas as a Bitmap, so
 * this runs on the JVM (Robolectric), not on a device.
 */
package com.solvalio.android.pdfProcess;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.PDFRenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;

public class PDFPage {
	/**
	 * Past this zoom the page is rendered at this scale and stretched, which bounds the pixels
	 * rendered for a canvas whose clip covers the whole page.
	 */
	private static final float MAX_SCALE = 8;

	private final PDFDocument document;
	private final PDFRenderer renderer;
	private final PDPage page;
	private final int pageIndex;
	private final float displayWidth;
	private final float displayHeight;
	private final Map<Standard14Fonts.FontName, String> fontNames = new HashMap<>();
	private Vector<BaseAnnotation2> annotations;
	private Vector<WidgetAnnotation> widgets;

	PDFPage(PDFDocument document, PDFRenderer renderer, PDPage page, int pageIndex) {
		this.document = document;
		this.renderer = renderer;
		this.page = page;
		this.pageIndex = pageIndex;
		// The crop box in points, turned with the page's rotation.
		PDRectangle crop = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		displayWidth = turned ? crop.getHeight() : crop.getWidth();
		displayHeight = turned ? crop.getWidth() : crop.getHeight();
	}

	public float getDisplayWidth() {
		return displayWidth;
	}

	public float getDisplayHeight() {
		return displayHeight;
	}

	/**
	 * The page's /Rotate in degrees, 0, 90, 180 or 270.
	 */
	public int getPageRotation() {
		return page.getRotation();
	}

	/**
	 * The crop box in PDF units, y upwards: left/right are its x bounds, top/bottom its lower/upper y.
	 */
	public RectF getCropBox() {
		PDRectangle crop = page.getCropBox();
		return new RectF(crop.getLowerLeftX(), crop.getLowerLeftY(), crop.getUpperRightX(), crop.getUpperRightY());
	}

	/**
	 * Each draw renders afresh at the canvas's own scale; a failure leaves the canvas as it was.
	 */
	public IPicture getIPicture() throws PDFException {
		return canvas -> {
			try {
				paintPage(canvas);
			} catch (PDFException e) {
				Log.e("PDFPage", Log.getStackTraceString(e));
			}
		};
	}

	/**
	 * Paints the page in page units (points, origin top left) through the canvas's matrix. The part
	 * of the page inside the clip is rendered at the matrix's scale into device pixels, then drawn
	 * back through the inverse matrix, so each rendered pixel lands on one pixel of the canvas.
	 */
	public synchronized void paintPage(Canvas canvas) throws PDFException {
		Matrix toDevice = canvas.getMatrix();
		Matrix toPage = new Matrix();
		float[] m = new float[9];
		toDevice.getValues(m);
		float scaleX = m[Matrix.MSCALE_X];
		float scaleY = m[Matrix.MSCALE_Y];
		Rect clip = new Rect();
		RectF area = new RectF(0, 0, displayWidth, displayHeight);
		if (scaleX <= 0 || scaleY <= 0 || !toDevice.invert(toPage) || !canvas.getClipBounds(clip)) {
			return;
		}
		// The clip bounds are rounded to whole page units, which can cut off half a unit a side.
		clip.inset(-1, -1);
		if (!area.intersect(new RectF(clip))) {
			return;
		}
		// From here clip holds the area in device pixels.
		toDevice.mapRect(area);
		area.roundOut(clip);
		float k = Math.min(1, MAX_SCALE / Math.max(scaleX, scaleY));
		int w = (int) Math.ceil(clip.width() * k);
		int h = (int) Math.ceil(clip.height() * k);

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// PDFBox clears the page with the background colour, which is black unless set.
		g.setBackground(java.awt.Color.WHITE);
		g.clearRect(0, 0, w, h);
		g.scale(k, k);
		g.translate(m[Matrix.MTRANS_X] - clip.left, m[Matrix.MTRANS_Y] - clip.top);
		try {
			renderer.renderPageToGraphics(pageIndex, g, scaleX, scaleY);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		} finally {
			g.dispose();
		}

		Bitmap bitmap = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
		// image pixel -> device pixel (unscaled by k, moved to the area's corner) -> page units
		toPage.preTranslate(clip.left, clip.top);
		toPage.preScale(1 / k, 1 / k);
		canvas.drawBitmap(bitmap, toPage, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The page's resource dictionary; a page without one gets one.
	 */
	public PDFDictionary getResources() {
		return (PDFDictionary) PDFObject.wrap(resources().getCOSObject());
	}

	private PDResources resources() {
		PDResources resources = page.getResources();
		if (resources == null) {
			resources = new PDResources();
			page.setResources(resources);
		}
		return resources;
	}

	/**
	 * Adds the standard font to the page's resources, once, and gives its resource name (F1…).
	 */
	public String useFont(PDFFontStandard font) {
		String name = fontNames.get(font.name);
		if (name == null) {
			name = resources().add(new PDType1Font(font.name)).getName();
			fontNames.put(font.name, name);
		}
		return name;
	}

	/**
	 * The page's annotations, read once, but for widgets (the form's) and popups (each comes with
	 * the annotation it belongs to). Their rectangles have y down from the top of the crop box.
	 */
	public synchronized Vector<BaseAnnotation2> getAnnotations() throws PDFException {
		if (annotations == null) {
			annotations = new Vector<>();
			PDFArray annots = (PDFArray) ((PDFDictionary) PDFObject.wrap(page.getCOSObject())).get("Annots");
			ParseContext context = new ParseContext(document);
			for (int i = 0; annots != null && i < annots.size(); i++) {
				BaseAnnotation2 annotation = BaseAnnotation2.parseAnnotation((PDFDictionary) annots.get(i), false, context,
						document.getDestinations(), getCropBox().bottom);
				if (annotation != null) {
					annotation.setPage(this);
					annotations.add(annotation);
				}
			}
		}
		return annotations;
	}

	/**
	 * Puts the annotation the dictionary describes (its rectangle and points as in the file, y up)
	 * on the page, and tells the document's listeners (event 8, annotation added).
	 */
	public synchronized BaseAnnotation2 addAnnotation(PDFDictionary dict) throws PDFException {
		BaseAnnotation2 annotation = BaseAnnotation2.parseAnnotation(dict, false, new ParseContext(document),
				document.getDestinations(), getCropBox().bottom);
		if (annotation == null) {
			throw new PDFException("The dictionary does not describe an annotation the page lists");
		}
		Vector<BaseAnnotation2> list = getAnnotations();
		COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
		if (annots == null) {
			annots = new COSArray();
			page.getCOSObject().setItem(COSName.ANNOTS, annots);
		}
		annots.add(dict.getCOSObject());
		annotation.setPage(this);
		list.add(annotation);
		document.setIsDocumentModified(true);
		document.fireDocumentEvent(new DocumentEvent(document, 8, getPageIndex(), annotation));
		return annotation;
	}

	/**
	 * Draws the normal appearances of the annotations that are shown (neither hidden nor NoView)
	 * into the page's content, each placed on its rectangle at its opacity (/CA); with remove, those
	 * annotations and their popups then leave the page.
	 */
	public synchronized void flattenAnnotations(boolean remove) throws PDFException {
		ContentStream content = new ContentStream();
		PDFDictionary resources = getResources();
		ResourceScope scope = new ResourceScope(null, resources);
		COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
		for (BaseAnnotation2 annotation : new Vector<>(getAnnotations())) {
			if (!annotation.isHidden() && !annotation.isNoView()) {
				PDFObject opacity = annotation.getDictionary().get("CA");
				content.append("q");
				if (opacity != null) {
					PDExtendedGraphicsState state = new PDExtendedGraphicsState();
					state.setStrokingAlphaConstant(PDFNumbers.toFloat(opacity));
					state.setNonStrokingAlphaConstant(PDFNumbers.toFloat(opacity));
					content.append("gs", new PDFName(resources().add(state).getName()));
				}
				annotation.createAppearanceForm(document, resources, scope, content);
				content.append("Q");
				if (remove) {
					PDFObject popup = annotation.getDictionary().get("Popup");
					annots.removeObject(annotation.getDictionary().getCOSObject());
					if (popup != null) {
						annots.removeObject(popup.getCOSObject());
					}
					annotations.remove(annotation);
				}
			}
		}
		try (PDPageContentStream out = new PDPageContentStream(document.getPDDocument(), page, PDPageContentStream.AppendMode.APPEND, true, true)) {
			out.appendRawCommands(content.getBytes());
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	/**
	 * A point of the page as shown, in page units from its top left corner, where the annotations'
	 * rectangles have it: x from the PDF's origin, y down from the crop box's top.
	 */
	public PointF convPoint(float x, float y) {
		return new PointF(x + getCropBox().left, y);
	}

	/**
	 * The widgets of the form's fields that lie on this page, which they then know as theirs.
	 * Their rectangles are in PDF units, y up.
	 */
	public synchronized Vector<WidgetAnnotation> getWidgets() {
		if (widgets == null) {
			widgets = new Vector<>();
			COSArray annots = page.getCOSObject().getCOSArray(COSName.ANNOTS);
			for (FormField field : document.getFields().values()) {
				for (Object widget : ((AbstractFormField) field).getWidgets()) {
					if (annots != null && annots.indexOfObject(((WidgetAnnotation) widget).getDictionary().getCOSObject()) >= 0) {
						((WidgetAnnotation) widget).setPage(this);
						widgets.add((WidgetAnnotation) widget);
					}
				}
			}
		}
		return widgets;
	}

	/**
	 * A rectangle in PDF units, y up (a widget's), with y turned down from the crop box's top as
	 * the other annotations have theirs.
	 */
	public RectF turnDown(RectF rect) {
		float top = getCropBox().bottom;
		return new RectF(rect.left, top - rect.bottom, rect.right, top - rect.top);
	}

	/**
	 * The topmost annotation shown at the point (as convPoint gives it), a widget before the
	 * others, or null.
	 */
	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		for (WidgetAnnotation widget : getWidgets()) {
			if (!widget.isHidden() && widget.containsPoint(x, getCropBox().bottom - y)) {
				return widget;
			}
		}
		Vector<BaseAnnotation2> annotations = getAnnotations();
		for (int i = annotations.size() - 1; i >= 0; i--) {
			if (!annotations.get(i).isHidden() && annotations.get(i).containsPoint(x, y)) {
				return annotations.get(i);
			}
		}
		return null;
	}
}
