/*
 * Takes a search term and opens the notes search results for it. The button is wired in
 * onActivityCreated after onCreateView has found the views. The tap handler hides the keyboard and
 * then pushes a result screen through NotesManagerActivity, which records its arguments for
 * restore.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;

import java.util.HashMap;

public class NotesManagerSearch extends FragmentViewController {
	
	private EditText searchField;
	private Button searchButton;
	
	public NotesManagerSearch(FragmentViewController parent) {
		super(parent);
	}

	public NotesManagerSearch() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = Inflater.inflate(R.layout.notes_manager_search_fragment, container, false);
		
		searchField = (EditText) view.findViewById(R.id.notes_manager_search_field);
		searchButton = (Button) view.findViewById(R.id.notes_manager_search_button);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchButton.setOnClickListener(v -> {
            // An empty field makes the tap do nothing.
            if (TextUtils.isEmpty(searchField.getText())) return;
            View currentFocus = getActivity().getCurrentFocus();

            // Only the focused view is checked before the keyboard is hidden.
            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            HashMap<String, String> searchArgs = new HashMap<String, String>();
            // The term is sent exactly as typed.
            searchArgs.put("notessearchterm", searchField.getText().toString());
            // This screen becomes the parent of the results screen.
            NotesManagerSearchResult searchResult = new NotesManagerSearchResult(NotesManagerSearch.this, searchArgs);
            ((NotesManagerActivity) getActivity()).pushNavController(searchResult);
        });
	}
	
}
