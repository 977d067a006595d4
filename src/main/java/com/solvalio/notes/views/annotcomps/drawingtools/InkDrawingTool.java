package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.AppearanceUtil;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.util.PDFValues;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

/**
 * Draws free-hand strokes on one page until stopped (a double tap, a press on another page, or
 * the tool cleared); the strokes then become an ink annotation on that page.
 */
public class InkDrawingTool extends AnnotDrawingTool {
	/**
	 * The strokes, as points in page units from the page's top left corner.
	 */
	private final Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();
	private final Paint paint = new Paint();
	private final int color = Color.BLUE;
	private final float width = 2;

	public InkDrawingTool(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	@Override
	public void startDrawing(PointF start, PDFPageView pageView) {
		super.startDrawing(start, pageView);
		strokes.add(new Vector<PointF>());
		add(start.x, start.y);
	}

	@Override
	public void pressed(MotionEvent e) {
		strokes.add(new Vector<PointF>());
		add(e.getX(), e.getY());
	}

	@Override
	public void dragged(MotionEvent e) {
		add(e.getX(), e.getY());
	}

	@Override
	public void released(MotionEvent e) {
	}

	@Override
	public void doubleTap(MotionEvent e) {
		stopTool();
	}

	/**
	 * Adds a point of the page view, in its pixels, to the last stroke.
	 */
	private void add(float x, float y) {
		float zoom = pageView.getViewer().getCurrentScale();
		strokes.lastElement().add(new PointF(x / zoom, y / zoom));
		invalidate();
	}

	/**
	 * Makes the strokes of at least two points an ink annotation on the page and leaves the
	 * pages; the next press starts drawing again.
	 */
	public void stopTool() {
		if (pageView != null) {
			try {
				makeAnnotation(pageView.getPage());
			} catch (PDFException e) {
				ErrorLogger.log(e);
			}
		}
		pageView = null;
		strokes.clear();
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	private void makeAnnotation(PDFPage page) throws PDFException {
		float top = page.getCropBox().bottom;
		float left = page.getCropBox().left;
		PDFArray inkList = new PDFArray();
		RectF bounds = null;
		for (Vector<PointF> stroke : strokes) {
			if (stroke.size() < 2) {
				continue;
			}
			PDFArray points = new PDFArray();
			for (PointF p : stroke) {
				points.add(new PDFNumber(p.x + left));
				points.add(new PDFNumber(top - p.y));
				if (bounds == null) {
					bounds = new RectF(p.x + left, p.y, p.x + left, p.y);
				} else {
					bounds.union(p.x + left, p.y);
				}
			}
			inkList.add(points);
		}
		if (bounds == null) {
			return;
		}
		bounds.inset(-width, -width);
		PDFDictionary dict = new PDFDictionary();
		dict.put("Type", new PDFName("Annot"));
		dict.put("Subtype", new PDFName("Ink"));
		dict.put("Rect", PDFValues.toArray(bounds, top));
		dict.put("C", AppearanceUtil.toColorArray(color));
		dict.put("InkList", inkList);
		BaseAnnotation2 ink = page.addAnnotation(dict);
		ink.setBorderWidth(width);
		ink.setPrintable(true);
	}

	/**
	 * The strokes drawn so far, over their page.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (pageView == null) {
			return;
		}
		int[] page = new int[2];
		int[] self = new int[2];
		pageView.getLocationInWindow(page);
		getLocationInWindow(self);
		float zoom = pageView.getViewer().getCurrentScale();
		canvas.save();
		canvas.translate(page[0] - self[0], page[1] - self[1]);
		canvas.scale(zoom, zoom);
		paint.setColor(color);
		paint.setStrokeWidth(width);
		for (Vector<PointF> stroke : strokes) {
			Path path = new Path();
			for (int i = 0; i < stroke.size(); i++) {
				if (i == 0) {
					path.moveTo(stroke.get(i).x, stroke.get(i).y);
				} else {
					path.lineTo(stroke.get(i).x, stroke.get(i).y);
				}
			}
			canvas.drawPath(path, paint);
		}
		canvas.restore();
	}
}
