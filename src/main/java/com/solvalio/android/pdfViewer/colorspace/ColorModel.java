package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

/**
 * Turns a pixel's 8-bit samples, one row per component (grey, RGB or CMYK), into an ARGB colour.
 */
public class ColorModel {
	private int components;

	public ColorModel(int components) {
		this.components = components;
	}

	public int getColor(int[][] rows, int x) {
		switch (components) {
		case 1:
			return Color.rgb(rows[0][x], rows[0][x], rows[0][x]);
		case 3:
			return Color.rgb(rows[0][x], rows[1][x], rows[2][x]);
		default:
			int k = 255 - rows[3][x];
			return Color.rgb((255 - rows[0][x]) * k / 255, (255 - rows[1][x]) * k / 255, (255 - rows[2][x]) * k / 255);
		}
	}
}
