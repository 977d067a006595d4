package com.solvalio.viewer.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One page, page size times zoom. Its content is drawn from square tiles that the viewer's
 * PageRenderer renders off the UI thread (the page is white where a tile is still missing), its
 * annotations over them.
 */
public class PDFPageView extends View {
	private static final int TILE = 256;

	private final QPDFViewerView viewer;
	private PDFPage page;
	private float zoom;
	/**
	 * The tiles rendered at the current zoom, by their top left corner in the view.
	 */
	private final Map<Point, Bitmap> tiles = new ConcurrentHashMap<Point, Bitmap>();
	/**
	 * The part of the view drawn last, which the next rendering covers.
	 */
	private final Rect drawn = new Rect();
	/**
	 * Counts the clearings of the tiles, so that tiles rendered before one are not kept.
	 */
	private int generation;

	public PDFPageView(QPDFViewerView viewer, PDFPage page, float zoom) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.page = page;
		this.zoom = zoom;
	}

	public QPDFViewerView getViewer() {
		return viewer;
	}

	public PDFPage getPage() {
		return page;
	}

	public synchronized void setPage(PDFPage page) {
		this.page = page;
		clearTiles();
	}

	public synchronized void zoomChanged(float zoom) {
		this.zoom = zoom;
		clearTiles();
		requestLayout();
	}

	public void clearTiles() {
		synchronized (this) {
			generation++;
			tiles.clear();
		}
		postInvalidate();
	}

	public void annotAdded(BaseAnnotation2 annot) {
		postInvalidate();
	}

	public void annotDeleted(Annotation annot) {
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) (page.getDisplayWidth() * zoom), (int) (page.getDisplayHeight() * zoom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		boolean missing = false;
		synchronized (this) {
			canvas.getClipBounds(drawn);
		}
		for (int y = drawn.top / TILE * TILE; y < drawn.bottom; y += TILE) {
			for (int x = drawn.left / TILE * TILE; x < drawn.right; x += TILE) {
				Bitmap tile = tiles.get(new Point(x, y));
				if (tile != null) {
					canvas.drawBitmap(tile, x, y, null);
				} else {
					missing = true;
				}
			}
		}
		if (missing && page != null) {
			viewer.getDocumentController().prepareView(this);
		}
		if (page != null) {
			paintAnnotations(canvas);
		}
		PageViewOverlay overlay = viewer.getDocumentController().getPageOverlay();
		if (overlay != null) {
			overlay.draw(canvas, this);
		}
	}

	/**
	 * Each annotation, then each of the form's widgets, paints its appearance on its rectangle, in
	 * page units.
	 */
	private void paintAnnotations(Canvas canvas) {
		int saved = canvas.save();
		canvas.scale(zoom, zoom);
		canvas.translate(-page.getCropBox().left, 0);
		try {
			for (BaseAnnotation2 annot : page.getAnnotations()) {
				paint(canvas, annot, annot.getRectangle());
			}
			for (WidgetAnnotation widget : page.getWidgets()) {
				paint(canvas, widget, page.turnDown(widget.getRectangle()));
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		canvas.restoreToCount(saved);
	}

	private static void paint(Canvas canvas, BaseAnnotation2 annot, RectF rect) {
		canvas.save();
		canvas.translate(rect.left, rect.top);
		annot.paint(canvas, false);
		canvas.restore();
	}

	/**
	 * Renders the missing tiles of the part drawn last and drops the others; the renderer calls
	 * it on its thread. Tiles of a zoom or page that changed meanwhile are thrown away.
	 */
	public void renderTiles() {
		PDFPage page;
		float zoom;
		Rect area;
		int generation;
		synchronized (this) {
			page = this.page;
			zoom = this.zoom;
			area = new Rect(drawn);
			generation = this.generation;
		}
		for (Iterator<Point> i = tiles.keySet().iterator(); i.hasNext();) {
			Point p = i.next();
			if (!Rect.intersects(area, new Rect(p.x, p.y, p.x + TILE, p.y + TILE))) {
				i.remove();
			}
		}
		for (int y = area.top / TILE * TILE; y < area.bottom && page != null; y += TILE) {
			for (int x = area.left / TILE * TILE; x < area.right; x += TILE) {
				Point p = new Point(x, y);
				if (!tiles.containsKey(p)) {
					Bitmap tile = Bitmap.createBitmap(TILE, TILE, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tile);
					canvas.drawColor(Color.WHITE);
					canvas.translate(-x, -y);
					canvas.scale(zoom, zoom);
					try {
						page.paintPage(canvas);
					} catch (PDFException e) {
						ErrorLogger.log(e);
					}
					synchronized (this) {
						if (page == this.page && zoom == this.zoom && generation == this.generation) {
							tiles.put(p, tile);
						}
					}
				}
			}
		}
		postInvalidate();
	}
}
