// The PDF viewer's example (run it with: mvn -B -q test -Dtest=ViewerStart): makes a sample PDF
// with PDFBox (target/viewer-sample.pdf), opens it in ViewerExampleActivity's QPDFNotesView under
// Robolectric, saves the screen to target/viewer-start.png and prints the page label. Its name is
// outside surefire's test patterns, so the test run leaves it out.
package com.solvalio.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.solvalio.viewer.controller.DocumentController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerStart {
	@Test
	public void start() throws Exception {
		File pdf = new File("target/viewer-sample.pdf");
		SamplePdf.write(pdf);
		ViewerExampleActivity activity = launch(pdf);
		shot(activity, "target/viewer-start.png");
		System.out.println("Page label: " + activity.getViewer().getDocumentController().getToolController().getTvPages().getText());
	}

	/**
	 * Starts the example on the file and waits until its document is open and its first page is
	 * drawn.
	 */
	public static ViewerExampleActivity launch(File pdf) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf.getAbsoluteFile()));
		ViewerExampleActivity activity = Robolectric.buildActivity(ViewerExampleActivity.class, intent).setup().get();
		awaitDocument(activity.getViewer().getDocumentController());
		return activity;
	}

	/**
	 * Waits until the controller shows a document and the document's first page is drawn.
	 */
	public static void awaitDocument(DocumentController controller) throws InterruptedException {
		for (int i = 0; i < 500 && (controller.getDocument2() == null || controller.getPageSet().getPageCount2() == 0
				|| !drawn(controller.getPageSet().getPageView(0))); i++) {
			idle();
		}
	}

	public static void idle() throws InterruptedException {
		Thread.sleep(20);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/**
	 * True when the view shows something dark: its page's text.
	 */
	private static boolean drawn(View view) {
		if (view.getWidth() == 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				if (Color.red(bitmap.getPixel(x, y)) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Saves the activity's window as a PNG.
	 */
	public static void shot(ViewerExampleActivity activity, String file) throws IOException {
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
