package com.solvalio.notes.views.annotcomps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected annotation that a drag moves over its page; a long press on it opens its context menu.
 */
public class AnnotComponentMovable extends AnnotComponent implements AnnotComponentHideable {
	/**
	 * The finger's last position, in page units.
	 */
	protected float m_LastX, m_LastY;

	public AnnotComponentMovable(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	protected AnnotComponentMovable(PDFPageView pageView) {
		this(null, pageView);
	}

	@Override
	public void pressed(MotionEvent e) {
		PointF p = convScreenToPdf(e.getX(), e.getY());
		m_LastX = p.x;
		m_LastY = p.y;
	}

	public void dragged(MotionEvent e) {
		PointF p = convScreenToPdf(e.getX(), e.getY());
		float dx = p.x - m_LastX;
		float dy = p.y - m_LastY;
		m_LastX = p.x;
		m_LastY = p.y;
		delta(constrainDeltaXMiddle(dx), constrainDeltaYMiddle(dy));
	}

	public void released(MotionEvent e) {
	}

	/**
	 * Moves the annotation by dx, dy page units.
	 */
	protected void delta(float dx, float dy) {
		RectF r = new RectF(m_Annot.getRectangle());
		r.offset(dx, dy);
		m_Annot.setRectangle(r);
		requestLayout();
		postInvalidate();
	}

	/**
	 * A point in the page view's pixels in page units.
	 */
	public PointF convScreenToPdf(float x, float y) {
		float zoom = getViewer().getCurrentScale();
		return new PointF(x / zoom, y / zoom);
	}

	public PointF convPdfToScreen(float x, float y) {
		float zoom = getViewer().getCurrentScale();
		return new PointF(x * zoom, y * zoom);
	}

	/**
	 * The part of dx that keeps the annotation on its page.
	 */
	protected float constrainDeltaXMiddle(float dx) {
		RectF r = m_Annot.getRectangle();
		return Math.max(-r.left, Math.min(dx, m_PageView.getPage().getDisplayWidth() - r.right));
	}

	protected float constrainDeltaYMiddle(float dy) {
		RectF r = m_Annot.getRectangle();
		return Math.max(-r.top, Math.min(dy, m_PageView.getPage().getDisplayHeight() - r.bottom));
	}
}
