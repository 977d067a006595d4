/*
 * Hosts the notes manager screens as a navigation stack and mirrors every push and pop into the
 * current book's NotesManagerSaveState. On a fresh launch, that record lets the stack be rebuilt.
 * onCreate fetches the record, and onPostCreate replays it before the base onPostCreate only when
 * there is no saved instance state. The show methods push screens, and the overridden
 * pushNavController records each one. onResume shows an offline dialog whose OK button closes the
 * activity.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.app.AlertDialog;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesManagerActivity extends NavigationController
{
    /**
     * Lives on the current book object, so the recorded stack outlives this activity.
     */
    private NotesManagerSaveState notesManagerSaveState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        this.setNavTitle(this.getResources().getString(R.string.notes_manager_title));
        // The result stays canceled unless something later changes it.
        this.setResult(RESULT_CANCELED);
        notesManagerSaveState = ((PearsonApplication)this.getApplication()).getCurrentBook().getNotesManagerSaveState();
        GAManager.sendEvent("Book", "Notes Manager accessed", "Notes Manager");
	}

    @Override protected void onResume()
    {
        super.onResume();
        // stop showing a notes manager since we're offline.
        if (((PearsonApplication)this.getApplication()).getDataStore().isOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.you_appear_to_be_offline_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                NotesManagerActivity.this.finish();
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

	@Override
	protected FragmentViewController getChildFragment()
	{
		// The root menu screen is the first child.
		return new NotesManagerMainFragment();
	}

    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        // Replay runs only on a fresh creation and happens before the base onPostCreate.
        if (savedInstanceState == null) loadState();
        super.onPostCreate(savedInstanceState);
    }

    public void showSearchFragment(FragmentViewController parent)
    {
        pushNavController(new NotesManagerSearch(parent));
    }

    public void showChapterSelectionFragment(FragmentViewController parent)
    {
        pushNavController(new NotesManagerChapterSelectionFragment(parent));
    }

    public void showPageRangeFragment(FragmentViewController parent)
    {
        pushNavController(new NotesManagerPageRangeFragment(parent));
    }

    public void showRecentFragment(FragmentViewController parent)
    {
        HashMap<String, String> args = new HashMap<String, String>();
        // Recent notes reuses the search-result screen with the timestamp flag set to "1".
        args.put("searchnotesbytimestamp", "1");
        pushNavController(new NotesManagerSearchResult(parent, args));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void pushNavController(FragmentViewController newController) {

        Bundle state = new Bundle();
        // Only search results carry arguments to record; every other screen is recorded with an
        // empty bundle.
        if (newController instanceof NotesManagerSearchResult) {
            state.putSerializable("NotesSearchArgs", ((NotesManagerSearchResult) newController).getArgs());
        }
        // Recording before the actual push keeps the record in the same order as the navigation
        // stack.
        notesManagerSaveState.pushSaveState(newController.getClass(), state);
        super.pushNavController(newController);
    }

    @Override
    public void popNavController() {
        // popSaveState ignores an empty record, so the record and the stack can differ without a
        // crash here.
        notesManagerSaveState.popSaveState();
        super.popNavController();
    }

    private void loadState() {
        /*
            Previous Hierarchy is stored in notesManagerSaveState and needs
            to be rebuilt from scratch
         */
        ArrayList<NotesManagerSaveState.ManagerSubState> states = notesManagerSaveState.getManagerSubStates();
        // Entries are replayed oldest first, so the stack is rebuilt in its original order.
        for (NotesManagerSaveState.ManagerSubState state : states) {

            Class<?> classState = state.getClassState();

            try {

                // newInstance needs a public no-argument constructor, which is why the notes
                // manager fragments declare one; a class without one throws and is skipped.
                FragmentViewController newController = (FragmentViewController) classState.newInstance();
                newController.setPreviousController(navInternal);
                // For search results, this bundle holds the NotesSearchArgs map recorded at push
                // time.
                newController.setArguments(state.getArgState());
                // Only the last, top entry gets a full push; earlier ones are pushed silently
                // beneath it.
                if (states.indexOf(state) == states.size() - 1) {
                    // The super methods are called, so replayed screens are not recorded a second
                    // time.
                    super.pushNavController(newController);
                }
                else {
                    super.silentPushNavController(newController);
                }
            }
            catch (Exception e) {
                // A failed entry is logged and skipped, and the loop goes on to the next one.
                Log.v("Notes Manager Controller", "Exception in NotesManagerActivity: " + e.getMessage());
            }
        }
    }
}
