package com.solvalio.android.pdfViewer.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorModel;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageReader;
import com.solvalio.android.pdfViewer.images.decoders.RowRenderer;

/**
 * Draws an image's rows, as its reader decodes them, onto a canvas whose units are its samples.
 */
public class ImageRenderer {
	/**
	 * A model for samples that a palette has already made ARGB colours.
	 */
	private static final ColorModel ARGB = new ColorModel(1) {
		@Override
		public int getColor(int[][] rows, int x) {
			return rows[0][x];
		}
	};

	/**
	 * Samples of up to 8 bits are mapped through the Decode array: to 8-bit samples, to palette
	 * colours (Indexed), or, for a stencil mask, to the paint's colour where the value is 0 and
	 * to nothing where it is 1. 16-bit samples are scaled down.
	 */
	public static void draw(ImageReader reader, ImageOptions options, ColorSpace cs, double[] decode, Canvas c, Paint p) {
		int bits = reader.getBitsPerComponent();
		boolean mapped = options.isMask() || cs instanceof IndexedColorSpace;
		RowRenderer rows = rows(mapped ? ARGB : cs.getColorModel());
		if (bits == 16) {
			rows = new ScaleDownFilter(rows);
		} else if (mapped || bits < 8 || decode != null) {
			int max = (1 << bits) - 1;
			int[] palette = cs instanceof IndexedColorSpace ? ((IndexedColorSpace) cs).getPalette() : null;
			double low = decode == null ? 0 : decode[0];
			double high = decode == null ? (palette != null ? max : 1) : decode[1];
			int[] lookup = new int[max + 1];
			for (int s = 0; s <= max; s++) {
				double v = low + s * (high - low) / max;
				lookup[s] = options.isMask() ? (v < 0.5 ? p.getColor() : 0)
						: palette != null ? palette[Math.min((int) Math.round(v), palette.length - 1)]
						: (int) Math.round(v * 255);
			}
			rows = new PaletteMapper(lookup, rows);
		}
		reader.drawTo(rows, c, p);
	}

	/**
	 * Draws each row of colours as a bitmap one sample high.
	 */
	private static RowRenderer rows(ColorModel model) {
		return new RowRenderer() {
			@Override
			public ColorModel getColorModel() {
				return model;
			}

			@Override
			public void drawRows(int y, int[][] rows, Canvas canvas, Paint paint, ColorModel cs) {
				int[] colours = new int[rows[0].length];
				for (int x = 0; x < colours.length; x++) {
					colours[x] = cs.getColor(rows, x);
				}
				canvas.drawBitmap(Bitmap.createBitmap(colours, colours.length, 1, Bitmap.Config.ARGB_8888), 0, y, paint);
			}
		};
	}
}
