package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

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

	public abstract void pressed(MotionEvent e);

	public abstract void dragged(MotionEvent e);

	public abstract void released(MotionEvent e);

	public abstract void doubleTap(MotionEvent e);
}
