package com.melvivik.android.etext.controller.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.datastore.SimpleImageDownloader.ImageRequest;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Chapter.ChapterList;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.SearchTextResult.SearchTextResultList;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Used within the SearchActivity to allow users to search the content of the currently-open book for specific
 * terms and show the results of any searches.
 */
public class SearchControllerFragment extends FragmentViewController 
		implements SimpleImageDownloader.ImageReceiver {
	
	private static final String TAG = "Pearson Search Controller Fragment";

    private Spinner filterSpinner;
    private EditText searchField;
    private ListView resultsList;
    private TextView resultLabel;
    private Button searchButton;
    private Button spinnerCoverButton;
    private String searchText;
    
    private List<Chapter> chapters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps searchText, chapters and the views' owner across
        // configuration changes, which is what lets onSaveInstanceState store the typed text in a
        // plain field instead of the Bundle.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.search_controller_fragment, container, false);
        Log.d(TAG, "onCreateView()");

        searchField = (EditText)v.findViewById(R.id.search_field);
        resultLabel = (TextView)v.findViewById(R.id.search_result_count);
        resultsList = (ListView)v.findViewById(R.id.search_results_list);
        searchButton = (Button)v.findViewById(R.id.search_button);
        searchButton.setOnClickListener(searchForText);
        filterSpinner = (Spinner)v.findViewById(R.id.search_controller_fragment_filter_spinner);
        spinnerCoverButton = (Button)v.findViewById(R.id.spinner_cover_button);
        spinnerCoverButton.setOnClickListener(spinnerCoverButtonClick);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        SearchActivity activity = (SearchActivity)getActivity();
        activity.setNavTitle(getString(R.string.search_fragment_controller_title));
        activity.setOptionButtonTitle(getString(R.string.search_fragment_controller_history_button));
        activity.setOptionClickListener(showHistory);
        
        if (((PearsonApplication) activity.getApplication()).getCurrentBook().getSearchTextHistory().size() == 0)
        	activity.showOptionButton(false);
        
        ((PearsonApplication) getActivity().getApplication()).getDataStore().getChaptersForCurrentBook(
        		new SearchControllerChapterCallback());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in a field, not in outState; it survives only because the instance is retained,
        // and onResume puts it back.
        searchText = searchField.getText().toString();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d(TAG, "onConfigurationChanged()");
    }

    /**
     * When we are shown, we restore the most recent search from the history with the saved
     * chapter filter, then put back any search box text saved in onSaveInstanceState.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        List<SearchTextResult.SearchTextResultList> history = app.getCurrentBook().getSearchTextHistory();
        if (history != null && history.size() > 0) {
        	// Pop up the most recent search when search activity starts
            SearchTextResult.SearchTextResultList latestSearch = history.get(0);
            // Terms are kept as HTML, so they are decoded to plain text before going into the edit
            // box.
            searchField.setText(Html.fromHtml(latestSearch.getSearchTerm()).toString());
            
            // The saved value is a spinner position, where 0 means the whole book; it must be
            // below the spinner's item count.
            filterSpinner.setSelection(app.getCurrentBook().getSavedSearchChapter());
            setupResultsList(latestSearch.searchResults);
        }
        
        // This runs after the history restore on purpose, so text the user had typed replaces the
        // latest history term. It is cleared so it is applied only once.
        if (!TextUtils.isEmpty(searchText)) {
            searchField.setText(searchText);
            searchField.setSelection(searchText.length());
            searchText = "";
        }
        
        // The keyboard is shown only when the activity reports a back press; arriving from a
        // history pick clears that flag, so the restored results are shown without the keyboard.
        showKeyboard(((SearchActivity)getActivity()).backButtonPressed());
    }

    /*
     * Pass off required actions to the parent activity to handle
     */
    private void showProgress() {
    	Activity activity = getActivity();
    	if (activity instanceof NavigationController)
    		((NavigationController)activity).progressStart();
    }

    private void hideProgress() {
    	Activity activity = getActivity();
    	if (activity instanceof NavigationController)
    		((NavigationController)activity).progressEnd();
    }
    
    /** 
     * Show or hide the on-screen keyboard -- show it with the correct input mode if we want to use it, 
     * hide it in any other case (when we display search results or when we want to transition out of 
     * this activity).
     * 
     * @param flag true if we want to show the keyboard, false if we want to hide it
     */
    private void showKeyboard(boolean flag) {
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if (flag) {
			imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
			searchField.requestFocus();
			searchField.setSelection(searchField.getText().length());
		}
		else 
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Called when the user chooses a chapter to limit search (or all chapters)
     * @param position The position in the spinner of the user's choice
     */
    public void setResultsFilter(int position) {
        // Needs chapters to be loaded; position indexes the same list the spinner was built from,
        // with the whole-book entry at 0.
        filterSpinner.setPrompt("Searching " + chapters.get(position).getName());

        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        app.getCurrentBook().setSavedSearchChapter(position);

        // The adapter is null until the first results list is set up, so only the saved position
        // changes then.
        SearchTextResultListAdapter adapter = (SearchTextResultListAdapter)resultsList.getAdapter();
        if (adapter != null) 
        	adapter.filterResults(position);
    }

    /**
     * Called when the user presses the SEARCH button. If a term was entered, we show progress,
     * hide the keyboard and request the search results.
     */
    private OnClickListener searchForText = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String term = searchField.getText().toString();
            GAManager.sendEvent("Book", "Searching performed", "Search");
            // The analytics event is sent even for an empty term; only a non-empty term starts a
            // search and the progress indicator.
            if (term != null && term.length() > 0) {
            	showProgress();
            	showKeyboard(false);
                ((PearsonApplication) getActivity().getApplication()).getDataStore().getSearchTextResults(
                		term, new SearchTextResultCallback());
            }
        }
    };

    /**
     * When the user taps the spinner cover view, we open a popup menu of chapters
     */
    private OnClickListener spinnerCoverButtonClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SpinnerAdapter spinnerAdapter = filterSpinner.getAdapter();
            // Item names are read back from the spinner adapter, which setupSpinner builds from a
            // List of String, hence the cast.
            CharSequence[] names = new CharSequence[spinnerAdapter.getCount()];
            for (int i = 0; i < names.length; ++i)
                names[i] = (String)filterSpinner.getAdapter().getItem(i);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(names, ((dialog, which) -> {
				// The spinner selection and the result filter are both updated so the prompt,
				// saved position and list stay in step.
				filterSpinner.setSelection(which);
				setResultsFilter(which);
			}));
            builder.create().show();
        }
    };

    /**
     * Called when the user presses the top right button to view search history
     */
    private OnClickListener showHistory = (View view) -> {
		showKeyboard(false);
		// This fragment is passed as the parent of the history screen.
		SearchHistoryFragment fragment = new SearchHistoryFragment(SearchControllerFragment.this);
		((SearchActivity)getActivity()).pushNavController(fragment);
	};

    /**
     * Adapter to place SearchTextResult objects into ListView for display.
     */
    public class SearchTextResultListAdapter extends ArrayAdapter<SearchTextResult> {
        private List<SearchTextResult> results;
        private List<SearchTextResult> filteredResults;

        /**
         * The input is copied, so later changes to the caller's list do not alter this adapter.
         * Filtering in the constructor also sets the count label.
         */
        public SearchTextResultListAdapter(List<SearchTextResult> input, int currentFilter) {
            super(getActivity(), R.layout.search_result_cell);
            results = new ArrayList<>();
            results.addAll(input);
            filteredResults = new ArrayList<>();
            filterResults(currentFilter);
        }

        @Override
        public SearchTextResult getItem(int position) {
            return filteredResults.get(position);
        }

        @Override
        public int getCount() {
            return filteredResults.size();
        }

        /**
         * Filters the list of results based on the chapter selected by the user as the search
         * filter. We copy from a list of all of our search results into a list of filtered
         * results to accommodate the user choosing to search in a specific chapter.
         * 
         * @param   filterToUse     Int value, indicating the chapter to show, or 0 for all chapters.
         *                          This int value should be an index from spinner's adapter. 
         */
        public void filterResults(int filterToUse) {
            filteredResults.clear();
            // Position 0 is the whole-book entry added in setupChapterNames, so every result is
            // shown. Until chapters load, every result is shown too; setupChapterNames filters again.
            if (filterToUse == 0 || chapters == null)
                filteredResults.addAll(results);
            else {
                Chapter chapter = chapters.get(filterToUse);
                for (SearchTextResult result : results) {
                    // Chapters are matched by name, ignoring case. Results with no chapter name
                    // appear only under the whole-book filter.
                    if (!TextUtils.isEmpty(result.getChapterName()) && result.getChapterName().equalsIgnoreCase(chapter.getName())) 
                        filteredResults.add(result);
                }
            }

            // The label counts the filtered results. For example, 12 results filtered to a chapter
            // holding 3 of them shows the plural text for 3.
            String resultsCountText = getResources().getQuantityString(
            		R.plurals.search_fragment_controller_results, filteredResults.size(), filteredResults.size());
            resultLabel.setText(resultsCountText);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int index, View iView, ViewGroup parent) {
            if (iView == null)
                iView = getActivity().getLayoutInflater().inflate(R.layout.search_result_cell, null);
            SearchTextResult item = getItem(index);
            
            TextView chapterName = (TextView)iView.findViewById(R.id.search_result_cell_chaptername);
            TextView pageNumber = (TextView)iView.findViewById(R.id.search_result_cell_pagenumber);
            TextView pageSnippit = (TextView)iView.findViewById(R.id.search_result_cell_snippet);
            ImageView pageImage = (ImageView)iView.findViewById(R.id.search_result_cell_image);
            // The tag ties the cell to its result, so a thumbnail that arrives after the cell has
            // been reused for another row is ignored in onImageReceived.
            pageImage.setTag(item);
            // Clears the previous row's thumbnail while the new one loads.
            pageImage.setImageDrawable(null);
            Pair<SearchTextResult, ImageView> requestData = new Pair<>(item, pageImage);
            PearsonApplication app = (PearsonApplication) getActivity().getApplication();
            app.getDataStore().getImageThumbnailForImageView(item.getThumbnailFilepath(), 
            		requestData, SearchControllerFragment.this);

			// Set the data
            chapterName.setText(item.getChapterName());
            pageNumber.setText(String.format(getString(R.string.search_fragment_controller_page_format), item.getBookPageNumber()));
            pageSnippit.setText(Html.fromHtml(item.getBestTextSnippet()));

            return iView;
        }
    }

    /**
     * Callback we implement from the ImageReceiver API so that we are given Bitmap objects 
     * which correspond to each search result as they are processed.
     */
    @Override
    public void onImageReceived(ImageRequest request, final Bitmap bitmap) {
        // Downloads can finish after the fragment is detached, when getActivity() has no activity.
        if (!isAdded())
            return;

        Object data = request.getTag();
        final Context activity = getActivity();
        if (data instanceof Pair) {
            Pair<SearchTextResult, ImageView> requestData = (Pair<SearchTextResult, ImageView>)data;
            // The image is applied only if the view still shows the same result, and it is posted
            // to the UI thread because the callback thread is not fixed.
            if (requestData.first.equals(requestData.second.getTag())) 
                getActivity().runOnUiThread(() -> requestData.second.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap)));
        }
    }

    /** 
     * Log errors which might occur as we're processing the page thumbnail images
     */
    @Override
    public void onImageError(ImageRequest request, Exception exception) {
        Log.e(TAG, "Could not download search result image at url " + request.getUrl(), exception);
    }

    /**
     * Shows the given search results, filtered by the saved chapter selection.
     * @param results the most recent search results
     */
    public void setupResultsList(List<SearchTextResult> results) {
        SearchActivity activity = (SearchActivity)getActivity();
        if (results != null && results.size() > 0)
            activity.setOptionButtonTitle(getString(R.string.search_fragment_controller_history_button));
        
        // The adapter starts filtered by the saved chapter position, so the count below is the
        // filtered count, not the total.
        resultsList.setAdapter(new SearchTextResultListAdapter(results, ((PearsonApplication) activity.getApplication()).getCurrentBook().getSavedSearchChapter()));
        resultsList.setOnItemClickListener(openPage);
        String resultText = getResources().getQuantityString(R.plurals.search_fragment_controller_results, 
        		resultsList.getCount(), resultsList.getCount());
        resultLabel.setText(resultText);
    }

    /**
     * When the user selects a search result, we return its page number to the calling
     * activity and finish.
     */
    OnItemClickListener openPage = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            Intent returnIntent = new Intent();
            SearchTextResult result = ((SearchTextResultListAdapter)resultsList.getAdapter()).getItem(index);
            // The caller receives the result's book page number under the "PageNumber" extra.
            returnIntent.putExtra("PageNumber", result.getBookPageNumber());
            getActivity().setResult(Activity.RESULT_OK,returnIntent);
            getActivity().finish();
        }        
    };

    public class SearchControllerChapterCallback extends ChapterFetchCallback {
        @Override
        public void chaptersFetched(ChapterList chapterList) {
            // With no chapters the spinner holds only the whole-book entry.
            if (chapterList == null || chapterList.getChapters() == null || chapterList.getChapters().size() <= 0) {
                setupChapterNames(null);
                return;
            }
            setupChapterNames(chapterList.getChapters());
        }
    }

    /**
     * Initializes our controls after the book's chapter names are available.
     * 
     * @param chapters The list of book chapters
     */
    private void setupChapterNames(List<Chapter> chapters) {
        this.chapters = new ArrayList<>();
        Chapter searchWholeBookChapter = new Chapter();
        searchWholeBookChapter.setName(getString(R.string.search_fragment_controller_search_whole_book));
        // The whole-book entry at index 0 shifts the book's chapters by one: spinner position n (n
        // ≥ 1) is fetched chapter n − 1.
        this.chapters.add(0, searchWholeBookChapter);
        if (chapters != null && chapters.size() > 0)
            this.chapters.addAll(chapters);

        setupSpinner();
        int savedChapter = ((PearsonApplication) getActivity().getApplication()).getCurrentBook().getSavedSearchChapter();
        filterSpinner.setSelection(savedChapter);
        SearchTextResultListAdapter resultsAdapter = (SearchTextResultListAdapter)resultsList.getAdapter();
        if (resultsAdapter != null)
            resultsAdapter.filterResults(savedChapter);
        String fmt = getString(R.string.search_fragment_controller_search_count_format);
        // The saved position indexes the list just built, so it must be below its size.
        filterSpinner.setPrompt(String.format(fmt, this.chapters.get(savedChapter).getName()));
    }

    /**
     * If we've loaded the chapters, we can now set up the select spinner list 
     */
    private void setupSpinner() {
        List<String> spinnerContent = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++)
            spinnerContent.add(chapters.get(i).getName());

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerContent);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Callback used to return the search results to the user once a search completes. This callback
     * is passed in with the search text to the data store's getSearchTextResults request.
     */
    public class SearchTextResultCallback {
        public void searchCompleted(SearchTextResultList data) {
            // A search can finish after the fragment is detached; the result is then dropped, and
            // the progress indicator is not hidden here.
            if (!isAdded())
                return;

            hideProgress();
            if (data != null && data.searchResults != null) 
                setupResultsList(data.searchResults);
            else 
                setupResultsList(new ArrayList<SearchTextResult>());
        }
    }
}
