/*
 * Dialog for a list form field that shows the field's display options in single- or multi-select
 * mode according to the field. In multi-select mode rows only toggle and OK writes every checked
 * row; in single-select mode the OK button is hidden and a tap writes that row at once. Both paths
 * end in updateWidget, which turns checked positions into indexes and lets the field map them to
 * values.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.FormFieldWidget;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.notes.views.annotcomps.widgets.AnnotEditorComponent;
import com.solvalio.viewer.util.ViewerUtils;

import java.util.Vector;

public class ListFieldDialog extends Dialog implements OnClickListener, OnItemClickListener {
	private Button okButton;
	protected ListView lvChoices;

	/**
	 * Display options; a row position equals the option index that updateWidget hands to the
	 * field.
	 */
	protected Vector<String> m_Values;
	
	private AnnotEditorComponent annotComponent;
	private FormFieldWidget annotation;

	/**
	 * createContentView assigns the list and button before the field decides the mode, and
	 * multiple choice is its default.
	 */
	public ListFieldDialog(Context context, FormFieldWidget annotation, AnnotEditorComponent annotEditor) {		
		super(context);									
		setCanceledOnTouchOutside(true);		
		this.annotComponent = annotEditor;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContentView(context));

		lvChoices.setCacheColorHint(Color.BLACK);
		lvChoices.setBackgroundColor(Color.BLACK);

		this.annotation = annotation;
		
		m_Values = ((ChoiceFormField) this.annotation
				.getField()).getDisplayOptions();
		
		// Stored values are converted to their display form before lookup because the rows show
		// display options.
		if (((ChoiceFormField) this.annotation
				.getField()).isMultiSelect()) {
			
			ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(context,
					android.R.layout.simple_list_item_multiple_choice, m_Values);
			
			lvChoices.setAdapter(arrayAdapter);
			
			@SuppressWarnings("unchecked")
			Vector<String> values = ((ChoiceFormField) this.annotation
					.getField()).getValues();
			
			Vector<String> displayValues = new Vector<String>();
			
			for (String val : values) {
				displayValues.add(((ChoiceFormField) this.annotation.getField()).getDisplayValue(val));
			}
			
			for (String val : displayValues) {
				int idx = m_Values.indexOf(val);
				lvChoices.setItemChecked(idx, true);
			}
		} else {
			// A tap commits in single mode, so the OK button is hidden and the item-click listener
			// is attached only here.
			okButton.setVisibility(View.GONE);
			lvChoices.setOnItemClickListener(this); 
			// Switches away from the multiple-choice default set in createContentView, which
			// updateWidget later tests.
			lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(context,
					android.R.layout.simple_list_item_single_choice, m_Values);
			
			lvChoices.setAdapter(arrayAdapter);
			
			String value = ((ChoiceFormField) this.annotation
					.getField()).getValue();
			
			String displayValue = ((ChoiceFormField) this.annotation.getField()).getDisplayValue(value);

			int idx = m_Values.indexOf(displayValue);

			lvChoices.setItemChecked(idx, true);
		}
		
		okButton.setOnClickListener(this);
	}

	private View createContentView(Context context) {

		lvChoices = new ListView(context);
		lvChoices.setDrawSelectorOnTop(false);
		// Weight 1 lets the list fill the space above the button, which keeps weight 0.
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.weight = 1;
		lvChoices.setLayoutParams(lParams);
		okButton = new Button(context);
		okButton.setText(context.getString(android.R.string.ok));
		okButton.setPadding(ViewerUtils.dpToPixels(5, context), 0, ViewerUtils.dpToPixels(5, context), 0);
		lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.weight = 0;
		okButton.setLayoutParams(lParams);
		
		LinearLayout linLayout = new LinearLayout(context);
		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		linLayout.addView(lvChoices);
		linLayout.addView(okButton);
		
		return linLayout;		
	}

	public void onClick(View v) { 
		if (v.equals(okButton)) {
			updateWidget();
			this.dismiss();
		}		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowID) {
		updateWidget();
		this.dismiss();
	}
	
	/**
	 * Collects checked positions in row order, e.g. rows 0 and 2 of 4 give {0, 2}, then writes the
	 * matching values; a PDFException is shown to the user.
	 */
	protected void updateWidget () {
		try {
			
			ChoiceFormField field = (ChoiceFormField) this.annotation.getField();
			
			Vector<Integer> selected = new Vector<Integer>();
			
			// Multiple-choice mode scans each option position in the checked-positions map.
			if (lvChoices.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
				SparseBooleanArray positions = lvChoices.getCheckedItemPositions(); 
				for (int i = 0; i < m_Values.size(); i++) {
					if (positions.get(i)) {
						selected.add(i);
					}
				}
			} else {
				// Single mode adds just the one checked row.
				selected.add (Integer.valueOf (lvChoices.getCheckedItemPosition()));	
			}
			
			int[] idx = new int[selected.size()];
			
			for (int i = 0; i < selected.size(); i ++) 
				idx[i] = selected.get(i);
								
			// The field maps option indexes to its own values, so the display strings are never
			// written directly.
			field.setValues(field.getValuesForIndexes(idx));
			
		} catch (PDFException e) {
			ViewerUtils.showError(annotComponent.getViewer().getActivity(), e);
		}	
	}
}
