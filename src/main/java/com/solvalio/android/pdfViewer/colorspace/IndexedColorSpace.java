package com.solvalio.android.pdfViewer.colorspace;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;

/**
 * An Indexed colour space: each colour is an index into a palette of colours of its base space.
 */
public class IndexedColorSpace extends ColorSpace {
	IndexedColorSpace(PDIndexed space) {
		super(space);
	}

	/**
	 * The ARGB colour of each index, 0 to the highest (hival).
	 */
	public int[] getPalette() {
		int[] palette = new int[((COSNumber) ((COSArray) space.getCOSObject()).getObject(2)).intValue() + 1];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = toColor(new float[] { i });
		}
		return palette;
	}
}
