/*
 * Writes a PDF with PDFBox, reloads it and reads it back through the app's PDFObject wrappers. The
 * PDF holds an indirect /Info dictionary under the catalog, with text strings, an array, a real
 * and a Flate-compressed stream, and it sets /Rotate on the page tree root rather than on the
 * page. The checks cover reference resolution, string decoding, numbers with a default, stream
 * decoding, inherited lookup, and put and remove on a wrapped dictionary.
 */
package com.solvalio.android.pdf.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

import com.solvalio.android.pdf.util.PDFNumbers;

public class PDFObjectsTest {
	@Test
	public void aPdfsObjectsReadThroughReferencesInheritanceAndFilters() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			// On the /Pages root, not the page, so only lookup, which follows inheritance, finds
			// it.
			doc.getPages().getCOSObject().setInt(COSName.ROTATE, 90);
			COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
			COSDictionary info = new COSDictionary();
			// é fits a single-byte string and αβ does not, so both kinds of text string must
			// decode back.
			info.setItem("Title", new COSString("caf\u00e9"));
			info.setItem("Greek", new COSString("\u03b1\u03b2"));
			COSArray list = new COSArray();
			list.add(COSName.getPDFName("First"));
			list.add(new COSString("two"));
			info.setItem("List", list);
			info.setFloat("Ratio", 1.5f);
			COSStream stream = doc.getDocument().createCOSStream();
			// Flate-compressed, so getText has to decode the filter to return the script.
			try (OutputStream os = stream.createOutputStream(COSName.FLATE_DECODE)) {
				os.write("app.alert('hi');".getBytes("ISO-8859-1"));
			}
			info.setItem("JS", stream);
			// Made indirect, so the catalog holds a reference to it rather than the dictionary
			// itself.
			info.setDirect(false);
			catalog.setItem("Info", info);
			doc.save(out);
		}
		try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
			PDFDictionary catalog = (PDFDictionary) PDFObject.wrap(doc.getDocumentCatalog().getCOSObject());
			// getRaw returns the reference unresolved, while get resolves it to the dictionary.
			assertTrue(catalog.getRaw("Info") instanceof PDFReference);
			PDFDictionary info = (PDFDictionary) catalog.get("Info");
			assertEquals(info, catalog.getRaw("Info").resolve());
			assertEquals("caf\u00e9", ((PDFString) info.get("Title")).getString());
			assertEquals("\u03b1\u03b2", info.getIgnoreCase("greek").getString());
			PDFArray list = (PDFArray) info.get("List");
			assertEquals(2, list.size());
			assertEquals("First", ((PDFName) list.get(0)).getName());
			assertEquals("two", list.get(1).getString());
			assertEquals(1.5f, PDFNumbers.toFloat(info.get("Ratio")), 0);
			// A key that is absent reads as 0 through toInt.
			assertEquals(0, PDFNumbers.toInt(info.get("Missing")));
			assertEquals("app.alert('hi');", ((PDFStream) info.get("JS")).getText());

			PDFDictionary page = (PDFDictionary) PDFObject.wrap(doc.getPage(0).getCOSObject());
			assertNull(page.get("Rotate"));
			assertEquals(90, PDFNumbers.toInt(page.lookup("Rotate")));
			assertNull(page.lookup("Nothing"));

			info.put("Count", new PDFInteger(3));
			info.remove("Title");
			assertEquals(3, ((PDFInteger) info.get("Count")).intValue());
			assertNull(info.get("Title"));
		}
	}
}
