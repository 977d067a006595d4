/*
 * Builds form PDFs in memory with PDFBox, reopens them through PDFDocument and checks the app's
 * field tree against them. The first test walks one document through name and attribute
 * inheritance, set and reset, calculation order, FDF and XFDF round trips and XFA binding. Each of
 * those steps relies on the values left by the steps before it. The second test saves malformed
 * fields to see which are dropped, then checks /DA parsing and the data of a new signature field.
 * The static helpers text, js, stream and array build the COS objects and are also used by
 * FormScriptsTest; the tests share no state.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.XmlNode;

@RunWith(RobolectricTestRunner.class)
public class FormFieldTreeTest {
	/**
	 * The steps run in a fixed order. The FDF export expects first's /DV after the reset and
	 * last's value from the setValue that follows it. The XFDF step then starts from the value the
	 * FDF import left.
	 */
	@Test
	public void fieldTreeInheritsNamesSetsResetsCalculatesExportsImportsAndBindsXfa() throws Exception {
		PDFDocument doc = new PDFDocument(new ByteArrayInputStream(formPdf()), null);
		FormContext form = doc.getAcroForm();
		Hashtable fields = doc.getFields();
		AbstractFormField person = (AbstractFormField) fields.get("person");
		AbstractFormField first = (AbstractFormField) fields.get("person.name.first");
		TextField2 last = (TextField2) fields.get("person.name.last");

		// kids, inherited flags, alignment and appearance, full names and dotted lookup
		assertTrue(person instanceof FieldContainer && first instanceof TextField2);
		// Ten entries: person, person.name, person.name.first, person.name.last, a, b, t1, t2,
		// form1[0] and form1[0].name[0]. Containers are keyed by their full dotted names beside
		// the terminal fields.
		assertEquals(10, fields.size());
		// findKid takes a path relative to person, not a full name.
		assertSame(first, person.findKid("name.first"));
		assertEquals("person.name.first", AbstractFormField.buildFieldName(first.getDictionary()));
		// Required comes from /Ff 2 on person, two levels up, since first sets no /Ff of its own.
		assertTrue(first.isRequired());
		assertEquals(0, first.getHorzTextAlign());
		// Size 9 and blue come from person's /DA "/Helv 9 Tf 0 0 1 rg", which takes the place of
		// the form-level /DA with its size 0.
		assertEquals(9, first.getFieldInfo().getFontSize(), 0);
		assertEquals(Color.BLUE, first.getFieldInfo().getColor());
		// One widget, since text() merges each field with its widget in a single dictionary.
		assertEquals(1, first.getWidgets().size());
		// XFA data bound to form1[0].name[0]
		TextField2 xfaName = (TextField2) fields.get("form1[0].name[0]");
		// name[0] has no /V, so Xavier can only come from the XFA datasets under form1/name.
		assertEquals("Xavier", xfaName.getValue());

		// values set and reset
		first.setValue("Bob");
		assertEquals("Bob", ((TextField2) first).getValue());
		// setValue writes /V into the field dictionary as well as changing the value the field
		// reports.
		assertEquals("Bob", first.getDictionary().getString("V"));
		form.resetFields();
		// resetFields puts back /DV where there is one; last has no /DV, so its value becomes
		// null.
		assertEquals("Nobody", ((TextField2) first).getValue());
		assertNull(last.getValue());
		last.setValue("Lee");

		// t1 = a * 2, then t2 = t1 + 1, in the form's calculation order
		((AbstractFormField) fields.get("a")).setValue("4");
		// Setting a to 4 runs the /CO scripts in order: t1 = 4 × 2 = 8, then t2 = 8 + 1 = 9. t2
		// reads t1, so t1 must be calculated first for this to hold.
		assertEquals("8", ((TextField2) fields.get("t1")).getValue());
		assertEquals("9", ((TextField2) fields.get("t2")).getValue());

		// FDF out, a value changed, back in
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PDFWriter writer = new PDFWriter(out);
		// A minimal FDF envelope around person's entry: one object whose /FDF /Fields array holds
		// it, and a trailer whose /Root points there, which is enough for Loader.loadFDF in
		// fdfField.
		writer.write("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ <<\n");
		person.writeFdf(writer);
		writer.write(">> ] >> >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
		String fdf = out.toString("ISO-8859-1");
		// The nesting person > name > first, last shows that writeFdf emits partial /T names under
		// /Kids. The values are first's /DV, restored by the reset, and last's Lee.
		assertTrue(fdf, fdf.contains("/T (person)\n/Kids [\n<<\n/T (name)\n/Kids [\n<<\n/T (first)\n/V (Nobody)\n>>\n<<\n/T (last)\n/V (Lee)"));
		// Only Lee is changed in the text, so the import must set last to Li and leave first as it
		// is.
		person.importFdf(fdfField(fdf.replace("(Lee)", "(Li)")));
		assertEquals("Li", last.getValue());
		// a field with scripts takes an FDF value too
		((AbstractFormField) fields.get("t2")).importFdf(fdfField("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (t2) /V (12) >> ] >> >>\n"
				+ "endobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"));
		// t2 carries a calculate script in /AA, yet the imported 12 stays as its value.
		assertEquals("12", ((TextField2) fields.get("t2")).getValue());

		// XFDF out, a value changed, back in
		XmlNode root = new XmlNode("fields");
		// writeXfdf nests one field element per level of the tree under the given node.
		person.writeXfdf(root);
		// person > name > its second kid, which is last.
		XmlNode lastNode = root.getChild("field").getChild("field").getChildAt(1);
		assertEquals("last", lastNode.getAttribute("name"));
		lastNode.getChild("value").setText("Lo");
		// importData gets the person element, not the fields root, matching the level at which
		// writeXfdf was called.
		person.importData(root.getChild("field"));
		assertEquals("Lo", last.getValue());

		// an FDF import written back to the XFA data
		AbstractFormField form1 = (AbstractFormField) fields.get("form1[0]");
		// Importing into form1[0] sets name[0], and the change also reaches the XFA data node
		// form1/name that the field lookup resolves.
		form1.importFdf(fdfField("%FDF-1.2\n1 0 obj\n<< /FDF << /Fields [ << /T (form1[0]) /Kids [ << /T (name[0]) /V (Yves) >> ] >> ] >> >>\n"
				+ "endobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"));
		assertEquals("Yves", xfaName.getValue());
		assertEquals("Yves", form.getFieldLookup().forName("form1[0]").getResultNode().getChild("name").getText());
	}

	/**
	 * Each bad case sits at a different level: bad has an unknown /FT at the top, none has neither
	 * /FT nor /Kids, and y has an unknown /FT among group's kids.
	 */
	@Test
	public void brokenFieldsAreSkippedValuesJoinAndSignatureDataRoundTrips() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			COSArray annots = new COSArray();
			COSDictionary bad = text("bad", null, annots);
			bad.setName(COSName.FT, "Foo");
			// none is built by hand, so it has no widget entries and is not added to the page's
			// annots.
			COSDictionary none = new COSDictionary();
			none.setString(COSName.T, "none");
			COSDictionary y = text("y", null, annots);
			y.setName(COSName.FT, "Foo");
			COSDictionary acroForm = new COSDictionary();
			acroForm.setItem(COSName.FIELDS, array(bad, none, parent("group", text("x", "1 2", annots), y, text("z", "3", annots))));
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, acroForm);
			doc.save(pdf);
		}
		PDFDocument doc = new PDFDocument(new ByteArrayInputStream(pdf.toByteArray()), null);

		// an unknown type is skipped, at the top or among kids, and a field with neither type nor
		// kids is dropped; the others load, and their values join as a form submits them
		assertEquals(3, doc.getFields().size());
		// Three fields: group, group.x and group.z; bad, none and y are absent.
		AbstractFormField group = (AbstractFormField) doc.getFields().get("group");
		assertEquals(2, group.getKids().size());
		StringBuffer values = new StringBuffer();
		group.appendValue(values, true);
		// Full names join their values with & as name=value, and the space in "1 2" becomes +.
		assertEquals("group.x=1+2&group.z=3", values.toString());

		// /DA grey and CMYK colours; no /DA, not parsed; a blank one, parsed
		PDFDictionary dict = new PDFDictionary();
		dict.put("DA", new PDFString("0.5 g /Helv 10 Tf"));
		FieldInfo grey = new FieldInfo(dict, null, null, null);
		// Grey 0.5 scales to 0.5 × 255 = 127.5, which becomes 128 on each channel.
		assertEquals(Color.rgb(128, 128, 128), grey.getColor());
		// The font name is given without its leading slash.
		assertEquals("Helv", grey.getFontName());
		assertEquals(10, grey.getFontSize(), 0);
		dict.put("DA", new PDFString("/Helv 10 Tf 0 0 0 1 k"));
		// CMYK 0 0 0 1 is full black.
		assertEquals(Color.BLACK, new FieldInfo(dict, null, null, null).getColor());
		// With no /DA there is nothing to parse; a blank /DA still counts as parsed though it sets
		// nothing.
		assertTrue(!new FieldInfo(new PDFDictionary(), null, null, null).isParsed());
		dict.put("DA", new PDFString(" "));
		assertTrue(new FieldInfo(dict, null, null, null).isParsed());

		// a new signature field on a turned page; its data restored from XFDF (the reason into the
		// reason, not the location) and written to FDF
		SignatureFormField sig = SignatureFormField.createSignature(doc.getAcroForm(), null, "sig", new RectF(10, 20, 110, 60), 800, 90);
		PDFArray rect = (PDFArray) sig.getDictionary().get("Rect");
		// The y values are flipped against the fifth argument, 800: 800 − 60 = 740 and 800 − 20 =
		// 780.
		assertEquals(740, PDFNumbers.toFloat(rect.get(1)), 0);
		assertEquals(780, PDFNumbers.toFloat(rect.get(3)), 0);
		// The rotation argument, 90, is stored as /MK /R.
		assertEquals(90, PDFNumbers.toInt(((PDFDictionary) sig.getDictionary().get("MK")).get("R")));
		XmlNode data = new XmlNode("field");
		data.setAttribute("signLocation", "Here");
		data.setAttribute("signReason", "Because");
		data.setAttribute("contents", "0aFF");
		// applyData reads the signLocation, signReason and contents attributes into the signature.
		sig.applyData(data);
		assertEquals("Here", sig.getSignLocation());
		assertEquals("Because", sig.getSignReason());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sig.writeFdfValue(new PDFWriter(out));
		// The hex contents "0aFF" come back uppercased as <0AFF> inside a /Type /Sig value
		// dictionary.
		assertEquals("/V <<\n/Type /Sig\n/Location (Here)\n/Reason (Because)\n/Contents <0AFF>\n>>\n", out.toString("ISO-8859-1"));
		XmlNode export = new XmlNode("field");
		sig.writeXfdfValue(export);
		assertEquals("0AFF", export.getAttribute("contents"));
	}

	private static PDFDictionary fdfField(String fdf) throws Exception {
		// ISO-8859-1 maps each char of the FDF text to one byte. The chain takes the /FDF
		// dictionary from the parsed catalog.
		COSDictionary fdfDict = Loader.loadFDF(new ByteArrayInputStream(fdf.getBytes(StandardCharsets.ISO_8859_1))).getCatalog().getFDF().getCOSObject();
		// Only the first entry of /Fields is returned, wrapped as the app's PDFDictionary.
		return (PDFDictionary) PDFObject.wrap(fdfDict.getCOSArray(COSName.FIELDS).getObject(0));
	}

	private static byte[] formPdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			COSArray annots = new COSArray();
			// Widgets are listed on the page, and text() appends each new one to this same array.
			page.getCOSObject().setItem(COSName.ANNOTS, annots);

			COSDictionary first = text("first", "Ann", annots);
			first.setString(COSName.DV, "Nobody");
			COSDictionary person = parent("person", parent("name", first, text("last", "Lee", annots)));
			// /Ff, /Q and /DA on person are not repeated on its descendants, so the assertions on
			// first can only pass through inheritance.
			person.setInt(COSName.FF, 2);
			person.setInt(COSName.Q, 1);
			person.setString(COSName.DA, "/Helv 9 Tf 0 0 1 rg");
			COSDictionary t1 = text("t1", null, annots);
			t1.setItem(COSName.AA, calculate("event.value = this.getField('a').value * 2"));
			COSDictionary t2 = text("t2", null, annots);
			t2.setItem(COSName.AA, calculate("event.value = this.getField('t1').value + 1"));

			COSDictionary acroForm = new COSDictionary();
			acroForm.setItem(COSName.FIELDS, array(person, text("a", "2", annots), text("b", "3", annots), t1, t2,
					parent("form1[0]", text("name[0]", null, annots))));
			// /CO lists t1 before t2, the order the calculations must run in.
			acroForm.setItem(COSName.CO, array(t1, t2));
			// The form-level /DA uses size 0, which person's own /DA overrides.
			acroForm.setString(COSName.DA, "/Helv 0 Tf 0 g");
			PDResources dr = new PDResources();
			// Gives /Helv in the /DA strings a font in the form's resources.
			dr.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			acroForm.setItem(COSName.DR, dr);
			// The XFA array alternates a packet name and its stream. Taken in order, the streams
			// make one xdp document whose template has subform form1 with field name, and whose
			// datasets hold Xavier under form1/name.
			acroForm.setItem(COSName.XFA, array(new COSString("preamble"), stream("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"),
					new COSString("template"), stream("<template><subform name=\"form1\"><field name=\"name\"/></subform></template>"),
					new COSString("datasets"), stream("<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
							+ "<form1><name>Xavier</name></form1></xfa:data></xfa:datasets>"),
					new COSString("postamble"), stream("</xdp:xdp>")));
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, acroForm);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	// a text field and its widget in one dictionary
	static COSDictionary text(String name, String value, COSArray annots) {
		COSDictionary d = new COSDictionary();
		d.setString(COSName.T, name);
		d.setName(COSName.FT, "Tx");
		d.setName(COSName.SUBTYPE, "Widget");
		// Rects stack 30 units apart by the widget count so far: the third widget (annots size 2)
		// gets y = 10 + 60 = 70, and is 100 wide and 20 high.
		d.setItem(COSName.RECT, new PDRectangle(10, 10 + 30 * annots.size(), 100, 20).getCOSArray());
		if (value != null) {
			d.setString(COSName.V, value);
		}
		annots.add(d);
		return d;
	}

	/**
	 * Gives each kid a /Parent link, the only link from a kid's dictionary to its ancestors,
	 * besides listing the kids under /Kids.
	 */
	private static COSDictionary parent(String name, COSDictionary... kids) {
		COSDictionary d = new COSDictionary();
		d.setString(COSName.T, name);
		d.setItem(COSName.KIDS, array(kids));
		for (COSDictionary kid : kids) {
			kid.setItem(COSName.PARENT, d);
		}
		return d;
	}

	/**
	 * /C under /AA is the calculate trigger.
	 */
	private static COSDictionary calculate(String script) {
		COSDictionary aa = new COSDictionary();
		aa.setItem(COSName.C, js(script));
		return aa;
	}

	/**
	 * A JavaScript action; used for /AA triggers and for the document's open action.
	 */
	static COSDictionary js(String script) {
		COSDictionary action = new COSDictionary();
		action.setName(COSName.S, "JavaScript");
		action.setString(COSName.JS, script);
		return action;
	}

	static COSStream stream(String text) throws Exception {
		COSStream s = new COSStream();
		try (java.io.OutputStream out = s.createOutputStream()) {
			// The text is written as UTF-8, with no filter given.
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return s;
	}

	/**
	 * Items keep the order given.
	 */
	static COSArray array(COSBase... items) {
		COSArray a = new COSArray();
		for (COSBase item : items) {
			a.add(item);
		}
		return a;
	}
}
