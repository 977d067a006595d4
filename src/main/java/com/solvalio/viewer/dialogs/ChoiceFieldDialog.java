/*
 * Dialog for a choice form field that lets the user pick one listed option or type a custom value.
 * The constructor builds the views, loads the field's display options into a single-choice list
 * and preselects the current value or puts it in the custom box. Tapping a row commits that row;
 * OK or the keyboard's Done action commits the custom text; each path writes through updateWidget
 * and then dismisses.
 */
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.FormFieldWidget;
import com.solvalio.android.pdf.form.field.ChoiceFormField;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.notes.views.annotcomps.widgets.AnnotEditorComponent;
import com.solvalio.viewer.util.ViewerUtils;

import java.util.Vector;

public class ChoiceFieldDialog extends Dialog implements OnClickListener, OnItemClickListener, OnEditorActionListener  {
	private EditText customEdit;
	private Button okButton;
	protected ListView lvChoices;

	protected Vector<String> m_Values;
	private AnnotEditorComponent annotComponent;

	private FormFieldWidget annotation;

	/**
	 * createContentView assigns the list, button and text box, so it must run before any of them
	 * is touched below.
	 */
	public ChoiceFieldDialog(Context context, FormFieldWidget annotation, AnnotEditorComponent annotEditor) {
		super(context);						
		setCanceledOnTouchOutside(true);
		
		// A window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContentView(context));

		// The cache colour hint matches the black background so scrolling rows draw over the same
		// colour.
		lvChoices.setCacheColorHint(Color.BLACK);
		lvChoices.setBackgroundColor(Color.BLACK);

		annotComponent = annotEditor;
		
		this.annotation = annotation;

		m_Values = ((ChoiceFormField) this.annotation.getField()).getDisplayOptions();

		okButton.setOnClickListener(this);
		customEdit.setOnEditorActionListener(this);
		// Typing in the custom box is completed through the annotation's widget.
		customEdit.addTextChangedListener(new AutoCompleteWatcher(customEdit, annotComponent));

		lvChoices.setOnItemClickListener(this);
		
		ChoiceListAdapter arrayAdapter = new ChoiceListAdapter(context,
						android.R.layout.simple_list_item_single_choice, m_Values);
		
		lvChoices.setAdapter(arrayAdapter);
		
		String value = ((ChoiceFormField) this.annotation.getField()).getValue();

		int idx = m_Values.indexOf (value);

		// When the field's value is one of the listed options that row is checked; otherwise the
		// value's display form goes into the custom box.
		if (idx > -1) {
			lvChoices.setItemChecked(idx, true);
		} else {
			customEdit.setText(((ChoiceFormField) this.annotation.getField()).getDisplayValue(value));
		}
	}

	/**
	 * Lays out a row with the custom text box, which takes the spare width through weight 1, next
	 * to the OK button, above the choice list.
	 */
	private View createContentView(Context context) {

		lvChoices = new ListView(context);
		lvChoices.setDrawSelectorOnTop(false);
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lvChoices.setLayoutParams(lParams);
		
		okButton = new Button(context);
		okButton.setText(context.getString(android.R.string.ok));
		lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.weight = 0;
		okButton.setLayoutParams(lParams);

		customEdit = new EditText(context);
		customEdit.setHint(LocalizedStrings.get("entercustomvalue..."));
		customEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		customEdit.setSingleLine(true);

		lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		customEdit.setLayoutParams(lParams);

		LinearLayout linLayout = new LinearLayout(context);
		linLayout.setPadding(ViewerUtils.dpToPixels(5, context), 0, ViewerUtils.dpToPixels(5, context), 0);
		lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
				linLayout.setLayoutParams(lParams);
		linLayout.setOrientation(LinearLayout.HORIZONTAL);
		linLayout.addView(customEdit);
		linLayout.addView(okButton);
		
		LinearLayout mainlayout = new LinearLayout(context);
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		mainlayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		mainlayout.addView(linLayout);
		mainlayout.addView(lvChoices);		
		return mainlayout;		
	}

	public void onClick(View v) { 
		if (v.equals(okButton)) {
			updateWidget(true);
			this.dismiss();
		}		
	}

	/**
	 * Done on the keyboard commits like OK; other actions return false so default handling goes
	 * on.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			updateWidget(true);
			this.dismiss();
			return true;
		}		
		return false;
	}

	/**
	 * ListView updates its checked row before calling this listener, so updateWidget reads the
	 * tapped row.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowID) {
		updateWidget(false);
		
		this.dismiss();
	}

	/**
	 * custom chooses the text box as the source, otherwise the checked list row; a PDFException
	 * from setting the value is shown to the user and the dialog still closes.
	 */
	protected void updateWidget (boolean custom) {
		try {
			if (custom) {
				((ChoiceFormField) annotation
					.getField())
					.setValue(customEdit.getText().toString());		
			} else {
				// Reads the position of the row last checked in the single-choice list.
				int position = lvChoices.getCheckedItemPosition();			
				((ChoiceFormField) annotation
					.getField()).setValue(m_Values.get(position));
			}
		} catch (PDFException e) {
			ViewerUtils.showError(annotComponent.getViewer().getActivity(), e);
		}	
	}
}
