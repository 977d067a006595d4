/*
 * Drives the viewer end to end under Robolectric with native graphics. Each test starts from a
 * fresh activity launched on a sample PDF written into a temporary folder, then works the
 * DocumentController through its toolbar, dialogs and synthetic touch events dispatched to the
 * window's decor view. It asserts on the page label, the zoom, the open document and the intents
 * that were started. Helpers turn page-fraction positions into window coordinates through the page
 * view's location in the window. Dialogs are polled with bounded loops of ViewerStart.idle, and
 * every touch idles the main looper so gesture handling finishes before the next assertion.
 */
package com.solvalio.viewer.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.example.SamplePdf;
import com.solvalio.example.ViewerExampleActivity;
import com.solvalio.example.ViewerStart;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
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
 * The viewer's jobs, from its example's start: a QPDFNotesView showing the sample PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentControllerTest {
	/**
	 * Recreated for each test, so the sample, locked and text files are deleted after each one.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File sample;
	private ViewerExampleActivity activity;
	private DocumentController controller;

	@Before
	public void start() throws Exception {
		// A fresh sample is written per test, so edits made by one test never reach another.
		sample = folder.newFile("sample.pdf");
		SamplePdf.write(sample);
		// The controller is read from the launched activity's viewer, so launch must come first.
		activity = ViewerStart.launch(sample);
		controller = activity.getViewer().getDocumentController();
	}

	@Test
	public void opensFilesStreamsAndEncryptedFilesAndReportsOtherFiles() throws Exception {
		// The label is the 1-based current page, then "of", then the page count.
		assertEquals(3, controller.getDocument2().getPageCount());
		assertEquals("1 of 3", label());
		assertEquals("2", ((TextField) controller.getDocument2().getFields().get("copies")).getValue());

		// A document loaded from a stream has no backing file, which is why getFile is expected to
		// be null.
		new DocumentLoadTask(controller).execute(new FileInputStream(sample));
		ViewerStart.awaitDocument(controller);
		assertEquals(3, controller.getDocument2().getPageCount());
		assertEquals(null, controller.getDocument2().getFile());

		// The copy has the user password "secret" and a different owner password, so opening it
		// prompts for a password.
		File locked = folder.newFile("locked.pdf");
		try (PDDocument doc = Loader.loadPDF(sample)) {
			doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
			doc.save(locked);
		}
		controller.openFile(locked.getPath());
		// A wrong answer leaves no document open and resets the label to "0 of 0".
		answerPassword("wrong");
		assertTrue(awaitMessage().contains("password is incorrect"));
		assertEquals(null, controller.getDocument2());
		assertEquals("0 of 0", label());
		controller.openFile(locked.getPath());
		answerPassword("secret");
		ViewerStart.awaitDocument(controller);
		assertEquals(3, controller.getDocument2().getPageCount());

		// The open-file dialog is expected to list this external storage file; its ListView is the
		// first child of the dialog's content.
		File book = new File(Environment.getExternalStorageDirectory(), "book.pdf");
		book.getParentFile().mkdirs();
		Files.copy(sample.toPath(), book.toPath());
		controller.openFileDialog();
		ListView files = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// Clicks only the row whose item equals "book.pdf"; if no row matches, nothing is clicked
		// and the file assertion fails.
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i).equals("book.pdf")) {
				shadowOf(files).performItemClick(i);
			}
		}
		// Runs the click's pending main-thread work before waiting for the load.
		ShadowLooper.idleMainLooper();
		ViewerStart.awaitDocument(controller);
		assertEquals(book, controller.getDocument2().getFile());

		// The name ends in .pdf but the bytes are plain text; the error message shown begins with
		// the exception class name.
		File text = folder.newFile("notes.pdf");
		Files.write(text.toPath(), "not a PDF".getBytes());
		controller.openFile(text.getPath());
		assertTrue(awaitMessage().startsWith("com.solvalio.android.pdf.PDFException"));
		assertEquals(null, controller.getDocument2());
	}

	@Test
	public void pagesThroughByDialogSwipeAndScroll() throws Exception {
		controller.getToolController().getTvPages().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// Page 7 is out of range for three pages, so the IME GO action leaves the label at page 1.
		input.setText("7");
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("1 of 3", label());
		input.setText("3");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("3 of 3", label());
		// getCurrentPage is 1-based, matching the label.
		assertEquals(3, controller.getCurrentPage());

		// A drag from right to left across the middle of the page moves forward one page; the
		// reverse drag moves back.
		controller.goToPage(1);
		float[] middle = onPage(0, 0.5f, 0.5f);
		touch(MotionEvent.ACTION_DOWN, middle[0] + 100, middle[1]);
		touch(MotionEvent.ACTION_UP, middle[0] - 100, middle[1]);
		assertEquals("2 of 3", label());
		touch(MotionEvent.ACTION_DOWN, middle[0] - 100, middle[1]);
		touch(MotionEvent.ACTION_UP, middle[0] + 100, middle[1]);
		assertEquals("1 of 3", label());

		// Ten moves of 30 px add up to a 300 px upward drag, so the scroll should grow by about
		// 300 (tolerance 30) and bring page 2 into the label.
		int top = controller.getScrollView().getScrollY();
		touch(MotionEvent.ACTION_DOWN, middle[0], middle[1]);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, middle[0], middle[1] - i * 30);
		}
		touch(MotionEvent.ACTION_UP, middle[0], middle[1] - 300);
		assertEquals(top + 300, controller.getScrollView().getScrollY(), 30);
		assertEquals("2 of 3", label());
	}

	@Test
	public void zoomsByButtonsDoubleTapAndPinchWithinLimits() throws Exception {
		// The zoom starts at fit. Zooming in multiplies by 1.5 and zooming out by 0.75, so in then
		// out gives 1.125 × fit. Further zoom-outs give 0.84, 0.63 and then 0.47 × fit, which is
		// clamped to 0.5 × fit, where zoom-out is disabled.
		float fit = controller.getFitZoom();
		assertEquals(fit, controller.getZoom(), 0);
		controller.getToolController().getToolbar().getIbZoomIn().performClick();
		assertEquals(fit * 1.5f, controller.getZoom(), 1e-4);
		controller.getToolController().getToolbar().getIbZoomOut().performClick();
		assertEquals(fit * 1.5f * 0.75f, controller.getZoom(), 1e-4);
		for (int i = 0; i < 5; i++) {
			controller.getToolController().getToolbar().getIbZoomOut().performClick();
		}
		assertEquals(fit * 0.5f, controller.getZoom(), 1e-4);
		assertFalse(controller.getToolController().getToolbar().getIbZoomOut().isEnabled());

		controller.setZoom(fit);
		// The point is recomputed after each double tap because zooming moves the page view. A
		// double tap at fit zooms to an absolute 2, and a second one returns to fit.
		float[] p = onPage(0, 0.5f, 0.3f);
		doubleTap(p);
		assertEquals(2, controller.getZoom(), 1e-4);
		p = onPage(0, 0.5f, 0.3f);
		doubleTap(p);
		assertEquals(fit, controller.getZoom(), 1e-4);

		// Pinch: the two fingers start 100 px apart and spread to 200 px, a ratio of 2, so the
		// zoom becomes fit × 2. The second pointer's index is packed into the action with
		// ACTION_POINTER_INDEX_SHIFT.
		controller.goToPage(1);
		p = onPage(0, 0.5f, 0.5f);
		touch(MotionEvent.ACTION_DOWN, p[0] - 50, p[1]);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0] - 50, p[1], p[0] + 50, p[1]);
		touch(MotionEvent.ACTION_MOVE, p[0] - 100, p[1], p[0] + 100, p[1]);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0] - 100, p[1], p[0] + 100, p[1]);
		touch(MotionEvent.ACTION_UP, p[0] - 100, p[1]);
		assertEquals(fit * 2, controller.getZoom(), 1e-3);

		// 1.5 to the power 20 far exceeds the limit, so the zoom is capped at exactly 64 and
		// zoom-in is disabled.
		for (int i = 0; i < 20; i++) {
			controller.getToolController().getToolbar().getIbZoomIn().performClick();
		}
		assertEquals(64, controller.getZoom(), 0);
		assertFalse(controller.getToolController().getToolbar().getIbZoomIn().isEnabled());
	}

	@Test
	public void followsLinksToAPageAWebAndAMailAddressAndResetsTheForm() throws Exception {
		// The first link jumps to page 3 without changing the zoom.
		tap(link(1));
		assertEquals("3 of 3", label());
		assertEquals(controller.getFitZoom(), controller.getZoom(), 0);

		// Goes back to page 1, where the remaining links are.
		controller.goToPage(1);
		tap(link(2));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(SamplePdf.WEB, web.getDataString());

		tap(link(3));
		// The started intent carries the send intent in EXTRA_INTENT, so the mail address is read
		// from that inner intent.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { SamplePdf.MAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		TextField name = (TextField) controller.getDocument2().getFields().get("name");
		CheckBoxField subscribe = (CheckBoxField) controller.getDocument2().getFields().get("subscribe");
		assertEquals("Ada", name.getValue());
		assertEquals("Yes", subscribe.getValue());
		// The fourth link resets the form: the text field becomes null and the check box becomes
		// "Off".
		tap(link(4));
		assertEquals(null, name.getValue());
		assertEquals("Off", subscribe.getValue());
	}

	@Test
	public void listenersHearOpeningAndZoomAndTheOverlayDrawsOnEachPage() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Added before reopening, so the listener hears exactly one open and then one zoom change;
		// the exact list also shows that opening reports no zoom change here.
		controller.documentListeners.add(new DocumentListener() {
			public void documentOpened() {
				heard.add("opened");
			}

			public void documentSaved(String path) {
			}

			public void zoomChanged(float zoom) {
				heard.add("zoom " + zoom);
			}
		});
		final Paint red = new Paint();
		red.setColor(Color.RED);
		// The overlay paints a 30 × 30 red square at each page view's origin. Pixel (10, 10) falls
		// inside it, and (40, 10) shows the white page.
		controller.setPageOverlay((canvas, pageView) -> canvas.drawRect(0, 0, 30, 30, red));
		controller.openFile(sample.getPath());
		ViewerStart.awaitDocument(controller);
		controller.zoomIn(null);
		assertEquals(List.of("opened", "zoom " + controller.getZoom()), heard);

		PDFPageView page = controller.getPageSet().getPageView(0);
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(10, 10));
		assertEquals(Color.WHITE, bitmap.getPixel(40, 10));
	}

	private String label() {
		return controller.getToolController().getTvPages().getText().toString();
	}

	private void answerPassword(String password) throws InterruptedException {
		AlertDialog dialog = null;
		// Idles up to 200 times until the latest alert is titled "Encrypted document"; if none
		// appears, the dialog stays null and the next line throws, failing the test.
		for (int i = 0; i < 200 && dialog == null; i++) {
			ViewerStart.idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && "Encrypted document".equals(shadowOf(latest).getTitle())) {
				dialog = latest;
			}
		}
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The text of the next message the viewer shows.
	 */
	private String awaitMessage() throws InterruptedException {
		// Remembers the current latest alert and idles until a different one appears (at most 200
		// rounds), then reads its android.R.id.message text.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			ViewerStart.idle();
		}
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) message.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The window position of a point on a page, given as fractions of its width and height.
	 */
	private float[] onPage(int page, float x, float y) {
		// Example: a view whose window corner is at (0, 100) and whose size is 1000 × 1400 maps
		// fractions (0.5, 0.3) to (500, 520).
		View view = controller.getPageSet().getPageView(page);
		int[] corner = new int[2];
		view.getLocationInWindow(corner);
		return new float[] { corner[0] + x * view.getWidth(), corner[1] + y * view.getHeight() };
	}

	/**
	 * The middle of the sample's link on line n of page 1.
	 */
	private float[] link(int n) {
		PDFPageView page = controller.getPageSet().getPageView(0);
		// Converts display units to fractions of the page view; n = 3 gives a y of 146 + 60 = 206
		// units.
		return onPage(0, 218 / page.getPage().getDisplayWidth(), (146 + (n - 1) * 30) / page.getPage().getDisplayHeight());
	}

	private void tap(float[] p) {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		// Advances the main looper clock by 400 ms so that any delayed tap callbacks run before
		// the caller asserts.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private void doubleTap(float[] p) {
		// Each press lasts 50 ms with a 60 ms gap, keeping both taps close enough to count as a
		// double tap.
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
			ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/**
	 * Sends the window a touch event with a pointer at each x, y pair.
	 */
	private void touch(int action, float... xy) {
		// One pointer per x, y pair; an odd trailing value is ignored by the integer division.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// downTime equals eventTime, and the meta state, buttons, device, edge flags, source and
		// flags are all 0, with x and y precision set to 1.
		MotionEvent event = MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		// The event is recycled once dispatch returns, so it must not be kept.
		event.recycle();
		ShadowLooper.idleMainLooper();
	}
}
