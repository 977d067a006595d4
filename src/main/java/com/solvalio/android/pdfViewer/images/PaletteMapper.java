/*
 * Wraps another row renderer and rewrites each sample through a lookup table before passing the
 * rows on, so the delegate receives mapped values; the colour model is always the delegate's.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorModel;
import com.solvalio.android.pdfViewer.images.decoders.RowRenderer;

public class PaletteMapper implements RowRenderer {
	/**
	 * Scale tables stretch 1, 2 or 4-bit sample values evenly over 0..255, for example 2 in
	 * TWO_BIT_SCALE becomes 0xaa (170); the inverted tables run in reverse order.
	 */
	public static final int[] ONE_BIT_SCALE = { 0, 255 };
	public static final int[] TWO_BIT_SCALE = { 0, 0x55, 0xaa, 0xff };
	public static final int[] FOUR_BIT_SCALE = { 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff };
	public static final int[] ONE_BIT_INVERTED = { 255, 0 };
	public static final int[] TWO_BIT_INVERTED = { 0xff, 0xaa, 0x55, 0 };
	public static final int[] FOUR_BIT_INVERTED = { 0xff, 0xee, 0xdd, 0xcc, 0xbb, 0xaa, 0x99, 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00 };
	
	private int lookup[];
	private RowRenderer delegate;
	
	public PaletteMapper(int[] lookup, RowRenderer delegate) {
		this.lookup=lookup;
		this.delegate=delegate;
	}
	@Override
	public ColorModel getColorModel() {
		return delegate.getColorModel();
	}
	
	@Override
	public void drawRows(int y, int[][] rows, Canvas canvas, Paint paint, ColorModel cs) {
		// replace every sample by its entry in the lookup table
		for (int i=0;i<rows.length;i++) {
			for (int j=0;j<rows[i].length;j++) {
				int index=rows[i][j];
				// Out-of-range samples are clamped to the first or last table entry instead of
				// failing, so -3 maps to entry 0.
				if (index<0) index=0;
				else if (index>=lookup.length) index=lookup.length-1;
				rows[i][j]=lookup[index];
			}
		}
		delegate.drawRows(y, rows, canvas, paint, cs);
	}
}
