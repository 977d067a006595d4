/*
 * Base for page layouts, holding the controller link and the page-number label logic shared by
 * concrete layouts. Subclasses supply the scrolling, page-view and invalidation methods;
 * documentOpened triggers their addAllPages, and each scroll recomputes the current page through
 * updateCurrentPage, which ends in updatePageLabel. pageNumber records the last number passed to
 * the label.
 */
package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.TextView;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

public abstract class PageLayout implements DocumentListener {
	
	protected DocumentController viewer;
	/**
	 * 1-based number last shown in the label, or 0 when no document is open.
	 */
	protected int pageNumber;
	
	public PageLayout (DocumentController viewer) {
		this.viewer = viewer;
	}
	
	public abstract PDFPageView viewForPage (PDFPage page);

	public abstract void scrollToFraction (int pageIndex, int xOff, int yOff);
	public abstract void invalidateRect (int pageIndex, RectF rect);
	public abstract void scrollToRect (int pageIndex, RectF rect, Rect screenBounds);
	public abstract void updateCurrentPage (boolean forward);
	public abstract PDFPageView getPageView (int index);
	protected abstract void addAllPages ();
	public abstract void scrollToPage(int index);
	public abstract void removePageView(int selectedPageIndex);
	public abstract void clearPages ();
	public abstract float getPageSpacing ();
	public abstract int getPageCount2 ();

	public abstract float getPageMargin ();
	
	/**
	 * Writes "<n> of <total>" with the localized "of", e.g. 3 of a 10-page document reads "3 of
	 * 10".
	 */
	public void updatePageLabel (int pageNum)
	{		
		TextView pageText = viewer.getDocument2() == null 
				? viewer.getToolController().getTvPages() 
				: viewer.getToolController().getTvPages();		
		final String newText;

		if (viewer.getDocument2() == null)
		{ 		
			// The label still shows the passed number, but the stored number drops to 0 because
			// the text is built before the reset.
			newText = pageNum + " " + LocalizedStrings.get("of") + " " + 0;  			
			pageNum = 0;
		}
		else
		{
			newText =  pageNum + " " + LocalizedStrings.get("of") + " " + viewer.getDocument2().getPageCount();
		}

		pageText.setText(newText);
		
		pageNumber = pageNum;
	}

	/**
	 * The label follows every scroll, a zoom's included; the layouts here don't use the direction.
	 */
	public void scrollChanged(boolean fromZoom) {
		updateCurrentPage(true);
	}

	public int getPageNumber ()
	{
		return pageNumber;
	}

	/**
	 * Subclasses that override this must call super to get their pages built.
	 */
	@Override
	public void documentOpened() {
		addAllPages();
	}

	@Override
	public void documentSaved(String path) {
		//Do Nothing
	}
}
