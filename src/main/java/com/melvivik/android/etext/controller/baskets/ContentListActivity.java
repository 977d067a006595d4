/*
 * Hosts the basket browsing screens as a navigation stack and returns the chosen link to whatever
 * started the activity. getChildFragment picks the first screen from an intent extra. The nested
 * adapter and click listener let basket entry lists show nested entries, push deeper lists and
 * open links. Opening a link runs through the two-argument or three-argument openLink. Each puts
 * the link type and value into a result intent, sets RESULT_OK and finishes, unless the device is
 * offline and the target page is not stored. The disclosure listener reads the entry that getView
 * stores in each disclosure view's tag.
 */
package com.melvivik.android.etext.controller.baskets;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetVisibleAnnotationsController;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContentListActivity extends NavigationController {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A default title; the collection and bookmark list fragments set their own in
        // onActivityCreated.
        setNavTitle(getString(R.string.content_list_title));
    }
	
	@Override
	protected FragmentViewController getChildFragment() {
		// A missing extra defaults to 0, the collection list; 1 gives the basket list, 2 the entry
		// list, 3 the annotation visibility controller, and any other value yields null.
		int type = getIntent().getIntExtra("ContentListController:CollectionType", 0);

		FragmentViewController fvc;

        switch (type) {
			case 0:
				fvc = new CollectionListFragment();
				break;
			case 1:
				fvc = new BasketListFragment();
				break;
			case 2:
				fvc = new BasketEntryListFragment();
				break;
			case 3:
				fvc = new SetVisibleAnnotationsController();
				break;
			default:
				fvc = null;
		}
		return fvc;		
	}
	
	/**
	 * Shared by every row of BasketEntryListAdapter; the tapped view's tag holds the entry set in
	 * getView, and the view's parent must be a RelativeLayout.
	 */
	public View.OnClickListener disclosureListener = view -> {

		RelativeLayout parent = (RelativeLayout)view.getParent();
		parent.setSelected(true);				

		BasketEntry entry = (BasketEntry)view.getTag();

        Log.d("Content List Controller", "Disclosure clicked on basket entry: " + entry.toString());

        // Only an entry with at least one child pushes a deeper list; for any other entry the tap
        // only marks the row as selected.
        if(entry.getChildren() != null && entry.getChildren().size() > 0) {
            pushNavController(new BasketEntryListFragment(getNavInternal(), entry));
        }
	};
	
	/**
	 * Appends all descendants of parent depth-first, each one before its own children, but never
	 * parent itself; for A with children B (which has child C) and D, the list gets B, C, D.
	 */
	public void addChildren(List<BasketEntry> list, BasketEntry parent) {
		
		// Don't add anything if there are no children.
		if(!parent.hasChildren()) return;

		for (BasketEntry entry : parent.getChildren()) {			
			list.add(entry);
			addChildren(list, entry);
		}
		
	}
	
	public boolean multilevel(List<BasketEntry> entries) {
		
		// Checks only whether the given entries have direct children; an empty list returns false.
		for (BasketEntry entry : entries) {
			if(entry.getChildren() != null && entry.getChildren().size() > 0) return true;
		}
		
		return false;
	}

    /**
     * Returns false only when the entry has no link. An entry whose link type is invalid shows a
     * content-unavailable dialog and still returns true, so callers treat the tap as handled.
     */
    public boolean openLink(BasketEntry entry, int linkType) {

        BasketEntry.Link link = entry.getLink();

        if(link == null) return false;

        if(entry.isLinkValidType()) {
            // 0 means the link's own type is used; a nonzero value, such as the glossary type,
            // overrides it.
            if(linkType == 0) {
                linkType = link.getType();
            }
            String linkValue = link.getValue();

            // Only URL, chromeless URL and virtual-asset links flagged "Y" for browser view take
            // the three-argument path, which also passes that flag back.
            if((linkType == BasketEntry.Link.Link_Type_URL || linkType == BasketEntry.Link.Link_Type_ChromelessURL || linkType == BasketEntry.Link.Link_Type_VirtualAsset)
                    && link.getIsBrowserView() != null
                    && link.getIsBrowserView().equals("Y")) {
                openLink(linkType, linkValue, link.getIsBrowserView());
            } else {
                openLink(linkType, linkValue);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.content_unavailable);
            builder.setMessage(R.string.content_unavailable_message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
        }

        return true;
    }
		
	public void openLink(int linkType, String linkValue) {
		final PearsonApplication app = (PearsonApplication) this.getApplication();

		DataStore dataStore = app.getDataStore();

		// Link type 5 points to a content page
		if (dataStore.isOffline() &&
				linkType == BasketEntry.Link.Link_Type_Page &&
				!dataStore.isPageAvailableOffline(linkValue)) {
			// An offline page that is not stored returns no result and leaves the activity open.
			return;
		}
		
		Intent result = new Intent();
		result.putExtra("BasketEntry:Link:Type", linkType);
		result.putExtra("BasketEntry:Link:Value", linkValue);
		// Sets RESULT_OK with the link, then finish hands the result back to the activity that
		// started this one.
		setResult(RESULT_OK, result);
		
		finish();
	}

    /**
     * Same rules as the two-argument form, plus an isBrowserView extra in the result.
     */
    public void openLink(int linkType, String linkValue, String isBrowserView) {
        final PearsonApplication app = (PearsonApplication) this.getApplication();

        DataStore dataStore = app.getDataStore();

        if (dataStore.isOffline() &&
                linkType == BasketEntry.Link.Link_Type_Page &&
                !dataStore.isPageAvailableOffline(linkValue)) {
            return;
        }

        Intent result = new Intent();
        result.putExtra("BasketEntry:Link:Type", linkType);
        result.putExtra("BasketEntry:Link:Value", linkValue);
        result.putExtra("isBrowserView", isBrowserView);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Handles taps on basket entry rows; the constructor's cast requires the adapter to be a
     * BasketEntryListAdapter.
     */
    public class BasketEntryClickListener implements AdapterView.OnItemClickListener {
		
		BasketEntryListAdapter adapter;
		/**
		 * The parent given to any entry list pushed from here.
		 */
		FragmentViewController fvc;
		
		public BasketEntryClickListener(ListAdapter adapter, FragmentViewController fvc) {
			this.adapter = (BasketEntryListAdapter)adapter;
			this.fvc = fvc;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			final BasketEntry entry = adapter.getItem(position);
			if(entry == null) return;

			final PearsonApplication app = (PearsonApplication)getApplication();
			final ActiveBook book = app.getCurrentBook();

            // Looks up the basket that owns the entry in the current book; the current book must
            // not be null here.
            final Basket basket = book.getBasket(entry.getParentBasketId());

            // If the heading basket has children pushes new basket entry list.
            // If the children basket entry is selected immediately opens content.
            if (basket != null && basket.getType() == Basket.BASKET_TYPE_GLOSSARY) {
                // In glossary baskets, level-1 entries act as headings that open a list of their
                // terms, and deeper entries open directly as glossary links.
                if (entry.getLevel() == 1) {
                    pushBasketEntryListFragment(entry);
                } else {
                    openLink(entry, BasketEntry.Link.Link_Type_Glossary);
                }
                return;
            }

            // Otherwise open the entry's link, if it has one.
            if(openLink(entry, 0)) {
				return;
			}

			// Dive in
			if(entry.getChildren() != null && entry.getChildren().size() > 0) {
				pushBasketEntryListFragment(entry);
			}			
		}

		private void pushBasketEntryListFragment(BasketEntry entry) {
			FragmentViewController fragmentViewController = new BasketEntryListFragment(fvc, entry);
			pushNavController(fragmentViewController);			
		}			
		
	}
	
	public class BasketEntryListAdapter extends ArrayAdapter<BasketEntry> {

		/**
		 * A private copy of the entries. getItem and getCount read this copy rather than the list
		 * given to ArrayAdapter, so setEntries changes the rows without touching the base list.
		 */
		private List<BasketEntry> basketEntries = new ArrayList<BasketEntry>();
		/**
		 * When true, entries with children are drawn as plain rows without a disclosure arrow, and
		 * online their enabled state depends only on the link type.
		 */
		private boolean expanded;
        /**
         * The level of the first entry; row indentation is measured from it.
         */
        private int rootLevel;
		
		public BasketEntryListAdapter(List<BasketEntry> entries) {
			super(ContentListActivity.this, R.layout.basket_list_item_view, entries);
			basketEntries.addAll(entries);	
			// entries must be non-empty, because get(0) throws on an empty list.
			this.rootLevel = entries.get(0).getLevel();
			this.expanded = false;
		}

		/**
		 * Replaces the rows and recomputes rootLevel; no change notification is sent from here.
		 */
		public void setEntries(List<BasketEntry> entries) {
			basketEntries.clear();
			basketEntries.addAll(entries);
            this.rootLevel = basketEntries.get(0).getLevel();
		}
		
		@Override
		public BasketEntry getItem(int position) {
			return basketEntries.get(position);
		}
		
		@Override
		public int getCount() {
			return basketEntries.size();
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater mInflater = getLayoutInflater();
				v = mInflater.inflate(R.layout.basket_list_item_view, null);
			}

			final BasketEntry entry = getItem(position);

            final TextView titleView = (TextView) v.findViewById(R.id.basket_list_view_item_title);

			titleView.setTag(entry);
            // Reset to black before the gray rules below, because a recycled row may still be
            // gray.
            titleView.setTextColor(getResources().getColor(android.R.color.black));
            // Indents 20 px per level below rootLevel; with rootLevel 2, an entry at level 4 gets
            // a left padding of 40.
            titleView.setPadding((entry.getLevel() - rootLevel) * 20, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            titleView.setText(Html.fromHtml(entry.getName()));


            final ImageView disclosureView = (ImageView) v.findViewById(R.id.basket_list_view_item_disclosure);
			// The tag lets disclosureListener find the entry for this row.
			disclosureView.setTag(entry);
			disclosureView.setOnClickListener(disclosureListener);

            final DataStore dataStore = ((PearsonApplication) getApplication()).getDataStore();

            // Set appropriate text styles, depending on what kind of children and whether the entry
            // is available, etc.
            if (entry.getChildren() != null && entry.getChildren().size() > 0 && !expanded) {
				titleView.setTypeface(Typeface.DEFAULT_BOLD);
				disclosureView.setVisibility(View.VISIBLE);
			} else {
				titleView.setTypeface(Typeface.DEFAULT);
				disclosureView.setVisibility(View.GONE);

                if (!entry.isLinkValidType()) {
                    titleView.setTextColor(getResources().getColor(R.color.grayish));
                }
			}

            // Gray-out selected page if its not available offline.
            if (dataStore.isOffline()) {
                // This offline rule runs last, so it overrides the earlier invalid-type gray: an
                // offline row is black unless its link value names a page that is not stored.
                BasketEntry.Link link = entry.getLink();
                boolean enabled;

                // An entry without a link or link value counts as available.
                if (link != null && link.getValue() != null && !dataStore.isPageAvailableOffline(link.getValue())) {
                    enabled = false;
                } else {
                    enabled = true;
                }

                if (!enabled) {
                    titleView.setTextColor(getResources().getColor(R.color.grayish));
                } else {
                    titleView.setTextColor(getResources().getColor(android.R.color.black));
                }
            }

			return v;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list view ask isEnabled for each row.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {

			final BasketEntry entry = getItem(position);
            final DataStore dataStore = ((PearsonApplication)getApplication()).getDataStore();

            boolean enabled;

            // Offline, rows follow the same availability rule as the gray text in getView; online,
            // a parent that is not expanded is always enabled, and otherwise the link type
            // decides.
            if(dataStore.isOffline()) {
                BasketEntry.Link link = entry.getLink();
                if (link != null && link.getValue() != null && !dataStore.isPageAvailableOffline(link.getValue())) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            } else {
                if(entry.hasChildren() && !expanded) {
                    enabled = true;
                } else if(!entry.isLinkValidType()) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            }

            return enabled;
		}

	}
}
