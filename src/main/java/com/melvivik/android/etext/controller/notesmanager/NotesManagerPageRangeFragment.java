/*
 * Collects a start and end page and opens a notes search over that range. The views are found in
 * onCreateView and the button is wired in onActivityCreated, so the view must exist before the
 * listener is set.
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

public class NotesManagerPageRangeFragment extends FragmentViewController {
	
	private EditText rangeStartField;
	private EditText rangeEndField;
	private Button searchButton;
	
	public NotesManagerPageRangeFragment(FragmentViewController parent) {
		super(parent);
	}

	public NotesManagerPageRangeFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = Inflater.inflate(R.layout.notes_manager_page_range_fragment, container, false);
		
		rangeStartField = (EditText) view.findViewById(R.id.notes_manager_page_range_start);
		rangeEndField = (EditText) view.findViewById(R.id.notes_manager_page_range_end);
		searchButton = (Button) view.findViewById(R.id.notes_manager_page_range_button);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchButton.setOnClickListener(v -> {
            // If either field is empty the tap does nothing; otherwise both texts pass through as
            // typed.
            if (TextUtils.isEmpty(rangeStartField.getText()) || TextUtils.isEmpty(rangeEndField.getText())) return;
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = getActivity().getCurrentFocus();

            // The keyboard is hidden only when both the input service and a focused view exist.
            if (inputMethodManager != null && currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            HashMap<String, String> searchArgs = new HashMap<String, String>();
            // Page numbers are kept as strings; for example, 12 to 30 gives "12" and "30".
            searchArgs.put("frompagenumber", rangeStartField.getText().toString());
            searchArgs.put("topagenumber", rangeEndField.getText().toString());

            // Pushing through the activity records these arguments for a later rebuild.
            NotesManagerSearchResult searchResult = new NotesManagerSearchResult(NotesManagerPageRangeFragment.this, searchArgs);
            ((NotesManagerActivity) getActivity()).pushNavController(searchResult);
        });
	}
	
}
