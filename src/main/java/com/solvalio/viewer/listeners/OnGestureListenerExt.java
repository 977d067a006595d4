package com.solvalio.viewer.listeners;

import android.view.GestureDetector;

/**
 * Hears the gestures the viewer's touch handler sees, double taps included.
 */
public interface OnGestureListenerExt extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
}
