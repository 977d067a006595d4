/*
 * Puts the viewer into notes mode and answers the annotation dialog handler's calls by passing
 * each one on to the viewer's DocumentController.
 */
package com.solvalio.notes;

import android.app.Dialog;
import android.content.Context;

import com.solvalio.notes.dialogs2.AnnotDialogHandler;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The viewer in notes mode: annotations get components to edit them with, and their dialogs.
 */
public class QPDFNotesView extends QPDFViewerView implements AnnotDialogHandler {
	public QPDFNotesView(Context context) {
		// Passing true turns notes mode on in the DocumentController that the parent constructor
		// creates.
		super(context, true);
	}

	@Override
	public Dialog initAnnotPropsDialog(AnnotComponent annotView, boolean isNew) {
		return controller.createPropsDialog(annotView, isNew);
	}

	@Override
	public Dialog initAnnotContextDialog(AnnotComponent annotView) {
		return controller.createContextMenu(annotView);
	}

	@Override
	public void startDrawingTool(AnnotDrawingTool tool) {
		controller.setDrawingTool(tool);
	}

	@Override
	public void clearDrawingTool() {
		// Clearing a tool goes through the drawing controller, while starting one goes to the
		// DocumentController itself.
		controller.getDrawingController().clearDrawingTool();
	}
}
