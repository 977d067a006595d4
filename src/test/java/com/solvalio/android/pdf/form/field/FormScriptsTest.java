/*
 * Builds a one-page PDF whose text fields carry JavaScript in /AA under the triggers K, F, V, C,
 * Fo, U and Bl, plus a multi-select choice field and a document /OpenAction. It then checks what
 * those scripts do once FormScripting runs them. open() gives each test a fresh Robolectric
 * activity, document and FormScripting. Results are read three ways: field values, the text in a
 * widget's normal appearance stream through shown, and the message of the latest alert dialog
 * through lastAlert.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.util.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.notes.dialogs.DateTimePicker;
import com.solvalio.notes.dialogs.FormScripting;
import com.solvalio.notes.javascript.FormatField.FormatType;

/**
 * The form scripts of a PDF's fields and widgets, run by FormScripting.
 */
@RunWith(RobolectricTestRunner.class)
public class FormScriptsTest {
	private Activity activity;
	/**
	 * Kept so the open-action test can reload the catalog with PDFBox.
	 */
	private byte[] pdf;
	private PDFDocument doc;

	/**
	 * Runs before each test, so every test starts from the untouched form and no value carries
	 * over from one test to the next.
	 */
	@Before
	public void open() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pdf = formPdf();
		doc = new PDFDocument(new ByteArrayInputStream(pdf), null);
		// the viewer's activity, where the scripts' alerts show (FormScripting keeps the last given)
		new FormScripting(doc, activity);
	}

	@Test
	public void numberZipAndPhoneKeystrokesAndFormats() throws Exception {
		WidgetAnnotation price = widget("price");
		// With AFNumber_Keystroke, a digit after "12." is kept and returned, while a letter is
		// rejected with an empty string.
		assertEquals("5", price.processKeystroke("5", "12.", '5'));
		assertEquals("", price.processKeystroke("x", "12", 'x'));
		// Checking the whole value rejects a second decimal point and raises the format alert.
		assertFalse(field("price").keystroke("1.2.3").jsGet_rc());
		assertEquals("The value entered does not match the format of the field.", lastAlert());
		field("price").setValue("1234.5");
		// AFNumber_Format(2, 0, 0, 0, "$", true) gives two decimals, comma thousands, a dot
		// decimal and the currency in front.
		assertEquals("$1,234.50", shown("price"));
		field("fee").setValue("1234.5");
		// Separator style 2 swaps the marks, and false puts " EUR" after the number.
		assertEquals("1.234,50 EUR", shown("fee"));

		// AFSpecial_Keystroke(0) is the five-digit zip: a fifth digit is taken and a sixth
		// refused.
		assertEquals("5", widget("zip").processKeystroke("5", "1234", '5'));
		assertEquals("", widget("zip").processKeystroke("6", "12345", '6'));
		// Style 2 formats ten digits as a phone number, dropping the dots of the input.
		field("phone").setValue("555.555.1234");
		assertEquals("(555) 555-1234", shown("phone"));
	}

	@Test
	public void rangeValidatedWithItsMessageAndTotalCalculated() throws Exception {
		// AFRange_Validate(true, 0, true, 100) bounds the value to 0..100, so 150 fails with the
		// range message.
		assertFalse(field("qty").validate("150").jsGet_rc());
		assertEquals("Invalid value: must be greater than or equal to 0 and less than or equal to 100.", lastAlert());
		assertTrue(field("qty").validate("50").jsGet_rc());

		// total (in the form's /CO) follows a and b
		field("a").setValue("2");
		field("b").setValue("3.5");
		// total's calculate script, listed in /CO, adds a and b as numbers: 2 + 3.5 = 5.5, not the
		// joined "23.5".
		assertEquals("5.5", field("total").getValue());
	}

	@Test
	public void dateAndTimeFieldsCheckFormatAndFillFromPickers() throws Exception {
		TextField2 day = field("day"), at = field("at");
		// The format type is taken from the /AA scripts: AFDate_KeystrokeEx gives DATE_MDY,
		// AFTime_Keystroke gives TIME and AFNumber_Keystroke gives NUMERIC.
		assertEquals(FormatType.DATE_MDY, day.getFormatType());
		assertEquals(FormatType.TIME, at.getFormatType());
		assertEquals(FormatType.NUMERIC, field("price").getFormatType());
		// February 30 does not exist, so the date keystroke refuses it; 25:00 is likewise refused
		// by the time keystroke.
		assertFalse(day.keystroke("2/30/2024").jsGet_rc());
		assertEquals("Invalid date/time: please ensure that the date/time exists. Field day", lastAlert());
		assertFalse(at.keystroke("25:00").jsGet_rc());
		day.setValue("3/7/2024");
		// "mmm d, yyyy" prints 3/7/2024 as Mar 7, 2024.
		assertEquals("Mar 7, 2024", shown("day"));

		new DateTimePicker(day, activity).showDateTimePickerDialog(null);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the field's current date, day 7.
		assertEquals(7, date.getDatePicker().getDayOfMonth());
		// DatePickerDialog months are zero-based, so 11 is December.
		date.updateDate(2024, 11, 25);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work before the appearance is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Dec 25, 2024", shown("day"));

		new DateTimePicker(at, activity).showDateTimePickerDialog(null);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The value is stored in the 24-hour keystroke form, while AFTime_Format(1) shows it as
		// 2:30 pm.
		assertEquals("14:30", at.getValue());
		assertEquals("2:30 pm", shown("at"));
	}

	/**
	 * The steps depend on each other. The open action sets global.greeting, which the focus script
	 * copies into name, and the mouse-up and blur scripts then work on that value.
	 */
	@Test
	public void openFocusMouseUpAndBlurScriptsRunAndAlert() throws Exception {
		Vector open = new Vector();
		try (PDDocument pd = Loader.loadPDF(pdf)) {
			// The open action is read from the saved bytes with PDFBox and turned into the app's
			// actions by ActionLoader.
			ActionLoader.loadActions((PDFDictionary) PDFObject.wrap(pd.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OPEN_ACTION)),
					open, null, null);
		}
		doc.getJSHandler().openDocument((JSAction) open.get(0));
		assertEquals("Welcome", lastAlert());

		WidgetAnnotation name = widget("name");
		// as the viewer gives the widgets of a page it shows their page
		name.setPage(doc.getPage(0));
		name.onFocus();
		assertEquals("Hi", field("name").getValue());
		name.onMouseUp(false, false);
		assertEquals("Hi up", field("name").getValue());
		// The mouse-up script also set drink, a multi-select choice field, to an array, and both
		// entries come back as its values.
		assertEquals(Arrays.asList("c", "Water"), ((ChoiceFormField) doc.getFields().get("drink")).getValues());
		// blur scripts run on a thread of their own
		name.onBlur();
		// Polls for up to 300 × 10 ms = 3 s. lastAlert runs the main looper each time, so an alert
		// posted from the blur thread can show.
		for (int i = 0; i < 300 && !"Bye Hi up".equals(lastAlert()); i++) {
			Thread.sleep(10);
		}
		assertEquals("Bye Hi up", lastAlert());
	}

	private TextField2 field(String name) {
		// Casts to TextField2, so only text fields may be named here.
		return (TextField2) doc.getFields().get(name);
	}

	private WidgetAnnotation widget(String name) {
		return (WidgetAnnotation) field(name).getWidgets().get(0);
	}

	// the text that the widget's appearance shows
	private String shown(String name) throws Exception {
		// Takes the first hex string drawn by Tj in the /AP /N stream and decodes it as
		// ISO-8859-1. An appearance without such a string gives null.
		PDFStream n = (PDFStream) ((PDFDictionary) widget(name).getDictionary().get("AP")).get("N");
		Matcher text = Pattern.compile("<([0-9A-F]*)> Tj").matcher(n.getText());
		return text.find() ? new String(Hex.decodeHex(text.group(1)), StandardCharsets.ISO_8859_1) : null;
	}

	private static String lastAlert() {
		// Dialogs opened from scripts show only once the main looper's pending tasks run. The
		// latest alert stays the latest until another opens, so an earlier message can be
		// returned.
		ShadowLooper.idleMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	private static byte[] formPdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			COSArray annots = new COSArray();
			page.getCOSObject().setItem(COSName.ANNOTS, annots);
			// total is built first because the same dictionary goes into both /Fields and /CO.
			COSDictionary total = field(annots, "total", "C", "event.value = this.getField('a').value + this.getField('b').value");
			COSDictionary acroForm = new COSDictionary();
			acroForm.setItem(COSName.FIELDS, FormFieldTreeTest.array(
					field(annots, "price", "K", "AFNumber_Keystroke(2, 0, 0, 0, \"\", true)", "F", "AFNumber_Format(2, 0, 0, 0, \"$\", true)"),
					field(annots, "fee", "F", "AFNumber_Format(2, 2, 0, 0, \" EUR\", false)"),
					field(annots, "zip", "K", "AFSpecial_Keystroke(0)", "F", "AFSpecial_Format(0)"),
					field(annots, "phone", "K", "AFSpecial_Keystroke(2)", "F", "AFSpecial_Format(2)"),
					field(annots, "qty", "V", "AFRange_Validate(true, 0, true, 100)"),
					field(annots, "a"), field(annots, "b"), total,
					field(annots, "day", "K", "AFDate_KeystrokeEx(\"mm/dd/yyyy\")", "F", "AFDate_FormatEx(\"mmm d, yyyy\")"),
					field(annots, "at", "K", "AFTime_Keystroke(0)", "F", "AFTime_Format(1)"),
					field(annots, "name", "Fo", "event.target.value = global.greeting",
							"U", "event.target.value = event.target.value + ' up'; this.getField('drink').value = ['c', 'Water']", "Bl", "app.alert('Bye ' + event.value)")));
			// drink is a choice field: /FT Ch, /Ff 0x200000 for multi-select and three options. It
			// is appended to /Fields after that array is built.
			COSDictionary drink = FormFieldTreeTest.text("drink", null, annots);
			drink.setName(COSName.FT, "Ch");
			drink.setInt(COSName.FF, 0x200000);
			drink.setItem(COSName.OPT, COSArray.ofCOSStrings(Arrays.asList("c", "Tea", "Water")));
			acroForm.getCOSArray(COSName.FIELDS).add(drink);
			acroForm.setItem(COSName.CO, FormFieldTreeTest.array(total));
			acroForm.setString(COSName.DA, "/Helv 0 Tf 0 g");
			PDResources dr = new PDResources();
			dr.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			acroForm.setItem(COSName.DR, dr);
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, acroForm);
			// Sets the global that name's focus script reads, and shows the Welcome alert.
			doc.getDocumentCatalog().getCOSObject().setItem(COSName.OPEN_ACTION, FormFieldTreeTest.js("global.greeting = 'Hi'; app.alert('Welcome')"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	// a text field and its widget, with its /AA scripts by trigger
	private static COSDictionary field(COSArray annots, String name, String... scripts) {
		// scripts alternates trigger and script, so an odd count throws
		// ArrayIndexOutOfBoundsException at scripts[i + 1]. With none, as for a and b, /AA is an
		// empty dictionary.
		COSDictionary field = FormFieldTreeTest.text(name, null, annots);
		COSDictionary aa = new COSDictionary();
		for (int i = 0; i < scripts.length; i += 2) {
			aa.setItem(scripts[i], FormFieldTreeTest.js(scripts[i + 1]));
		}
		field.setItem(COSName.AA, aa);
		return field;
	}
}
