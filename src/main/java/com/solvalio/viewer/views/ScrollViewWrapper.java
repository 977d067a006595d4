package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Holds the scroll view with the pages and, over it, the components of the selected annotations
 * and the drawing tools.
 */
public class ScrollViewWrapper extends FrameLayout {
	public ScrollViewWrapper(Context context) {
		super(context);
	}

	/**
	 * Each annotation component, at the size it measured, is placed on its page view where the
	 * page shows now: its screen location is in the page view's pixels.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		View scrollView = getChildAt(0);
		for (int i = 1; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AnnotComponent) {
				AnnotComponent component = (AnnotComponent) getChildAt(i);
				PDFPageView pageView = component.getPageView();
				View pages = (View) pageView.getParent();
				int x = scrollView.getLeft() + pages.getLeft() + pageView.getLeft() - scrollView.getScrollX();
				int y = scrollView.getTop() + pages.getTop() + pageView.getTop() - scrollView.getScrollY();
				RectF r = component.getScreenLocation();
				x += Math.round(r.left);
				y += Math.round(r.top);
				component.layout(x, y, x + component.getMeasuredWidth(), y + component.getMeasuredHeight());
			}
		}
	}
}
