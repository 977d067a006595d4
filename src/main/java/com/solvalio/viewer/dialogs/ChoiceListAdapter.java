package com.solvalio.viewer.dialogs;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * The options of a choice field, a row each.
 */
public class ChoiceListAdapter extends ArrayAdapter<String> {
	public ChoiceListAdapter(Context context, int layout, Vector<String> options) {
		super(context, layout, options);
	}
}
