package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its one child in both directions: the child takes the size it wants, a drag moves it
 * and a fling keeps it moving.
 */
public abstract class BidirectionalScrollView extends FrameLayout {
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private VelocityTracker velocityTracker;
	private float lastX, lastY;
	private boolean dragging;

	public BidirectionalScrollView(Context context) {
		this(context, null);
	}

	public BidirectionalScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BidirectionalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * True when the child is wider or taller than this view.
	 */
	protected boolean canScroll(MotionEvent ev) {
		View child = getChildAt(0);
		return child != null && (child.getWidth() > getWidth() || child.getHeight() > getHeight());
	}

	/**
	 * Like ScrollView's: the offset n kept inside a child of size child seen through a window of
	 * size my.
	 */
	protected int clamp(int n, int my, int child) {
		if (my >= child || n < 0) {
			return 0;
		}
		if ((my + n) > child) {
			return child - my;
		}
		return n;
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	/**
	 * Takes the gesture from the views under it once it moves past the touch slop in a direction
	 * the child can scroll, so a sideways swipe over a page that fits the width stays the page's.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && canScroll(ev)) {
				View child = getChildAt(0);
				dragging = (Math.abs(ev.getX() - lastX) > touchSlop && child.getWidth() > getWidth())
						|| (Math.abs(ev.getY() - lastY) > touchSlop && child.getHeight() > getHeight());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleOnTouchEvent(ev);
		return true;
	}

	/**
	 * A drag scrolls by the finger's travel; lifting the finger fast flings.
	 */
	public void handleOnTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (canScroll(ev)) {
				scrollTo(getScrollX() + (int) (lastX - ev.getX()), getScrollY() + (int) (lastY - ev.getY()));
			}
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
			int vx = (int) velocityTracker.getXVelocity();
			int vy = (int) velocityTracker.getYVelocity();
			if (canScroll(ev) && Math.max(Math.abs(vx), Math.abs(vy)) > minimumVelocity) {
				View child = getChildAt(0);
				scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, Math.max(0, child.getWidth() - getWidth()), 0,
						Math.max(0, child.getHeight() - getHeight()));
				postInvalidateOnAnimation();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
