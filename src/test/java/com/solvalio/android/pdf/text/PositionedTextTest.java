/*
 * Checks that text runs sort into reading order, merge into lines, and are found by a rectangle
 * and by a search. Each run is placed on a y-down page through a matrix that flips y. The helper
 * run builds each run, and texts turns a list into bracketed strings so a whole result compares as
 * one string.
 */
package com.solvalio.android.pdf.text;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionedTextTest {
	/** A run of 6-unit glyphs at size 10 (ascent 8, descent 2) on a baseline at (x, y) of a y-down page. */
	private static PositionedText run(String text, float x, float y, Double... starts) {
		// Given glyph starts come first; the loop fills in the rest 6 units apart, so a two-letter
		// run with no starts gets 0 and 6.
		Vector<Double> xs = new Vector<Double>(Arrays.asList(starts));
		for (int i = xs.size(); i < text.length(); i++) {
			xs.add(6.0 * i);
		}
		PositionedText t = new PositionedText(text, 6 * text.length(), 6 * text.length(), xs, 8, 2, 10);
		Matrix m = new Matrix();
		// Maps a glyph point (px, py) to (x + px, y − py), so the baseline lands at y and the
		// ascent goes up the page.
		m.setValues(new float[] { 1, 0, x, 0, -1, y, 0, 0, 1 });
		t.setMatrix(m);
		return t;
	}

	private static String texts(Vector<PositionedText> runs) {
		StringBuilder sb = new StringBuilder();
		for (PositionedText t : runs) {
			sb.append('[').append(t.getText()).append(']');
		}
		return sb.toString();
	}

	@Test
	public void runsSortedMergedAndFoundByRectangleAndSearch() {
		Vector<PositionedText> runs = new Vector<PositionedText>(Arrays.asList(
				run("again", 10, 120), run("world", 44, 100), run("Hello", 10, 100)));
		// Runs sort by baseline first, then by x: both runs at 100 come before the one at 120, and
		// Hello at 10 comes before world at 44.
		Collections.sort(runs);
		assertEquals("[Hello][world][again]", texts(runs));

		Vector<PositionedText> lines = PositionedText.mergeAdjacent(runs, false);
		assertEquals("[Hello world][again]", texts(lines));

		PositionedText line = lines.get(0);
		TextPosition hit = line.textInRect(new RectF(44, 90, 74, 101));
		assertEquals("world", hit.getText());
		PointF[] q = hit.getQuadrilateral();
		// world spans 44 to 74 (five 6-unit glyphs); the first corner sits 2 below the baseline
		// (the descent), the fourth 8 above it (the ascent).
		assertEquals(new PointF(44, 102), q[0]);
		assertEquals(new PointF(74, 92), q[3]);
		assertEquals(null, line.textInRect(new RectF(44, 110, 74, 115)));

		Vector<PointF[]> quads = new QuadSelection(line.findMatches("o", 1)).getQuadrilaterals();
		assertEquals(2, quads.size());
		// In "Hello world" the first o starts at 10 + 4·6 = 34, and the second at 44 + 6 = 50,
		// ending at 56.
		assertEquals(new PointF(34, 102), quads.get(0)[0]);
		assertEquals(new PointF(56, 92), quads.get(1)[3]);
	}

	@Test
	public void repeatedGlyphsAndRunsDroppedSmallGapsJoinWithoutSpaceFarRunsStayApart() {
		Vector<PositionedText> runs = new Vector<PositionedText>(Arrays.asList(
				run("Hello", 10, 100), run("Hello", 10.5f, 100), run("world", 42, 100),
				run("far", 100, 100), run("Hii", 10, 140, 0.0, 6.0, 6.5)));
		// The second Hello, offset only 0.5, is dropped. world at 42 starts 2 after Hello ends at
		// 40, so it joins with no space, unlike the gap of 4 in the first test. The last i, only
		// 0.5 after the one before it, is dropped too.
		assertEquals("[Helloworld][far][Hi]", texts(PositionedText.mergeAdjacent(runs, false)));
	}
}
