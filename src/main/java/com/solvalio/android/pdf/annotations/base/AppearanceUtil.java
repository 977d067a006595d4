package com.solvalio.android.pdf.annotations.base;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Enumeration;
import java.util.Hashtable;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.util.Appearance;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.content.FontSet;
import com.solvalio.android.pdfViewer.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.render.ParseContext;
import com.solvalio.android.util.GraphicsUtils;

/**
 * Reading and writing the parts of an annotation's look: colours, border styles, appearances.
 */
public class AppearanceUtil {
	/**
	 * The stroke of a border style dictionary (/BS): width /W (1 when missing), dashed by /D (3 on,
	 * 3 off when missing) when the style /S is D.
	 */
	public static Paint createBorderPaint(PDFDictionary bs) throws PDFException {
		PDFObject width = bs.get("W");
		float w = width == null ? 1 : PDFNumbers.toFloat(width);
		PDFName style = (PDFName) bs.get("S");
		if (style != null && style.matches("D")) {
			PDFArray dash = (PDFArray) bs.get("D");
			return GraphicsUtils.createDashedStrokePaint(w, dash == null ? new float[] { 3, 3 } : GraphicsUtils.readValues(dash));
		}
		return GraphicsUtils.createStrokePaint(w);
	}

	/**
	 * The opaque colour of a colour array: 1 number grey, 3 RGB, 4 CMYK, each 0 to 1. None, an empty
	 * array (transparent) or another count has no colour and is malformed here.
	 */
	public static int parseColor(PDFArray array) throws MalformedObjectException {
		int n = array == null ? 0 : array.size();
		int[] c = new int[n];
		for (int i = 0; i < n; i++) {
			c[i] = Math.round(PDFNumbers.toFloat(array.get(i)) * 255);
		}
		if (n == 1) {
			return Color.rgb(c[0], c[0], c[0]);
		} else if (n == 3) {
			return Color.rgb(c[0], c[1], c[2]);
		} else if (n == 4) {
			return Color.rgb((255 - c[0]) * (255 - c[3]) / 255, (255 - c[1]) * (255 - c[3]) / 255, (255 - c[2]) * (255 - c[3]) / 255);
		}
		throw new MalformedObjectException("No colour of " + n + " components");
	}

	/**
	 * The RGB array of a colour, its alpha left out.
	 */
	public static PDFArray toColorArray(int color) {
		PDFArray array = new PDFArray();
		array.add(new PDFNumber(Color.red(color) / 255f));
		array.add(new PDFNumber(Color.green(color) / 255f));
		array.add(new PDFNumber(Color.blue(color) / 255f));
		return array;
	}

	/**
	 * The border style dictionary of a solid stroke of the paint's width.
	 */
	public static PDFDictionary toBorderStyle(Paint paint) {
		PDFDictionary bs = new PDFDictionary();
		bs.put("W", new PDFNumber(paint.getStrokeWidth()));
		bs.put("S", new PDFName("S"));
		return bs;
	}

	/**
	 * The normal appearance of an appearance dictionary (/AP), its forms read for drawing into the
	 * rectangle with the resources around; null when it has none.
	 */
	public static Appearance createAppearance(PDFDictionary ap, ParseContext context, ResourceScope resources, RectF rect) throws PDFException {
		FontSet fonts = new FontSet(context.getLayerManager());
		PDFObject normal = ap.get("N");
		if (normal instanceof PDFStream) {
			return new Appearance(new FormBuilder().build((PDFStream) normal, fonts, resources, rect));
		} else if (normal instanceof PDFDictionary) {
			Hashtable<String, FormXObject> states = new Hashtable<>();
			for (Enumeration<String> names = ((PDFDictionary) normal).keys(); names.hasMoreElements();) {
				String name = names.nextElement();
				PDFObject state = ((PDFDictionary) normal).get(name);
				if (state instanceof PDFStream) {
					states.put(name, new FormBuilder().build((PDFStream) state, fonts, resources, rect));
				}
			}
			return new Appearance(states);
		}
		return null;
	}
}
