package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.viewer.views.PDFPageView;

/**
 * Makes a new annotation from touches on one page; it lies over the pages while it draws.
 */
public abstract class AnnotDrawingTool extends View {
	protected PDFPageView pageView;

	protected AnnotDrawingTool(Context context) {
		super(context);
	}

	/**
	 * The page drawn on, null before the first touch.
	 */
	public PDFPageView getPageView() {
		return pageView;
	}

	public void startDrawing(PointF start, PDFPageView pageView) {
		this.pageView = pageView;
	}

	/**
	 * As large as the scroll view it lies over (the wrapper's first child), so the wrapper keeps
	 * its size and the pages their place.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View pages = ((ViewGroup) getParent()).getChildAt(0);
		setMeasuredDimension(pages.getMeasuredWidth(), pages.getMeasuredHeight());
	}

	public abstract void pressed(MotionEvent e);

	public abstract void dragged(MotionEvent e);

	public abstract void released(MotionEvent e);

	public abstract void doubleTap(MotionEvent e);
}
