package com.melvivik.android.etext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The Class CustomScrollView.
 */
public class CustomScrollView extends ScrollView {

	/** The gesture detector. */
	private GestureDetector gestureDetector;

	/**
	 * Instantiates a new custom scroll view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A fading edge length of 0 removes the fade at the scroll edges.
		setFadingEdgeLength(0);

		gestureDetector = new GestureDetector(
				new CustomScrollView.YScrollDetector());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ScrollView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ScrollView#onInterceptTouchEvent(android.view.MotionEvent
	 * )
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The superclass must still see every event so that its own drag tracking stays
		// consistent, even when its answer is overridden below.
		boolean retVal = super.onInterceptTouchEvent(ev);

		// only intercept when the gesture is a vertical scroll
		if (!gestureDetector.onTouchEvent(ev))
			retVal = false;
		return retVal;
	}

	/**
	 * The Class YScrollDetector.
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onScroll(android
		 * . view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			boolean isScrollingVertically = false;
			try {
				// Equal distances count as horizontal. For example, dx=5 and dy=5 returns false,
				// so the gesture stays with the child views.
				if (Math.abs(distanceY) > Math.abs(distanceX)) {
					isScrollingVertically = true;
				}
			} catch (Exception e) {
				;
			}
			return isScrollingVertically;
		}
	}
}
