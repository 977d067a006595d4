/*
 * On a tap, shows a dialog whose edit box holds the text field's current value. OK commits the
 * edited text to the field, and Cancel leaves the field unchanged.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A text field's widget: its editor is a box holding the field's text; OK commits the text as the user's value.
 */
public class MarkupComponent extends AnnotEditorComponent {
	public MarkupComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	protected void showEditor() {
		// The field is cast to TextField, so this component only works on text-field widgets;
		// other field types throw here.
		final TextField field = (TextField) getWidget().getField();
		final EditText edit = new EditText(getContext());
		edit.setText(field.getValue());
		new AlertDialog.Builder(getContext()).setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// A PDFException from the commit is shown to the user as an error,
							// since this runs inside a click callback that cannot throw it.
							field.commitValue(edit.getText().toString());
						} catch (PDFException e) {
							ViewerUtils.showError(getViewer().getActivity(), e);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
