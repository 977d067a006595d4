/*
 * Hosts the search screen and provides a new SearchControllerFragment as its child. On creation it
 * restores the current book's search history, using the copy held on the book and falling back to
 * the local data store when that copy is null or empty. On each resume it shows an alert if the
 * data store reports offline, and pressing OK closes the screen. It also keeps a flag recording
 * whether its own back button was pressed.
 */
package com.melvivik.android.etext.controller.search;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.SearchTextResult;

import java.util.List;

public class SearchActivity extends NavigationController {

    /**
     * Reset to false in onCreate and set to true only by the back button listener; other code can
     * read it or set it.
     */
    private boolean backButtonPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButtonPressed = false;

        setBackButtonListener(backButtonClick);

        // Restore last viewed search history
        List<SearchTextResult.SearchTextResultList> searchHistory = ((PearsonApplication) getApplication()).getCurrentBook().getSearchTextHistory();
        // The database is consulted only when the book holds no history in memory.
        if(searchHistory == null || searchHistory.isEmpty()) {
            //If the ActiveBook has no saved search text history
            //Check the local database for saved search text
            List<SearchTextResult.SearchTextResultList> returnedSearchHistory = ((PearsonApplication) getApplication()).getDataStore().getUserSearchHistory(Integer.toString(((PearsonApplication) getApplication()).getCurrentBook().getUserBook().getUserBookId()));

            // A null result leaves the book's history as it was, while an empty list is still
            // stored on the book.
            if(returnedSearchHistory != null) {
                //If history was found in db, restore recent search history
                ((PearsonApplication) getApplication()).getCurrentBook().setSearchTextHistory(returnedSearchHistory);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so coming back while offline shows the alert again.
        if (((PearsonApplication)getApplication()).getDataStore().isOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.you_appear_to_be_offline_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> finish());
            builder.create().show();
        }

    }

    @Override
    protected FragmentViewController getChildFragment() {
        return new SearchControllerFragment();
    }

    private View.OnClickListener backButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The flag is set before popNavController, so it is already true when the pop happens.
            backButtonPressed = true;
            popNavController();
        }
    };

    public boolean backButtonPressed(){
        return backButtonPressed;
    }

    public void setBackButtonPressed(boolean value) {
        this.backButtonPressed = value;
    }
}
