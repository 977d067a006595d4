/*
 * Lays out every page of the open document in one vertical container inside a zoomable scroll view
 * and maps between page indexes, page coordinates and scroll positions. addAllPages builds a page
 * view plus a zoom placeholder for each page, and the pageViews list mirrors the page views in
 * document order. The scroll, invalidate and page-label methods all read the page views' laid-out
 * top, left and bottom within that container. The public scroll methods take 1-based page numbers,
 * while getPageScreenRect, invalidateRect, scrollToRect and getPageView index pageViews from 0.
 */
package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.zoom.ZoomPlaceholderView;
import com.solvalio.viewer.views.zoom.ZoomableLinearLayout;

import java.util.Vector;

public class ContinuousPageLayout extends PageLayout {
	
	/**
	 * Holds page views and zoom placeholders interleaved as page, placeholder, page, placeholder;
	 * zoomChanged and removePageView depend on that pattern.
	 */
	private LinearLayout pageContainer;
	/**
	 * Page views only, in the order they were added, so after addAllPages position i holds page i.
	 */
	private Vector<PDFPageView> pageViews;
	protected ZoomableLinearLayout scrollView;
	private FrameLayout frame;

	public ContinuousPageLayout(DocumentController uiController) {
		super(uiController);
		
		// The controller's scroll view must be a ZoomableLinearLayout or this cast throws.
		scrollView = (ZoomableLinearLayout) uiController.getScrollView();
		frame = uiController.getScrollWrapper();
		pageContainer = uiController.getContentLayout();
		
		pageViews = new Vector<PDFPageView> ();
	}

	/**
	 * Linear scan by reference identity; returns null when no view shows the given page.
	 */
	@Override
	public PDFPageView viewForPage(PDFPage pdfPage) {
		
		for (PDFPageView pdfPageView : pageViews) {
			if (pdfPageView.getPage() == pdfPage) {
				return pdfPageView;
			}
		}
		
		return null;
	}
	
	/**
	 * Creates the view for page i at the current zoom, routes its touches to the drawing
	 * controller, and appends it followed by a placeholder sized from the page's display width.
	 */
	protected void addPageView(int i) {

		final PDFPageView pageView = new PDFPageView (viewer.getViewerView(), viewer.getDocument2().getPage(i), viewer.getZoom());
		pageView.setOnTouchListener(viewer.getDrawingController());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageContainer.getLayoutParams());
		lp.setMargins(0, 0, 0, 0);

		pageContainer.addView(pageView, lp);

		pageViews.add(pageView);
		
		pageContainer.addView(new ZoomPlaceholderView(viewer.getActivity(), viewer.getZoom(), pageView.getPage().getDisplayWidth()));
	}

	/**
	 * pageIndex is 1-based; offsets are turned into fractions of the page's display size and then
	 * scaled to the view's on-screen size, e.g. a y ratio of 0.5 on a view 1584 px tall whose top
	 * is 2000 gives ty 2792.
	 */
	@Override
	public void scrollToFraction(int pageIndex, int xOffset, int yOffset) {
		
		//Scrolls to a position within the given page's view.
		
		if (pageIndex <= 0 || pageIndex-1 >= pageViews.size()) {
			return;  // invalid page index
		}
		
		PDFPageView pageView = pageViews.get(pageIndex - 1);
		
		float xRatio = xOffset / pageView.getPage().getDisplayWidth();
		float yRatio = yOffset / pageView.getPage().getDisplayHeight();

		final int ty = (int) (pageView.getTop() + (yRatio * pageView.getHeight()));
		final int tx = (int) ((xRatio) * pageView.getWidth());		

		scrollView.scrollTo(tx, ty);
		
		//Update page number
		updatePageLabel(pageIndex);
	}
	
	/**
	 * pageIndex is 0-based here; pageRect is passed to mapToView and then read as view
	 * coordinates, which is why scrollToRect hands in a copy.
	 */
	private Rect getPageScreenRect(int pageIndex, RectF pageRect) {
		PDFPageView pageView = pageViews.get(pageIndex);
		
		//Translate rect
		ViewerUtils.mapToView(pageRect, pageView.getPage(), viewer.getViewerView());
		
		//Translate based on page container's location - margins are applied here.
		Rect screenRect = new Rect(
				(int)pageRect.left + pageView.getLeft() - 1,
				(int)pageRect.top + pageView.getTop() - 1,
				(int)pageRect.right + pageView.getLeft() + 1,
				(int)pageRect.bottom + pageView.getTop() + 1
				);
		
		// The mapped rect is shifted by the view's position in the container and grown 1 px per
		// side, e.g. (10,20,110,70) on a view at left 0, top 1000 becomes (9,1019,111,1071).
		return screenRect;
	}

	/**
	 * Redraws the whole frame, not just the rect, and only when the page rect overlaps the
	 * currently scrolled visible area.
	 */
	@Override
	public void invalidateRect(int pageIndex, RectF pageRect) {		
		
		Rect drawRect = new Rect ();
		scrollView.getDrawingRect(drawRect);
		
		Rect screenRect = getPageScreenRect(pageIndex, pageRect);
				
		//Repaint only when the rect is visible
		if (drawRect.contains(screenRect) || screenRect.intersect(drawRect)) {
			// postInvalidate schedules the redraw on the UI thread, so this may be called from
			// other threads.
			frame.postInvalidate();
		}		
	}

	@Override
	public void scrollToRect(int pageIndex, RectF pageRect, Rect screenRect) {
		
		// Copied so mapping to screen coordinates leaves the caller's rect untouched.
		RectF rect = new RectF(pageRect);
		Rect screenBounds = new Rect ();
		scrollView.getDrawingRect(screenBounds);
		
		Rect targetRect = getPageScreenRect(pageIndex, rect);
				
		// Centres the target in the viewport, clamped at 0 so the scroll never goes negative: a
		// target centred at y 3000 in a 1200 px viewport gives dy 2400, and one centred at y 400
		// gives 0.
		int dx = Math.max(targetRect.centerX() - screenBounds.width() / 2, 0);
		int dy = Math.max(targetRect.centerY() - screenBounds.height() / 2, 0);
		
		// A fully visible target still triggers a scroll when, in viewport-relative coordinates,
		// it overlaps the caller's screenRect; a target not fully visible always scrolls.
		if (screenBounds.contains(targetRect)) {
			//Determine if we need to scroll by intersecting
			Rect relative = new Rect (
					targetRect.left - screenBounds.left, 
					targetRect.top - screenBounds.top,
					targetRect.right - screenBounds.left,
			        targetRect.bottom - screenBounds.top);
			
			if (Rect.intersects(screenRect, relative)) {
				scrollView.scrollTo(dx, dy);
			}		
		} else {
			scrollView.scrollTo(dx, dy);
		}
	}

	/**
	 * The forward flag plays no part in the result.
	 */
	@Override
	public void updateCurrentPage(boolean forward) {
		
		// Stays 1 when the viewport centre lies below every page.
		int lastPage = 1;
		
		if (pageViews.size() == 0) {
			updatePageLabel(0);
			return;
		}
		
		int top = scrollView.getScrollY();
		// The reference line is the vertical middle of the viewer in container coordinates.
		int center = viewer.getViewerView().getHeight()/2 + top;
		
		//Find the first page whose bottom is below the viewport's center.
		for (int i = 0, n = pageViews.size(); i < n; i ++) {
			PDFPageView pageView = pageViews.get(i);
			
			// With scrollY 1500 and a 1000 px viewer the centre is 2000; with page bottoms at 1200
			// and 2400 the second page matches and the label reads 2.
			if (center <= pageView.getBottom()) {		
				lastPage = pageView.getPage().getPageIndex()+1;
				break;
			}
		}
		
		updatePageLabel(lastPage);
	}

	@Override
	public PDFPageView getPageView(int index) {
		return pageViews.get (index);
	}

	@Override
	public void documentOpened() {
		super.documentOpened();
	}

	/**
	 * pageIndex is 1-based; the page's top edge goes to the top of the viewport while the
	 * horizontal scroll is kept.
	 */
	@Override
	public void scrollToPage(int pageIndex) {
		
		if (pageIndex <= 0 || pageIndex - 1 >= pageViews.size()) {
			return;  // invalid page index
		}
				
		//Calculate scroll distance.
		PDFPageView pageView = pageViews.get(pageIndex - 1);	
		final int ty = pageView.getTop();
		scrollView.scrollTo(scrollView.getScrollX(), ty);
		
		//Update page label
		updatePageLabel(pageIndex);
	}

	/**
	 * The container loses the first page view whose page reports index -1, while the list loses
	 * the entry at index, so both must refer to the same page to stay aligned.
	 */
	@Override
	public void removePageView(int index) {
		for (int i = 0; i < pageContainer.getChildCount(); i ++) {
			
			if (pageContainer.getChildAt (i) instanceof PDFPageView) {
				PDFPageView pageView = (PDFPageView) pageContainer.getChildAt(i);
				if (pageView.getPage().getPageIndex() == -1) {
					pageContainer.removeViewAt(i);
					
					// After the removal the following placeholder has shifted into slot i, so it
					// is removed at the same position.
					if (pageContainer.getChildAt(i) instanceof ZoomPlaceholderView) {
						pageContainer.removeViewAt(i);
					}
					
					break;
				}
			}
		}
		
		// Vector.remove throws when index is out of range.
		pageViews.remove (index);
	}

	/**
	 * The scroll resets to the origin even when there were no pages to remove.
	 */
	@Override
	public void clearPages() {
		
		if (pageContainer.getChildCount() > 0) {
			pageContainer.removeAllViews();
			pageViews.clear();
		}
		
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Adds pages in document order so pageViews positions match page indexes.
	 */
	@Override
	protected void addAllPages() {
		
		for (int index = 0; index < viewer.getDocument2().getPageCount(); index ++) {
			addPageView(index);
		}
	}

	/**
	 * Spacing grows with the fit zoom, at half of it.
	 */
	@Override
	public float getPageSpacing() {
		return viewer.getFitZoom() * 0.5f;
	}

	@Override
	public int getPageCount2() {
		return pageViews.size();
	}

	@Override
	public float getPageMargin() {
		return 64.0f;
	}

	/**
	 * Every child that is not a page view is cast to ZoomPlaceholderView, which holds as long as
	 * only addPageView fills the container.
	 */
	@Override
	public void zoomChanged(float newZoom) {
		for (int i = 0; i < pageContainer.getChildCount(); i ++) {
			View child = pageContainer.getChildAt(i);
			if (child instanceof PDFPageView) {
				PDFPageView pageView = (PDFPageView) child;
				pageView.zoomChanged(newZoom);
			} else {
				ZoomPlaceholderView placeholderView = (ZoomPlaceholderView) child;
				placeholderView.zoomChanged(newZoom);
			}
		}
		
		// Run after all children have taken the new zoom.
		scrollView.validate();
	}

}
