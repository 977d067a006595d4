/*
 * Lists the entries of one Basket, fetching them through the DataStore when none are cached, and
 * expands entries into their children for two basket types. onActivityCreated sets the title and
 * option button. It clears the cached entries when the book's getTocLmdt is later than the
 * basket's getLmdt, then either starts a fetch or builds the list at once. The fetch callback
 * copies the first returned basket's entries into this basket, builds the list and reapplies the
 * expanded flag. The fragment is retained across configuration changes and drops its views in
 * onDestroyView, so later code checks for a missing activity or list.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BasketListFragment extends FragmentViewController {
	private Basket basket;
	private ListView listView;
	private TextView emptyBasketLabel;
	private ProgressBar progressBar;
	/**
	 * The toggle state; it outlives activity recreation because the instance is retained, and
	 * onActivityCreated restores the label and list from it.
	 */
	private boolean expanded;

	/**
	 * Each click flips expanded and rebuilds the list to match.
	 */
	public View.OnClickListener expandListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

            // This is possible that once the expandListener is called,
            // the Activity is destroyed. So, just double check that it is not null.

			ContentListActivity activity = ((ContentListActivity) getActivity());
            // The listener can fire after the activity is gone, when getActivity returns null.
            if (activity == null) {
                return;
            }

			if (!expanded) {
				expanded = true;
				expandList(true);
				activity.setOptionButtonTitle(getString(R.string.basket_list_collapse));
			} else {
				expanded = false;
				expandList(false);
				activity.setOptionButtonTitle(getString(R.string.basket_list_expand));
			}
		}
	};

	public BasketListFragment(FragmentViewController nextViewController, Basket basket) {
		this(nextViewController);
		this.basket = basket;
	}

	public BasketListFragment(FragmentViewController nextViewController) {
		super(nextViewController);
	}

	public BasketListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.content_list, container, false);
		listView = (ListView) layout.findViewById(R.id.content_listView);
		progressBar = (ProgressBar) layout.findViewById(R.id.content_progressbar);
		emptyBasketLabel = (TextView) layout.findViewById(R.id.content_label);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps basket and expanded when the activity is recreated;
		// onCreateView and onActivityCreated then run again for the new activity.
		setRetainInstance(true);
		ContentListActivity activity = (ContentListActivity) getActivity();
		// basket is only set by the two-argument constructor. With the others (a fragment the
		// system restores, or collection type 1) it is null, and the screen is closed.
		if (basket == null) {
			activity.finish();
			return;
		}
		activity.setNavTitle(basket.getName());
		// Only basket types 1 and 2 can be expanded.
		if (basket.getType() == Basket.BASKET_TYPE_TOC || basket.getType() == Basket.BASKET_TYPE_GLOSSARY) {
			// The label shows the action the next click will take: collapse when already expanded.
			activity.setOptionButtonTitle(getString(expanded ? R.string.basket_list_collapse
					: R.string.basket_list_expand));
			activity.setOptionClickListener(expandListener);
		} else {
			activity.showOptionButton(false);
		}

		PearsonApplication app = (PearsonApplication)((ContentListActivity) getActivity()).getApplication();
		DataStore dataStore = app.getDataStore();

		// Drop cached entries of a type 1 basket when the table of contents is newer than the basket.
		if (basket.getType() == Basket.BASKET_TYPE_TOC) {
			// Both values are rendered as decimal digits and parsed with yyyyMMddHHmmss, so each
			// is read as year, month, day, hour, minute and second. If either fails to parse, the
			// catch leaves the cached entries in place.
			String toc_lmdt = Long.toString(app.getCurrentBook().getTocLmdt());
			String bsk_lmdt = Long.toString(basket.getLmdt());

			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				if (format.parse(toc_lmdt).after(format.parse(bsk_lmdt))) {
					basket.setEntries(null);
				}
			} catch (ParseException ex) {

			}
		}

		// Without entries, the bar is shown and the fetch runs with the basket id and language;
		// the callback builds the list later. Otherwise the list is built now.
		if (basket.getEntries() == null) {
			progressBar.setVisibility(View.VISIBLE);
			dataStore.getBasketEntriesForBasket(new BasketListFragmentCallback(), basket.getId(), basket.getLanguage());
		} else {
			setupList();
		}
		// While a fetch is pending, entries are null and this call does nothing; the callback
		// repeats it.
		expandList(expanded);
	}

	@Override
	public void onDestroyView() {
		// The views are cleared so a fetch finishing after the view is gone sees a null listView
		// in its callback.
		listView = null;
		progressBar = null;
		emptyBasketLabel = null;
		super.onDestroyView();
	}

	/**
	 * Hides the bar and installs an adapter over the unexpanded entries. With entries still null
	 * after a fetch, the list is hidden and the empty label is shown instead. It returns early if
	 * the fragment has no activity.
	 */
	private void setupList() {
        if (progressBar != null || listView != null) {
            progressBar.setVisibility(View.GONE);
            if (basket.getEntries() != null) {
                ContentListActivity context = ((ContentListActivity) getActivity());
                if (context == null) {
                    return;
                }
                listView.setAdapter(context.new BasketEntryListAdapter(basket.getEntries()));
                listView.setOnItemClickListener(context.new BasketEntryClickListener(listView.getAdapter(), this));
                listView.invalidate();
            } else {
                listView.setVisibility(View.INVISIBLE);
                emptyBasketLabel.setVisibility(View.VISIBLE);
                emptyBasketLabel.setText(getActivity().getString(R.string.content_list_empty));
            }
        }
	}

	public void expandList(boolean expand) {
		// Nothing happens until entries exist, and nothing happens if the list has no adapter yet.
		if (basket != null && basket.getEntries() != null) {
			ContentListActivity context = ((ContentListActivity) getActivity());
            if (context == null) {
                return;
            }
			List<BasketEntry> entries = new ArrayList<>();
			if (expand) {
				for (BasketEntry entry : basket.getEntries()) {
					entries.add(entry);
						context.addChildren(entries, entry);
				}
			} else {
				entries.addAll(basket.getEntries());
			}
			@SuppressWarnings("unchecked")
			ContentListActivity.BasketEntryListAdapter adapter = (ContentListActivity.BasketEntryListAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.setEntries(entries);
				adapter.setExpanded(expand);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * An inner class, so it writes the fetched entries into this fragment's basket object.
	 */
	public class BasketListFragmentCallback extends BasketEntriesFetchCallback {

		@Override
		public void basketCollectionFetchCompleted(Basket.BasketCollection collection) {

        	// Success needs a non-empty collection whose first basket has non-null entries; only
        	// that first basket is used. On failure the entries stay null, and setupList shows the
        	// empty label.
        	if( (collection != null) &&
        		(collection.getBaskets() != null) &&
        		!collection.getBaskets().isEmpty() &&
        		(collection.getBaskets().get(0) != null) &&
        		(collection.getBaskets().get(0).getEntries() != null)) {

	            List<Basket> baskets = collection.getBaskets();
	            Basket counterpart = baskets.get(0);
	            basket.setEntries(counterpart.getEntries());
	            Log.d("Basket List Fragment", "Fetched basket contents successfully. Number of entries: " + basket.getEntries().size());
        	} else {
                Log.e("Basket List Fragment", "Couldn't fetch basket.");
        	}

        	// Runs on both paths, so the bar is hidden whether or not the fetch succeeded.
        	setupList();
        	if (listView != null) {
        		expandList(expanded);
        	}
		}
	}
}
