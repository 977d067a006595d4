package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.solvalio.android.pdf.annotations.DateTimeWidget;
import com.solvalio.notes.views.annotcomps.widgets.DateTimeComponent;

/**
 * Takes a date or time field's text typed in, where no picker serves.
 */
public class TextEntryDialog extends Dialog {
	public TextEntryDialog(Context context, DateTimeWidget widget, DateTimeComponent component) {
		super(context);
	}
}
