/*
 * Builds a three-page letter-size PDFBox document in memory and saves it to a file, closing the
 * document after the save. write makes a fresh instance, whose one PDDocument, Helvetica font and
 * AcroForm are shared by every helper, so a second call to make on the same instance would add its
 * pages to the same document. make draws each page's text with text, then places link rectangles
 * and form widgets on rows from lineY, where row n sits at 670 − 30n (row 1 at 640, the first line
 * under the title), so annotations line up with the printed lines. field names a field, sizes its
 * first widget, attaches it to the page and registers the field with the form. The radio's two
 * widgets come from widget instead, and onOff gives the check box and radio widgets on and Off
 * appearances drawn by box.
 */
package com.solvalio.example;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDAppearanceContentStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * The example's PDF, made with PDFBox: three letter-size pages of text; on page 1 links to page 3,
 * to a web address and to a mail address, one that resets the form, a text note and a line; on page
 * 2 a form with a text, a check box, a radio, an editable combo, a list of several choices, a date,
 * a signature and a time field, a script that fills the total and one run on opening that sets the copies to 2.
 */
public class SamplePdf {
	public static final String WEB = "https://www.example.com/viewer";
	public static final String MAIL = "reader@example.com";

	private final PDDocument doc = new PDDocument();
	private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private final PDAcroForm form = new PDAcroForm(doc);

	public static void write(File file) throws IOException {
		try (PDDocument doc = new SamplePdf().make()) {
			doc.save(file);
		}
	}

	private PDDocument make() throws IOException {
		PDPage[] pages = new PDPage[3];
		for (int i = 0; i < 3; i++) {
			pages[i] = new PDPage(PDRectangle.LETTER);
			doc.addPage(pages[i]);
		}
		text(pages[0], "Page 1: links and notes", "Go to page 3", "Visit " + WEB, "Write to " + MAIL, "Reset the form");
		text(pages[1], "Page 2: a form", "Name", "Subscribe", "Size", "Colour", "Fruit", "Date", "Copies", "Total",
				"Signature", "Time");
		text(pages[2], "Page 3: the end", "This is the last page.");

		PDActionGoTo goTo = new PDActionGoTo();
		PDPageFitWidthDestination destination = new PDPageFitWidthDestination();
		destination.setPage(pages[2]);
		destination.setTop((int) PDRectangle.LETTER.getHeight());
		goTo.setDestination(destination);
		link(pages[0], 1, goTo);
		PDActionURI web = new PDActionURI();
		web.setURI(WEB);
		link(pages[0], 2, web);
		PDActionURI mail = new PDActionURI();
		mail.setURI("mailto:" + MAIL);
		link(pages[0], 3, mail);
		link(pages[0], 4, new PDActionResetForm());

		PDAnnotationText note = new PDAnnotationText();
		note.setRectangle(new PDRectangle(400, 640, 20, 20));
		note.setContents("A note on page 1");
		note.setColor(new PDColor(new float[] { 1, 1, 0 }, PDDeviceRGB.INSTANCE));
		note.constructAppearances(doc);
		pages[0].getAnnotations().add(note);
		PDAnnotationLine line = new PDAnnotationLine();
		line.setLine(new float[] { 72, 450, 540, 450 });
		line.setRectangle(new PDRectangle(70, 445, 472, 10));
		line.setColor(new PDColor(new float[] { 1, 0, 0 }, PDDeviceRGB.INSTANCE));
		line.constructAppearances(doc);
		pages[0].getAnnotations().add(line);

		doc.getDocumentCatalog().setAcroForm(form);
		PDResources resources = new PDResources();
		resources.put(COSName.getPDFName("Helv"), font);
		form.setDefaultResources(resources);
		form.setDefaultAppearance("/Helv 12 Tf 0 g");
		PDTextField name = new PDTextField(form);
		field(name, "name", pages[1], 1);
		name.setValue("Ada");
		PDCheckBox subscribe = new PDCheckBox(form);
		field(subscribe, "subscribe", pages[1], 2);
		onOff(subscribe.getWidgets().get(0), "Yes", true);
		subscribe.getCOSObject().setName(COSName.V, "Yes");
		PDRadioButton size = new PDRadioButton(form);
		size.setPartialName("size");
		PDAnnotationWidget small = widget(pages[1], 200, 3, 14);
		PDAnnotationWidget large = widget(pages[1], 230, 3, 14);
		onOff(small, "small", true);
		onOff(large, "large", false);
		size.setWidgets(Arrays.asList(small, large));
		size.getCOSObject().setName(COSName.V, "small");
		form.getFields().add(size);
		PDComboBox colour = new PDComboBox(form);
		field(colour, "colour", pages[1], 4);
		colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
		colour.setEdit(true);
		colour.setValue("Green");
		PDListBox fruit = new PDListBox(form);
		field(fruit, "fruit", pages[1], 5);
		fruit.setOptions(Arrays.asList("Apple", "Pear", "Plum"));
		fruit.setMultiSelect(true);
		fruit.setValue("Pear");
		PDTextField date = new PDTextField(form);
		field(date, "date", pages[1], 6);
		PDFormFieldAdditionalActions dateScripts = new PDFormFieldAdditionalActions();
		dateScripts.setF(new PDActionJavaScript("AFDate_FormatEx(\"mm/dd/yyyy\");"));
		dateScripts.setK(new PDActionJavaScript("AFDate_KeystrokeEx(\"mm/dd/yyyy\");"));
		date.setActions(dateScripts);
		date.setValue("03/07/2024");
		PDTextField copies = new PDTextField(form);
		field(copies, "copies", pages[1], 7);
		copies.setValue("1");
		PDTextField total = new PDTextField(form);
		field(total, "total", pages[1], 8);
		PDFormFieldAdditionalActions totalScript = new PDFormFieldAdditionalActions();
		totalScript.setC(new PDActionJavaScript("event.value = this.getField(\"copies\").value * 5;"));
		total.setActions(totalScript);
		total.setValue("5");
		form.getCOSObject().setItem(COSName.CO, new COSArray(Arrays.asList(total.getCOSObject())));
		PDSignatureField signature = new PDSignatureField(form);
		field(signature, "signature", pages[1], 9);
		PDTextField time = new PDTextField(form);
		field(time, "time", pages[1], 10);
		PDFormFieldAdditionalActions timeScripts = new PDFormFieldAdditionalActions();
		timeScripts.setK(new PDActionJavaScript("AFTime_KeystrokeEx(\"HH:MM\");"));
		time.setActions(timeScripts);
		doc.getDocumentCatalog().setOpenAction(new PDActionJavaScript("this.getField(\"copies\").value = 2;"));
		return doc;
	}

	private void text(PDPage page, String title, String... lines) throws IOException {
		try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
			content.beginText();
			content.setFont(font, 24);
			content.newLineAtOffset(72, 700);
			content.showText(title);
			content.setFont(font, 14);
			content.setLeading(30);
			content.newLineAtOffset(0, -30);
			for (String line : lines) {
				content.newLine();
				content.showText(line);
			}
			content.endText();
		}
	}

	/**
	 * Line n of the page's text, counted from 1 under the title.
	 */
	private static float lineY(int n) {
		return 670 - n * 30;
	}

	private void link(PDPage page, int line, PDAction action) throws IOException {
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(68, lineY(line) - 4, 300, 20));
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(0);
		link.setBorderStyle(border);
		link.setAction(action);
		page.getAnnotations().add(link);
	}

	private void field(PDField field, String name, PDPage page, int line) throws IOException {
		field.setPartialName(name);
		PDAnnotationWidget widget = field.getWidgets().get(0);
		boolean box = field instanceof PDCheckBox;
		widget.setRectangle(new PDRectangle(200, lineY(line) - 4, box ? 14 : 200, box ? 14 : 20));
		widget.setPage(page);
		page.getAnnotations().add(widget);
		form.getFields().add(field);
	}

	private static PDAnnotationWidget widget(PDPage page, float x, int line, float size) throws IOException {
		PDAnnotationWidget widget = new PDAnnotationWidget();
		widget.setRectangle(new PDRectangle(x, lineY(line) - 4, size, size));
		widget.setPage(page);
		page.getAnnotations().add(widget);
		return widget;
	}

	/**
	 * The widget's appearances for its on state and for Off: a filled square and an empty one.
	 */
	private void onOff(PDAnnotationWidget widget, String on, boolean isOn) throws IOException {
		COSDictionary states = new COSDictionary();
		states.setItem(COSName.getPDFName(on), box(true));
		states.setItem(COSName.Off, box(false));
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.getCOSObject().setItem(COSName.N, states);
		widget.setAppearance(appearance);
		widget.setAppearanceState(isOn ? on : "Off");
	}

	private PDAppearanceStream box(boolean filled) throws IOException {
		PDAppearanceStream stream = new PDAppearanceStream(doc);
		stream.setBBox(new PDRectangle(14, 14));
		try (PDAppearanceContentStream content = new PDAppearanceContentStream(stream)) {
			content.addRect(0.5f, 0.5f, 13, 13);
			content.stroke();
			if (filled) {
				content.addRect(3, 3, 8, 8);
				content.fill();
			}
		}
		return stream;
	}
}
