/*
 * A zoom scroll view whose single child is a LinearLayout of pages. While zooming, it draws the
 * content scaled around the zoom focus, and it finds the page under a touch by hit-testing each
 * page in scrolled coordinates.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.viewer.controller.DocumentController;

public class ZoomableLinearLayout extends ZoomScrollView {

	public ZoomableLinearLayout(Context context) {
		super(context);
	}
	
	public ZoomableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ZoomableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void stopZooming() {
		m_Zooming = false;
	}
	
    @Override
	public void setViewer(DocumentController viewer) {
    	super.setViewer(viewer);
	}

	@Override
    public void draw(Canvas canvas) {
        if (m_Zooming) {
        	// scale the content around the zoom point, relative to the current scroll position
        	m_ZoomMatrix.reset();
        	// The translation keeps the focus fixed: with scroll 0, focus x 100 and scale 2, tx is
        	// 100 - 200 = -100, so content point 100 maps to 2*100 - 100 = 100. The clip-bounds
        	// terms shift the result by the canvas's visible origin.
        	m_ZoomMatrix.preTranslate((-getScrollX() * m_ZoomingScale) + m_ZoomX - (m_ZoomingScale * m_ZoomX) + canvas.getClipBounds().left, 
        							(-getScrollY() * m_ZoomingScale) + m_ZoomY - (m_ZoomingScale * m_ZoomY) + canvas.getClipBounds().top);
        	m_ZoomMatrix.preScale(m_ZoomingScale, m_ZoomingScale);
        	canvas.concat(m_ZoomMatrix);
        }
         
        super.draw(canvas);
    }
    
	@Override
	protected View getViewAt(float x, float y) {
		LinearLayout pages = (LinearLayout)  getChildAt(0);
		Rect rect = new Rect();
		for (int i = 0; i < pages.getChildCount(); i++) {
			pages.getChildAt(i).getHitRect(rect);
			// Touch coordinates are relative to this view, so adding the scroll offset converts
			// them to the page layout's coordinates; null is returned when no page contains the
			// point.
			if (rect.contains((int) (x + getScrollX()), (int) (y + getScrollY()))) {
				return pages.getChildAt(i);
			}
		}
		return null;
	}
    
}
