package com.solvalio.android.pdf.util;

import java.util.UUID;

import org.apache.pdfbox.cos.COSBoolean;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.notes.dialogs.FieldValues;

/**
 * Number and text helpers shared by the library.
 */
public class PDFNumbers {
	/**
	 * The value of a number object, cut to a whole number; 0 for none or another kind.
	 */
	public static int toInt(PDFObject o) {
		return (int) toFloat(o);
	}

	public static float toFloat(Object o) {
		return o instanceof PDFNumber ? ((PDFNumber) o).floatValue() : 0;
	}

	public static double toDouble(PDFObject o) {
		return toFloat(o);
	}

	/**
	 * The value of a boolean object; the default for none or another kind.
	 */
	public static boolean toBoolean(PDFObject o, boolean defaultValue) {
		return o != null && o.getCOSObject() instanceof COSBoolean ? ((COSBoolean) o.getCOSObject()).getValue() : defaultValue;
	}

	public static boolean isMissing(PDFObject o) {
		return o == null;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a != null && a.equalsIgnoreCase(b);
	}

	public static boolean equalsExact(String a, String b) {
		return a != null && a.equals(b);
	}

	/**
	 * A new identifier, unique to this one (an annotation's /NM).
	 */
	public static UUID generateId() {
		return UUID.randomUUID();
	}

	public static String encodeId(UUID id) {
		return id.toString();
	}

	public static RotatedBounds rotateRect(int rotation, RectF rect) {
		return rotateSize(rotation, rect.width(), rect.height());
	}

	/**
	 * The size that a box of this width and height has for content turned by the rotation (in
	 * degrees, a multiple of 90; positive turns clockwise on a y-down canvas), and the transform
	 * that turns content of that size into the box. For 90 a 100 x 50 box takes content 50 x 100.
	 */
	public static RotatedBounds rotateSize(int rotation, float width, float height) {
		PointF size = rotation % 180 == 0 ? new PointF(width, height) : new PointF(height, width);
		Matrix transform = new Matrix();
		transform.setRotate(rotation);
		RectF turned = new RectF(0, 0, size.x, size.y);
		transform.mapRect(turned);
		transform.postTranslate(-turned.left, -turned.top);
		return new RotatedBounds(size, transform);
	}

	/**
	 * The number that the text spells, or 0 when it spells none.
	 */
	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Whether two texts are the same; no text matches nothing.
	 */
	public static boolean textMatches(String a, String b) {
		return a != null && a.equals(b);
	}

	/**
	 * The text of a value (a PDF string's decoded text, a script's number without ".0"); null for
	 * none.
	 */
	public static String toStringValue(Object o) {
		return o == null ? null : o instanceof PDFObject ? ((PDFObject) o).getString() : FieldValues.formatValue(o);
	}

	/**
	 * Whether a value is missing or its text is empty.
	 */
	public static boolean isEmpty(Object o) {
		return o == null || toStringValue(o).length() == 0;
	}

	public static boolean isName(PDFObject o, String name) {
		return o instanceof PDFName && ((PDFName) o).matches(name);
	}
}
