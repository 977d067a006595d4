/*
 * Tests the viewer's content-side helpers against documents built with PDFBox. It covers font
 * resources in an AcroForm's default resources, optional content groups in the catalog, JavaScript
 * name trees and embedded file sizes. It also covers crop offsets per page rotation, graphics
 * state cloning, and the paint and matrix utilities. Most documents are saved and reloaded before
 * wrapping, through catalog, so the code under test sees indirect references as a real file would
 * hold them.
 */
package com.solvalio.android.pdfViewer.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdf.core.OptionalContent;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.util.GraphicsUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentResourcesTest {

	@Test
	public void fontResourcesFindAssignUniqueNamesAndCopy() throws Exception {
		PDDocument doc = new PDDocument();
		COSDictionary fonts = new COSDictionary();
		// Helv and F1 sit in the form's /DR /Font dictionary; Times hangs only on the catalog, so
		// it becomes an indirect object with no name in /DR yet.
		fonts.setItem("Helv", new PDType1Font(FontName.HELVETICA));
		fonts.setItem("F1", new PDType1Font(FontName.COURIER));
		PDAcroForm form = new PDAcroForm(doc);
		form.getCOSObject().setItem(COSName.DR, new COSDictionary());
		form.getCOSObject().getCOSDictionary(COSName.DR).setItem(COSName.FONT, fonts);
		doc.getDocumentCatalog().setAcroForm(form);
		doc.getDocumentCatalog().getCOSObject().setItem("Times", new PDType1Font(FontName.TIMES_ROMAN));
		PDFDictionary catalog = catalog(doc);
		PDFDictionary dr = (PDFDictionary) ((PDFDictionary) catalog.get("AcroForm")).get("DR");
		// Reads fonts from the /Font entry of the default resources, and new names get the prefix
		// F.
		FontResources res = new FontResources((PDFDictionary) dr.get("Font"), "Font", "F");

		// The lookup by key ignores case, as the lowercase helv finds Helv.
		PDFDictionary helv = (PDFDictionary) res.getResource("helv");
		assertEquals("Helvetica", helv.get("BaseFont").toString());
		// by key in any case, else by BaseFont
		assertEquals(helv, res.findFont("HELV"));
		assertEquals(helv, res.findFont("Helvetica"));
		assertNull(res.findFont("Symbol"));

		// F1 is taken, so the new font gets F2, and keeps it
		PDFReference times = (PDFReference) catalog.getRaw("Times");
		assertEquals("F2", res.assignName(times, dr));
		// The repeated call returns the name under which the font is already stored, so it adds no
		// F3.
		assertEquals("F2", res.assignName(times, dr));
		assertEquals(times.resolve(), res.findFont("Times-Roman"));
		// The entry is stored as the same reference, so /DR and the catalog share one font object.
		assertEquals(times, ((PDFDictionary) dr.get("Font")).getRaw("F2"));
		// a form without resources gets a /Font dictionary
		PDFDictionary bare = new PDFDictionary();
		// With no resources the numbering starts at X1, and the /Font dictionary is created inside
		// the given dictionary.
		assertEquals("X1", new FontResources(null, "Font", "X").generateName(times, bare, "X"));
		assertEquals(times, ((PDFDictionary) bare.get("Font")).getRaw("X1"));

		FontResources copy = new FontResources(null, "Font", "F");
		PDFDictionary target = new PDFDictionary();
		// Copying writes the source's fonts into the target's /Font dictionary under their names
		// and makes them findable through copy.
		copy.copyFrom(res, target);
		assertEquals(times, ((PDFDictionary) target.get("Font")).getRaw("F2"));
		assertEquals(helv, copy.findFont("Helvetica"));
		// Copying from null removes the target's /Font entry and empties copy's lookup.
		copy.copyFrom(null, target);
		assertNull(target.get("Font"));
		assertNull(copy.findFont("Helvetica"));
	}

	@Test
	public void optionalContentGroupsFromCatalog() throws Exception {
		PDDocument doc = new PDDocument();
		PDOptionalContentProperties props = new PDOptionalContentProperties();
		PDOptionalContentGroup[] g = new PDOptionalContentGroup[4];
		for (int i = 0; i < 4; i++) {
			props.addGroup(g[i] = new PDOptionalContentGroup("L" + i));
		}
		// Base state OFF with only L0 switched on gives the default states 1, 0, 0, 0.
		props.setBaseState(PDOptionalContentProperties.BaseState.OFF);
		props.setGroupEnabled(g[0], true);
		COSDictionary d = props.getCOSObject().getCOSDictionary(COSName.D);
		// Order [L0 [L1 L2] (Label) L3]: a nested array with or without a label first
		COSArray order = new COSArray();
		order.add(g[0]);
		order.add(array(g[1].getCOSObject(), g[2].getCOSObject()));
		order.add(array(new COSString("Label"), g[3].getCOSObject()));
		d.setItem(COSName.ORDER, order);
		// One radio button group holding L2 and L3.
		d.setItem("RBGroups", array(array(g[2].getCOSObject(), g[3].getCOSObject())));
		doc.getDocumentCatalog().setOCProperties(props);

		OptionalContentManager manager = new OptionalContentManager();
		// Groups come back in /OCGs order, whatever their nesting in /Order.
		Vector groups = manager.readProperties(catalog(doc));
		assertEquals(4, groups.size());
		for (int i = 0; i < 4; i++) {
			OptionalContent group = (OptionalContent) groups.get(i);
			assertEquals("L" + i, group.getName());
			assertEquals(i == 0 ? 1 : 0, group.getDefaultState());
		}
		OptionalContent l2 = (OptionalContent) groups.get(2);
		// Both members of the radio group hold the very same list, in /RBGroups order; L1 belongs
		// to no radio group, so it has none.
		assertSame(l2.getRadioGroup(), ((OptionalContent) groups.get(3)).getRadioGroup());
		assertEquals(Arrays.asList(l2, groups.get(3)), l2.getRadioGroup());
		assertNull(((OptionalContent) groups.get(1)).getRadioGroup());

		// BaseState ON with L1 in OFF
		props.setBaseState(PDOptionalContentProperties.BaseState.ON);
		// The /ON array from the first round is emptied, so BaseState and /OFF decide the states:
		// every group is on except L1.
		d.setItem(COSName.ON, new COSArray());
		props.setGroupEnabled(g[1], false);
		// The catalog is saved and reloaded again to pick up the changes, and a fresh manager
		// reads it.
		PDFDictionary catalog = catalog(doc);
		manager = new OptionalContentManager();
		groups = manager.readProperties(catalog);
		int[] states = new int[4];
		for (int i = 0; i < 4; i++) {
			states[i] = ((OptionalContent) groups.get(i)).getDefaultState();
		}
		assertArrayEquals(new int[] {1, 0, 1, 1}, states);
		PDFDictionary ocgL2 = (PDFDictionary) ((PDFArray) ((PDFDictionary) catalog.get("OCProperties")).get("OCGs")).get(2);
		// Asking for a group dictionary that was already read returns the group object created for
		// it, not a new one.
		assertSame(groups.get(2), manager.getOrCreateGroup(ocgL2));
		// A catalog without /OCProperties yields an empty list.
		assertTrue(new OptionalContentManager().readProperties(new PDFDictionary()).isEmpty());
	}

	@Test
	public void javaScriptNamesEmbeddedFileNamesAndSizes() throws Exception {
		COSStream script = new COSStream();
		// The script stream is Flate-compressed, so reading it must decode the stream; the plain
		// string action needs no decoding.
		try (OutputStream out = script.createOutputStream(COSName.FLATE_DECODE)) {
			out.write("function f() {}".getBytes("ISO-8859-1"));
		}
		PDActionJavaScript fromStream = new PDActionJavaScript();
		fromStream.getCOSObject().setItem(COSName.JS, script);
		COSDictionary noScript = new COSDictionary();
		COSDictionary tree = new COSDictionary();
		// A /Names array of key-value pairs; the none entry is a dictionary without /JS.
		tree.setItem(COSName.NAMES, array(new COSString("init"), new PDActionJavaScript("app.alert(1)").getCOSObject(),
				new COSString("lib"), fromStream.getCOSObject(), new COSString("none"), noScript));

		Hashtable actions = new JavaScriptNames((PDFDictionary) PDFObject.wrap(tree)).getActions();
		// Only init and lib become actions; none has no script, so it is left out.
		assertEquals(2, actions.size());
		assertEquals("app.alert(1)", ((JSAction) actions.get("init")).getJavascript());
		assertEquals("function f() {}", ((JSAction) actions.get("lib")).getJavascript());
		// the same names in a kid of the tree's root
		COSDictionary root = new COSDictionary();
		root.setItem(COSName.KIDS, array(tree));
		// This root holds no /Names, only /Kids, and the kid's pairs are still collected.
		assertEquals(2, new JavaScriptNames((PDFDictionary) PDFObject.wrap(root)).getActions().size());

		PDDocument doc = new PDDocument();
		PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream("hello".getBytes("ISO-8859-1")));
		// Read before setSize, the stream has no size yet, so the size reads as −1, the same as
		// for a null stream.
		SizeParams unsized = new SizeParams((PDFStream) PDFObject.wrap(file.getCOSObject()));
		file.setSize(5);
		SizeParams sized = new SizeParams((PDFStream) PDFObject.wrap(file.getCOSObject()));
		assertEquals(-1, unsized.getSize());
		assertEquals(5, sized.getSize());
		assertEquals(-1, new SizeParams(null).getSize());
		// The given name is shown as it is; a null name shows as Unknown.
		assertEquals("hello.txt", new NamedEmbeddedFile("hello.txt", sized).toString());
		assertEquals("Unknown", new NamedEmbeddedFile(null, sized).toString());
	}

	@Test
	public void cropOffsetFollowsPageRotation() throws Exception {
		PDDocument doc = new PDDocument();
		// Four pages with the same crop box, rotated 0, 90, 180 and 270 in that page order.
		for (int rotation = 0; rotation < 360; rotation += 90) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			// crop box [10 20 210 320]
			page.setCropBox(new PDRectangle(10, 20, 200, 300));
			page.setRotation(rotation);
			doc.addPage(page);
		}
		// Saved and reopened through the viewer's own document class.
		PDFDocument pdf = new PDFDocument(new ByteArrayInputStream(save(doc)), null);
		// left 0 takes the third value (100), else the second (50)
		int[] expected = {320 - 100, 100 - 10, 100 - 20, 210 - 100};
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], new CropOffset(pdf.getPage(i), new double[] {0, 50, 100, 0}).getRotatedOffset());
		}
		// At rotation 0 this gives 320 − 50 = 270.
		assertEquals(320 - 50, new CropOffset(pdf.getPage(0), new double[] {5, 50, 100, 0}).getRotatedOffset());
	}

	@Test
	public void graphicsStateCloneCopiesTheTextState() {
		GraphicsState state = new GraphicsState();
		state.charSpacing = 1;
		state.wordSpacing = 2;
		state.horizontalScale = 100;
		state.leading = 12;
		// The clone is a separate object carrying the four text-state values, and its matrix is
		// the identity: scale 1, no translation.
		GraphicsState copy = (GraphicsState) state.clone();
		assertTrue(copy != state);
		assertArrayEquals(new double[] {1, 2, 100, 12, 1, 0, 0}, new double[] {copy.charSpacing, copy.wordSpacing,
				copy.horizontalScale, copy.leading, copy.getScaleX(), copy.getTranslateX(), copy.getTranslateY()}, 0);
	}

	@Test
	public void strokeAndDashPaintsAndMatrixArrays() throws Exception {
		Paint stroke = GraphicsUtils.createStrokePaint(2);
		// Only the width is passed; the rest are createStrokePaint's defaults: miter limit 10,
		// butt caps, miter joins and stroke style.
		assertEquals(2, stroke.getStrokeWidth(), 0);
		assertEquals(10, stroke.getStrokeMiter(), 0);
		assertEquals(Paint.Style.STROKE, stroke.getStyle());
		assertEquals(Paint.Cap.BUTT, stroke.getStrokeCap());
		assertEquals(Paint.Join.MITER, stroke.getStrokeJoin());
		Paint dashed = GraphicsUtils.createDashedPaint(1, Paint.Cap.ROUND, Paint.Join.BEVEL, new float[] {3, 1}, 0);
		// An even-length dash array becomes a DashPathEffect on the paint.
		assertTrue(dashed.getPathEffect() instanceof DashPathEffect);
		assertEquals(Paint.Join.BEVEL, dashed.getStrokeJoin());
		// an odd-length or missing dash array strokes solid
		assertNull(GraphicsUtils.createDashedPaint(1, Paint.Cap.ROUND, Paint.Join.BEVEL, new float[] {3}, 0).getPathEffect());
		assertTrue(GraphicsUtils.createDashedStrokePaint(1, new float[] {2, 2}).getPathEffect() instanceof DashPathEffect);
		assertNull(GraphicsUtils.createDashedStrokePaint(1, null).getPathEffect());

		// [2 0 0 3 5 7] -> Matrix -> array -> Matrix
		Matrix m = new Matrix();
		// toMatrixArray lays out PDF's six values [a b c d e f] as Android's nine-value matrix, so
		// (1, 1) maps to (2·1 + 5, 3·1 + 7) = (7, 10).
		m.setValues(GraphicsUtils.toMatrixArray(2, 0, 0, 3, 5, 7));
		float[] point = {1, 1};
		m.mapPoints(point);
		assertArrayEquals(new float[] {7, 10}, point, 0);
		PDFArray ar = new PDFArray();
		GraphicsUtils.appendMatrix(ar, m);
		// appendMatrix writes the six PDF values into the array, and readValues reads them back in
		// the same order.
		float[] values = GraphicsUtils.readValues(ar);
		assertArrayEquals(new float[] {2, 0, 0, 3, 5, 7}, values, 0);
		Matrix back = new Matrix();
		back.setValues(GraphicsUtils.toMatrixArray(values[0], values[1], values[2], values[3], values[4], values[5]));
		// Rebuilding from the values read back gives an equal matrix, so the round trip loses
		// nothing for these values.
		assertEquals(m, back);
		PDFArray one = new PDFArray();
		one.add(new PDFNumber(3));
		// A one-number array reads as two equal values, 3 and 3.
		assertArrayEquals(new float[] {3, 3}, GraphicsUtils.readValues(one), 0);
	}

	/**
	 * Builds a COSArray of the items in their order.
	 */
	private static COSArray array(COSBase... items) {
		COSArray array = new COSArray();
		for (COSBase item : items) {
			array.add(item);
		}
		return array;
	}

	/**
	 * The document as bytes, so it can be reloaded by PDFBox or by the viewer's own reader.
	 */
	private static byte[] save(PDDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		return out.toByteArray();
	}

	/**
	 * The catalog of the document as saved and read back, so that its objects are indirect.
	 */
	private static PDFDictionary catalog(PDDocument doc) throws Exception {
		return (PDFDictionary) PDFObject.wrap(Loader.loadPDF(save(doc)).getDocumentCatalog().getCOSObject());
	}
}
