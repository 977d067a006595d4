/*
 * Builds the top-level menu of the content list: one row per root basket of the current book, then
 * fixed Bookmarks and Notes rows; a tap pushes the matching child screen. Root baskets come from
 * the active book if they are already loaded; otherwise an asynchronous data-store fetch supplies
 * them, and its callback attaches the adapter. Offline, the menu shrinks to the table-of-contents
 * basket (when one exists), Bookmarks and Notes. The adapter and the click listener therefore
 * remap row positions in the same way. The baskets field is shared by the adapter, the click
 * listener and the table-of-contents lookup.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;

import java.util.List;

public class CollectionListFragment extends FragmentViewController {

    private ListView listView;
    /**
     * Root baskets of the current book; null until they are read from the book or set by the fetch
     * callback, and used by every row mapping below.
     */
    private List<Basket> baskets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_list, container, false);
        listView = (ListView) v.findViewById(R.id.content_listView);
        // The listener is set before any adapter exists; taps can only happen once an adapter is
        // attached, and by then baskets is set.
        listView.setOnItemClickListener(new BasketClickListener());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ContentListActivity contentListActivity = (ContentListActivity) getActivity();
        contentListActivity.setNavTitle(contentListActivity.getString(R.string.book_toolbar_basket));

        PearsonApplication pearsonApplication = (PearsonApplication) contentListActivity.getApplication();
        ActiveBook book = pearsonApplication.getCurrentBook();

        // Without an active book, or without its root basket collection, the method only logs and
        // returns, so the list never gets an adapter.
        if (book == null) {
            Log.wtf("Collection List Fragment", "Active book not set");
            return ;
        }

        final Basket.BasketCollection rootBaskets = book.getRootBaskets();
        if (rootBaskets == null) {
            Log.wtf("Collection List Fragment", "Root baskets not found in active book");
            return ;
        }
        // A null list means the book's baskets are not loaded yet, so they are fetched below.
        baskets = rootBaskets.getBaskets();

        if (baskets == null) {
            DataStoreBook dataStoreBook = book.getUserBook().getBook();
            long bookID = dataStoreBook.getBookId();
            int edition = dataStoreBook.getBookEditionId();
            // The course ID falls back to 0 when the book has no active course.
            int courseID = book.getActiveCourse() != null ? book.getActiveCourse().getCourseId() : 0;

            CollectionFetchCallback callback = new CollectionFetchCallback();
            final DataStore dataStore = pearsonApplication.getDataStore();
            // The result arrives in CollectionFetchCallback, which fills baskets and attaches the
            // adapter.
            dataStore.getMainCollectionForCurrentBook(bookID, edition, courseID, false, callback);
        } else {
            // The baskets are already loaded, so the adapter is attached at once.
            final BasketListAdapter adapter = new BasketListAdapter(baskets);
            listView.setAdapter(adapter);
        }
    }

    public class CollectionFetchCallback extends MainCollectionFetchCallback {
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection collection) {
            // A failed fetch is only logged and no adapter is attached.
            if (collection == null) {
                Log.e("Collection List Fragment", "Couldn't fetch basket.");
                return;
            }
            // Sets the shared field before building the adapter, because the adapter, the click
            // handler and the table-of-contents lookup all read it.
            baskets = collection.getBaskets();
            Log.d("Collection List Fragment", "Fetched basket contents successfully. Number of entries: " + baskets.size());
            final BasketListAdapter adapter = new BasketListAdapter(baskets);
            listView.setAdapter(adapter);
            listView.invalidate();
        }
    }

    public class BasketClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            PearsonApplication application = (PearsonApplication) CollectionListFragment.this.getActivity().getApplication();

            if (application.getDataStore().isOffline()) {
                // Without a table-of-contents basket the first offline row is Bookmarks, so the
                // position is shifted up by one: row 0 becomes case 1 and row 1 becomes case 2,
                // the same mapping BasketListAdapter.getView uses.
                if (getTableOfContentsBasket() == null) {
                    position++;
                }

                switch (position) {
                    case 0: // Table of contents
                        pushBasketListFragment(getTableOfContentsBasket());
                        return;
                    case 1: // "Bookmarks" (skip TOC)
                        pushBookmarksListFragment();
                        return;
                    case 2: // "Notes"
                        pushNotesListFragment();
                        return;
                }
            } else if (position < baskets.size()) {
                Basket basket = baskets.get(position);
                pushBasketListFragment(basket);
                return;
            } else if (position == baskets.size()) {
                pushBookmarksListFragment();
                return;
            } else if (position == baskets.size() + 1) {
                pushNotesListFragment();
                return;
            }
        }
    }

    public class BasketListAdapter extends ArrayAdapter<Basket> {

        public BasketListAdapter(List<Basket> baskets) {
            // The backing list is the baskets list, so getItem(pos) returns baskets.get(pos) for
            // basket rows; the two extra rows are never looked up through getItem.
            super(getActivity(), R.layout.basket_list_item_view, baskets);
        }

        @Override
        public int getCount() {
            // Reports more rows than the backing list holds: at most three offline, and the basket
            // count plus two online.
            PearsonApplication app = (PearsonApplication) getActivity().getApplication();
            if (app.getDataStore().isOffline()) {
                // 1 when a table-of-contents basket exists, else 0; with no such basket the count
                // is 2.
                int size = getTableOfContentsBasket() != null ? 1 : 0;

                // Add 1 for the "Bookmarks" item, and 1 for the "Notes" item
                size = size + 2;

                return size;
            } else {
                // Normal online mode. Add 1 for the "Bookmarks" item, and 1 for the "Notes" item.
                return  baskets.size() + 2;
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater mInflater = getActivity().getLayoutInflater();
                v = mInflater.inflate(R.layout.basket_list_item_view, null);
            }

            TextView titleView = (TextView) v.findViewById(R.id.basket_list_view_item_title);

            PearsonApplication app = (PearsonApplication) getActivity().getApplication();
            if (app.getDataStore().isOffline()) {

                // For offline mode, position 1 is always "Bookmarks", position 2 is always "Notes"
                if (getTableOfContentsBasket() == null) {
                    // The same shift as in the click listener, so the labels match what a tap
                    // opens.
                    pos++;
                }
                switch (pos) {
                    case 0:
                        titleView.setText(getTableOfContentsBasket().getName());
                        break;
                    case 1:
                        titleView.setText(R.string.bookmarks);
                        break;
                    case 2:
                        titleView.setText(R.string.view_control_notes);
                        break;
                }
            } else if (pos < baskets.size()) {
                titleView.setText(getItem(pos).getName());
            } else if (pos == baskets.size()) {
                titleView.setText(R.string.bookmarks);
            } else if (pos == baskets.size() + 1) {
                titleView.setText(R.string.view_control_notes);
            }


            return v;
        }
    }

    /**
     * Returns the first basket of the table-of-contents type, or null; baskets must already be
     * set, since the loop iterates it.
     */
    private Basket getTableOfContentsBasket() {
        for (Basket basket: baskets) {
            // Type 1 marks the table of contents basket
            if (basket.getType() == Basket.BASKET_TYPE_TOC) {
                return basket;
            }
        }

        return null;
    }

    private void pushBasketListFragment(Basket basket) {
        // A null basket is ignored and nothing is pushed.
        if (basket != null) {
            Log.d("Collection List Fragment", "Diving into basket with name: " + basket.getName() +
                    " id: " + basket.getId());
            // Each push creates a new child fragment with this one as its parent and hands it to
            // the host; the cast requires the activity to be a NavigationController.
            BasketListFragment fragmentViewController = new BasketListFragment(this, basket);
            ((NavigationController) getActivity()).pushNavController(fragmentViewController);
        }
    }

    private void pushBookmarksListFragment() {
        // The Bookmarks and Notes rows always push a fresh list fragment, and no basket data is
        // passed to it.
        BookmarkListFragment fragmentViewController = new BookmarkListFragment(this);
        ((NavigationController) getActivity()).pushNavController(fragmentViewController);
    }

    private void pushNotesListFragment() {
        NotesListFragment fragmentViewController = new NotesListFragment(this);
        ((NavigationController) getActivity()).pushNavController(fragmentViewController);
    }
}
