/*
 * Copies the x and y of each pointer in a motion event into two arrays when it is created. The
 * positions can then be read later by pointer index, from 0 to the pointer count minus 1.
 */
package com.solvalio.viewer.util;

import android.view.MotionEvent;

/**
 * The positions of an event's pointers, by pointer index.
 */
public class TouchPoints {
	private final float[] x;
	private final float[] y;

	private TouchPoints(MotionEvent event) {
		int n = event.getPointerCount();
		x = new float[n];
		y = new float[n];
		for (int i = 0; i < n; i++) {
			x[i] = event.getX(i);
			y[i] = event.getY(i);
		}
	}

	public static TouchPoints fromEvent(MotionEvent event) {
		return new TouchPoints(event);
	}

	public float getX(int index) {
		return x[index];
	}

	public float getY(int index) {
		return y[index];
	}
}
