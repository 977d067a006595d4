/*
 * Opens the shared colour-and-text properties dialog under the title "Note"; OK stores the choices
 * in the annotation.
 */
package com.solvalio.notes.dialogs.properties;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class NoteDialog extends AnnotationPropsDialog {
	public NoteDialog(Activity activity, AnnotComponent component, boolean isNew) {
		super(activity, component, "Note");
	}
}
