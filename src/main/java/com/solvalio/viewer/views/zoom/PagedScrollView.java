/*
 * A zoom scroll view that keeps its page views in a list. It treats the page at the current index
 * as the view under any touch point, and it ignores the start of a zoom.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class PagedScrollView extends ZoomScrollView {

	public Vector<PDFPageView> mPageViews;
	
	public int mCurrentPageIndex;
	
	public PagedScrollView(Context context) {
		super(context);
		mPageViews = new Vector<PDFPageView>();
		// Only this constructor sets the index explicitly; the other constructors rely on the int
		// default of zero.
		mCurrentPageIndex = 0;
	}
	
	public PagedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPageViews = new Vector<PDFPageView>();
	}

	public PagedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPageViews = new Vector<PDFPageView>();
	}

	@Override
	protected View getViewAt(float x, float y) {
		// The coordinates are not used; if the list is empty or the index is out of range, get
		// throws.
		return mPageViews.get(mCurrentPageIndex);
	}

	/**
	 * The empty body means the zoom state kept in ZoomScrollView is never set when a zoom starts.
	 */
	@Override
	public void startZooming(float offsetX, float offsetY) {
		
	}

}
