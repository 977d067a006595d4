/*
 * Checks a FreeText annotation from reading through painting, growing and flattening, by painting
 * it into bitmaps and checking where red pixels land. One page holds two boxes that carry the same
 * words and style: one upright and one turned by 90 degrees. The /DA string supplies the blue
 * frame colour, and the /DS string supplies the Courier 14pt, centred, red text. After checking
 * the style, wrapping and placement, the test grows the first box, flattens the page and checks
 * the page's painted pixels and resources. A new box then shows which setters write back to /DA
 * and which to /DS.
 */
package com.solvalio.android.pdf.annotations;

import static com.solvalio.android.pdf.annotations.AnnotationsTest.annot;
import static com.solvalio.android.pdf.annotations.AnnotationsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.annotations.base.FreeTextBox;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.util.PDFValues;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeTextTest {
	@Test
	public void freeTextTakesItsStyleWrapsTurnsGrowsAndIsWrittenToThePage() throws Exception {
		COSArray annots = new COSArray();
		String words = "one two three four five six";
		// The upright box spans 20..120 by 100..130 and the turned one 150..180 by 100..200, so
		// either way the text runs along a 100-unit side.
		for (int rotate : new int[] { 0, 90 }) {
			annot(annots, "FreeText", rotate == 0 ? 20 : 150, 100, rotate == 0 ? 120 : 180, rotate == 0 ? 130 : 200, "Contents", words, "Rotate", rotate,
					"DA", "0 0 1 rg /Helv 10 Tf", "DS", "font: Courier 14pt; text-align:center; color:#FF0000", "BS", AnnotationsTest.dict("W", 1));
		}
		PDFDocument doc = open(annots, d -> { });
		PDFPage page = doc.getPage(0);
		FreeTextBox box = (FreeTextBox) page.getAnnotations().get(0), turned = (FreeTextBox) page.getAnnotations().get(1);
		// The colour in /DS overrides the rg colour in /DA for the text, while /DA's 0 0 1 rg
		// still shows up as the border colour.
		assertEquals("courier 14.0 " + Color.RED + " " + Color.BLUE, box.getFontName() + " " + box.getFontSize() + " " + box.getTextColor() + " " + box.getBorderColor());
		// 97 units wide inside the border either way round
		assertEquals(List.of("one two ", "three four ", "five six"), box.getLines());
		assertEquals(box.getLines(), turned.getLines());

		// centred red lines (a line's trailing space counts) in the blue frame; turned, they run up
		Rect text = redBounds(box), upright = redBounds(turned);
		// The box is 100 wide, so centred text should sit about 50 across its bitmap.
		assertEquals(50, text.centerX(), 6);
		assertTrue(text.width() > text.height() && upright.height() > upright.width());
		// The turned box is 30 wide, so its rising lines should centre near 15.
		assertEquals(15, upright.centerX(), 3);

		// three lines of 14 points do not fit 30 high: the box grows, and its Rect with it
		box.growToFitText();
		// Three lines of 14 points need at least 42 units, and the expected height is more than
		// 45.
		assertTrue(box.getRectangle().height() > 45);
		// The grown rectangle must also be written to the dictionary's /Rect, not only held in the
		// object.
		assertEquals(box.getRectangle().height(), PDFValues.toRect((PDFArray) box.getDictionary().get("Rect")).height(), 0.01);

		// flattened: the text is written into the page's content in Courier
		page.flattenAnnotations(true);
		Bitmap flat = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		page.paintPage(new Canvas(flat));
		// The window x 20..70, y 120..130 of the 200 by 200 page bitmap must hold more than 50 red
		// pixels after flattening.
		assertTrue(reds(flat, 20, 70, 120, 130) > 50);
		assertTrue(page.getResources().getCOSObject().toString().contains("Courier"));

		// DA and DS written back; without a DA font the font's own name is used
		FreeTextBox fresh = new FreeTextBox("x");
		fresh.setFont("Courier");
		fresh.setTextColor(Color.BLUE);
		fresh.setBorderColor(Color.GREEN);
		// The border colour (green) goes into /DA as its rg operator and the text colour (blue)
		// into /DS, and the size defaults to 12.
		assertEquals("0.0 1.0 0.0 rg /Cour 12.0 Tf | font: Courier 12pt; color:#0000FF",
				fresh.getDictionary().get("DA").getString() + " | " + fresh.getDictionary().get("DS").getString());
	}

	/**
	 * Paints the box on white at its own size and returns the smallest rectangle that holds every
	 * red pixel.
	 */
	private static Rect redBounds(FreeTextBox box) {
		Bitmap bitmap = Bitmap.createBitmap((int) box.getRectangle().width(), (int) box.getRectangle().height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		box.paint(canvas, false);
		// Starts inverted (left = width, right = 0) so that the first red pixel sets all four
		// edges; with no red pixel it stays inverted.
		Rect bounds = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (red(bitmap.getPixel(x, y))) {
					bounds.set(Math.min(bounds.left, x), Math.min(bounds.top, y), Math.max(bounds.right, x), Math.max(bounds.bottom, y));
				}
			}
		}
		return bounds;
	}

	/**
	 * Counts red pixels in the half-open window [left, right) by [top, bottom).
	 */
	private static int reds(Bitmap bitmap, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				n += red(bitmap.getPixel(x, y)) ? 1 : 0;
			}
		}
		return n;
	}

	private static boolean red(int color) {
		// Green below 150 rules out white (255) and the blue frame, which has no red, so only
		// red-tinted text counts.
		return Color.red(color) > 200 && Color.green(color) < 150;
	}
}
