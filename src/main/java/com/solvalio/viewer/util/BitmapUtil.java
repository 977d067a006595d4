package com.solvalio.viewer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the viewer's images from the classpath.
 */
public class BitmapUtil {
	/**
	 * Held by views that draw while synchronized drawing is on.
	 */
	public static final Object drawLock = new Object();

	/**
	 * The image name beside class base, drawn for a medium-density screen and scaled to the
	 * context's density; null when there is no such image.
	 */
	public static Bitmap loadBitmap(String name, Context context, Class<?> base) {
		try (InputStream in = base.getResourceAsStream(name)) {
			if (in == null) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Off: the page renderer draws into bitmaps of its own, so drawing on the UI thread needs no
	 * lock.
	 */
	public static boolean isSynchronizedDrawing() {
		return false;
	}
}
