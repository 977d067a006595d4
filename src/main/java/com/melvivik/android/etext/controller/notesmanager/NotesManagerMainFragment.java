/*
 * Root menu of the notes manager, offering four fixed options that each push a screen through
 * NotesManagerActivity. The order of options built in onActivityCreated must match the switch
 * cases in the click listener, because rows are dispatched by position alone.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;

import java.util.ArrayList;
import java.util.List;

public class NotesManagerMainFragment extends FragmentViewController {
	
	private ListView listView;
	/**
	 * Its index order is the contract with the switch in the click listener.
	 */
	private List<String> options;

	@Override
	public View onCreateView(LayoutInflater Inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = Inflater.inflate(R.layout.notes_manager_main_fragment, container, false);
		
		listView = (ListView) view.findViewById(R.id.notes_manager_main_list);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rebuilt each time onActivityCreated runs, so reattaching does not duplicate entries.
		options = new ArrayList<String>();
		options.add(getString(R.string.notes_manager_option_search));
		options.add(getString(R.string.notes_manager_option_chapter_section));
		options.add(getString(R.string.notes_manager_option_page_range));
		options.add(getString(R.string.notes_manager_option_recent_notes));
		listView.setAdapter(new NotesManagerMainAdapter());
		listView.setOnItemClickListener(new NotesManagerMainItemClickListener());
	}
	
	private class NotesManagerMainAdapter extends ArrayAdapter<String> {
		public NotesManagerMainAdapter() {
			super(getActivity(), R.layout.basket_list_item_view, options);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null)
				view = getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, parent, false);
		
			TextView title = (TextView) view.findViewById(R.id.basket_list_view_item_title);
			ImageView disclosure = (ImageView) view.findViewById(R.id.basket_list_view_item_disclosure);
			
			// Each row shows one option label, with the disclosure marker to signal navigation.
			title.setText(options.get(position));
			disclosure.setVisibility(View.VISIBLE);
			
			return view;
		}
	}
	
	private class NotesManagerMainItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{		
			NotesManagerActivity managerActivity = (NotesManagerActivity) getActivity();
			// Position 0 opens search, 1 opens chapter selection, 2 opens page range and 3 opens
			// recent notes; any other position does nothing.
			switch (position)
			{
				case 0:
					// This fragment is passed as the parent of each pushed screen.
					managerActivity.showSearchFragment(NotesManagerMainFragment.this);
					break;
				case 1:
					managerActivity.showChapterSelectionFragment(NotesManagerMainFragment.this);
					break;
				case 2:
					managerActivity.showPageRangeFragment(NotesManagerMainFragment.this);
					break;
				case 3:
					managerActivity.showRecentFragment(NotesManagerMainFragment.this);
					break;
			}
		}
	}
}
