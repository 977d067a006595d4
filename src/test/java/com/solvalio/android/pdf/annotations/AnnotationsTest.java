/*
 * Builds one-page, 200 by 200 PDFs with PDFBox in which each annotation is a raw COS dictionary,
 * saves them to memory and reopens them with PDFDocument. It then checks what the app's annotation
 * classes make of them. open() runs a Setup on the PDFBox document before saving, annot() appends
 * a dictionary with its type, subtype and Rect, and dict() turns Java values into COS objects.
 * paint() draws each annotation at its rectangle into a white Bitmap that pixels() samples. The
 * tests cover reading, painting, editing, new appearances, flattening, saving a copy, malformed
 * entries and link actions.
 */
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
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.annotations.base.CircleAnnotation;
import com.solvalio.android.pdf.annotations.base.FreeTextBox;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationsTest {
	@Test
	public void aPagesAnnotationsAreReadPaintedChangedMadeAndFlattened() throws Exception {
		COSArray annots = new COSArray();
		// Half opacity, the print flag and a 4-unit border.
		COSDictionary square = annot(annots, "Square", 20, 20, 80, 80, "C", new float[] { 1, 0, 0 }, "IC", new float[] { 0, 0, 1 }, "CA", 0.5f,
				"F", 4, "BS", dict("W", 4));
		annot(annots, "Link", 100, 170, 150, 190, "C", new float[] { 0, 1, 0 }, "Border", new float[] { 0, 0, 2 });
		COSDictionary text = annot(annots, "Text", 100, 100, 120, 120, "C", new float[] { 1, 1, 0 });
		// The popup is linked from the text annotation and is also listed in Annots.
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
		COSStream small = new COSStream();
		try (java.io.OutputStream out = small.createOutputStream()) {
			out.write("0 0 1 rg 0 0 10 10 re f".getBytes());
		}
		small.setItem(COSName.BBOX, floats(0, 0, 10, 10));
		annot(annots, "Stamp", 160, 160, 180, 180, "AP", dict("N", small));
		// Only the first entry, the square, gets a PDFBox appearance built before saving, so it is
		// painted from its own stream.
		PDFDocument doc = open(annots, d -> PDAnnotation.createAnnotation(annots.getObject(0)).constructAppearances(d));
		PDFPage page = doc.getPage(0);
		List<String> kinds = new ArrayList<>();
		for (BaseAnnotation2 a : page.getAnnotations()) {
			kinds.add(a.getClass().getSimpleName());
		}
		// Twenty dictionaries become 18 objects: the Popup and the Widget are not listed, and the
		// Polygon with the cloud intent becomes a CloudAnnotation.
		assertEquals(List.of("SquareAnnotation", "LinkAnnotation", "TextAnnotation", "FreeTextBox", "LineAnnotation", "CircleAnnotation",
				"InkAnnotation", "PolygonAnnotation", "PolyLineAnnotation", "CloudAnnotation", "MarkupAnnotation", "MarkupAnnotation",
				"MarkupAnnotation", "MarkupAnnotation", "FileAttachmentAnnotation", "StampAnnotation", "CaretAnnotation", "StampAnnotation"), kinds);

		// the square as read (PDFBox widened its Rect by half the border): y turned down from the page's top, colour with the opacity, border, flags
		BaseAnnotation2 sq = page.getAnnotations().get(0);
		// PDFBox widened 20..80 to 18..82; on a page 200 high, y becomes 200 - 82 = 118 and 200 -
		// 18 = 182.
		assertEquals(new RectF(18, 118, 82, 182), sq.getRectangle());
		// CA 0.5 of 255 gives alpha 127, not 128.
		assertEquals(Color.argb(127, 255, 0, 0), sq.getColor());
		assertEquals(4, sq.getBorderWidth(), 0);
		assertTrue(sq.isPrintable() && !sq.isHidden());

		// Sampled points: the square's border at (21, 150) and its inside at (50, 150), the link's
		// green border at (125, 10) because its Rect 170..190 becomes rows 10..30, and the yellow
		// text icon at (103, 83).
		Bitmap bitmap = paint(page.getAnnotations());
		// the square's own appearance at half opacity; the others' built from their entries
		assertArrayEquals(new int[] { Color.rgb(255, 127, 127), Color.rgb(127, 127, 255), Color.GREEN, Color.YELLOW },
				pixels(bitmap, 21, 150, 50, 150, 125, 10, 103, 83));

		// changes go to the dictionary; a move keeps the appearance, a new colour rebuilds it
		sq.setColor(Color.GREEN);
		((BaseAnnotation) sq).setContents("Note");
		// Moved 10 units right; the Rect is written back in page units as [28 18 92 82], with y
		// flipped again.
		sq.setRectangle(new RectF(28, 118, 92, 182));
		PDFDictionary d = sq.getDictionary();
		assertEquals("[0 1 0] Note [28 18 92 82]", numbers((PDFArray) d.get("C")) + " " + d.get("Contents").getString() + " " + numbers((PDFArray) d.get("Rect")));
		// The border at (29, 150) is now green at half opacity, while the inside at (60, 150)
		// keeps its blue fill.
		assertArrayEquals(new int[] { Color.rgb(127, 255, 127), Color.rgb(127, 127, 255) }, pixels(paint(List.of(sq)), 29, 150, 60, 150));

		// a new annotation's appearance, in its own units
		CircleAnnotation circle = new CircleAnnotation(200);
		circle.setRectangle(new RectF(40, 40, 80, 80));
		circle.setBorderWidth(3);
		circle.setColor(Color.BLUE);
		PDFStream normal = (PDFStream) circle.createAppearance(doc, false).get("N");
		assertEquals("[0 0 40 40]", numbers((PDFArray) normal.get("BBox")));
		// Drawn in its own 40-unit box: 38.5 is 40 less half the 3-unit width, the radius is 18.5
		// about centre 20, and 30.2175 is 20 + 18.5 × 0.5523, the usual Bézier circle factor.
		assertTrue(normal.getText(), normal.getText().startsWith("0 0 1 RG\n3 w\n38.5 20 m\n38.5 30.2175 30.2175 38.5 20 38.5 c\n"));

		// flattened: the appearances are drawn by the page's content, the annotations and the popup go
		page.flattenAnnotations(true);
		assertEquals(0, page.getAnnotations().size());
		Bitmap flat = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The square's old place at (21, 150) is now white, and the stamp's Rect 160..180 becomes
		// rows 20..40, so (178, 22) lies in its scaled corner.
		page.paintPage(new Canvas(flat));
		// (the square at its opacity, /CA 0.5, as painted before; the stamp's appearance, 10 units square, fills its Rect, 20 units square)
		assertArrayEquals(new int[] { Color.rgb(127, 255, 127), Color.rgb(127, 127, 255), Color.WHITE, Color.YELLOW, Color.BLUE },
				pixels(flat, 29, 150, 60, 150, 21, 150, 103, 83, 178, 22));
	}

	@Test
	public void aStampBuiltAnewIsSavedWithItsFontAndTheCopyShowsIt() throws Exception {
		COSArray annots = new COSArray();
		annot(annots, "Stamp", 20, 20, 180, 65, "C", new float[] { 0, 0, 1 });
		PDFDocument doc = open(annots, d -> {});
		Bitmap built = paint(doc.getPage(0).getAnnotations());
		// A temporary file, removed when the JVM exits.
		File copy = File.createTempFile("stamp", ".pdf");
		copy.deleteOnExit();
		doc.saveCopy(copy.getPath());
		// The copy is reopened from disk and painted the same way; sameAs compares the two bitmaps
		// pixel by pixel.
		List<BaseAnnotation2> saved = new PDFDocument(new FileInputStream(copy), null).getPage(0).getAnnotations();
		assertTrue(built.sameAs(paint(saved)));
		// its own resources hold its font, which the page's also have
		PDResources resources = PDAnnotation.createAnnotation(saved.get(0).getDictionary().getCOSObject()).getNormalAppearanceStream().getResources();
		assertEquals("Helvetica", resources.getFont(resources.getFontNames().iterator().next()).getName());
	}

	@Test
	public void anAnnotationAddedBeforeThePageIsReadIsListedOnce() throws Exception {
		COSArray annots = new COSArray();
		annot(annots, "Stamp", 20, 20, 180, 65);
		PDFPage page = open(annots, d -> {}).getPage(0);
		// The page's annotations have not been read yet when this one is added; two entries rather
		// than three means it is not counted twice.
		page.addAnnotation((PDFDictionary) PDFObject.wrap(annot(new COSArray(), "Square", 0, 0, 10, 10)));
		assertEquals(2, page.getAnnotations().size());
	}

	@Test
	public void malformedMissingAndOtherEntriesAndKinds() throws Exception {
		COSArray annots = new COSArray();
		PDOptionalContentGroup off = new PDOptionalContentGroup("off");
		COSDictionary ap = dict("N", new COSStream());
		// A colour of only two numbers, and a Border whose fourth item is the dash array [4 2]
		// with width 3.
		annot(annots, "Square", 0, 0, 10, 10, "C", new float[] { 1, 0 }, "Border", new COSBase[] { COSInteger.ZERO, COSInteger.ZERO, COSInteger.THREE, floats(4, 2) });
		// F 2 is the hidden flag; a dashed BS with no W is read as width 1.
		annot(annots, "Circle", 0, 0, 10, 10, "F", 2, "BS", dict("S", COSName.D), "IC", new float[] { 0 });
		annot(annots, "Ink", 0, 0, 10, 10, "OC", off.getCOSObject(), "InkList", new COSBase[] { floats(0, 5, 10, 5) }, "BS", dict("W", 10));
		annot(annots, "Line", 0, 0, 10, 10);
		annot(annots, "Popup", 0, 0, 10, 10);
		annot(annots, "Sound", 0, 0, 10, 10);
		annot(annots, "3D", 0, 0, 10, 10, "AP", ap);
		annot(annots, "Movie", 0, 0, 10, 10);
		annot(annots, "FreeText", 0, 0, 10, 10, "IT", COSName.getPDFName("FreeTextCallout"), "CL", new float[] { 0, 0, 5, 5 });
		// The intent is given in lower case, yet getIntent below still reports FreeTextTypewriter.
		annot(annots, "FreeText", 0, 0, 10, 10, "IT", COSName.getPDFName("freetexttypewriter"));
		annot(annots, "Squiggly", 0, 0, 10, 10, "QuadPoints", new float[] { 0, 5, 10, 5, 0, 5, 10, 5 });
		List<BaseAnnotation2> all = open(annots, d -> {
			PDOptionalContentProperties layers = new PDOptionalContentProperties();
			layers.addGroup(off);
			layers.setGroupEnabled(off, false);
			d.getDocumentCatalog().setOCProperties(layers);
		}).getPage(0).getAnnotations();
		// no Line without L, Popup without its parent, Sound, or unknown kind without an appearance
		List<String> kinds = new ArrayList<>();
		for (BaseAnnotation2 a : all) {
			kinds.add(a.getClass().getSimpleName());
		}
		assertEquals(List.of("SquareAnnotation", "CircleAnnotation", "InkAnnotation", "StampAnnotation", "CalloutAnnotation", "FreeTextTypewriter",
				"MarkupAnnotation"), kinds);
		// a colour of 2 numbers: opaque black and not visible; no F: no flags; a dashed Border's width
		assertEquals("ff000000 false 0 3.0 S", Integer.toHexString(all.get(0).getColor()) + " " + all.get(0).isVisible() + " " + all.get(0).getFlags()
				+ " " + all.get(0).getBorderWidth() + " " + all.get(0).getBorderStyle());
		assertEquals("1.0 D", all.get(1).getBorderWidth() + " " + all.get(1).getBorderStyle());
		assertEquals("FreeTextTypewriter", ((FreeTextBox) all.get(5)).getIntent());
		// hidden (F 2) and in a layer that is off: nothing painted
		Bitmap bitmap = paint(all.subList(1, 3));
		// Rect 0..10 in page units covers rows 190..200 of the bitmap, so (5, 195) lies inside
		// both annotations.
		assertEquals(Color.WHITE, bitmap.getPixel(5, 195));
		// a squiggle of no height is drawn as a line
		assertTrue(paint(all.subList(6, 7)).getPixel(5, 195) != Color.WHITE);
	}

	@Test
	public void actionsOfLinksAndTriggers() throws Exception {
		COSArray annots = new COSArray();
		COSStream script = new COSStream();
		try (java.io.OutputStream out = script.createOutputStream()) {
			out.write("app.alert(1)".getBytes());
		}
		// The chained actions in order: JavaScript from a stream, Launch with a file spec, GoToR
		// to page 2 of b.pdf, ResetForm, SubmitForm to a URL, and a GoTo to a name the document
		// lacks.
		COSArray next = array(dict("S", COSName.getPDFName("JavaScript"), "JS", script),
				dict("S", COSName.getPDFName("Launch"), "F", dict("UF", "a.pdf")), dict("S", COSName.getPDFName("GoToR"), "F", "b.pdf", "D", new COSBase[] { COSInteger.TWO, COSName.getPDFName("Fit") }),
				dict("S", COSName.getPDFName("ResetForm")), dict("S", COSName.getPDFName("SubmitForm"), "F", dict("F", "https://example.org/f")),
				dict("S", COSName.getPDFName("GoTo"), "D", "nowhere"));
		annot(annots, "Link", 0, 0, 10, 10, "A", dict("S", COSName.getPDFName("URI"), "URI", "https://example.org", "Next", next));
		annot(annots, "Link", 0, 0, 10, 10, "A", dict("S", COSName.getPDFName("GoTo"), "D", "target"), "AA", dict("U", dict("S", COSName.getPDFName("JavaScript"), "JS", "go()")));
		PDFDocument doc = open(annots, d -> {
			COSDictionary dests = new COSDictionary();
			// The named destination target points at this page with Fit, so the second link's GoTo
			// resolves.
			dests.setItem("target", array(d.getPage(0).getCOSObject(), COSName.getPDFName("Fit")));
			d.getDocumentCatalog().getCOSObject().setItem(COSName.DESTS, dests);
		});
		PDFPage page = doc.getPage(0);
		// The URI action and its Next chain come back as one flat list: 1 + 6 = 7 entries, minus
		// the GoTo to nowhere, gives the 6 checked below.
		List<Action> actions = page.getAnnotations().get(0).getActions(page);
		assertEquals("https://example.org app.alert(1) a.pdf b.pdf 2 ResetForm https://example.org/f", ((URLAction) actions.get(0)).getURL() + " "
				+ ((JSAction) actions.get(1)).getJavascript() + " " + ((LaunchAction) actions.get(2)).getFileName() + " " + ((GotoPageRemoteAction) actions.get(3)).getFileName()
				+ " " + ((GotoPageRemoteAction) actions.get(3)).getPageNumber() + " " + actions.get(4).getClass().getSimpleName() + " "
				+ ((SubmitFormAction) actions.get(5)).getURL());
		// the GoTo to a name the document lacks is left out
		assertEquals(6, actions.size());
		BaseAnnotation2 link = page.getAnnotations().get(1);
		assertEquals(page, ((GotoPageAction) link.getActions(page).get(0)).getPage());
		assertEquals("go()", ((JSAction) link.getTriggerActions().getMouseUpActions().get(0)).getJavascript());
		// The trigger dictionary has only U, so there are no mouse-down actions and the getter
		// gives null.
		assertEquals(null, link.getTriggerActions().getMouseDownActions());
		Vector found = new Vector();
		// ActionLoader fills the given Vector from the same A dictionary and is expected to return
		// true.
		assertTrue(ActionLoader.loadActions((PDFDictionary) page.getAnnotations().get(0).getDictionary().get("A"), found, null, null));
	}

	private static String numbers(PDFArray array) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < array.size(); i++) {
			// BigDecimal with trailing zeros stripped, in plain notation, prints 28.0 as 28 and
			// 38.5 as 38.5, so arrays compare as text such as [28 18 92 82].
			s.append(i == 0 ? "" : " ").append(new java.math.BigDecimal(PDFNumbers.toFloat(array.get(i))).stripTrailingZeros().toPlainString());
		}
		return s.append("]").toString();
	}

	private static Bitmap paint(List<BaseAnnotation2> annotations) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (BaseAnnotation2 a : annotations) {
			// Each annotation paints from its own top-left corner, so the canvas is moved to its
			// rectangle and restored afterwards, which keeps the translations from adding up.
			canvas.save();
			canvas.translate(a.getRectangle().left, a.getRectangle().top);
			a.paint(canvas, false);
			canvas.restore();
		}
		return bitmap;
	}

	private static int[] pixels(Bitmap bitmap, int... xy) {
		// The arguments are x, y pairs, giving one colour per pair in the same order.
		int[] colors = new int[xy.length / 2];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = bitmap.getPixel(xy[2 * i], xy[2 * i + 1]);
		}
		return colors;
	}

	/**
	 * Lets a test change the PDFBox document before it is saved, with checked exceptions allowed.
	 */
	interface Setup {
		void run(PDDocument doc) throws Exception;
	}

	static PDFDocument open(COSArray annots, Setup setup) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Try-with-resources closes the PDFBox document once it is saved; only its bytes are
		// reopened.
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(200, 200));
			doc.addPage(page);
			page.getCOSObject().setItem(COSName.ANNOTS, annots);
			setup.run(doc);
			doc.save(out);
		}
		// PDFDocument parses the saved bytes, so each test reads the annotations as a file on disk
		// would give them.
		return new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null);
	}

	static COSDictionary annot(COSArray annots, String subtype, float x1, float y1, float x2, float y2, Object... entries) {
		// The entries are set first, so Type, Subtype and Rect always override a same-named entry.
		// The dictionary is returned so callers can link it, as the text annotation does with its
		// Popup.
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
			// Values are read in key, value pairs: float[] becomes a float array, COSBase[] an
			// array, String a COSString rather than a name, Integer and Float become numbers, and
			// anything else is cast to COSBase. An odd count or any other type throws.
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
