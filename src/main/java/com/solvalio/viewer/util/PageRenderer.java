package com.solvalio.viewer.util;

import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.controller.DocumentController;
import com.solvalio.viewer.controller.PageLayout;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Renders the page views' tiles on a thread of its own, one page view at a time.
 */
public class PageRenderer implements DocumentListener {
	private final DocumentController controller;
	private ExecutorService executor = newExecutor();
	/**
	 * The page views waiting for their turn; a view is queued once however often it asks.
	 */
	private final Vector<PDFPageView> queued = new Vector<PDFPageView>();

	public PageRenderer(DocumentController controller) {
		this.controller = controller;
	}

	/**
	 * Queues the rendering of the view's missing tiles. The pages scrolled out of sight drop
	 * theirs.
	 */
	public void preparePageView(final PDFPageView view) {
		PageLayout pages = controller.getPageSet();
		for (int i = 0; i < pages.getPageCount2(); i++) {
			if (pages.getPageView(i) != view && !pages.getPageView(i).getLocalVisibleRect(new Rect())) {
				pages.getPageView(i).clearTiles();
			}
		}
		if (!queued.contains(view)) {
			queued.add(view);
			executor.execute(new Runnable() {
				public void run() {
					queued.remove(view);
					view.renderTiles();
				}
			});
		}
	}

	/**
	 * Waits for the page being rendered and drops the queued ones, so the document can be
	 * written; later requests render again.
	 */
	public void stopRendering() {
		executor.shutdownNow();
		try {
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		queued.clear();
		executor = newExecutor();
	}

	/**
	 * One thread, which doesn't keep the app alive.
	 */
	private static ExecutorService newExecutor() {
		return Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "PageRenderer");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Every page view renders afresh.
	 */
	public void refreshAll() {
		for (int i = 0; i < controller.getPageSet().getPageCount2(); i++) {
			controller.getPageSet().getPageView(i).clearTiles();
		}
	}

	public void refreshPages() {
		refreshAll();
	}

	/**
	 * Nothing of the document's is rendered any more: it is being closed or lost a page.
	 */
	public void resetDocument(PDFDocument document) {
		stopRendering();
	}

	/**
	 * The page view that shows the changed area renders afresh.
	 */
	public void refreshArea(Rect area, PDFPageView view) {
		view.clearTiles();
	}

	@Override
	public void documentOpened() {
	}

	@Override
	public void documentSaved(String path) {
	}

	@Override
	public void zoomChanged(float zoom) {
	}
}
