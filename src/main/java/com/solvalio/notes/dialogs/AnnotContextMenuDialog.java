/*
 * Builds a one-item list dialog for an annotation component. Picking the item closes this menu,
 * asks the notes view for the component's properties dialog as an existing annotation (isNew
 * false), and shows that dialog.
 */
package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The menu a long press on a selected annotation opens: "Properties" opens the annotation's
 * properties dialog.
 */
public class AnnotContextMenuDialog extends Dialog {
	public AnnotContextMenuDialog(final QPDFNotesView viewer, final AnnotComponent component) {
		super(viewer.getContext());
		ListView list = new ListView(viewer.getContext());
		list.setAdapter(new ArrayAdapter<String>(viewer.getContext(), android.R.layout.simple_list_item_1,
				new String[] { "Properties" }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This menu is dismissed first so it does not stay open behind the properties
				// dialog.
				dismiss();
				Dialog properties = viewer.initAnnotPropsDialog(component, false);
				// The view may return no dialog, so it is checked for null before it is shown.
				if (properties != null) {
					properties.show();
				}
			}
		});
		setContentView(list);
	}
}
