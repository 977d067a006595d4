/*
 * Lays out a file name box, two flatten check boxes and an OK button in one column. OK copies the
 * check box states into a new SaveTask of the controller and starts it on the path built from
 * lastDir and the typed name. It then closes the dialog without waiting for the save to finish.
 */
package com.solvalio.viewer.dialogs.files;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.controller.DocumentController;

import java.io.File;

/**
 * Asks where to save the document, under a name in the last folder, and whether to flatten its
 * fields and its annotations; OK saves a copy there, which the viewer then shows.
 */
public class SaveAsDialog extends Dialog {
	public SaveAsDialog(final DocumentController controller, final File lastDir, String name) {
		super(controller.getActivity());
		setTitle(LocalizedStrings.get("saveas"));
		final EditText nameEdit = new EditText(getContext());
		nameEdit.setHint(LocalizedStrings.get("filename"));
		// Prefilled with name, so pressing OK alone saves under that name in the last folder.
		nameEdit.setText(name);
		final CheckBox fields = new CheckBox(getContext());
		fields.setText(LocalizedStrings.get("flattenfields"));
		final CheckBox annots = new CheckBox(getContext());
		annots.setText(LocalizedStrings.get("flattenannotations"));
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SaveTask is an inner class of the controller, so it is created on this
				// controller instance. Both flags are set before execute starts it.
				DocumentController.SaveTask task = controller.new SaveTask();
				task.m_FlattenFields = fields.isChecked();
				task.m_FlattenAnnots = annots.isChecked();
				// The typed name is joined to lastDir, so folder /sdcard/docs and name out.pdf
				// give the path /sdcard/docs/out.pdf.
				task.execute(new File(lastDir, nameEdit.getText().toString()).getPath());
				dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(nameEdit);
		layout.addView(fields);
		layout.addView(annots);
		layout.addView(ok);
		setContentView(layout);
	}
}
