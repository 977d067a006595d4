package com.melvivik.android.etext.controller;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerActivity;
import com.melvivik.android.etext.controller.search.SearchActivity;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment that displays a book.
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener,
        AudioBlockController.OnAudioBlockTapListener{

    private View fragmentView = null;
    private DataStore dataStore;
    private Handler mainThreadHandler;
    private boolean bookmarked = false;
    private MultipageAnnotatedScrollView annotationsView;

    private ProgressBar loadingIndicator;
    private MediaPlayerService mediaPlayerService;
    private TextView pageLabelTextView;
    private ScrollViewController<MultipageAnnotatedScrollView> svc;
    private NoteController nc;
    private HighlightController hc;
    private LinkController lc;
    private RelativeLayout audioplayerview;
    private List<ActivePage> activePages = new ArrayList<>();
    private long actionBarHideDelay;
    private Runnable actionBarRunnable;
    private ActiveBook activeBook;
    private BroadcastReceiver visibleAnnotationsChangedListener;
    private boolean isWaitingForVisibleAnnotationsFragment;
    private boolean isViewingTwoPageLayout;
    private boolean wasViewingRightPage;
    private HashMap<ActivePage, BookFragment.BASetBookmarkCompletion> bookmarkTasks;

    private AudioBlockController bc;
    private MediaPlayerService1 mediaPlayerService1;

    // Toolbar items
    private MenuItem viewItem;
    private MenuItem glossaryItem;
    private MenuItem downloadsItem;
    private MenuItem searchItem;
    private MenuItem settingsItem;
    private MenuItem helpItem;
    private MenuItem pageLabel;
    private MenuItem twoPageItem;
    private MenuItem historyItem;

    private MenuItem basketsItem;
    private MenuItem bookmarkItem;
    private MenuItem notesItem;

    /**
     * Manages when in multipage layout
     */
    private void manageMultipageView(boolean animateNextChange) {

        ActivePage leftMostActivePage = getLeftMostActivePage();

        if (leftMostActivePage != null) {
            int absPageNumber = leftMostActivePage.getAbsolutePageNumber();

            // Leaving two-page layout while the right page was shown keeps the reader on that
            // right page. For example, a left-most page of 10 switches to page 11.
            if (!isViewingTwoPageLayout && wasViewingRightPage) {
                // Cleared first so that later calls without a layout change do not advance again.
                wasViewingRightPage = false;

                int firstPageAbsoluteNum = 0;

                boolean validPageNumber = true;

                Iterator<ActivePage> iter = activePages.iterator();
                if (iter.hasNext()) {
                    ActivePage page = iter.next();

                    firstPageAbsoluteNum = page.getAbsolutePageNumber();
                    validPageNumber = page.isValidPageNumber();
                }

                long bookId = activeBook.getUserBook().getBook().getBookId();
                int bookEdId = activeBook.getUserBook().getBook().getBookEditionId();

                // Advances only if the first active page has a positive absolute number or a valid
                // page number, and it is either available offline or the device is online. With no
                // active pages the defaults are 0 and true, so page 0's offline availability
                // decides.
                if ((firstPageAbsoluteNum > 0 || validPageNumber) &&
                        (dataStore.isPageAvailableOffline(bookId, bookEdId, firstPageAbsoluteNum) || !dataStore.isOffline())) {
                    // Show page on right like if have two pages (followed by left page if available)
                    displayPageWithAbsolutePageNumber(absPageNumber + 1);

                } else {
                    // Show single right page
                    displayPageWithAbsolutePageNumber(absPageNumber);
                }

            } else {
                displayPageWithAbsolutePageNumber(absPageNumber);
            }
        }
    }

    /** Show the loading progress bar */
    private void showLoadingIndicator() {
        // Posted to the main thread so loader callbacks on other threads can call this. The
        // indicator may not exist yet when the post runs.
        mainThreadHandler.post(() -> {
            if(loadingIndicator == null)
                return;
            Log.d("Example BookActivity", "Book loading indicator on");
            loadingIndicator.setVisibility(View.VISIBLE);
        });
    }

    /** Hide the loading progress bar */
    private void hideLoadingIndicator() {
        mainThreadHandler.post(() -> {
            if(loadingIndicator == null)
                return;
            Log.d("Example BookActivity", "Book loading indicator off");
            loadingIndicator.setVisibility(View.INVISIBLE);
        });
    }


    /**
     * Passes a touch event to the note, link, highlight and audio block controllers in turn, and
     * finally to the scroll view controller.
     *
     * @param ev
     *            The touch event we're going to interpret
     *
     * @return `true` if one of the controllers handled the event, `false` otherwise
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Shifts the event in place by the status bar height, so every controller below and the
        // caller see the adjusted Y.
        ev.setLocation(ev.getX(), ev.getY() - getStatusBarHeight());
        // Order sets priority: notes, links, highlights, audio blocks, then scrolling. The first
        // controller that returns true consumes the event. Only svc is null-checked, so nc, lc, hc
        // and bc must exist before touches arrive.
        if (nc.onTouchEvent(ev)) {
            return true;
        } else if (lc.onTouchEvent(ev)) {
            return true;
        } else if (hc.onTouchEvent(ev)) {
            return true;
        } else if (bc.onTouchEvent(ev)) {
            return true;
        } else if (svc != null && svc.onTouchEvent(ev)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Create the options menu
     *
     * @param menu
     *            The menu to populate
     * @param inflater
     *            Object capble of inflating XML menus
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("Example BookActivity", "onCreateOptionsMenu()");

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.book_toolbar, menu);
        pageLabel = menu.findItem(R.id.book_toolbar_pageLabel);
        pageLabelTextView = (TextView) pageLabel.getActionView().findViewById(R.id.page_label_text_view);

        // A failure reading the printed number shows "?" rather than aborting menu creation.
        try {
            ActivePage page = getLeftMostActivePage();
            if(page != null && page.getPrintedPageNumber() != null){
                this.setPageLabel(page.getPrintedPageNumber());
            }
        }catch (Exception e){
            Log.e("Example BookActivity", "Could not get printed page number for the page", e);
            this.setPageLabel("?");
        }

        basketsItem = menu.findItem(R.id.book_toolbar_basket);
        bookmarkItem = menu.findItem(R.id.book_toolbar_bookmark);
        notesItem = menu.findItem(R.id.book_toolbar_manager);
        viewItem = menu.findItem(R.id.book_toolbar_view);
        glossaryItem = menu.findItem(R.id.book_toolbar_glossary);
        downloadsItem = menu.findItem(R.id.book_toolbar_download);
        searchItem = menu.findItem(R.id.book_toolbar_search);
        settingsItem = menu.findItem(R.id.book_toolbar_settings);
        helpItem = menu.findItem(R.id.book_toolbar_help);
        historyItem = menu.findItem(R.id.book_toolbar_history);
        twoPageItem = menu.findItem(R.id.book_toolbar_double_page);

        enableMenuItems();

        // Disables every item that enableMenuItems just turned on until the book has loaded.
        if(activeBook == null) {
            /* If the book hasn't been initialized yet, disable all menu items */
            basketsItem.setEnabled(false);
            bookmarkItem.setEnabled(false);
            notesItem.setEnabled(false);
            viewItem.setEnabled(false);
            glossaryItem.setEnabled(false);
            downloadsItem.setEnabled(false);
            searchItem.setEnabled(false);
            settingsItem.setEnabled(false);
            helpItem.setEnabled(false);
            historyItem.setEnabled(false);
            // findItem returns null when the inflated menu has no such item, so the two-page item
            // is checked everywhere it is used.
            if(twoPageItem != null) {
                twoPageItem.setEnabled(false);
            }
        } else {
            if(twoPageItem != null) {
                twoPageItem.setEnabled(activeBook != null && activeBook.hasTwoPageView());
            }
        }
        // The custom action view takes its own clicks, so tapping the label is handled here rather
        // than in onOptionsItemSelected. Visible audio is stopped before the page dialog opens.
        pageLabel.getActionView().setOnClickListener((view) -> {

            if(mediaPlayerService1 != null && audioplayerview.getVisibility()==View.VISIBLE) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }

            Intent intent = new Intent(getActivity(), PageControlDialog.class);
            intent.putExtra("PageNumber", pageLabelTextView.getText());
            startActivityForResult(intent, 0);
        });
        setTwoPageButton();
    }

    private void setTwoPageButton(){
        if (twoPageItem != null) {
            if(activeBook != null) {
                twoPageItem.setEnabled(activeBook.hasTwoPageView());

                if (activeBook.hasTwoPageView()) {
                    // The icon shows the layout a tap will switch to, so two-page mode shows the
                    // single-page icon.
                    if (isViewingTwoPageLayout) {
                        twoPageItem.setIcon(R.drawable.toolbar_single_page);
                    } else {
                        twoPageItem.setIcon(R.drawable.toolbar_double_page);
                    }
                } else {
                    twoPageItem.setIcon(R.drawable.toolbar_double_page_disabled);
                }
            }
        }
    }
    /**
     * Handle selections from the action bar
     *
     * @param item
     *            The menu item that was selected by the user
     * @return `true` if we handled this event, `false` to let the event continue to the next handler
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cancel any pending ActionBar hide
        mainThreadHandler.removeCallbacks(actionBarRunnable);

        // Stop speech unless the bookmark button was tapped
        if (mediaPlayerService != null) {
            // Unlike the audio player below, speech also stops on the two-page toggle.
            if (mediaPlayerService.isPlayingAudio() && item.getItemId() != R.id.book_toolbar_bookmark) {
                stopSpeech();
            }
        }

        // The audio player keeps playing across bookmark and two-page taps and stops for every
        // other item.
        if(mediaPlayerService1 != null && audioplayerview.getVisibility()==View.VISIBLE) {
            if(item.getItemId() != R.id.book_toolbar_bookmark) {
                if(item.getItemId() != R.id.book_toolbar_double_page) {
                    stopAudio1();
                    audioplayerview.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (item.getItemId() == android.R.id.home) {
            // Called when the back button in the top-left corner is tapped
            dataStore.saveLaunchURI(null);
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.id.book_toolbar_basket) {
            // Called when the basket button is tapped
            GAManager.sendEvent("Book", "Content Manager accessed", "Content Manager");

            showPopup(0, 1, null);
            return true;

        } else if(item.getItemId() == R.id.book_toolbar_manager) {
            Intent intent = new Intent(getActivity(), NotesManagerActivity.class);
            // Each screen started for a result uses its own request code: 0 page control, 4
            // search, 5 settings, 6 notes manager, 7 downloads.
            startActivityForResult(intent, 6);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_bookmark) {
            // Called when the bookmark button is tapped

            boolean bookmarkedFlagNotYetSet = true;

            //prevent spammy bookmarkers
            for (ActivePage page : activePages) {
                if (bookmarkTasks.containsKey(page)) {
                    bookmarkedFlagNotYetSet = false;
                    break;
                }
            }

            if (bookmarkedFlagNotYetSet) {
                // Pages without a backing Page are skipped, but the shared flag below still
                // toggles for the whole spread.
                for (ActivePage page : activePages) {
                    Page realPage = page.getPage();
                    if (realPage != null) {
                        BASetBookmarkCompletion bookmarkTask = new BASetBookmarkCompletion(page);
                        // The task is recorded before the request starts, so the guard above sees
                        // it even if the request completes immediately.
                        bookmarkTasks.put(page, bookmarkTask);
                        dataStore.setBookmark(!bookmarked, bookmarkTask, activeBook, realPage);
                    }
                }

                // The flag and icon change before any request completes.
                bookmarked = !bookmarked;
                updateBookmarkIcon();
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_view) {
            // Called when the view options button is tapped

            // Tell the user what the current view settings are
            Bundle params = new Bundle();
            params.putBoolean("Show Links", annotationsView.linksAreShowing());
            params.putBoolean("Show Notes", annotationsView.notesAreShowing());
            params.putBoolean("Show Highlights", annotationsView.highlightsAreShowing());

            // Listen for changes so we can update the `AnnotatedScrollView` and re-render the page with the new visible annotations
            getActivity().registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
            isWaitingForVisibleAnnotationsFragment = true;

            // Show the popup
            showPopup(3, 2, params);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_glossary) {
            Intent glossaryAct = new Intent(getActivity(), GlossaryActivity.class);
            startActivity(glossaryAct);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_download) {
            if(activeBook != null) {
                Intent intent = new Intent(getActivity(), BookMoreInfoActivity.class);
                intent.putExtra("DOWNLOAD_MANAGER", true);
                UserBook userBook = activeBook.getUserBook();
                DataStoreBook book = userBook.getBook();
                intent.putExtra("USER_BOOK_ID", userBook.getUserBookId());
                intent.putExtra("bookid", book.getBookId());
                intent.putExtra("bookeditionid", book.getBookEditionId());
                intent.putExtra("isdownloadable", userBook.isDownloadable());
                intent.putExtra("isAssetsDownloadable", userBook.isAssetsDownloadable());
                intent.putExtra("SubscriptionStatus", userBook.getSubscriptionStatus());
                intent.putExtra("expirationdate", userBook.getExpirationdate());
                intent.putExtra("BOOK_TITLE", book.getTitle());
                intent.putExtra("AUTHORS", userBook.getFullAuthorsString());
                intent.putExtra("EDITION", book.getBookEditionNumber());
                startActivityForResult(intent, 7);

                // Disable the download button for a quarter second
                downloadsItem.setEnabled(false);
                fragmentView.postDelayed(() -> downloadsItem.setEnabled(true), 250);
            }
            // Consumed even when no book is loaded, so the tap does nothing.
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivityForResult(intent, 4);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivityForResult(intent, 5);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_help) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_double_page) {
            //do single<->double page flip
            isViewingTwoPageLayout = !isViewingTwoPageLayout;
            dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);
            manageMultipageView();
            setTwoPageButton();
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_history) {
            changeToLastPage();
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_pageLabel) {

            // Same dialog and request code as the action-view click listener, for when the label
            // arrives here as a plain menu item.
            Intent intent = new Intent(getActivity(), PageControlDialog.class);
            intent.putExtra("PageNumber", pageLabelTextView.getText());
            startActivityForResult(intent, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
