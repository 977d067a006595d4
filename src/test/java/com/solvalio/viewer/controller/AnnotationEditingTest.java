/*
 * Drives the example viewer with synthetic touches on page 1 of the sample PDF and checks what
 * happens to its annotations. A tap selects an annotation as a component of the form handler, and
 * a long press opens a context menu whose first item opens a properties dialog. Drags move a note,
 * a stamp, either end of a line or the whole line, and the ink tool turns strokes into an ink
 * annotation. Page points become window positions through the page view's location and the
 * controller's zoom. Each touch goes through the decor view and is followed by a run of the main
 * looper, and results are checked on the in-memory annotations, on pixels the page view draws, and
 * in copies saved and reloaded with PDFBox.
 */
package com.solvalio.viewer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.InkAnnotation;
import com.solvalio.android.pdf.annotations.base.LineAnnotation;
import com.solvalio.android.pdf.annotations.base.TextAnnotation;
import com.solvalio.example.SamplePdf;
import com.solvalio.example.ViewerExampleActivity;
import com.solvalio.example.ViewerStart;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.properties.PopupDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentStamp;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.widgets.PictureAnnotComponent;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Editing annotations from the example's start (a QPDFNotesView on the sample PDF): on page 1 a
 * text note at (400, 132) and a line from (72, 342) to (540, 342), in page units, y down; the test
 * adds a stamp (a picture) at (450, 502).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationEditingTest {
	/**
	 * Gives each test fresh files, which are removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ViewerExampleActivity activity;
	private DocumentController controller;

	@Before
	public void start() throws Exception {
		File sample = folder.newFile("sample.pdf");
		SamplePdf.write(sample);
		try (PDDocument doc = Loader.loadPDF(sample)) {
			PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
			// In PDF units, y up: lower-left at (450, 250), 80 wide and 40 high; the test
			// addresses it by its top-left corner, (450, 502) in page units, y down.
			stamp.setRectangle(new PDRectangle(450, 250, 80, 40));
			doc.getPage(0).getAnnotations().add(stamp);
			// Saved over the sample, so the viewer opens the file with the stamp already on page
			// 1.
			doc.save(sample);
		}
		activity = ViewerStart.launch(sample);
		controller = activity.getViewer().getDocumentController();
	}

	@Test
	public void tapSelectsAndTheContextMenuOpensThePropertiesWhoseColourAndTextAreDrawnAndSaved() throws Exception {
		// Before editing, the note's icon at this point is not blue.
		assertTrue(!isBlue(pixel(403, 135)));
		tap(onPage(410, 142));
		// A single tap selects exactly one component, and for a text note that component is a
		// picture component.
		assertEquals(1, controller.getFormHandler().getComponents().size());
		assertTrue(controller.getFormHandler().getComponents().get(0) instanceof PictureAnnotComponent);
		TextAnnotation note = (TextAnnotation) controller.getFormHandler().getComponents().get(0).getAnnot();

		// Opened on the selected note. In the dialog, child 4 of the first row picks the colour
		// the test later sees as blue, child 1 is the text box, and child 2 applies the changes
		// and closes the dialog.
		LinearLayout layout = properties(onPage(410, 142));
		((ViewGroup) layout.getChildAt(0)).getChildAt(4).performClick();
		((EditText) layout.getChildAt(1)).setText("Edited note");
		layout.getChildAt(2).performClick();
		assertTrue(!((PopupDialog) ShadowDialog.getLatestDialog()).isShowing());

		// The view now draws the note in the new colour.
		assertTrue(isBlue(pixel(403, 135)));
		File saved = folder.newFile("saved.pdf");
		controller.getDocument2().saveCopy(saved.getPath());
		try (PDDocument doc = Loader.loadPDF(saved)) {
			// Reloaded with PDFBox, the saved note carries the new text and a colour with red 0
			// and blue 1.
			PDAnnotation text = doc.getPage(0).getAnnotations().stream().filter(a -> "Text".equals(a.getSubtype())).findFirst().get();
			assertEquals("Edited note", text.getContents());
			assertEquals(0, text.getColor().getComponents()[0], 0);
			assertEquals(1, text.getColor().getComponents()[2], 0);
		}
		// The edit also reached the note object that the component wraps.
		assertEquals("Edited note", note.getContents());

		// the line has no /Border or /BS (width 0): recoloured, it is drawn as a hairline
		tap(onPage(306, 342));
		layout = properties(onPage(306, 342));
		((ViewGroup) layout.getChildAt(0)).getChildAt(4).performClick();
		layout.getChildAt(2).performClick();
		// The recoloured hairline shows blue at the middle of the line.
		assertTrue(isBlue(pixel(306, 342)));
	}

	@Test
	public void aNoteStoredOpenStaysOpenWhenTapped() throws Exception {
		// The note is opened in the model before the tap, and the tap leaves it open instead of
		// toggling it.
		for (BaseAnnotation2 a : controller.getDocument2().getPage(0).getAnnotations()) {
			if (a instanceof TextAnnotation) {
				((TextAnnotation) a).setOpen(true);
			}
		}
		tap(onPage(410, 142));
		assertTrue(((TextAnnotation) controller.getFormHandler().getComponents().get(0).getAnnot()).isOpen());
	}

	@Test
	public void dragsTheNoteAStampAndTheLineByEachEndAndByItsBody() throws Exception {
		// Drag distances are in screen pixels, so dividing by the zoom gives page units: 60 px at
		// zoom 2 moves 30 units.
		float zoom = controller.getZoom();
		tap(onPage(410, 142));
		TextAnnotation note = (TextAnnotation) controller.getFormHandler().getComponents().get(0).getAnnot();
		RectF moved = new RectF(note.getRectangle());
		// The expected rectangle is the note's, offset by the drag converted to page units.
		moved.offset(60 / zoom, 90 / zoom);
		drag(onPage(410, 142), 60, 90);
		assertRect(moved, note.getRectangle(), 0.1f);

		// (490, 522) lies inside the stamp, which spans 450 to 530 across and 502 to 542 down.
		tap(onPage(490, 522));
		assertTrue(controller.getFormHandler().getComponents().get(0) instanceof AnnotComponentStamp);
		BaseAnnotation2 stamp = controller.getFormHandler().getComponents().get(0).getAnnot();
		drag(onPage(490, 522), -50, -40);
		assertRect(new RectF(450 - 50 / zoom, 502 - 40 / zoom, 530 - 50 / zoom, 542 - 40 / zoom), stamp.getRectangle(), 0.1f);

		tap(onPage(306, 342));
		LineAnnotation line = (LineAnnotation) controller.getFormHandler().getComponents().get(0).getAnnot();
		// Pressing 10 px inside the start end moves that end alone.
		float[] start = onPage(72, 342);
		drag(new float[] { start[0] + 10, start[1] }, 0, 60);
		// ends keeps x1, y1, x2, y2 in left, top, right, bottom, so only y1 changes here, to 342 +
		// 60/zoom.
		assertRect(new RectF(72, 342 + 60 / zoom, 540, 342), ends(line), 0.1f);
		float[] end = onPage(540, 342);
		drag(new float[] { end[0] - 10, end[1] }, -30, -60);
		// Now the far end moves by −30 and −60 px.
		assertRect(new RectF(72, 342 + 60 / zoom, 540 - 30 / zoom, 342 - 60 / zoom), ends(line), 0.1f);
		drag(onPage(306, 342), 20, 50);
		// Dragging the body moves both ends by 20 and 50 px: y1 = 342 + (60 + 50)/zoom, x2 = 540 −
		// (30 − 20)/zoom, y2 = 342 − (60 − 50)/zoom.
		assertRect(new RectF(72 + 20 / zoom, 342 + 110 / zoom, 540 - 10 / zoom, 342 - 10 / zoom), ends(line), 0.1f);
	}

	@Test
	public void inkStrokesBecomeAnInkAnnotationOnThePage() throws Exception {
		// The drawing tool takes the touches until clearDrawingTool is called.
		activity.getViewer().startDrawingTool(new InkDrawingTool(activity));
		float[] a = onPage(100, 500);
		// First stroke: 100 px to the right in five moves; second stroke: 50 px to the right, 40
		// px lower.
		touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, a[0] + i * 20, a[1]);
		}
		touch(MotionEvent.ACTION_UP, a[0] + 100, a[1]);
		touch(MotionEvent.ACTION_DOWN, a[0], a[1] + 40);
		touch(MotionEvent.ACTION_MOVE, a[0] + 50, a[1] + 40);
		touch(MotionEvent.ACTION_UP, a[0] + 50, a[1] + 40);
		// Clearing the tool ends drawing; the strokes become one annotation, the last on the page.
		activity.getViewer().clearDrawingTool();

		BaseAnnotation2 ink = controller.getDocument2().getPage(0).getAnnotations().lastElement();
		assertTrue(ink instanceof InkAnnotation);
		float zoom = controller.getZoom();
		// The bounds are the strokes' extent plus 2 page units on every side; the points run from
		// (100, 500) to (100 + 100/zoom, 500 + 40/zoom).
		assertRect(new RectF(98, 498, 102 + 100 / zoom, 502 + 40 / zoom), ink.getRectangle(), 0.1f);
		// A point on the first stroke is drawn blue.
		assertTrue(isBlue(pixel(100 + 50 / zoom, 500)));
		File saved = folder.newFile("saved.pdf");
		controller.getDocument2().saveCopy(saved.getPath());
		try (PDDocument doc = Loader.loadPDF(saved)) {
			PDAnnotation annot = doc.getPage(0).getAnnotations().stream().filter(x -> "Ink".equals(x.getSubtype())).findFirst().get();
			// /InkList holds one entry per stroke, two here.
			assertEquals(2, annot.getCOSObject().getCOSArray(org.apache.pdfbox.cos.COSName.getPDFName("InkList")).size());
		}
	}

	@Test
	public void aDragStopsAtThePageEdgeASecondPressBesideTheLineDeselectsItAndAnInkTapMakesNothing() throws Exception {
		tap(onPage(490, 522));
		BaseAnnotation2 stamp = controller.getFormHandler().getComponents().get(0).getAnnot();
		// Dragging 400 px right would carry the stamp past the page, so its right edge stops at
		// the page's display width.
		drag(onPage(490, 522), 400, 0);
		org.junit.Assert.assertEquals(controller.getDocument2().getPage(0).getDisplayWidth(), stamp.getRectangle().right, 0.01);

		tap(onPage(306, 342));
		float[] beside = onPage(72, 342);
		beside[0] -= 15;
		// The first tap 15 px left of the line's start keeps one component selected.
		tap(beside);
		assertEquals(1, controller.getFormHandler().getComponents().size());
		// A second tap at the same spot deselects it.
		tap(beside);
		assertEquals(0, controller.getFormHandler().getComponents().size());

		int count = controller.getDocument2().getPage(0).getAnnotations().size();
		activity.getViewer().startDrawingTool(new InkDrawingTool(activity));
		// A tap with the ink tool, with no movement, adds no annotation.
		tap(onPage(100, 500));
		activity.getViewer().clearDrawingTool();
		assertEquals(count, controller.getDocument2().getPage(0).getAnnotations().size());
	}

	/**
	 * Compares each edge within delta, since the positions pass through a float zoom.
	 */
	private static void assertRect(RectF expected, RectF actual, float delta) {
		org.junit.Assert.assertEquals(expected.left, actual.left, delta);
		org.junit.Assert.assertEquals(expected.top, actual.top, delta);
		org.junit.Assert.assertEquals(expected.right, actual.right, delta);
		org.junit.Assert.assertEquals(expected.bottom, actual.bottom, delta);
	}

	/**
	 * Blue, maybe darkened or lightened where the drawing's edge blends in.
	 */
	private static boolean isBlue(int color) {
		// Equal red and green, with blue over 60 above them, rules out greys, white and black.
		return Color.red(color) == Color.green(color) && Color.blue(color) > Color.red(color) + 60;
	}

	/**
	 * Not a normalized rectangle: it keeps the line's two ends in order, so a comparison shows
	 * which end moved.
	 */
	private static RectF ends(LineAnnotation line) {
		return new RectF(line.getX1(), line.getY1(), line.getX2(), line.getY2());
	}

	/**
	 * The properties dialog's layout, opened from the context menu of what a long press at the point finds.
	 */
	private LinearLayout properties(float[] p) {
		// The long press opens the context menu for whatever the press finds; clicking item 0
		// opens the properties dialog, which then becomes the latest dialog.
		longPress(p);
		AnnotContextMenuDialog menu = (AnnotContextMenuDialog) ShadowDialog.getLatestDialog();
		shadowOf((ListView) content(menu)).performItemClick(0);
		return (LinearLayout) content(ShadowDialog.getLatestDialog());
	}

	private static View content(android.app.Dialog dialog) {
		// The first child of the dialog's content frame is the view the dialog was given.
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The colour page 1's view draws at a point in page units.
	 */
	private int pixel(float x, float y) {
		PDFPageView page = controller.getPageSet().getPageView(0);
		// The whole page view is drawn into a bitmap of its own size, then the pixel is read at
		// the point times the zoom.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		return bitmap.getPixel(Math.round(x * controller.getZoom()), Math.round(y * controller.getZoom()));
	}

	/**
	 * The window position of a point of page 1, in page units.
	 */
	private float[] onPage(float x, float y) {
		View view = controller.getPageSet().getPageView(0);
		int[] corner = new int[2];
		view.getLocationInWindow(corner);
		// The view's corner in the window plus the page point scaled by the zoom.
		return new float[] { corner[0] + x * controller.getZoom(), corner[1] + y * controller.getZoom() };
	}

	private void tap(float[] p) {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		// Advances the main looper 400 ms, so callbacks the tap posted with a delay run before the
		// next step.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private void longPress(float[] p) {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Holds the press for 1000 ms on the looper's clock, so the long press fires before the
		// release.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private void drag(float[] p, float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		for (int i = 1; i <= 5; i++) {
			// Five moves in equal steps, ending on the target before the release.
			touch(MotionEvent.ACTION_MOVE, p[0] + dx * i / 5, p[1] + dy * i / 5);
		}
		touch(MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single pointer and no meta keys; the down time is this event's own time.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Sent through the decor view, the event passes through the whole view tree as a real
		// touch would.
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		// Runs whatever the event left queued on the main looper.
		ShadowLooper.idleMainLooper();
	}
}
