package com.solvalio.viewer.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.SignatureFormField;
import com.solvalio.android.pdf.form.field.ChoiceAndSignatureFieldTest;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.example.SamplePdf;
import com.solvalio.example.ViewerExampleActivity;
import com.solvalio.example.ViewerStart;
import com.solvalio.viewer.controller.DocumentController;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Filling the example's form (page 2 of the sample PDF) by tapping its widgets, saving it and signing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFillingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerExampleActivity activity;
	private DocumentController controller;

	@Before
	public void start() throws Exception {
		// The name must stay "sample.pdf" because sampleWith reloads the sample under that name
		// from the folder root.
		File sample = folder.newFile("sample.pdf");
		SamplePdf.write(sample);
		open(sample);
	}

	/**
	 * Replaces both activity and controller, so a test can reopen the viewer on an edited copy.
	 */
	private void open(File pdf) throws Exception {
		activity = ViewerStart.launch(pdf);
		controller = activity.getViewer().getDocumentController();
		// Page 2 in goToPage's 1-based numbering is page view index 1, which tap uses.
		controller.goToPage(2);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fillsTextCheckBoxRadioComboListDateAndTimeAndTheScriptsRun() throws Exception {
		type(1, "Grace");
		assertEquals("Grace", value("name"));

		// The check box starts at "Yes", so each tap toggles it: first to "Off", then back.
		tapLine(2, 7);
		assertEquals("Off", value("subscribe"));
		tapLine(2, 7);
		assertEquals("Yes", value("subscribe"));
		tap(237, 3);
		assertEquals("large", value("size"));

		// Clearing the combo's text and typing "B" should complete to "Blue"; the loop idles (up
		// to 50 rounds) until the text grows past that one letter. A custom entry such as "Teal"
		// is then accepted.
		tapLine(4, 100);
		Dialog combo = ShadowDialog.getLatestDialog();
		EditText custom = find(combo, EditText.class);
		custom.setText("");
		custom.getText().append("B");
		for (int i = 0; i < 50 && custom.getText().length() == 1; i++) {
			ViewerStart.idle();
		}
		assertEquals("Blue", custom.getText().toString());
		custom.setText("Teal");
		find(combo, Button.class).performClick();
		assertEquals("Teal", value("colour"));

		tapLine(5, 100);
		ListView list = find(ShadowDialog.getLatestDialog(), ListView.class);
		// Unchecking item 1 and checking item 2 selects "Plum"; checking item 0 on the next
		// opening keeps "Plum" as well, giving two values.
		list.setItemChecked(1, false);
		list.setItemChecked(2, true);
		find(ShadowDialog.getLatestDialog(), Button.class).performClick();
		assertEquals("Plum", value("fruit"));
		tapLine(5, 100);
		list = find(ShadowDialog.getLatestDialog(), ListView.class);
		list.setItemChecked(0, true);
		find(ShadowDialog.getLatestDialog(), Button.class).performClick();
		assertEquals(List.of("Apple", "Plum"), new ArrayList<Object>(((ChoiceFormField) field("fruit")).getValues()));

		tapLine(6, 100);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based.
		assertEquals(2, date.getDatePicker().getMonth());
		// Month index 11 is written as 12 in the field's value.
		date.updateDate(2025, 11, 24);
		ok(date);
		assertEquals("12/24/2025", value("date"));

		tapLine(10, 100);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		ok(time);
		// Hours and minutes are zero-padded.
		assertEquals("09:05", value("time"));

		type(7, "4");
		// The total follows copies: 2 gives 10 and 4 gives 20.
		assertEquals("20", value("total"));
	}

	@Test
	public void typedTextIsCommittedOnlyWhenTheKeystrokeAndValidateScriptsTakeIt() throws Exception {
		// Under the PDF additional-actions keys, K runs on each keystroke and V on validation, so
		// "abc" fails the number format and 40 fails the 0 to 10 range.
		open(sampleWith("copies", null, "K", "AFNumber_Keystroke(0, 0, 0, 0, \"\", true);",
				"V", "AFRange_Validate(true, 0, true, 10);"));
		type(7, "abc");
		assertEquals("The value entered does not match the format of the field.", message());
		type(7, "40");
		assertEquals("Invalid value: must be greater than or equal to 0 and less than or equal to 10.", message());
		// Both rejected entries leave copies at its former "2" and the total at "10".
		assertEquals("2", value("copies"));
		assertEquals("10", value("total"));
		type(7, "4");
		assertEquals("20", value("total"));
	}

	@Test
	public void aDateFieldIsReadAndWrittenInTheFormatItsScriptGives() throws Exception {
		// F is the format action; the stored value is read day first with the dd.mm.yyyy pattern.
		open(sampleWith("date", "01.02.2000", "K", "AFDate_KeystrokeEx(\"dd.mm.yyyy\");",
				"F", "AFDate_FormatEx(\"dd.mm.yyyy\");"));
		tapLine(6, 100);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2000, date.getDatePicker().getYear());
		// Day first means the middle part is the month, so the picker shows zero-based month index
		// 1.
		assertEquals(1, date.getDatePicker().getMonth());
		date.updateDate(1999, 11, 31);
		ok(date);
		assertEquals("31.12.1999", value("date"));
	}

	@Test
	public void savesAsWithAndWithoutFlatteningAndSignsWithAKeyMadeNow() throws Exception {
		type(1, "Grace");
		saveAs("copy.pdf", false);
		assertEquals(new File(folder.getRoot(), "copy.pdf"), controller.getDocument2().getFile());
		assertEquals("Grace", value("name"));
		// A save without flattening keeps the typed value and the page's six widget annotations.
		assertEquals(6, controller.getDocument2().getPage(0).getAnnotations().size());

		saveAs("flat.pdf", true);
		assertEquals(new File(folder.getRoot(), "flat.pdf"), controller.getDocument2().getFile());
		// A flattening save removes every field and leaves page 0 with no annotations.
		assertEquals(0, controller.getDocument2().getFields().size());
		assertEquals(0, controller.getDocument2().getPage(0).getAnnotations().size());

		// Signing uses the unflattened copy, since the flat file no longer has a signature field.
		controller.openFile(new File(folder.getRoot(), "copy.pdf").getPath());
		ViewerStart.awaitDocument(controller);
		controller.goToPage(2);
		ShadowLooper.idleMainLooper();
		File keys = keyStore();
		tapLine(9, 100);
		Dialog signing = ShadowDialog.getLatestDialog();
		// The signing dialog's EditTexts, in tree order, take the key store path, its password and
		// the reason, and the fourth defaults to the open file's name with "_signed" added.
		List<EditText> boxes = new ArrayList<EditText>();
		collect(signing.getWindow().getDecorView(), EditText.class, boxes);
		boxes.get(0).setText(keys.getPath());
		boxes.get(1).setText("secret");
		boxes.get(2).setText("Approved");
		assertEquals("copy_signed.pdf", boxes.get(3).getText().toString());
		find(signing, Button.class).performClick();
		// Waits until the signed output becomes the open document, then checks that the signature
		// validates and that earlier values survived.
		awaitFile("copy_signed.pdf");
		SignatureFormField signature = (SignatureFormField) field("signature");
		assertEquals(SignatureValidity.State.VALID, signature.getSignatureValidity().getState());
		assertEquals("Approved", signature.getSignReason());
		assertEquals("Grace", value("name"));
	}

	/**
	 * A copy of the sample whose field has these scripts (trigger key, JavaScript, ...) and, unless
	 * null, this value.
	 */
	private File sampleWith(String name, String value, String... scripts) throws Exception {
		// folder.newFile throws if the file exists, so each field name can be used only once per
		// test.
		File copy = folder.newFile(name + ".pdf");
		try (PDDocument doc = Loader.loadPDF(new File(folder.getRoot(), "sample.pdf"))) {
			PDField field = doc.getDocumentCatalog().getAcroForm().getField(name);
			COSDictionary actions = new COSDictionary();
			// Scripts come in pairs of trigger key and JavaScript, so an odd count throws on the
			// missing script.
			for (int i = 0; i < scripts.length; i += 2) {
				actions.setItem(scripts[i], new PDActionJavaScript(scripts[i + 1]));
			}
			// Replaces the field's whole additional-actions dictionary.
			field.getCOSObject().setItem(COSName.AA, actions);
			if (value != null) {
				field.getCOSObject().setString(COSName.V, value);
			}
			doc.save(copy);
		}
		return copy;
	}

	private void type(int line, String value) throws InterruptedException {
		tapLine(line, 100);
		// A text widget opens an alert whose custom view is the EditText.
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(text).getView()).setText(value);
		ok(text);
	}

	private static String message() {
		// If the latest alert has no message, String.valueOf returns "null".
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void saveAs(String name, boolean flatten) throws Exception {
		controller.showSaveAs();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText file = find(dialog, EditText.class);
		file.setText(name);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		collect(dialog.getWindow().getDecorView(), CheckBox.class, boxes);
		// The first two check boxes in tree order both take the flatten flag.
		boxes.get(0).setChecked(flatten);
		boxes.get(1).setChecked(flatten);
		List<Button> buttons = new ArrayList<Button>();
		collect(dialog.getWindow().getDecorView(), Button.class, buttons);
		// Clicks the third button found in tree order.
		buttons.get(2).performClick();
		awaitFile(name);
	}

	private void awaitFile(String name) throws InterruptedException {
		// Idles up to 300 rounds until the open document's file is the named file in the folder,
		// then idles once more.
		for (int i = 0; i < 300 && (controller.getDocument2() == null
				|| !new File(folder.getRoot(), name).equals(controller.getDocument2().getFile())); i++) {
			ViewerStart.idle();
		}
		ViewerStart.idle();
	}

	/**
	 * A PKCS #12 key store holding an RSA key and a certificate for it made now, password "secret".
	 */
	private File keyStore() throws Exception {
		KeyStore.PrivateKeyEntry signer = ChoiceAndSignatureFieldTest.signer();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store.
		store.load(null, null);
		// The same password protects the entry and the file, and the signing dialog is given that
		// password.
		store.setKeyEntry("signer", signer.getPrivateKey(), "secret".toCharArray(), signer.getCertificateChain());
		File file = folder.newFile("signer.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		return file;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// Parent-first, so a matching ViewGroup is added before its matching children.
		if (type.isInstance(view)) {
			found.add((T) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private FormField field(String name) {
		return controller.getDocument2().getFields().get(name);
	}

	private String value(String name) throws Exception {
		// Works on any field class with a public getValue, but throws ClassCastException if that
		// method returns something other than a String.
		return (String) field(name).getClass().getMethod("getValue").invoke(field(name));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		// Returns null when the dialog has no view of that type.
		return (T) find(dialog.getWindow().getDecorView(), type);
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Taps the widget on line n of the form page, x units right of its left edge.
	 */
	private void tapLine(int n, float x) throws InterruptedException {
		tap(200 + x, n);
	}

	private void tap(float x, int line) throws InterruptedException {
		PDFPageView page = controller.getPageSet().getPageView(1);
		int[] corner = new int[2];
		page.getLocationInWindow(corner);
		float scale = page.getWidth() / page.getPage().getDisplayWidth();
		float y = page.getPage().getDisplayHeight() - (670 - line * 30 + 3);
		touch(MotionEvent.ACTION_DOWN, corner[0] + x * scale, corner[1] + y * scale);
		touch(MotionEvent.ACTION_UP, corner[0] + x * scale, corner[1] + y * scale);
		// Advances the main looper clock by 400 ms so that any delayed tap handling runs before
		// the next step.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with meta state 0, whose down time equals its event time.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		ShadowLooper.idleMainLooper();
	}
}
