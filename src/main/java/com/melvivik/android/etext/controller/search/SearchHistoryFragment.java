/*
 * Lists the current book's past search terms and lets the user pick one to rerun. Tapping a row
 * moves that entry to the front of the book's search history and then pops this screen. The search
 * controller's onResume always shows history entry 0, so the picked search becomes the one it
 * shows.
 */
package com.melvivik.android.etext.controller.search;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.SearchTextResult.SearchTextResultList;

import java.util.List;

public class SearchHistoryFragment extends FragmentViewController {

	ListView listView;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one has to
	 * stay.
	 */
	public SearchHistoryFragment() {
	}

	public SearchHistoryFragment(FragmentViewController parent) {
		super(parent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_history_fragment, container, false);

		listView = v.findViewById(R.id.search_history_list);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NavigationController activity = (SearchActivity) getActivity();
		activity.setNavTitle(getString(R.string.search_fragment_controller_history_button));
		// Hides the option button, because this screen has no history button of its own.
		activity.showOptionButton(false);

		listView.setOnItemClickListener(new SearchHistoryClickListener());

		PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        List<SearchTextResultList> history = app.getCurrentBook().getSearchTextHistory();
        // The adapter holds the book's own history list. Rows therefore follow that list's order,
        // with the most recent search at position 0.
        listView.setAdapter(new SearchHistoryAdapter(history));
	}

	public class SearchHistoryAdapter extends ArrayAdapter<SearchTextResultList> {
		private List<SearchTextResultList> history;

		public SearchHistoryAdapter(List<SearchTextResultList> history) {
			super(getActivity(), android.R.layout.simple_list_item_1, history);
			this.history = history;
		}

		@Override
		public SearchTextResultList getItem(int position) {
			return history.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);

			SearchTextResultList item = getItem(position);
			TextView textView = view.findViewById(android.R.id.text1);
			// Search terms are stored as HTML. Markup is stripped here the same way the search
			// controller does when it fills its search field.
			textView.setText(Html.fromHtml(item.getSearchTerm()).toString());

			return view;
		}
	}

	public class SearchHistoryClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SearchActivity activity = (SearchActivity) getActivity();
			activity.setBackButtonPressed(false);
	        ((PearsonApplication) activity.getApplication()).getCurrentBook().moveSearchTextResultToFront(position);
	        activity.popNavController();
		}
	}

}
