/*
 * A two-way scroll view that adds zoom state, scroll gating and clamped scrolling to
 * BidirectionalScrollView. startZooming records the zoom focus and resets the scale to 1, and
 * setZoomingScale updates the scale and redraws the viewer view, whose subclasses read these
 * fields when drawing. Scrolling is refused when it is disabled or when the drawing controller
 * claims the touch for the view under it. setViewer must be called first, because scrolling a
 * child, setting the scale and validate all use the controller.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.controller.DocumentController;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ZoomScrollView extends BidirectionalScrollView {

	protected boolean m_Zooming = false;
	/**
	 * The scale applied while zooming, and the focus point it scales around, in view coordinates.
	 */
	protected float m_ZoomingScale, m_ZoomX, m_ZoomY;
	protected Matrix m_ZoomMatrix = new Matrix();
	
	protected DocumentController m_Viewer;
	private boolean canScroll = true, scrollFromZoom = false, shouldClamp = true;

	public ZoomScrollView(Context context) {
		super (context);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	protected abstract View getViewAt(float x, float y);
	
	@Override
	protected boolean canScroll(MotionEvent ev) {
		if (!canScroll) {
			return false;
		}
		
		if (ev != null) {
			// The drawing controller gets the event and the child found at its point; if it asks
			// not to intercept, the touch goes to that view instead of scrolling.
			if (m_Viewer.getDrawingController().dontIntercept(ev, getViewAt(ev.getX(), ev.getY()))) {
				return false;
			}
		}
		return super.canScroll(ev);
	}

	public void startZooming(float offsetX, float offsetY) {
		m_ZoomX = offsetX;
		m_ZoomY = offsetY;
		m_ZoomingScale = 1.0f;
		m_Zooming = true;
	}
	
	public void stopZooming() {
		m_Zooming = false;
	}
	
	public float getZoomingScale() {
		return m_ZoomingScale;
	}
	
	public void setZoomingScale(float zoomScale) {
		m_ZoomingScale = zoomScale;
		m_Viewer.getViewerView().invalidate();
	}
	
	public boolean isZooming() {
		return m_Zooming;
	}

	public void setViewer(DocumentController viewer) {
		this.m_Viewer = viewer;
	}

	public void validate() {
		// Re-measures and lays out at the current bounds, then posts the viewer redraw so that it
		// runs after this pass.
		measure(getWidth(), getHeight());
		layout(getLeft(), getTop(), getRight(), getBottom());
		
		post (new Runnable() {
			@Override
			public void run() {
				m_Viewer.getViewerView().invalidate();
			}
		});
	}
	
	public void scrollToOnZoom(int x, int y) {
		// The flag is true only during this scrollTo call, so scrollChanged on the page set can
		// tell zoom-driven scrolls from others.
		scrollFromZoom = true;
		scrollTo(x, y);
		scrollFromZoom = false;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
        	if (shouldClamp) {
				// The viewport size excludes padding, and the clamp uses it together with the
				// child's size to limit the offset.
				x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
				y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
			}
			// The page set is told only when the offset actually changes, but annotation
			// components are laid out again in either case.
			if (x != this.getScrollX() || y != this.getScrollY()) {
				super.scrollTo(x, y);
				m_Viewer.getPageSet().scrollChanged(scrollFromZoom);
			}

			// annotation components are positioned relative to the scroll offset
			for (AnnotComponent component : m_Viewer.getFormHandler().getComponents()) {
				component.requestLayout();
			}
		}
	}
	
	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public void setShouldClamp(boolean shouldClamp) {
		this.shouldClamp  = shouldClamp;
	}
	
}
