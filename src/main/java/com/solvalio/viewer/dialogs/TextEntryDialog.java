/*
 * Shows an alert dialog with one edit box that holds the field's current text. OK commits what was
 * typed to the widget's text field, and a PDFException from that commit is shown on the viewer's
 * activity instead of leaving the click handler.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.DateTimeWidget;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.notes.views.annotcomps.widgets.DateTimeComponent;
import com.solvalio.viewer.util.ViewerUtils;

/**
 * Takes a date or time field's text typed in, where no picker serves.
 */
public class TextEntryDialog extends AlertDialog {
	public TextEntryDialog(Context context, final DateTimeWidget widget, final DateTimeComponent component) {
		super(context);
		final EditText edit = new EditText(context);
		// The widget's field is cast to TextField both here and on commit, so the widget must
		// belong to a text field.
		edit.setText(((TextField) widget.getField()).getValue());
		setView(edit);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					((TextField) widget.getField()).commitValue(edit.getText().toString());
				} catch (PDFException e) {
					ViewerUtils.showError(component.getViewer().getActivity(), e);
				}
			}
		});
	}
}
