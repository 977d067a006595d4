/*
 * Collects, in list order, the page quadrilateral of each TextPosition and returns it through
 * getQuadrilaterals.
 */
package com.solvalio.android.pdf.text;

import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;

import java.util.Vector;

public class QuadSelection implements TextSelection {
	private Vector<PointF[]> quads;

	public QuadSelection(Vector<TextPosition> text) {
		quads = collectQuadrilaterals(text);
		joinText(text);
	}

	private String joinText(Vector<TextPosition> text) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.size(); ++i) {
			if (i > 0) {
				// A newline goes only between entries, so "a" and "b" join as "a\nb".
				sb.append('\n');
			}

			sb.append(text.get(i).getText());
		}

		return sb.toString();
	}

	private Vector<PointF[]> collectQuadrilaterals(Vector<TextPosition> text) {
		Vector<PointF[]> quads = new Vector<PointF[]>();
		for (TextPosition pos : text) {
			quads.add(pos.getQuadrilateral());
		}

		return quads;
	}

	@Override
	public Vector<PointF[]> getQuadrilaterals() {
		return quads;
	}

}
