/*
 * Holds one run of text in its own local glyph space (TextRunData) together with a matrix that
 * maps that space onto the page. Each matrix change or merge recomputes the page-space corners,
 * the baseline angle and a baseline segment used as bounds. mergeAdjacent walks a list in order:
 * it removes doubled glyphs, drops repeats drawn at nearly the same spot, and merges neighbours of
 * similar angle that overlap vertically and sit close together. textInRect and findMatches map
 * local character ranges back to page quadrilaterals as TextPosition objects.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.geom.Line;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.util.GraphicsUtils;

import java.util.Vector;

public class PositionedText implements Comparable<PositionedText> {
	private PointF bottomLeft;
	private PointF bottomRight;
	private PointF topLeft;
	/**
	 * Maps the run's local coordinates (x along the baseline) onto the page; updateCorners must
	 * follow any change to it.
	 */
	private Matrix matrix;
	private TextRunData run;
	/**
	 * Baseline segment from box.left to box.right at local y = 0, mapped to the page.
	 */
	private Line bounds;
	/**
	 * Baseline angle in radians from atan2, recomputed by updateCorners.
	 */
	private float angle;

	public PositionedText(String text, double r, double s, Vector<Double> bs, float asc, float desc, float fontSize) {
		this(text, r, s, bs, asc, desc, fontSize, false);
	}

	/**
	 * r becomes the run width, s its lastX, and bs the start offset of each character along the
	 * baseline.
	 */
	public PositionedText(String text, double r, double s, Vector<Double> bs, float asc, float desc, float fontSize,
			boolean vertical) {
		this.run = new TextRunData(text, r, s, bs, asc, desc, fontSize, vertical);
		this.matrix = new Matrix();
		updateCorners();
	}

	public void appendChar(char c, float stringWidth) {
		run.appendChar(c, stringWidth);
	}

	public void extendWidth(float newWidth) {
		run.width = run.width + newWidth;
	}

	public void setMatrix(Matrix m) {
		matrix = m;
		updateCorners();
	}

	public void mergeWith(PositionedText next, float gap) {
		// Find gap in our local coordinates
		Matrix fromLocal = new Matrix();
		// The inverse maps page vectors back into this run's local units.
		matrix.invert(fromLocal);
		float[] gapVec = new float[] { gap, 0 };
		// mapVectors drops translation, so only scale and rotation apply; with a matrix scaling by
		// 2, a page gap of 10 becomes 5 local units.
		fromLocal.mapVectors(gapVec);
		float gapLocal = gapVec[0];

		// Find the other run in our coordinate system
		Matrix toPage = new Matrix(fromLocal);
		// preConcat applies next.matrix first and then the inverse, so the result carries next's
		// local coordinates into this run's local space.
		toPage.preConcat(next.matrix);

		TextRunData xRun = next.run.transform(toPage);

		run.joinWith(gapLocal, xRun);
		updateCorners();
	}

	@Override
	public int compareTo(PositionedText another) {
		// Runs of similar angle on a shared line order by start x, otherwise by start y; otherwise
		// unrotated runs come first, then ascending angle, and 0 is only returned through the
		// similar-angle branch.
		if (hasSimilarAngle(this, another)) {
			Line thisBounds = getBounds();
			Line otherBounds = another.getBounds();

			if (overlapsVertically(this, another)) {
				return Float.compare(thisBounds.getStart().x, otherBounds.getStart().x);
			}

			return Float.compare(thisBounds.getStart().y, otherBounds.getStart().y);
		}

		if (isNearlyZero(angle) && !isNearlyZero(another.angle)) {
			return -1;
		}

		if (!isNearlyZero(angle) && isNearlyZero(another.angle)) {
			return 1;
		}

		if (angle < another.angle) {
			return -1;
		}

		return 1;
	}

	public String getText() {
		return run.text;
	}

	public TextPosition textInRect(RectF rect) {
		RectF localRect = new RectF(rect);
		android.graphics.Matrix inverse = new android.graphics.Matrix();
		// The page rect goes into local space; mapRect yields the bounding box of the mapped rect.
		matrix.invert(inverse);
		inverse.mapRect(localRect);

		int[] match = run.findCharRange(localRect);
		// An empty range, including the {0, 0} returned when nothing intersects, yields null.
		if (match[0] >= match[1]) {
			return null;
		}

		String text = getText().substring(match[0], match[1]);

		float[] corners = run.cornersForRange(match[0], match[1]);
		matrix.mapPoints(corners);
		PointF[] q = new PointF[] { new PointF(corners[0], corners[1]), new PointF(corners[2], corners[3]),
				new PointF(corners[4], corners[5]), new PointF(corners[6], corners[7]), };

		return new TextPosition(text, null, q, angle);
	}

	public static boolean hasSimilarAngle(PositionedText r1, PositionedText r2) {
		// 0.05 radians is about 2.9 degrees.
		return Math.abs(r1.angle - r2.angle) < 0.05;
	}

	private boolean isNearlyZero(float f) {
		return Math.abs(f) < 0.01;
	}

	private void updateCorners() {
		float[] corners = new float[8];
		run.toCorners(corners);

		matrix.mapPoints(corners);

		topLeft = new PointF(corners[0], corners[1]);
		PointF topRight = new PointF(corners[2], corners[3]);
		bottomLeft = new PointF(corners[4], corners[5]);
		bottomRight = new PointF(corners[6], corners[7]);

		// Measured along the bottom edge, so an unrotated matrix gives 0.
		angle = (float) Math.atan2(bottomRight.y - bottomLeft.y, bottomRight.x - bottomLeft.x);

		updateBounds();
	}

	private void updateBounds() {
		float[] corners = new float[4];
		run.toHorizontalCorners(corners);

		matrix.mapPoints(corners);
		PointF topLeftPoint = new PointF(corners[0], corners[1]);
		PointF bottomRightPoint = new PointF(corners[2], corners[3]);
		bounds = new Line(topLeftPoint, bottomRightPoint);
	}

	private void dedupeText() {
		run.removeRepeats();
	}

	/**
	 * Order matters: each item is compared only with the last kept run, and the kept objects
	 * themselves are mutated by merging.
	 */
	public static Vector<PositionedText> mergeAdjacent(Vector<PositionedText> positionedText, boolean canFlip) {
		Vector<PositionedText> retVal = new Vector<PositionedText>();
		if (positionedText == null || positionedText.size() <= 0) {
			return retVal;
		}

		PositionedText previous = positionedText.get(0);
		retVal.add(previous);
		previous.dedupeText();
		for (int i = 1; i < positionedText.size(); ++i) {
			PositionedText current = positionedText.get(i);
			current.dedupeText();

			if (hasSimilarAngle(current, previous)) {
				Line currentBounds = current.getBounds();
				Line previousBounds = previous.getBounds();

				// The distance limit scales with font size in page space; font size 10 allows 1.5
				// units.
				if (PDFNumbers.textMatches(current.getText(), previous.getText())
						&& GraphicsUtils.distance(currentBounds.getStart(), previousBounds.getStart()) <= 0.15 * previous
								.getWidth()) {
					// Same text drawn again at nearly the same spot: skip it
					continue;
				}

				if (overlapsVertically(current, previous)) {
					// Horizontal page gap from the end of the previous run to the start of this
					// one; it is negative when they overlap.
					float left = currentBounds.getStart().x - previousBounds.getEnd().x;
					if (!canFlip) {
						// Without flipping, a run that starts before the previous end still merges
						// if it is close enough.
						left = Math.abs(left);
					}

					// For font size 10, runs up to 18 units apart merge.
					if (left <= 1.8 * previous.getWidth()) {
						previous.mergeWith(current, left);
						// previous stays the same, so the next item is compared with the merged
						// run.
						continue;
					}
				}
			}

			retVal.add(current);
			previous = current;
		}

		return retVal;
	}

	private static boolean overlapsVertically(PositionedText s1, PositionedText s2) {
		float s1Top = Math.min(s1.bottomLeft.y, s1.topLeft.y);
		float s1Bottom = Math.max(s1.bottomLeft.y, s1.topLeft.y);
		float s2Top = Math.min(s2.bottomLeft.y, s2.topLeft.y);
		float s2Bottom = Math.max(s2.bottomLeft.y, s2.topLeft.y);

		float overlapLow = Math.max(s1Top, s2Top);
		float overlapHigh = Math.min(s1Bottom, s2Bottom);
		if (overlapLow < overlapHigh) {
			float overlapSize = overlapHigh - overlapLow;

			// Overlap is divided by each run's signed topLeft-to-bottomLeft y difference; with
			// heights 10 and 20 and overlap 8, p1 = 0.8 and p2 = 0.4, which returns true.
			float p1 = overlapSize / (s1.topLeft.y - s1.bottomLeft.y);
			float p2 = overlapSize / (s2.topLeft.y - s2.bottomLeft.y);

			if (Math.max(p1, p2) >= 0.75) {
				return true;
			}
		}

		return false;
	}

	public Vector<TextPosition> findMatches(String key, int page) {
		Vector<TextPosition> retVal = new Vector<TextPosition>();
		// Only the run text is lowercased, so key must already be lowercase to match; the
		// substring keeps the original case.
		int start = getText().toLowerCase().indexOf(key);
		while (start > -1) {
			String text = getText().substring(start, start + key.length());

			float[] corners = run.cornersForRange(start, start + key.length());
			matrix.mapPoints(corners);
			PointF[] q = new PointF[] { new PointF(corners[0], corners[1]), new PointF(corners[2], corners[3]),
					new PointF(corners[4], corners[5]), new PointF(corners[6], corners[7]), };

			retVal.add(new TextPosition(text, null, q, angle, page));

			// Searching from start + 1 also finds overlapping matches.
			start = getText().toLowerCase().indexOf(key, start + 1);
		}

		return retVal;
	}

	public void absorb(PositionedText next) {
		run.append2(next.run);
	}

	public boolean isEmpty() {
		return run.isEmpty();
	}

	public Line getBounds() {
		return bounds;
	}

	// Font size measured in page space
	public float getWidth() {
		// mapPoints translates both points equally, so only scale and rotation affect the
		// distance; fontSize 12 under a 2x scale gives 24.
		float[] pts = new float[] { 0, 0, run.fontSize, 0 };
		matrix.mapPoints(pts, pts);
		return GraphicsUtils.distance(new PointF(pts[0], pts[1]), new PointF(pts[2], pts[3]));
	}

	public float getStringWidth() {
		return (float) run.width;
	}

	@Override
	public String toString() {
		return run.toString();
	}

	/**
	 * x runs along the baseline from 0 to width; charXs holds the start of each character, and box
	 * is the run's local rectangle.
	 */
	private class TextRunData {
		String text;
		double width;
		double lastX;
		RectF box;
		float ascent;
		float descent;
		float fontSize;
		Vector<Double> charXs;
		boolean vertical;

		TextRunData(String text, double w, double ldx, Vector<Double> charXs, float ascent, float descent, float fontSize,
				boolean vertical) {
			this.text = text;
			this.width = w;
			this.lastX = ldx;
			this.ascent = ascent;
			this.descent = descent;
			this.fontSize = fontSize;
			this.charXs = new Vector<Double>(charXs);
			this.vertical = vertical;
			this.box = computeBox();
		}

		TextRunData transform(Matrix m) {
			// These are mapped as vectors, so only the x parts of width, fontSize and lastX and
			// the y parts of ascent and descent are kept.
			float[] pt = new float[] { (float) width, 0, 0, ascent, 0, descent, fontSize, 0, (float) lastX, 0 };
			m.mapVectors(pt);

			Vector<Double> xs = new Vector<Double>();
			for (Double x : charXs) {
				float[] local = new float[] { x.floatValue(), 0 };
				// Character starts are mapped as points, translation included, so they land at
				// their offsets inside the receiving run.
				m.mapPoints(local);
				xs.add(new Double(local[0]));
			}

			return new TextRunData(text, pt[0], pt[8], xs, pt[3], pt[5], pt[6], vertical);
		}

		private RectF computeBox() {
			if (vertical) {
				// Vertical runs span y from -width to width, with x centred on the midpoint of
				// ascent and descent.
				return new RectF(-(ascent + descent) / 2, -(float) width, Math.abs(ascent), (float) width);
			}

			return new RectF(0, -descent, (float) width, Math.abs(ascent));
		}

		void appendChar(char c, float stringWidth) {
			// The new character starts at the old width; width 10 plus stringWidth 5 gives charX
			// 10 and width 15.
			charXs.add(new Double(width));

			width = width + stringWidth;
			lastX = width;

			box = computeBox();

			text = text + c;
		}

		void append2(TextRunData o) {
			for (int i = 0; i < o.charXs.size(); ++i) {
				float x = o.charXs.get(i).floatValue();
				// Offsets of the appended run are shifted by the current width.
				charXs.add(new Double(x + width));
			}

			lastX = width + o.lastX;

			width = width + o.width;

			box = computeBox();

			text = text + o.text;
		}

		public boolean isEmpty() {
			return text.length() == 0;
		}

		@Override
		public String toString() {
			return "m_Text=" + text + " ," + "m_StringWidth=" + width + " ," + "m_OrigRect=" + box;
		}

		private void removeRepeats() {
			for (int x = 1; x < text.length(); ++x) {
				char curr = text.charAt(x);
				char prev = text.charAt(x - 1);

				// A character equal to its predecessor is dropped only when both have positions
				// and it starts within 0.15 × fontSize of it; for size 10, starts 20.0 and 20.5
				// differ by 0.5 ≤ 1.5.
				if (curr == prev) {
					if (x < charXs.size()) {
						Double currStartX = charXs.get(x);
						Double prevStartX = charXs.get(x - 1);

						if ((new Double(currStartX.floatValue() - prevStartX.floatValue())
								.compareTo(new Double(fontSize * .15)) <= 0)) {
							charXs.remove(x);
							text = text.substring(0, x) + text.substring(x + 1, text.length());
							// Stepping back re-checks the same index against the new neighbour.
							--x;
						}
					}
				}
			}
		}

		private void joinWith(float gap, TextRunData o) {
			float dy = Math.max(Math.abs(descent), Math.abs(o.descent));
			float ha = Math.max(Math.abs(ascent), Math.abs(o.ascent));

			// The box spans both runs plus the gap, using the larger ascent and descent.
			this.box = new RectF(0, -dy, (float) (width + gap + o.width), ha);

			// For font size 10, a gap above 3 inserts a space that starts at the old width.
			if (gap > fontSize * .3) {
				text = text + ' ';
				charXs.add(new Double(width));
			}

			this.width = this.width + gap;
			// o's positions are already in this run's space from transform, so they are added
			// unshifted.
			for (Double x : o.charXs) {
				this.charXs.add(x);
			}
			this.lastX = o.lastX + this.width;
			this.width = this.width + o.width;

			this.text = this.text + o.text;
		}

		private void toCorners(float[] point) {
			// Order is top-left, top-right, bottom-left, bottom-right, matching how updateCorners
			// reads them.
			point[0] = box.left;
			point[1] = box.top;

			point[2] = box.right;
			point[3] = box.top;

			point[4] = box.left;
			point[5] = box.bottom;

			point[6] = box.right;
			point[7] = box.bottom;
		}

		private float[] cornersForRange(int start, int end) {
			float s = charXs.get(start).floatValue();
			float e;
			// A range running to the last character ends at the run width.
			if (end >= charXs.size()) {
				e = (float) width;
			} else {
				e = charXs.get(end).floatValue();
			}

			RectF textRange = rangeRect(s, e);

			float[] corners = new float[8];
			corners[0] = textRange.left;
			corners[1] = textRange.top;
			corners[2] = textRange.right;
			corners[3] = textRange.top;
			corners[4] = textRange.left;
			corners[5] = textRange.bottom;
			corners[6] = textRange.right;
			corners[7] = textRange.bottom;

			return corners;
		}

		private RectF rangeRect(float s, float e) {
			if (vertical) {
				return new RectF(-(descent + ascent) / 2, -e, Math.abs(ascent), -s);
			} else {
				return new RectF(s, -descent, e, Math.abs(ascent));
			}
		}

		private int[] findCharRange(RectF localRect) {
			RectF range = hitArea();

			// intersect shrinks range to the overlap; when there is none, {0, 0} marks an empty
			// selection.
			if (range.intersect(localRect)) {
				if (vertical) {
					return rangeForVertical(range);
				} else {
					return rangeForHorizontal(range);
				}
			}

			return new int[2];
		}

		private void toHorizontalCorners(float[] point) {
			point[0] = box.left;
			point[1] = 0;

			point[2] = box.right;
			point[3] = 0;
		}

		private RectF hitArea() {
			RectF r = new RectF(box);
			if (vertical) {
				float width = (ascent + descent) / 2;
				r.left = -width;
				r.right = width;
			} else {
				// Horizontal hits are limited to the band from 0 to half the ascent.
				r.top = 0;
				r.bottom = (float) (Math.abs(ascent) * .5);
			}
			return r;
		}

		private int[] rangeForHorizontal(RectF range) {
			int start = 0;
			int end = 0;

			int count = charXs.size();

			for (int i = 0; i < count; ++i) {
				float ch = charXs.get(i).floatValue();
				float chWidth = ((i == count - 1) ? (float) width : charXs.get(i + 1).floatValue()) - ch;

				// start moves past each character whose two-thirds mark lies left of range.left,
				// and end covers each character whose first third lies left of range.right. With
				// starts 0, 10, 20, width 30, left 8 and right 17, the result is {1, 2}, which is
				// the middle character.
				if (range.left > ch + 2 * chWidth / 3) {
					start = i + 1;
				}
				if (range.right > ch + chWidth / 3) {
					end = i + 1;
				}
			}

			return new int[] { start, end };
		}

		private int[] rangeForVertical(RectF range) {
			int start = 0;
			int end = 0;

			int count = charXs.size();

			for (int i = 0; i < count; ++i) {
				float ch = charXs.get(i).floatValue();
				float chWidth = ((i == count - 1) ? (float) width : charXs.get(i + 1).floatValue()) - ch;

				// Vertical runs place character ch at local y = -ch, so the tests run on negated
				// positions.
				if (range.top > -ch - chWidth / 3) {
					start = i + 1;
				}
				if (range.bottom > -ch) {
					end = i + 1;
				}
			}

			return new int[] { start, end };
		}
	}
}
