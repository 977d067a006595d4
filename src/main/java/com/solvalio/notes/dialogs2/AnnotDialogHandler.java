/*
 * Declares callbacks for showing an annotation's properties or context dialog and for starting or
 * clearing the active drawing tool.
 */
package com.solvalio.notes.dialogs2;

import android.app.Dialog;

import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public interface AnnotDialogHandler {
	Dialog initAnnotPropsDialog(AnnotComponent annotView, boolean deaultTab);

	Dialog initAnnotContextDialog(AnnotComponent annotView);

	void startDrawingTool(AnnotDrawingTool tool);

	void clearDrawingTool();
}
