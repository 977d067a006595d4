/*
 * Lists the children of one BasketEntry in the shared content_list layout. ContentListActivity's
 * option button switches between the direct children and an expanded list. onActivityCreated sets
 * the title from the entry name with HTML stripped and offers the button only when multilevel
 * reports nested children. It then installs the activity's inner adapter and click listener;
 * expandList later swaps the adapter's entries in place.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.model.BasketEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * View controller that represents a list of content items for a single BasketEntry.
 */
public class BasketEntryListFragment extends FragmentViewController {

	private ListView listView;
	private BasketEntry basketEntry;
	
	/**
	 * The toggle state is read from the button label. If the label equals the expand string,
	 * ignoring case, the list expands and the label becomes collapse; otherwise the reverse
	 * happens.
	 */
	public View.OnClickListener expandListener = (view) -> {
			ContentListActivity activity = ((ContentListActivity)getActivity());
			if (activity.getOptionButtonText().equalsIgnoreCase(getString(R.string.basket_list_expand))) {
				expandList(true);
				activity.setOptionButtonTitle(getString(R.string.basket_list_collapse));
			} else {
				expandList(false);
				activity.setOptionButtonTitle(getString(R.string.basket_list_expand));
			}
	};
	
	public BasketEntryListFragment() {
	}

	public BasketEntryListFragment(FragmentViewController nextViewController) {
		super(nextViewController);
	}

	public BasketEntryListFragment(FragmentViewController nextViewController, BasketEntry basketEntry) {
		this(nextViewController);
		this.basketEntry = basketEntry;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.content_list, container, false);
		listView = (ListView) layout.findViewById(R.id.content_listView);
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ContentListActivity activity = (ContentListActivity)getActivity();
		// basketEntry is only set by the two-argument constructor. With the others (a fragment
		// the system restores, or collection type 2) it is null, and the screen is closed.
		if (basketEntry == null) {
			activity.finish();
			return;
		}
		activity.setNavTitle(Html.fromHtml(basketEntry.getName()).toString());
		
		if (activity.multilevel(basketEntry.getChildren())) {
			activity.setOptionButtonTitle(getString(R.string.basket_list_expand));
			activity.setOptionClickListener(expandListener);
		} else {
			activity.showOptionButton(false);
		}
		// The adapter and listener are inner classes of the activity, created with activity.new,
		// so each belongs to this activity instance.
		listView.setAdapter(activity.new BasketEntryListAdapter(basketEntry.getChildren()));
		listView.setOnItemClickListener(activity.new BasketEntryClickListener(listView.getAdapter(), this));
	}
	
	/**
	 * With expand true, each direct child is added and then followed by whatever addChildren
	 * appends for it. With false, only the direct children are listed. The adapter gets the new
	 * list and flag, and notifyDataSetChanged redraws the rows.
	 */
	public void expandList(boolean expand) {
		List<BasketEntry> entries = new ArrayList<>();
		if (expand) {
			for (BasketEntry entry : basketEntry.getChildren()) {
				entries.add(entry);
					((ContentListActivity)getActivity()).addChildren(entries, entry);
			}
		} else {
			entries.addAll(basketEntry.getChildren());
		}
		ContentListActivity.BasketEntryListAdapter adapter = (ContentListActivity.BasketEntryListAdapter) listView.getAdapter();
		adapter.setEntries(entries);
		adapter.setExpanded(expand);
		adapter.notifyDataSetChanged();
	}

}
