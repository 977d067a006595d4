package com.solvalio.android.pdf.annotations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.CircleAnnotation;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest {
	@Test
	public void aPagesAnnotationsAreReadPaintedChangedMadeAndFlattened() throws Exception {
		COSArray annots = new COSArray();
		COSDictionary square = annot(annots, "Square", 20, 20, 80, 80, "C", new float[] { 1, 0, 0 }, "IC", new float[] { 0, 0, 1 }, "CA", 0.5f,
				"F", 4, "BS", dict("W", 4));
		annot(annots, "Link", 100, 170, 150, 190, "C", new float[] { 0, 1, 0 }, "Border", new float[] { 0, 0, 2 });
		COSDictionary text = annot(annots, "Text", 100, 100, 120, 120, "C", new float[] { 1, 1, 0 });
		text.setItem("Popup", annot(annots, "Popup", 120, 60, 190, 100, "Open", COSName.getPDFName("true")));
		annot(annots, "FreeText", 10, 150, 90, 190, "DA", "0 0 1 rg /Helv 12 Tf", "Contents", "Hi");
		annot(annots, "Line", 10, 90, 90, 100, "L", new float[] { 10, 95, 90, 95 }, "LE", new COSBase[] { COSName.getPDFName("OpenArrow"), COSName.NONE }, "BS", dict("W", 2));
		annot(annots, "Circle", 100, 20, 140, 60, "C", new float[] { 0, 0, 1 }, "BS", dict("W", 2));
		annot(annots, "Ink", 150, 20, 190, 60, "InkList", new COSBase[] { floats(150, 20, 190, 60) }, "BS", dict("W", 2));
		annot(annots, "Polygon", 110, 110, 150, 150, "Vertices", new float[] { 110, 110, 150, 110, 130, 150 }, "IC", new float[] { 0, 1, 1 });
		annot(annots, "PolyLine", 110, 110, 150, 150, "Vertices", new float[] { 110, 150, 130, 110, 150, 150 }, "BS", dict("W", 1));
		annot(annots, "Polygon", 150, 110, 190, 150, "IT", COSName.getPDFName("PolygonCloud"), "Vertices", new float[] { 160, 120, 180, 120, 170, 140 }, "BS", dict("W", 1));
		String[] markups = { "Highlight", "Underline", "StrikeOut", "Squiggly" };
		for (int i = 0; i < 4; i++) {
			annot(annots, markups[i], 100 + 25 * i, 70, 120 + 25 * i, 80, "QuadPoints", new float[] { 100 + 25 * i, 80, 120 + 25 * i, 80, 100 + 25 * i, 70, 120 + 25 * i, 70 }, "C", new float[] { 1, 0, 1 });
		}
		annot(annots, "FileAttachment", 0, 0, 20, 20);
		annot(annots, "Stamp", 0, 0, 60, 20, "Name", COSName.getPDFName("Approved"));
		annot(annots, "Caret", 0, 0, 10, 10);
		annot(annots, "Widget", 0, 0, 10, 10);
		PDFDocument doc = open(annots, true);
		PDFPage page = doc.getPage(0);
		List<String> kinds = new ArrayList<>();
		for (BaseAnnotation2 a : page.getAnnotations()) {
			kinds.add(a.getClass().getSimpleName());
		}
		assertEquals(List.of("SquareAnnotation", "LinkAnnotation", "TextAnnotation", "FreeTextBox", "LineAnnotation", "CircleAnnotation",
				"InkAnnotation", "PolygonAnnotation", "PolyLineAnnotation", "CloudAnnotation", "MarkupAnnotation", "MarkupAnnotation",
				"MarkupAnnotation", "MarkupAnnotation", "FileAttachmentAnnotation", "StampAnnotation", "CaretAnnotation"), kinds);

		// the square as read (PDFBox widened its Rect by half the border): y turned down from the page's top, colour with the opacity, border, flags
		BaseAnnotation2 sq = page.getAnnotations().get(0);
		assertEquals(new RectF(18, 118, 82, 182), sq.getRectangle());
		assertEquals(Color.argb(127, 255, 0, 0), sq.getColor());
		assertEquals(4, sq.getBorderWidth(), 0);
		assertTrue(sq.isPrintable() && !sq.isHidden());

		Bitmap bitmap = paint(page.getAnnotations());
		// the square's own appearance at half opacity; the others' built from their entries
		assertArrayEquals(new int[] { Color.rgb(255, 127, 127), Color.rgb(127, 127, 255), Color.GREEN, Color.YELLOW },
				pixels(bitmap, 21, 150, 50, 150, 125, 10, 103, 83));

		// changes go to the dictionary; a move keeps the appearance, a new colour rebuilds it
		sq.setColor(Color.GREEN);
		((BaseAnnotation) sq).setContents("Note");
		sq.setRectangle(new RectF(28, 118, 92, 182));
		PDFDictionary d = sq.getDictionary();
		assertEquals("[0 1 0] Note [28 18 92 82]", numbers((PDFArray) d.get("C")) + " " + d.get("Contents").getString() + " " + numbers((PDFArray) d.get("Rect")));
		assertArrayEquals(new int[] { Color.rgb(127, 255, 127), Color.rgb(127, 127, 255) }, pixels(paint(List.of(sq)), 29, 150, 60, 150));

		// a new annotation's appearance, in its own units
		CircleAnnotation circle = new CircleAnnotation(200);
		circle.setRectangle(new RectF(40, 40, 80, 80));
		circle.setBorderWidth(3);
		circle.setColor(Color.BLUE);
		PDFStream normal = (PDFStream) circle.createAppearance(doc, false).get("N");
		assertEquals("[0 0 40 40]", numbers((PDFArray) normal.get("BBox")));
		assertTrue(normal.getText(), normal.getText().startsWith("0 0 1 RG\n3 w\n38.5 20 m\n38.5 30.2175 30.2175 38.5 20 38.5 c\n"));

		// flattened: the appearances are drawn by the page's content, the annotations and the popup go
		page.flattenAnnotations(true);
		assertEquals(0, page.getAnnotations().size());
		Bitmap flat = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		page.paintPage(new Canvas(flat));
		assertArrayEquals(new int[] { Color.GREEN, Color.BLUE, Color.WHITE, Color.YELLOW }, pixels(flat, 29, 150, 60, 150, 21, 150, 103, 83));
	}

	private static String numbers(PDFArray array) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < array.size(); i++) {
			s.append(i == 0 ? "" : " ").append(new java.math.BigDecimal(PDFNumbers.toFloat(array.get(i))).stripTrailingZeros().toPlainString());
		}
		return s.append("]").toString();
	}

	private static Bitmap paint(List<BaseAnnotation2> annotations) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (BaseAnnotation2 a : annotations) {
			canvas.save();
			canvas.translate(a.getRectangle().left, a.getRectangle().top);
			a.paint(canvas, false);
			canvas.restore();
		}
		return bitmap;
	}

	private static int[] pixels(Bitmap bitmap, int... xy) {
		int[] colors = new int[xy.length / 2];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = bitmap.getPixel(xy[2 * i], xy[2 * i + 1]);
		}
		return colors;
	}

	static PDFDocument open(COSArray annots, boolean appearances) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(200, 200));
			doc.addPage(page);
			page.getCOSObject().setItem(COSName.ANNOTS, annots);
			if (appearances) {
				PDAnnotation.createAnnotation(annots.getObject(0)).constructAppearances(doc);
			}
			doc.save(out);
		}
		return new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	static COSDictionary annot(COSArray annots, String subtype, float x1, float y1, float x2, float y2, Object... entries) {
		COSDictionary a = dict(entries);
		a.setItem(COSName.TYPE, COSName.ANNOT);
		a.setName(COSName.SUBTYPE, subtype);
		a.setItem(COSName.RECT, floats(x1, y1, x2, y2));
		annots.add(a);
		return a;
	}

	static COSDictionary dict(Object... entries) {
		COSDictionary d = new COSDictionary();
		for (int i = 0; i < entries.length; i += 2) {
			Object v = entries[i + 1];
			d.setItem((String) entries[i], v instanceof float[] ? floats((float[]) v) : v instanceof COSBase[] ? array((COSBase[]) v)
					: v instanceof String ? new COSString((String) v) : v instanceof Integer ? COSInteger.get((Integer) v)
					: v instanceof Float ? new COSFloat((Float) v) : (COSBase) v);
		}
		return d;
	}

	static COSArray floats(float... values) {
		COSArray a = new COSArray();
		for (float v : values) {
			a.add(new COSFloat(v));
		}
		return a;
	}

	static COSArray array(COSBase... values) {
		COSArray a = new COSArray();
		for (COSBase v : values) {
			a.add(v);
		}
		return a;
	}
}
