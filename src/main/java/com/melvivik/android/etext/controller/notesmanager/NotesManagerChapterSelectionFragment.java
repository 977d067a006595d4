/*
 * Lists the current book's chapters and, on a tap, opens a notes search limited to that one
 * chapter. onActivityCreated requests the chapters from the DataStore, and the callback copies
 * them into chapters before attaching the adapter and click listener, which both index by
 * position. The no-argument constructor lets NotesManagerActivity recreate this screen by
 * reflection.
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
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotesManagerChapterSelectionFragment extends FragmentViewController {
	
	private ListView listView;
	/**
	 * Stays null until a non-empty chapter list arrives.
	 */
	private List<Chapter> chapters;

	public NotesManagerChapterSelectionFragment(FragmentViewController parent)
    {
		super(parent);
	}

	public NotesManagerChapterSelectionFragment() {
		super();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list, container, false);
		listView = (ListView) view.findViewById(R.id.content_listView);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PearsonApplication app = (PearsonApplication) getActivity().getApplication();
		DataStore dataStore = app.getDataStore();
		// Asynchronous; the list stays empty until the callback runs.
		dataStore.getChaptersForCurrentBook(new NotesManagerChapterCallback());
	}

	public class NotesManagerChapterCallback extends ChapterFetchCallback {
		
		@Override
		public void chaptersFetched(Chapter.ChapterList list) {
			// A null, missing or empty chapter list leaves the screen empty with no message.
			if(list != null && list.getChapters() != null && list.getChapters().size() > 0) {
				setupChapters(list.getChapters());
			}
		}
	}
	
	private void setupChapters(List<Chapter> chapterList) {
		this.chapters = new ArrayList<Chapter>();
		this.chapters.addAll(chapterList);
		// The adapter and listener are attached only after chapters is filled, because both read
		// it.
		listView.setAdapter(new NotesManagerChapterAdapter());
		listView.setOnItemClickListener(new NotesManagerChapterSelectionListener());
	}
		
	private class NotesManagerChapterAdapter extends ArrayAdapter<Chapter> {

		public NotesManagerChapterAdapter() {
			super(getActivity(), R.layout.basket_list_item_view, chapters);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The row is inflated against the parent without attaching, so its layout parameters
			// apply.
			if(view == null)
				view = getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, parent, false);

			TextView title = (TextView) view.findViewById(R.id.basket_list_view_item_title);
			ImageView disclosure = (ImageView) view.findViewById(R.id.basket_list_view_item_disclosure);

			title.setText(chapters.get(position).getName());
			// The disclosure marker shows that the row leads to another screen.
			disclosure.setVisibility(View.VISIBLE);


			return view;
		}
	}

	private class NotesManagerChapterSelectionListener implements AdapterView.OnItemClickListener
	{	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			HashMap<String, String> searchArgs = new HashMap<String, String>();
			// The from and to values are the same chapter id, so the range covers exactly one
			// chapter; chapter id 7 gives "7" and "7".
			searchArgs.put("fromchapterid", "" + chapters.get(position).getChapterId());
			searchArgs.put("tochapterid", "" + chapters.get(position).getChapterId());
            // The chapter name goes along with the ids in the search arguments.
            searchArgs.put("PTUserDataStoreChapterNameSearchKey", chapters.get(position).getName());

			// Pushing through the activity records these arguments, so this result can be rebuilt
			// later.
			NotesManagerSearchResult searchResult = new NotesManagerSearchResult(NotesManagerChapterSelectionFragment.this, searchArgs);
			((NotesManagerActivity) getActivity()).pushNavController(searchResult);
		}
	}

}
