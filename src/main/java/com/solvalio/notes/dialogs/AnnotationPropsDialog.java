package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;

/**
 * Shows and changes an annotation's properties.
 */
public abstract class AnnotationPropsDialog extends Dialog {
	protected AnnotationPropsDialog(Activity activity) {
		super(activity);
	}
}
