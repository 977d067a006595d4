package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Stands over a selected annotation, framed, in the viewer's scroll view wrapper, which places
 * it at its screen location. Subclasses answer taps.
 */
public class AnnotComponent extends View {
	protected BaseAnnotation2 m_Annot;
	protected PDFPageView m_PageView;
	/**
	 * Pixels the component reaches past its annotation on each side.
	 */
	protected int BUFFER = 5;
	protected int cornerColor = Color.rgb(51, 102, 204);
	protected int selectedColor = Color.rgb(204, 51, 51);

	public AnnotComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(pageView.getContext());
		m_Annot = annot;
		m_PageView = pageView;
	}

	public BaseAnnotation2 getAnnot() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return m_PageView;
	}

	public QPDFViewerView getViewer() {
		return m_PageView.getViewer();
	}

	/**
	 * The annotation's rectangle, BUFFER wider on each side, in the page view's pixels.
	 */
	public RectF getScreenLocation() {
		RectF r = m_Annot instanceof WidgetAnnotation ? m_PageView.getPage().turnDown(m_Annot.getRectangle())
				: new RectF(m_Annot.getRectangle());
		ViewerUtils.toScreenRect(r, m_PageView.getPage(), getViewer(), BUFFER);
		return r;
	}

	public void singleTap(MotionEvent e) {
	}

	public void doubleTap(MotionEvent e) {
	}

	public void pressed(MotionEvent e) {
	}

	public void remove() {
		((ViewGroup) getParent()).removeView(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		RectF r = getScreenLocation();
		setMeasuredDimension((int) r.width(), (int) r.height());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawSelection(canvas);
	}

	protected void drawSelection(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(cornerColor);
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
	}
}
