package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;
import com.melvivik.android.etext.database.asynctasks.DeleteNote;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * The book reading screen. It shows the active pages with their annotations, audio and links, and
 * handles results from the screens it launches.
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

    private PearsonApplication app;
    private DataStore dataStore;

    private boolean landscape;
    private boolean isViewingTwoPageLayout;
    private boolean bookmarked = false;

    private long actionBarHideDelay;
    private Runnable actionBarRunnable;

    /**
     * The book.
     */
    private ActiveBook activeBook;

    /**
     * The pages.
     */
    private List<ActivePage> activePages = new ArrayList<>();

    /**
     * The view for full text, annotations, and zooming.
     */
    private MultipageAnnotatedScrollView annotationsView;

    /**
     * Used for showing the note text when the note viewer is open.
     */
    private View noteViewer = null;

    private RelativeLayout audioplayerview;

    private PopupIndicatorTriangle popupTriangle = null;

    /**
     * The task listener for binding progress dialogs and such.
     */
    private AsyncTaskListener taskListener;

    /**
     * Used to show the note text when the note viewer is open.
     */
    private TextView noteTextView = null;

    /**
     * Used to show the correct title when the note viewer is open.
     */
    private TextView noteViewerTitle = null;

    /**
     * Absolute page numbers for back navigation, newest on top, at most five.
     */
    private Stack pagenoNavHistoryStack = new Stack();

    private boolean isWaitingForVisibleAnnotationsFragment;

    /**
     * The broadcast receiver that listens for actions when the visibility annotations change.
     */
    private BroadcastReceiver visibleAnnotationsChangedListener;

    /**
     * Object for managing all note display and editing.
     */
    private NoteController nc;

    private boolean basketsTaskInProgress;

    private MenuItem basketsItem;

    private MediaPlayerService1 mediaPlayerService1;

    private Handler mainThreadHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from any launched activity restarts the delayed action bar hide.
        mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        // Request codes used by the activities this fragment starts: 0 and 4 jump to a printed
        // page, 1 follows a basket link, 2 ends the annotation visibility screen, 3 returns from
        // the note editor, 5 returns from course or settings changes, 6 returns from notes search,
        // and 7 jumps to an absolute page.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    String pageNo = data.getStringExtra("PageNumber");
                    Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                    displayPageWithPrintedPageNumber(pageNo);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    int type = data.getIntExtra("BasketEntry:Link:Type", -1);
                    String link = data.getStringExtra("BasketEntry:Link:Value");
                    String isBrowserView=data.getStringExtra("isBrowserView");
                    // Link type 5 is a printed page number and type 3 a glossary term. All other
                    // types go to followLink.
                    switch (type) {
                        case 5:
                            Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + link);
                            displayPageWithPrintedPageNumber(link);
                            break;
                        case 3:
                            Intent glossaryIntent = new Intent(getActivity(), GlossaryActivity.class);
                            glossaryIntent.putExtra("Glossary:SelectedTerm", link);
                            startActivity(glossaryIntent);
                            break;
                        default:
                            followLink(type, link,isBrowserView);
                            break;
                    }

                }
                break;
            case 2:
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException, so that exception is logged and ignored.
                    getActivity().unregisterReceiver(visibleAnnotationsChangedListener);
                } catch(IllegalArgumentException e) {
                    Log.e("Pearson BookActivity", "Ignoring exception; hitting the button too fast? " + e);
                }

                isWaitingForVisibleAnnotationsFragment = false;
                break;
            case 3:
                if (noteViewer != null) {
                    noteViewer.setVisibility(View.VISIBLE);
                }
                if (popupTriangle != null) {
                    popupTriangle.setVisibility(View.VISIBLE);
                }

                Note note = nc.getActiveNote();
                ActivePage activePage = null;

                // The edited note's page is found first among the notes already on the shown
                // pages. Failing that, it is matched by page id, and the note is added to that
                // page (creating the list if needed) so it is drawn and selected.
                Iterator<ActivePage> iter = activePages.iterator();
                while (iter.hasNext()) {
                    ActivePage aPage = iter.next();
                    if (aPage.hasNote(note)) {
                        activePage = aPage;
                        break;
                    }
                }

                if (activePage == null) {
                    iter = activePages.iterator();
                    while (iter.hasNext()) {
                        ActivePage aPage = iter.next();
                        if (aPage.getPage().getPageId() == note.getPageId()) {
                            activePage = aPage;

                            // add the note to the active page
                            List<Note> notesList = activePage.getNotes();
                            if (notesList == null) {
                                notesList = new ArrayList<Note>();
                                activePage.setNotes(notesList);
                            }
                            notesList.add(note);
                            annotationsView.selectNote(note.getX(), note.getY());
                            annotationsView.invalidate();
                            break;
                        }
                    }
                }

                Log.d("Pearson BookActivity", "Note editor returned; note is " + note);
                // The edit is discarded when the note's page is not one of the shown pages.
                if (activePage == null) {
                    Log.e("Pearson BookActivity", "Cannot edit note on a non-active page, giving up; " +
                            "note = " + note);
                    break;
                }

                if (note != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        note.setIsNew(false);
                        String noteDescription = data.getStringExtra("DESCRIPTION");
                        boolean isShared = data.getBooleanExtra("IS_SHARED", false);

                        // The description is stored with newlines as "<br />", while the text view
                        // shows the raw text.
                        note.setDesc(noteDescription.replace("\n", "<br />"));
                        // A shared note is stored as "Y" with note type 2, and a private one as
                        // "N" with type 1.
                        note.setShareWithStudents(isShared ? "Y" : "N");
                        note.setNoteType(isShared ? 2 : 1);

                        if (noteTextView != null) {
                            noteTextView.setText(noteDescription);
                            noteTextView.setBackgroundColor(note.getBackgroundColor());
                        }

                        if (noteViewerTitle != null) {
                            noteViewerTitle.setText(isShared ? R.string.shared_note :
                                R.string.private_note);
                        }
                        if(activeBook!= null) {
                            DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
                            long bookId = dataStoreBook.getBookId();
                            int bookEditionId = dataStoreBook.getBookEditionId();
                            int selectedCourseId = activeBook.getActiveCourse().getCourseId();
                            dataStore.addNotesReportEntry(bookId, bookEditionId, selectedCourseId,
                                    activePage.getPrintedPageNumber(),activePage.getAbsolutePageNumber());
                        }
                        saveNote(note);
                    } else if (resultCode == 3) {
                        removeAnnotationControls(false);

                        DeleteNote deleteNote = new DeleteNote(note, app.getDataStore(),
                                activeBook.getUserBook(), new BookActivityDeleteNoteCallback());
                        deleteNote.execute();

                        // The deleted note is still in the page's list at this point, so a size of
                        // 1 means it was the page's last note and the page's notes report entry
                        // goes too.
                        if(activePage.getNotes().size()==1) {
                            removeNotesReportEntry(activePage);
                        }
                        nc.setActiveNote(null);
                    } else if (resultCode == Activity.RESULT_CANCELED &&
                            note.getPendingId() != 0) { // User canceled from editing an unsaved note
                        if (note.isNew()) {
                            activePage.getNotes().remove(note);
                        }
                        if (activePage.getNotes().size() == 0){
                            removeNotesReportEntry(activePage);
                        }
                        nc.setActiveNote(null);
                    }

                    invalidateAnnotations();
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getBooleanExtra("Course Changed", false)) {
                        final DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
                        long bookId = dataStoreBook.getBookId();
                        int bookEditionId = dataStoreBook.getBookEditionId();
                        int selectedCourseId = activeBook.getActiveCourse().getCourseId();
                        // The baskets menu stays disabled until MainBasketsFetchCallback
                        // re-enables it.
                        basketsItem.setEnabled(false);
                        basketsTaskInProgress = true;
                        dataStore.getMainCollectionForCurrentBook(bookId, bookEditionId, selectedCourseId,
                                false, new MainBasketsFetchCallback());
                    }
                    // A course or text audio change reloads the annotations and refreshes the data
                    // of every shown page.
                    if(data.getBooleanExtra("Course Changed", false) ||
                            data.getBooleanExtra("Text Audio Changed",false)) {
                        reloadAnnotations();
                        for(ActivePage page : activePages) {
                            dataStore.refreshPageData(page, new BABookPagePdfFetchCompletion());
                        }
                    }
                }
                break;
            case 6:
                if(resultCode == Activity.RESULT_OK) {
                    // Search returns a page number in its data. A result without data only reloads
                    // the annotations.
                    if(data!=null) {
                        String pageNo = data.getStringExtra("Notes Search Page Number");
                        Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                        displayPageWithPrintedPageNumber(pageNo);
                    } else {
                        reloadAnnotations();
                    }
                }
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String pageNo = data.getStringExtra("PageNumber");
                    Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                    displayPageWithPrintedPageNumber(pageNo);
                }
                break;
            case 7:
                if (data != null) {
                    // A missing extra gives -1.
                    displayPageWithAbsolutePageNumber(data.getIntExtra("pagenumber", -1));
                }
                break;
            default:
                break;
        }
    }

    private void removeNotesReportEntry(ActivePage page) {
        if(activeBook!= null) {
            DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
            long bookId = dataStoreBook.getBookId();
            int bookEditionId = dataStoreBook.getBookEditionId();
            int selectedCourseId = activeBook.getActiveCourse().getCourseId();
            dataStore.removeNotesReportEntry(bookId, bookEditionId, selectedCourseId,
                    page.getAbsolutePageNumber());
        }
    }

    private class BookActivityBookmarkCallback extends BookmarkFetchCallback {
        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarksReport) {
            // The fetch can complete after the fragment is detached, so the result is ignored
            // then.
            if(getActivity() == null) {
                return;
            }
            if (bookmarksReport != null) {
                for (ActivePage page : activePages) {
                    // The bookmarks report is keyed by absolute page number.
                    page.setBookmarked(bookmarksReport.keySet().
                            contains(page.getAbsolutePageNumber()));
                }
            }
            invalidateAnnotations();
        }
    }

    public class BookActivityDeleteNoteCallback extends DeleteNoteCallback {
        @Override
        public void noteDeleted(Note note) {
            // The note is looked up again by server id, or failing that by pending id. The view is
            // redrawn only when it no longer holds the note.
            if (note != null) {
                // look the note up again among the notes still shown
                if (note.getNoteId() != 0L) {
                    note = annotationsView.getNoteById(note.getNoteId());
                } else if (note.getPendingId() != 0L) {
                    note = annotationsView.getNoteByPendingId(note.getPendingId());
                }
                if (note == null) {
                    invalidateAnnotations();
                }
            }
        }
    }

    private void reloadAnnotations(){

        // A reload clears the notes report and bookmarks, refetches the bookmarks report, and
        // refetches every shown page's annotations, bypassing the cache.
        app.getCurrentBook().setNotesReport(null);
        activeBook.setBookmarks(new ArrayList<>());
        app.getDataStore().fetchBookmarksReport(new BookActivityBookmarkCallback());

        for(ActivePage page : activePages){
            page.clearAnnotations();
            loadAnnotationsForPage(page, true);
        }
    }

    private void loadAnnotationsForPage(ActivePage page, boolean ignoreCached){
        int absPageNo = page.getAbsolutePageNumber();
        // The bookmark flag and icon follow the page passed in last, so when several pages are
        // reloaded the last one wins.
        bookmarked = page.isBookmarked();
        updateBookmarkIcon();
        // Load highlights
        if (page.getHighlights() == null || ignoreCached) {
            HighlightsFetchTask highlightsFetchTask = new HighlightsFetchTask(absPageNo);
            // The thread pool executor lets the highlight, note and link fetches run in parallel
            // instead of queueing on AsyncTask's serial default.
            highlightsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllHighlights();
        }

        // Load notes
        if (page.getNotes() == null || ignoreCached) {
            NotesFetchTask notesFetchTask = new NotesFetchTask(absPageNo);
            notesFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllNotes();
        }

        //display audio-controls
        displayAudioControls();

        // Load links
        if (page.getLinks() == null || ignoreCached) {
            LinksFetchTask linkFetchTask = new LinksFetchTask(absPageNo,
                    page.getPrintedPageNumber());
            linkFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllLinks();
        }

    }
    public class HighlightsFetchTask extends AsyncTask<Void, Void, List<Highlight>> {
        private int absolutePageNumber;

        public HighlightsFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        protected List<Highlight> doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
            return app.getDataStore().getHighlights(activeBook, absolutePageNumber);
        }

        @Override
        protected void onPostExecute(List<Highlight> highlights) {
            // Results arriving after detach are dropped.
            if (getActivity() == null) {
                return;
            }
            loadHighlights(highlights, absolutePageNumber);
        }
    }

    public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList> {
        private int absolutePageNumber;

        public NotesFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        protected Note.NoteList doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
            return dataStore.getNotes(activeBook, absolutePageNumber);
        }

        @Override
        protected void onPostExecute(Note.NoteList notes) {
            if (getActivity() == null) {
                return;
            }
            loadNotes(notes, absolutePageNumber);
        }
    }


    private void showPopup(int collectionType, int requestCode,Bundle extras){
        Intent intent = new Intent(getActivity(), ContentListActivity.class);
        intent.putExtra("ContentListController:CollectionType", collectionType);

        if(extras!=null)
            intent.putExtra("FragmentViewControllerExtras", extras);
        // The result comes back to onActivityResult with this request code.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Gets the top-left-most active page. For example, in landscape mode with two pages displayed,
     * if the left page is odd and the right page is even, then this method will return the left
     * (odd) page. If the layout is portrait and thus only one page is currently being displayed,
     * then this will return the one currently displayed page. When offline, pages that are not
     * available offline are skipped.
     */
    private ActivePage getLeftMostActivePage() {
        // Only pages with an absolute number above 0 count, and when offline only pages stored
        // offline count. The result is null if no page qualifies.
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage page = iter.next();

                int absolutePageNumber = page.getAbsolutePageNumber();
                if (absolutePageNumber > 0) {
                    if (dataStore.isOffline()) {
                        long bookId = activeBook.getUserBook().getBook().getBookId();
                        int editionId = activeBook.getUserBook().getBook().getBookEditionId();
                        if (dataStore.isPageAvailableOffline(bookId, editionId, absolutePageNumber)) {
                            return page;
                        }
                    } else {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    private boolean currentPagesHaveAudio() {
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage page = iter.next();

                int absolutePageNumber = page.getAbsolutePageNumber();
                // Pages numbered 0 or below are ignored, as in getLeftMostActivePage.
                if (absolutePageNumber > 0 && page.hasAudio()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void displayPageWithPrintedPageNumber(String pageNumberToDisplay) {
        // if page is already active don't do anything
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage activePage = iter.next();
                if (activePage.getPrintedPageNumber() != null
                        && activePage.getPrintedPageNumber().equalsIgnoreCase(pageNumberToDisplay)) {
                    return;
                }
            }
        }
        //add current page to the page number history stack, used in back navigation
        ActivePage activePage = getLeftMostActivePage();

        if (activePage != null) {
            // The history stack holds absolute page numbers, at most five. A page is pushed only
            // when it differs from the top, and when the stack is full the oldest entry at index 0
            // is dropped first. For example, [10, 11, 12, 13, 14] becomes [11, 12, 13, 14, 20]
            // after leaving page 20.
            int curPage = pagenoNavHistoryStack.isEmpty() ? 0 :
                    (int) pagenoNavHistoryStack.peek();
            if (curPage != activePage.getAbsolutePageNumber()) {
                if (5 <= pagenoNavHistoryStack.size()) {
                    pagenoNavHistoryStack.remove(0);
                }
                pagenoNavHistoryStack.push(activePage.getAbsolutePageNumber());
            }
        }

        // Speech is stopped before navigating away from the current pages.
        stopSpeech();
        clearSpeech();

        // 1. check in book cache
        ActivePage pageFromCache = activeBook.getCachedPage(pageNumberToDisplay);
        if (pageFromCache != null) {
            Log.d("Pearson BookActivity", "page fetched from cache");
            displayPageWithAbsolutePageNumber(pageFromCache.getAbsolutePageNumber());
            return;
        }

        // Show loading while we fetch the page data
        annotationsView.pauseBackgroundLoading();
        annotationsView.setVisibility(View.INVISIBLE);
        annotationsView.hideAnnotations();

        ActivePage page = pageFromCache != null ? pageFromCache :
                new ActivePage(pageNumberToDisplay);
        // 2. check Data Store
        dataStore.getPageForCurrentBook(activeBook, page, (result, errorMessage) -> {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (result.getPage() != null) {
                activeBook.cachePage(result);
                displayPageWithAbsolutePageNumber(result.getPage().getAbsolutePageNumber());
            } else {
                // If the lookup fails, the most recent history entry is popped and shown, or page
                // 0 if the history is empty, and then the error is displayed.
                int pageno = !pagenoNavHistoryStack.isEmpty() ?
                        (int) pagenoNavHistoryStack.pop() : 0;
                displayPageWithAbsolutePageNumber(pageno);
				displayPageLoadErrorMessage(errorMessage);
            }
        }, taskListener);
    }

    private void displayPageOffsetFromCurrent(final int offset) {
        ActivePage activePage = getLeftMostActivePage();
        // With no usable active page the target is the offset itself, e.g. an offset of 2 displays
        // absolute page 2.
        int targetPageNumber = 0 + offset;

        if (activePage != null) {
            int oldPageNumber = activePage.getAbsolutePageNumber();
            // Offline paging lets the data store pick the next page available offline, taking the
            // two-page layout and even-left books into account. Online it is plain addition, e.g.
            // page 40 with offset 2 gives 42.
            if (offset != 0 && dataStore.isOffline()) {
                DataStoreBook book = activeBook.getUserBook().getBook();
                long bookId = book.getBookId();
                int bookEditionId = book.getBookEditionId();
                boolean displaysEvenPagesOnLeft = book.displaysEvenPagesOnLeft();
                targetPageNumber = dataStore.getNextPageAvailableOffline(bookId, bookEditionId,
                        oldPageNumber, offset, isDisplayingTwoPageLayout(),
                        displaysEvenPagesOnLeft);
            } else {
                targetPageNumber = oldPageNumber + offset;
            }

            int curPage = pagenoNavHistoryStack.isEmpty() ? 0 : (int) pagenoNavHistoryStack.peek();
            if (curPage != oldPageNumber) {
                if (5 <= pagenoNavHistoryStack.size()) {
                    pagenoNavHistoryStack.remove(0);
                }
                pagenoNavHistoryStack.push(oldPageNumber);
            }
        }

        // An offset of 0 redisplays the current pages without interrupting speech.
        if (offset != 0) {
            stopSpeech();
            clearSpeech();
        }

        // The audio player is stopped and hidden on every page change, including offset 0.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }
        displayPageWithAbsolutePageNumber(targetPageNumber);
    }

    private boolean isDisplayingTwoPageLayout() {
        // A two-page layout counts only in landscape.
        return isViewingTwoPageLayout && landscape;
    }

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback {
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection basketCollection) {
            if (getActivity() != null && basketCollection != null) {
                activeBook.setRootBaskets(basketCollection);
                enableBaskets();
                // Glossary languages are fetched only when the glossary is enabled.
                boolean glossaryEnabled = BookFragment.this.enableGlossary();
                if(glossaryEnabled) {
                    dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
                }
            }
            // The in-progress flag and the menu item are reset even when the fetch gave nothing or
            // the fragment is detached, so the baskets menu does not stay disabled.
            basketsTaskInProgress = false;
            if(basketsItem!=null) {
                basketsItem.setEnabled(true);
            }
        }
    }

}
