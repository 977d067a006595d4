/*
 * Stands in for the PDF library's native JPEG 2000 decoder, which isn't in the tree: jai-imageio's
 * JPEG 2000 reader decodes through javax.imageio.
 */
package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JPEG2000Decoder {
	public static boolean isNativeAvailable() {
		return ImageIO.getImageReadersByFormatName("jpeg2000").hasNext();
	}

	/**
	 * Decodes the JPX data and paints its pixels from (left, top) to (right, bottom), exclusive, at
	 * their places on the canvas; with a palette, each pixel's sample is an index into it. Gives 0
	 * when painted, -1 when the data can't be decoded.
	 */
	public static int decodeAndPaintBA(byte[] jpx, Canvas canvas, int left, int top, int right, int bottom, Paint paint, int[] palette) {
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(jpx));
		} catch (IOException e) {
			return -1;
		}
		if (image == null) {
			return -1;
		}
		int width = right - left, height = bottom - top;
		int[] pixels = image.getRGB(left, top, width, height, null, 0, width);
		if (palette != null) {
			image.getRaster().getSamples(left, top, width, height, 0, pixels);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = palette[pixels[i]];
			}
		}
		canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), left, top, paint);
		return 0;
	}
}
