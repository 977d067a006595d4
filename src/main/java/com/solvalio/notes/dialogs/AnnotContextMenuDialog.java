package com.solvalio.notes.dialogs;

import android.app.Dialog;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The menu a long press on a selected annotation opens.
 */
public class AnnotContextMenuDialog extends Dialog {
	public AnnotContextMenuDialog(QPDFNotesView viewer, AnnotComponent component) {
		super(viewer.getContext());
	}
}
