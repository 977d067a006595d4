/*
 * Builds a small AcroForm with PDFBox, opens it with the library and paints each field's first or
 * second widget into a bitmap sized to its /Rect. The assertions then probe single pixels or count
 * dark pixels in a region. The form has text, read-only text, check box, radio, push button,
 * combo, list and signature fields. The check box and radio fields carry their own on/off
 * appearance streams, and the test flips them by setting field values. The library-wide highlight
 * hint is reset before and after the test because it changes how every widget paints.
 */
package com.solvalio.android.pdf.annotations.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdfProcess.PDFDocument;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormWidgetTest {
	/**
	 * Grey of 128 matches a /BG of 0.5, since 0.5 times 255 is 127.5 and rounds to 128.
	 */
	private static final int YELLOW = Color.YELLOW, BLUE = Color.BLUE, GREY = Color.rgb(128, 128, 128);

	// the hint is one for the whole library: a viewer opened by another test may have turned it on
	@Before
	@After
	public void hintOff() {
		PDFRenderHints.setHighlightFields(false);
	}

	@Test
	public void widgetsDrawTheirFieldsStatesAndHighlights() throws Exception {
		// The form is saved to bytes and read back, so the library parses the form exactly as
		// written.
		Hashtable fields = new PDFDocument(new ByteArrayInputStream(formPdf()), null).getFields();
		WidgetAnnotation name = widget(fields, "name", 0);
		WidgetAnnotation agree = widget(fields, "agree", 0);
		WidgetAnnotation pickA = widget(fields, "pick", 0);
		WidgetAnnotation pickB = widget(fields, "pick", 1);
		WidgetAnnotation go = widget(fields, "go", 0);
		WidgetAnnotation fruit = widget(fields, "fruit", 0);
		WidgetAnnotation basket = widget(fields, "basket", 0);
		WidgetAnnotation sig = widget(fields, "sig", 0);
		assertTrue(name instanceof ButtonWidget && agree instanceof TextWidget && pickA instanceof ListWidget
				&& go instanceof RadioWidget && fruit instanceof ComboBoxWidget && basket instanceof SignatureWidget
				&& sig instanceof PushButtonWidget);

		// a text field: border, background and its text at the size that fits (0.75 of 20)
		assertEquals("/Helv 15.0 Tf 0 g", name.getDefaultAppearance());
		Bitmap text = draw(name);
		// Column 0 is the border stroke, drawn in the /BC colour (0 0 1).
		assertEquals(BLUE, text.getPixel(0, 10));
		// Row 1 lies just inside the border, on the /BG fill (1 1 0).
		assertEquals(YELLOW, text.getPixel(50, 1));
		assertTrue(dark(text, 2, 2, 40, 18) > 20);
		// a push button's caption on its background; a combo box's choice; a list box's chosen
		// option on its band; a signature field's background
		Bitmap button = draw(go);
		assertEquals(GREY, button.getPixel(2, 2));
		assertTrue(dark(button, 20, 2, 40, 18) > 20);
		assertTrue(dark(draw(fruit), 2, 2, 40, 18) > 20);
		Bitmap list = draw(basket);
		// The draw bitmap starts transparent, so 0 here means the list painted no background at
		// its top right.
		assertEquals(0, list.getPixel(90, 8));
		// Row 24 falls on the second option, "pear", which is the value and so is drawn on the
		// selection band.
		assertEquals(Color.rgb(153, 191, 230), list.getPixel(90, 24));
		assertEquals(Color.RED, draw(sig).getPixel(5, 5));
		// a /DA that names no font: the text in the default font
		assertTrue(dark(draw(widget(fields, "plain", 0)), 2, 2, 40, 18) > 20);

		// check box and radio buttons in their on/off states, as their values change
		assertEquals(0, draw(agree).getPixel(10, 10));
		((AbstractFormField) fields.get("agree")).setValue("Yes");
		assertEquals(Color.BLACK, draw(agree).getPixel(10, 10));
		assertEquals("Yes", agree.getAppearanceState());
		// The radio field's /V is "a", so the first kid shows its black square and the second
		// shows Off.
		assertEquals(Color.BLACK, draw(pickA).getPixel(10, 10));
		assertEquals(0, draw(pickB).getPixel(10, 10));
		((AbstractFormField) fields.get("pick")).setValue("b");
		assertEquals(0, draw(pickA).getPixel(10, 10));
		assertEquals(Color.BLACK, draw(pickB).getPixel(10, 10));

		// with the hint on, editable fields are tinted and required ones framed in red
		PDFRenderHints.setHighlightFields(true);
		Bitmap highlighted = draw(name);
		// Ff 2 marks "name" as required: the yellow fill takes the highlight tint, and the border
		// turns red.
		assertEquals(Color.rgb(205, 213, 0), highlighted.getPixel(50, 10));
		assertEquals(Color.RED, highlighted.getPixel(0, 10));
		// Ff 1 makes "locked" read-only, so it is not tinted and keeps its plain grey background.
		assertEquals(GREY, draw(widget(fields, "locked", 0)).getPixel(2, 2));
	}

	/**
	 * Returns widget i of the named field; fields with kids keep their widgets in /Kids order.
	 */
	private static WidgetAnnotation widget(Hashtable fields, String name, int i) {
		return (WidgetAnnotation) ((AbstractFormField) fields.get(name)).getWidgets().get(i);
	}

	/**
	 * The bitmap is never filled, so any pixel the widget does not paint stays 0 (transparent
	 * black).
	 */
	private static Bitmap draw(WidgetAnnotation widget) {
		Bitmap bitmap = Bitmap.createBitmap((int) widget.getRectangle().width(), (int) widget.getRectangle().height(), Bitmap.Config.ARGB_8888);
		widget.paint(new Canvas(bitmap), false);
		return bitmap;
	}

	private static int dark(Bitmap b, int left, int top, int right, int bottom) {
		int n = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				// The alpha test keeps untouched transparent pixels, whose red is also 0, from
				// being counted as dark.
				n += Color.red(b.getPixel(x, y)) < 100 && Color.alpha(b.getPixel(x, y)) > 0 ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * Builds the form page: fields with a width are merged field-and-widget dictionaries, and the
	 * radio parent gets two widget kids instead.
	 */
	private static byte[] formPdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			COSArray fields = new COSArray();
			COSDictionary name = field(fields, "name", "Tx", 0, 100, 20);
			name.setString(COSName.V, "Hi");
			name.setInt(COSName.FF, 2);
			name.setItem(COSName.MK, mk("BG", color(1, 1, 0), "BC", color(0, 0, 1)));
			COSDictionary locked = field(fields, "locked", "Tx", 0, 100, 20);
			locked.setInt(COSName.FF, 1);
			locked.setItem(COSName.MK, mk("BG", color(0.5f, 0.5f, 0.5f)));

			COSDictionary agree = field(fields, "agree", "Btn", 0, 20, 20);
			agree.setName(COSName.V, "Off");
			agree.setItem(COSName.AP, states("Yes"));
			// Ff 0x8000 is the PDF radio flag; with width 0 the parent has no widget of its own.
			COSDictionary pick = field(fields, "pick", "Btn", 0x8000, 0, 0);
			pick.setName(COSName.V, "a");
			COSArray kids = new COSArray();
			for (String state : new String[] { "a", "b" }) {
				COSDictionary kid = widget(20, 20);
				kid.setItem(COSName.AP, states(state));
				kid.setItem(COSName.PARENT, pick);
				kids.add(kid);
			}
			pick.setItem(COSName.KIDS, kids);
			// Ff 0x10000 is the push-button flag, and /MK /CA gives its caption.
			COSDictionary go = field(fields, "go", "Btn", 0x10000, 60, 20);
			go.setItem(COSName.MK, mk("CA", new COSString("Go"), "BG", color(0.5f, 0.5f, 0.5f)));

			COSArray options = new COSArray();
			for (String option : new String[] { "apple", "pear", "fig" }) {
				options.add(new COSString(option));
			}
			// Ff 0x20000 is the combo flag; "basket" has no flag and so is a list box.
			COSDictionary fruit = field(fields, "fruit", "Ch", 0x20000, 100, 20);
			fruit.setItem(COSName.OPT, options);
			fruit.setString(COSName.V, "pear");
			COSDictionary basket = field(fields, "basket", "Ch", 0, 100, 60);
			basket.setItem(COSName.OPT, options);
			basket.setString(COSName.V, "pear");
			basket.setString(COSName.DA, "/Helv 12 Tf 0 g");
			COSDictionary plain = field(fields, "plain", "Tx", 0, 100, 20);
			plain.setString(COSName.V, "Hi");
			// A /DA with a colour but no Tf, so the font must come from elsewhere.
			plain.setString(COSName.DA, "0 0 1 rg");
			field(fields, "sig", "Sig", 0, 40, 20).setItem(COSName.MK, mk("BG", color(1, 0, 0)));

			COSDictionary acroForm = new COSDictionary();
			acroForm.setItem(COSName.FIELDS, fields);
			// A Tf size of 0 asks for auto-sizing, which is what gives "name" its 15-point text.
			acroForm.setString(COSName.DA, "/Helv 0 Tf 0 g");
			PDResources dr = new PDResources();
			// /DR maps /Helv to Helvetica so the font name in /DA can be resolved.
			dr.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			acroForm.setItem(COSName.DR, dr);
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, acroForm);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static COSDictionary field(COSArray fields, String name, String type, int flags, float w, float h) {
		// With a positive width the field dictionary doubles as its widget; otherwise it is a bare
		// parent.
		COSDictionary d = w > 0 ? widget(w, h) : new COSDictionary();
		d.setString(COSName.T, name);
		d.setName(COSName.FT, type);
		if (flags != 0) {
			d.setInt(COSName.FF, flags);
		}
		fields.add(d);
		return d;
	}

	private static COSDictionary widget(float w, float h) {
		COSDictionary d = new COSDictionary();
		d.setName(COSName.SUBTYPE, "Widget");
		// Every widget is placed at (100, 100), but only the width and height matter to the
		// bitmaps.
		d.setItem(COSName.RECT, new PDRectangle(100, 100, w, h).getCOSArray());
		return d;
	}

	/**
	 * Takes alternating key and value arguments; an odd count fails on the missing value.
	 */
	private static COSDictionary mk(Object... entries) {
		COSDictionary d = new COSDictionary();
		for (int i = 0; i < entries.length; i += 2) {
			d.setItem((String) entries[i], (COSBase) entries[i + 1]);
		}
		return d;
	}

	/**
	 * Three components make an RGB array as used by /BG and /BC.
	 */
	private static COSArray color(float... c) {
		COSArray a = new COSArray();
		for (float v : c) {
			a.add(new COSFloat(v));
		}
		return a;
	}

	// a normal appearance with the on state, a black square, and Off, nothing
	private static COSDictionary states(String on) throws Exception {
		COSDictionary normal = new COSDictionary();
		normal.setItem(on, form("0 g 0 0 20 20 re f"));
		normal.setItem("Off", form(""));
		COSDictionary ap = new COSDictionary();
		ap.setItem(COSName.N, normal);
		return ap;
	}

	/**
	 * A form XObject with a 20 by 20 /BBox; an empty content string gives an appearance that
	 * paints nothing.
	 */
	private static COSStream form(String content) throws Exception {
		COSStream s = new COSStream();
		s.setName(COSName.SUBTYPE, "Form");
		s.setItem(COSName.BBOX, new PDRectangle(20, 20).getCOSArray());
		try (OutputStream out = s.createOutputStream()) {
			out.write(content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return s;
	}
}
