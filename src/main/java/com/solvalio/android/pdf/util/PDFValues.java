package com.solvalio.android.pdf.util;

import android.graphics.RectF;

import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.util.DateConverter;

import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFString;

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

	/**
	 * The rectangle [x1 y1 x2 y2] with y turned down from the zoom (the page's top): top is
	 * zoom - upper y, bottom zoom - lower y. With zoom 800, [10 100 60 150] gives (10, 650, 60, 700).
	 */
	public static RectF toRect(PDFArray array, float zoom) {
		RectF rect = toRect(array);
		if (rect != null) {
			rect.set(rect.left, zoom - rect.bottom, rect.right, zoom - rect.top);
		}
		return rect;
	}

	/**
	 * The array [x1 y1 x2 y2] of a rectangle whose y is turned down from the zoom, as toRect reads it.
	 */
	public static PDFArray toArray(RectF rect, float zoom) {
		PDFArray array = new PDFArray();
		for (float value : new float[] { rect.left, zoom - rect.bottom, rect.right, zoom - rect.top }) {
			array.add(new PDFNumber(value));
		}
		return array;
	}

	/**
	 * The date of a PDF date string (D:YYYYMMDDHHmmSSOHH'mm'), or null when it spells none.
	 */
	public static Date parseDate(String date) {
		Calendar calendar = DateConverter.toCalendar(date);
		return calendar == null ? null : calendar.getTime();
	}

	public static PDFString toDateString(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new PDFString(DateConverter.toString(calendar));
	}
}
