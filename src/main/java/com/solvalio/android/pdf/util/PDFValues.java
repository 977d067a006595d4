package com.solvalio.android.pdf.util;

import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PDFArray;

/**
 * Conversions between PDF values and their Android forms.
 */
public class PDFValues {
	/**
	 * The rectangle [x1 y1 x2 y2] in PDF units, y upwards: left/right are its x bounds, top/bottom its
	 * lower/upper y; null for no array.
	 */
	public static RectF toRect(PDFArray array) {
		if (array == null) {
			return null;
		}
		RectF rect = new RectF(PDFNumbers.toFloat(array.get(0)), PDFNumbers.toFloat(array.get(1)),
				PDFNumbers.toFloat(array.get(2)), PDFNumbers.toFloat(array.get(3)));
		rect.sort();
		return rect;
	}
}
