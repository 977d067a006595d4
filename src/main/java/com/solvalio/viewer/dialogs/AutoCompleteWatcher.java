/*
 * Watches a text field and, after each edit that changes text, asks the annotation's widget for an
 * autocompletion and swaps the inserted text for it. Android calls beforeTextChanged,
 * onTextChanged and afterTextChanged in that order per edit, and the fields carry data between
 * them. The lookup runs on a new thread and the replacement is posted back to the UI thread.
 */
package com.solvalio.viewer.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.solvalio.notes.views.annotcomps.widgets.AnnotEditorComponent;

public class AutoCompleteWatcher implements TextWatcher {
	/**
	 * True when the inserted text differs from what it replaced, so a replacement with identical
	 * text starts no further lookup.
	 */
	private boolean changed;
	private int insertedCount, editStart;
	/**
	 * textBeforeEdit is the full text with the inserted span cut out: inserting "b" at 1 to give
	 * "abc" stores "ac".
	 */
	private String insertedText, removedText, textBeforeEdit;
		
	private EditText editText;
	private AnnotEditorComponent annotComponent;
	
	public AutoCompleteWatcher(EditText customEdit,
			AnnotEditorComponent annotComponent) {
		
		this.editText = customEdit;		
		this.annotComponent = annotComponent;
	}

	public synchronized void afterTextChanged(final Editable editable) {
				
		if (changed) {
			// The fields are copied into finals because the next edit can overwrite them while the
			// worker thread runs.
			final String inserted = insertedText, before = textBeforeEdit;
			final int start = editStart, count = insertedCount;
			new Thread(new Runnable() {
				public void run() {
					final String completion = annotComponent.getWidget().autoComplete(inserted, before, start);
					Activity activity = ((Activity)editText.getContext());
					// The text field's context must be an Activity for this cast to work.
					activity.runOnUiThread(new Runnable() {
						public void run () {
							//Replace current text with completed text
							editable.replace(start,  start + count, completion);
						}
					});			
				}				
			}).start();
		}
	}

	/**
	 * An insertion with nothing replaced gives count 0, so removedText is "".
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		removedText = s.subSequence(start, start+count).toString();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {	
		
		editStart = start;
		insertedCount = count;
		textBeforeEdit = s.subSequence(0, start).toString(); 
				
		if (s.length() > start+count) {
			textBeforeEdit += s.subSequence(start+count, s.length());
		}
		
		insertedText = s.subSequence(start, start+count).toString();
		// Requires beforeTextChanged to have run first for this edit so removedText is set.
		changed = !removedText.equals(insertedText);
	}
}
