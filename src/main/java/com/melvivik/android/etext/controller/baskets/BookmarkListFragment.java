/*
 * Shows the user's bookmarks as a list sorted by page order, and a tap on a row opens the
 * bookmarked page. Once the host activity is ready, the fragment shows a spinner and asks the data
 * store for a bookmark report. The nested callback then hides the spinner and either shows an
 * empty-state label or stores the sorted bookmarks and attaches the adapter and click listener.
 * The adapter, the click listener and the callback all share the bookmarks field, so the adapter
 * and listener are created only after that field is filled. Offline, bookmarked pages that are not
 * stored locally are shown in gray and cannot be tapped.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BookmarkListFragment extends FragmentViewController {

    private ListView listView;
    private ProgressBar progressBar;

    private TextView noResults;

    /**
     * Filled only by the fetch callback and null until a non-empty report arrives; list positions
     * index straight into it.
     */
    private List<Bookmark> bookmarks;

    public BookmarkListFragment() {
    }

    /**
     * The parent is the fragment that pushed this one and is handed to the base class;
     * CollectionListFragment opens bookmarks with this form.
     */
    public BookmarkListFragment(FragmentViewController parent) {
        super(parent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_list, container, false);

        listView = (ListView) v.findViewById(R.id.content_listView);
        progressBar = (ProgressBar) v.findViewById(R.id.content_progressbar);
        noResults = (TextView) v.findViewById(R.id.content_label);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this fragment instance across configuration changes, so its fields are not dropped
        // along with the activity.
        setRetainInstance(true);

        // The cast assumes the host is ContentListActivity; any other host throws
        // ClassCastException here and again in the click listener.
        ContentListActivity activity = (ContentListActivity) getActivity();
        activity.setNavTitle(getString(R.string.basket_bookmark_title));
        // The spinner stays visible until the callback hides it, whatever the result.
        progressBar.setVisibility(View.VISIBLE);

        DataStore dataStore = ((PearsonApplication) activity.getApplication()).getDataStore();
        dataStore.fetchBookmarksReport(new BookmarkListBookmarkCallback());
    }

    public class BookmarkClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // The position maps directly into bookmarks because the adapter shows that list in the
            // same sorted order.
            Bookmark bookmark = bookmarks.get(position);

            ContentListActivity activity = (ContentListActivity) getActivity();
            // Opens the bookmark as a page link; the activity's two-argument openLink either
            // returns the page to its caller and finishes, or does nothing when offline and the
            // page is not stored.
            activity.openLink(BasketEntry.Link.Link_Type_Page, bookmark.getPageNumber());
        }
    }

    public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {

        public BookmarkListAdapter() {
            // Backed by the same bookmarks list that getCount and getView read.
            super(getActivity(), R.layout.basket_list_item_view, bookmarks);
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row keeps its view; only a fresh row is inflated.
            if (v == null) {
                LayoutInflater mInflater = getActivity().getLayoutInflater();
                v = mInflater.inflate(R.layout.basket_list_item_view, null);
            }

            Bookmark bookmark = bookmarks.get(pos);

            TextView titleView = (TextView) v.findViewById(R.id.basket_list_view_item_title);
            // Reset to black first, because a recycled row may still be gray from an earlier
            // bookmark that was unavailable offline.
            titleView.setTextColor(getResources().getColor(android.R.color.black));
            titleView.setText(bookmark.getPageNumber());

            DataStore dataStore = ((PearsonApplication) getActivity().getApplication()).getDataStore();

            // Online rows stay black; offline, the color follows whether the page is stored
            // locally.
            if (dataStore.isOffline()) {

                String pageNumber = bookmark.getPageNumber();

                if (!dataStore.isPageAvailableOffline(pageNumber)) {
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
            Bookmark bookmark = bookmarks.get(position);

            DataStore dataStore = ((PearsonApplication) getActivity().getApplication()).getDataStore();

            // Online, every row is enabled; offline, only rows whose page is available offline,
            // which matches the gray coloring in getView.
            return  !dataStore.isOffline() || dataStore.isPageAvailableOffline(bookmark.getPageNumber());
        }
    }

    private class BookmarkListBookmarkCallback extends BookmarkFetchCallback {
        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarkHashMap) {

            progressBar.setVisibility(View.GONE);

            // A null or empty report shows the no-bookmarks label and attaches no adapter, so the
            // list stays blank and bookmarks stays null.
            if (bookmarkHashMap == null || bookmarkHashMap.size() == 0) {
                noResults.setText(R.string.no_bookmarks_found);
                noResults.setVisibility(View.VISIBLE);
            } else {
                bookmarks = new ArrayList<>(bookmarkHashMap.values());
                // Sorts in ascending page order, so page orders 12, 3, 7 become 3, 7, 12; the
                // map's own iteration order is not relied on.
                Collections.sort(bookmarks,(bookmark1, bookmark2) -> ((Integer) bookmark1.getPageOrder()).compareTo(((Integer) bookmark2.getPageOrder())));

                // The adapter and listener are attached only now, because both read bookmarks.
                listView.setAdapter(new BookmarkListAdapter());
                listView.setOnItemClickListener(new BookmarkClickListener());
            }
        }
    }
}
