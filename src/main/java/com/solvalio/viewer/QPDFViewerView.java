package com.solvalio.viewer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.controller.DocumentController;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;
import java.util.Vector;

/**
 * The viewer an app adds to its activity's layout: its DocumentController opens a PDF and shows
 * its pages one under another, with a toolbar on the left.
 */
public class QPDFViewerView extends RelativeLayout {
	protected final DocumentController controller;

	/**
	 * context is the activity that hosts the viewer.
	 */
	public QPDFViewerView(Context context) {
		this(context, false);
	}

	protected QPDFViewerView(Context context, boolean notesMode) {
		super(context);
		controller = new DocumentController(this, notesMode);
	}

	public DocumentController getDocumentController() {
		return controller;
	}

	public Activity getActivity() {
		return (Activity) getContext();
	}

	public ScrollViewWrapper initScrollViewWrapper() {
		return new ScrollViewWrapper(getContext());
	}

	public Location getToolbarLocation() {
		return Location.LEFT;
	}

	public View getToolbar() {
		return controller.getToolController().getToolbar();
	}

	public void showHideToolbar() {
		getToolbar().setVisibility(getToolbar().getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public float getCurrentScale() {
		return controller.getZoom();
	}

	public PDFPageView getPageView(PDFPage page) {
		return controller.getPageSet().viewForPage(page);
	}

	/**
	 * A swipe to the right shows the page before the current one.
	 */
	public void onLeftToRightSwipe() {
		controller.goToPage(controller.getCurrentPage() - 1);
	}

	public void onRightToLeftSwipe() {
		controller.goToPage(controller.getCurrentPage() + 1);
	}

	public void handleActions(List<Action> actions) {
		for (Action action : actions) {
			controller.handleAction(action);
		}
	}

	public AnnotComponent initAnnotComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		return controller.createComponent(annot, pageView);
	}

	/**
	 * The selected annotation's component, placed over it; null when the annotation gets none.
	 */
	public AnnotComponent selectAnnotation(BaseAnnotation2 annot, int pageIndex) {
		return controller.getFormHandler().getOrCreateComponent(annot, controller.getPageSet().getPageView(pageIndex));
	}

	/**
	 * The selected annotations, at most one.
	 */
	public Vector getSelectedAnnotation() {
		Vector<BaseAnnotation2> selected = new Vector<BaseAnnotation2>();
		for (AnnotComponent component : controller.getFormHandler().getComponents()) {
			selected.add(component.getAnnot());
		}
		return selected;
	}

	/**
	 * True when an annotation was selected.
	 */
	public boolean clearAnnotationSelection() {
		return controller.getFormHandler().removeAllComponents();
	}
}
