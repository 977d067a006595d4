/*
 * Base for form-widget components: a single tap calls showEditor, which each subclass supplies,
 * and getWidget gives the component's annotation as a widget.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected form widget: a tap opens its editor.
 */
public abstract class AnnotEditorComponent extends AnnotComponent {
	public AnnotEditorComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	protected abstract void showEditor();

	/**
	 * The cast assumes the component was made for a widget annotation; any other annotation raises
	 * ClassCastException here.
	 */
	public WidgetAnnotation getWidget() {
		return (WidgetAnnotation) m_Annot;
	}

	@Override
	public void singleTap(MotionEvent e) {
		showEditor();
	}
}
