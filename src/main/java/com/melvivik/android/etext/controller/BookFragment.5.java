package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.LaunchBookLoader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.solvalio.android.pdfProcess.PDFPage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener,
        MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener,
        HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener,
        AudioBlockController.OnAudioBlockTapListener {

    /**
     * Tile cache prioritizer that marks a tile as high priority only when its scale equals the
     * given scale exactly. Tiles at any other zoom level are normal priority.
     */
    private static class ScalePrioritizer implements TileCache.Prioritizer {
        private float highPriorityScale;

        public ScalePrioritizer(float highPriorityScale) {
            this.highPriorityScale = highPriorityScale;
        }

        @Override
        public boolean isHighPriority(TileIdentifier id) {
            return id.scale == highPriorityScale;
        }
    }

    // Cover page stuff
    private boolean isViewingCoverPage = false;
    private PDFPage coverPage;

    private ScrollViewController<MultipageAnnotatedScrollView> svc;

    private DataStore dataStore;
    private ActiveBook activeBook;
    private MultipageAnnotatedScrollView annotationsView;
    private List<ActivePage> activePages = new ArrayList<>();
    private RelativeLayout mainView;
    private TextView pageLabelTextView;
    private ProgressBar loadingIndicator;
    private ViewGroup coverPageLayout;
    private PDFView coverPageView;
    private ViewStub coverPageStub;

    private PearsonApplication app;

    private boolean isViewingTwoPageLayout;
    private boolean wasViewingRightPage;
    /**
     * Holds absolute page numbers as Integers, which readers cast on peek and pop. The top entry
     * drives going back and also the prefetch direction.
     */
    private Stack pagenoNavHistoryStack = new Stack();

    private MenuItem pageLabel;
    private MediaPlayerService mediaPlayerService;
    private RelativeLayout audioControls;
    private ProgressBar audioLoading;
    private ImageButton audioPlay;
    private ImageButton audioStop;
    private TextView audioTimeElapsed;
    private SeekBar audioScrubber;
    private TextView audioTimeTotal;
    private TextView audioClipCount;
    private int seekTo;

    private RelativeLayout audioplayerview;
    private MediaPlayerService1 mediaPlayerService1;

    private Runnable metricsTask;
    private Handler mainThreadHandler;

    private boolean notesShowing = true;
    private boolean highlightsShowing = true;
    private boolean linksShowing = true;
    private ActionBar ab;

    private AsyncTaskListener taskListener;

    /**
     * Displays a page specified by absolutePageNumber
     *
     * @param absolutePageNumber
     */
    private void displayPageWithAbsolutePageNumber(int absolutePageNumber) {
        dataStore.updateLaunchUri(absolutePageNumber);

        // Hide the page navigation controls
        showPageNavButtons(false);

        BABookPagePdfFetchCompletion completion = new BABookPagePdfFetchCompletion();

        // Until the book data is available, the completion gets an empty page and a message
        // instead of a load.
        if (activeBook == null || activeBook.getUserBook() == null) {
            completion.pdfFetchCompleted(new ActivePage((String) null),
                                         "The book is still loading");
            return;
        } else if (activeBook.getUserBook().getBook() == null) {
            completion.pdfFetchCompleted(new ActivePage((String) null),
                                         "The book is still loading");
            return;
        }

        DataStoreBook book = activeBook.getUserBook().getBook();

        // Clamp the page into the range of the book's pages
        int clampedPageNumber = Math.max(0,
                                         Math.min(absolutePageNumber, book.getNumberOfPages()));

        // The request has been clamped to 0..getNumberOfPages(). For example, asking for 520 in a
        // 500-page book loads 500, and asking for -3 loads 0. Page 0 is still allowed at this
        // point and is adjusted below.
        if (absolutePageNumber != clampedPageNumber) {

            Log.e("Pearson BookActivity",
                  "Asked to load an invalid page " + absolutePageNumber
                          + "; clamping to "
                          + clampedPageNumber);
            absolutePageNumber = clampedPageNumber;
        }

        // The view is hidden and the spinner shown while pages are swapped, so annotations of the
        // previous pages are not drawn.
        annotationsView.pauseBackgroundLoading();
        annotationsView.setVisibility(View.INVISIBLE);
        annotationsView.hideAnnotations();
        loadingIndicator.setVisibility(View.VISIBLE);

        // In a two-page spread the requested page is moved onto the spread's left-hand page. With
        // even pages on the left, 7 becomes 6; otherwise 8 becomes 7, and 0 becomes 1 since page 0
        // has no partner. wasViewingRightPage records that the right-hand page was the one asked
        // for.
        if (isDisplayingTwoPageLayout()) {
            // Start the spread on its left page
            if (book.displaysEvenPagesOnLeft() &&
                    absolutePageNumber % 2 != 0) {
                // Subtract 1
                wasViewingRightPage = true;
                absolutePageNumber--;
            } else if (!book.displaysEvenPagesOnLeft() && absolutePageNumber % 2 == 0) {
                if (absolutePageNumber == 0) {
                    absolutePageNumber = 1;
                } else {
                    wasViewingRightPage = true;
                    absolutePageNumber--;
                }
            }

            if (absolutePageNumber < 0) {
                absolutePageNumber = 0;
            }
        } else {
            // A single page is never shown as page 0; that view starts at 1.
            if (absolutePageNumber == 0) {
                absolutePageNumber = 1;
            }
        }

        final long bookId = book.getBookId();
        final int bookVersionId = book.getBookEditionId();

        // Ensure the page or its following page is available offline
        if (dataStore.isOffline() && !dataStore.isPageAvailableOffline(bookId,
                                                                       bookVersionId,
                                                                       absolutePageNumber)) {
            // Offline, a missing left page ends a single-page view with an error. A spread still
            // opens as long as its right-hand page is stored.
            if (!isDisplayingTwoPageLayout()) {
                loadingIndicator.setVisibility(View.GONE);
                completion.pdfFetchCompleted(new ActivePage((String) null),
                                             "Page not available offline");
                return;
            } else {
                if (!dataStore.isPageAvailableOffline(bookId,
                                                      bookVersionId,
                                                      absolutePageNumber + 1)) {
                    loadingIndicator.setVisibility(View.GONE);
                    completion.pdfFetchCompleted(new ActivePage((String) null),
                                                 "Page not available offline");
                    return;
                }
            }
        }

        // The tile caches of the outgoing pages are cleared before the list is rebuilt, so no
        // tiles of the previous pages stay cached.
        for (ActivePage p : activePages) {
            p.getTileProvider()
                    .getTileCache()
                    .clearAll();
        }
        activePages.clear();

        // Try to get the current page from the activeBook cache
        ActivePage currentPage = this.activeBook.getCachedPage(absolutePageNumber);
        Log.d("Pearson BookActivity",
              "page no " + absolutePageNumber + " + found in cache " + (currentPage != null));

        // A cache miss creates an empty page that is fetched below. A cache hit instead starts
        // background loading for books launched online. It passes absolutePageNumber + 3 (13 for
        // page 10), a count of 2, and a backward flag that is set when the top of the history
        // stack is higher than this page.
        if (currentPage == null) {
            if (currentPage == null) {
                currentPage = new ActivePage(absolutePageNumber);
            }
        } else {
            int lastPageNumber = 0;
            if (!pagenoNavHistoryStack.isEmpty()) {
                lastPageNumber = (Integer) pagenoNavHistoryStack.peek();
            }
            boolean backward = lastPageNumber > absolutePageNumber;

            if (activeBook.isLaunchedOnline()) {
                dataStore.loadPageInBackground (activeBook,
                                                absolutePageNumber+3,
                                                2,
                                                backward);
            }
        }

        activePages.add(currentPage);

        ActivePage followingPage = null;
        // The right-hand page may lie past the end of the book (last page + 1). It is still added
        // and is marked invalid below.
        if (isDisplayingTwoPageLayout()) {
            followingPage = this.activeBook.getCachedPage(absolutePageNumber + 1);

            if (followingPage == null) {
                followingPage = new ActivePage(absolutePageNumber + 1);
            }

            activePages.add(followingPage);
        }

        annotationsView.setActivePages(activePages);
        annotationsView.setShowHighlights(highlightsShowing);
        annotationsView.setShowNotes(notesShowing);
        annotationsView.setShowLinks(linksShowing);
        Log.d("Pearson BookActivity", "activePages.size() " + activePages.size());

        // Pages outside 1..getNumberOfPages() are marked invalid and never fetched. Examples are
        // page 0 as the left half of an even-on-left spread, or the page after the last one in a
        // spread that ends the book.
        for (ActivePage ap : activePages) {
            if (ap.getAbsolutePageNumber() <= 0 ||
                    ap.getAbsolutePageNumber() > book.getNumberOfPages()) {
                ap.setValidPageNumber(false);
            } else {
                ap.setAudioTextSettings(activeBook.getAudioTextSettings());

                // A page is fetched only when online or when it is stored offline. A page with no
                // PDF data is fetched in full; one that already has it only has its page data
                // refreshed.
                if (!dataStore.isOffline() ||
                        dataStore.isPageAvailableOffline(bookId,
                                                         bookVersionId,
                                                         ap.getAbsolutePageNumber())) {
                    if (ap.getPdfPage() == null) {
                        dataStore.getPageForCurrentBook(this.activeBook,
                                                        ap,
                                                        completion,
                                                        taskListener);
                    } else {
                        dataStore.refreshPageData(ap, completion);
                    }
                }
            }
        }

        // Get the lowest-numbered page (0,1,2)
        ActivePage firstActivePage = getLeftMostActivePage();

        // Defaults to 1, and page 0 is saved as 1, so the stored position is never 0.
        int lastAccessedAbsolutePageNumber = 1;
        if (firstActivePage != null) {
            lastAccessedAbsolutePageNumber = firstActivePage.getAbsolutePageNumber();

            if (lastAccessedAbsolutePageNumber == 0) {
                lastAccessedAbsolutePageNumber = 1;
            }
        }

        // Position and layout are saved only while the cover is not showing. The cover tap handler
        // hides the cover before calling in here, so that call does save the page it opens.
        if (coverPageLayout == null || coverPageLayout.getVisibility() == View.GONE) {
            dataStore.saveLastAccessedAbsolutePageNumberForBook(this.activeBook,
                                                                lastAccessedAbsolutePageNumber);
            dataStore.saveTwoPageViewingSettingForBook(this.activeBook, isViewingTwoPageLayout);
        }
    }

    /**
     * Called for laying out the cover page controls over the book
     *
     * @param nextPage
     */
    private void displayCoverPage(final int nextPage) {
        // A ViewStub can be inflated only once, so later calls reuse the layout it produced.
        if (coverPageLayout == null) {
            coverPageLayout = (ViewGroup) coverPageStub.inflate();
        }

        coverPageView = coverPageLayout.findViewById(R.id.book_cover_pdfView);

        if (coverPageView != null) {
            isViewingCoverPage = true;
            coverPageView.setPDFPage(coverPage, true);

            // Tapping the cover dismisses it and opens nextPage. The layout is set to GONE before
            // the call so the position gets saved. The cover page reference is cleared afterwards.
            coverPageView.setOnClickListener(view -> {
                isViewingCoverPage = false;
                coverPageLayout.removeAllViews();
                coverPageLayout.setVisibility(View.GONE);
                displayPageWithAbsolutePageNumber(nextPage);
                coverPage = null;
            });

            Toast.makeText(getActivity(),
                           R.string.cover_page_text,
                           Toast.LENGTH_LONG)
                    .show();
        } else {
            Log.e("Pearson BookActivity", "Cover page view could not be found");
        }
    }

    private void nextPage() {
        // A spread moves by two pages so that the next spread still starts on its left-hand page.
        if (isDisplayingTwoPageLayout()) {
            displayPageOffsetFromCurrent(2);
        } else {
            displayPageOffsetFromCurrent(1);
        }

        updatePageLabel();
    }

    private void previousPage() {
        if (isDisplayingTwoPageLayout()) {
            displayPageOffsetFromCurrent(-2);
        } else {
            displayPageOffsetFromCurrent(-1);
        }

        updatePageLabel();
    }

    private void changeToLastPage() {
        int lastPageNumber = 0;
        if (!pagenoNavHistoryStack.isEmpty()) {
            lastPageNumber = (Integer) pagenoNavHistoryStack.peek();
        }
        // Only a positive top entry is popped. An empty stack or a 0 on top leaves both the stack
        // and the current page unchanged.
        if (lastPageNumber > 0) {
            int backPageTo = (Integer) pagenoNavHistoryStack.pop();
            annotationsView.pauseBackgroundLoading();
            annotationsView.setVisibility(View.INVISIBLE);
            annotationsView.hideAnnotations();
            displayPageWithAbsolutePageNumber(backPageTo);
        }
    }

    private void updatePageLabel() {
        setPageLabel(null);
    }

    /**
     * A null text shows the printed page number of the left-most active page. Nothing happens
     * until the page label menu item exists.
     */
    private void setPageLabel(String text) {
        if (pageLabel == null) {
            return;
        }

        if (text != null) {
            this.pageLabelTextView.setText(text);
        } else {
            ActivePage currentPage = getLeftMostActivePage();

            if (currentPage != null && pageLabel != null &&
                    currentPage.getPage() != null) {
                Page pageObj = currentPage.getPage();

                this.pageLabelTextView.setText(pageObj.getPrintedPageNumber());
            } else {
                Log.d("Pearson BookActivity", "currentPage is null");
            }
        }
    }

    protected void displayPageLoadErrorMessage(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.page_load_error);

        // A null or empty error is replaced so the dialog always has a message.
        if (TextUtils.isEmpty(error)) {
            error = "Unspecified Error";
        }


        builder.setMessage(error);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        Log.e("Pearson BookActivity", "Page Load Error: " + error);
    }

    public void setPageViewMetrics() {
        if (annotationsView == null) {
            return;
        }

        int viewahgt = annotationsView.getWidth();
        int viewhgt = annotationsView.getHeight();

        // A zero size means the view has not been laid out yet, so this retries on the next
        // main-thread pass.
        if (viewahgt == 0 || viewhgt == 0) {
            mainThreadHandler.post(metricsTask);
            return;
        }

        // The controller is created once, with the first non-zero view size, and is reused
        // afterwards.
        if (svc == null) {
            svc = new ScrollViewController<MultipageAnnotatedScrollView>(getActivity(),
                                                                         annotationsView,
                                                                         viewahgt,
                                                                         viewhgt,
                                                                         this);
        }

        int minViewSize = Math.min(viewahgt, viewhgt);

        Rect contentSize = annotationsView.getContentSize();

        // The page content size is not known yet, so this retries after 100 ms.
        if (contentSize.width() == 0 || contentSize.height() == 0) {
            mainThreadHandler.postDelayed(metricsTask, 100);
            return;
        }

        // The shorter view side is fitted to the content width. For example, a 1080x1920 view with
        // 2160-wide content gives 1080 / 2160 = 0.5.
        float baseScale = (float) minViewSize / (float) contentSize.width();

        Log.d("Pearson BookActivity", "Setting the base tile scale to " + baseScale);

        annotationsView.setBaseTileScale(baseScale);
        // Tiles at the new base scale get priority. The prioritizer compares floats with ==, so it
        // must receive the same value passed to setBaseTileScale.
        annotationsView.setPrioritizer(new ScalePrioritizer(baseScale));

        svc.contentSizeChanged();
        svc.resetView();

        annotationsView.invalidate();
    }

    public void loadHighlights(List<Highlight> highlights, int absolutePageNumber) {
        final ActivePage cachedPage = this.activeBook.getCachedPage(absolutePageNumber);
        if (cachedPage == null) {
            return;
        }

        final Page page = cachedPage.getPage();

        // Only highlights whose page number string equals the page's printed number are kept;
        // those with no page number are dropped. The result replaces the page's list, so null
        // input clears it.
        List<Highlight> forPage = new ArrayList<>();
        if (highlights != null) {
            for (Highlight h : highlights)
                if (h.getPageNumber() != null &&
                        h.getPageNumber().equals(page.getPrintedPageNumber())) {
                    forPage.add(h);
                }
        }

        cachedPage.setHighlights(forPage);

        displayHighlights(cachedPage);
    }

    public void displayAllHighlights() {
        for (ActivePage ap : activePages) {
            displayHighlights(ap);
        }
    }

    public void displayHighlights(ActivePage ap) {
        List<Highlight> highlights = ap.getHighlights();

        // With nothing to show, no redraw is requested.
        if (highlights == null || highlights.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + highlights.size() + " highlights for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    public void loadNotes(Note.NoteList notes, int absolutePageNumber) {
        final ActivePage cachedPage = this.activeBook.getCachedPage(absolutePageNumber);
        if (cachedPage == null) {
            Log.w("Pearson BookActivity",
                  "asked to load notes for page " + absolutePageNumber + " which is not cached");
            return;
        }

        // Only notes whose page number equals the cached page's printed number are kept. A null or
        // empty NoteList leaves the page with an empty list.
        List<Note> forPage = new ArrayList<>();
        if (notes != null && notes.hasNotes()) {

            List<Note> noteList = notes.getNotes();

            if (noteList != null) {
                for (Note note : noteList)
                    if (note.getPageNumber() != null &&
                            note.getPageNumber()
                                    .equals(cachedPage.getPage().getPrintedPageNumber())) {
                        forPage.add(note);
                    }
            }
        }

        cachedPage.setNotes(forPage);

        displayNotes(cachedPage);
    }


    public void displayAllNotes() {
        for (ActivePage ap : activePages) {
            displayNotes(ap);
        }
    }

    public void displayNotes(ActivePage ap) {
        List<Note> notes = ap.getNotes();

        if (notes == null || notes.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + notes.size() + " notes for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    public void displayAllLinks() {
        for (ActivePage ap : activePages) {
            displayLinks(ap);
        }
    }

    public void displayLinks(ActivePage ap) {
        List<?> links = ap.getLinks();

        if (links == null || links.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + links.size() + " links for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    /////  Loader Callbacks

    @Override
    public Loader<ActiveBook> onCreateLoader(int loaderId,
                                             Bundle args) {
        // args must not be null. Bundle.getInt returns 0 when USER_BOOK_ID is absent.
        int userBookId = args.getInt("USER_BOOK_ID");

        return new LaunchBookLoader(app, userBookId);
    }

    ////////////////////
    // Private Methods
    ////////////////////
    private void setupActionBarLabels(ActiveBook activeBook) {
        if (activeBook != null) {

            if (ab == null) {
                ab = getActivity().getActionBar();
            }

            // The action bar must already use a custom view that contains the offline label.
            TextView offlineLabel = ab.getCustomView().findViewById(
                    R.id.book_actionbar_offline);

            if (dataStore.isOffline()) {
                offlineLabel.setVisibility(View.VISIBLE);
            } else {
                offlineLabel.setVisibility(View.GONE);
            }
        }
    }


    private void setupAudioControls() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // The view is inflated without a parent, so layout params are set by hand: pinned
        // top-right with a 20 px right margin.
        audioControls = (RelativeLayout) layoutInflater
                .inflate(R.layout.audio_controls, null);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        layoutParams.setMargins(0, 0, 20, 0);

        audioControls.setLayoutParams(layoutParams);
        audioControls.setPadding(10, 10, 10, 5);

        audioLoading = (ProgressBar) audioControls.findViewById(
                R.id.audio_loading);

        audioPlay = (ImageButton) audioControls.findViewById(R.id.audio_play_pause);
        // Play first stops the other audio player if its view is showing. If resume() returns
        // false, speech playback is started instead.
        audioPlay.setOnClickListener((v) -> {
            if (mediaPlayerService1 != null &&
                    audioplayerview.getVisibility() == View.VISIBLE) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }
            if (mediaPlayerService != null) {
                if (mediaPlayerService.isPlayingAudio()) {
                    pauseSpeech();
                } else {
                    audioPlay.setImageResource(R.drawable.audio_controls_pause);
                    if (!mediaPlayerService.resume()) {
                        startSpeechPlayback();
                    }
                }
            }
        });

        audioStop = (ImageButton) audioControls.findViewById(R.id.audio_stop);
        audioStop.setOnClickListener((v) -> {
            stopSpeech();
        });

        audioTimeElapsed = (TextView) audioControls.findViewById(
                R.id.audio_time_elapsed);
        audioTimeElapsed.setText(R.string.default_audio_time);

        audioScrubber = (SeekBar) audioControls.findViewById(R.id.audio_scrubber);
        // Progress runs from 0 to 100, and only user drags are forwarded to seekTo.
        audioScrubber.setMax(100);
        audioScrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    mediaPlayerService.seekTo(progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Pearson BookActivity", "Stopped tracking touch, resuming");
                resumeAudio();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService != null) {
                    mediaPlayerService.pause();
                }
            }

        });

        audioTimeTotal = (TextView) audioControls.findViewById(
                R.id.audio_time_total);
        audioTimeTotal.setText(R.string.default_audio_time);

        audioClipCount = (TextView) audioControls.findViewById(
                R.id.audio_clip_count);

        mainView.addView(audioControls);
    }

    private void moveAudioControls(boolean shouldShowActionBar) {
        if (audioControls != null) {
            if (shouldShowActionBar) {
                Log.d("Pearson BookActivity", "ab height: " + ab.getHeight());
                // The controls are shifted down by the action bar height so the bar does not cover
                // them.
                audioControls.setTranslationY(ab.getHeight());
            } else {
                audioControls.setTranslationY(0);
            }
        }
    }

    private void showAudioControls() {
        // The controls are built lazily and only while online; offline they stay hidden. They are
        // shown only when the book has the audio button, audio-text is enabled and the current
        // pages have audio.
        if (activeBook != null) {
            if (!dataStore.isOffline()) {
                if (audioControls == null) {
                    setupAudioControls();
                }

                if (activeBook.hasAudioSyncButton() && currentPagesHaveAudio()
                        && activeBook.getUserBook().getBook().isAudioTextEnabled()) {
                    audioControls.setVisibility(View.VISIBLE);
                } else {
                    audioControls.setVisibility(View.GONE);
                }
            } else if (audioControls != null) {
                audioControls.setVisibility(View.GONE);
            }
        }
    }

    private void showAudioLoadingControls() {
        showAudioControls();

        if (audioControls != null) {
            // While loading, only the spinner and the stop button are visible.
            audioPlay.setVisibility(View.INVISIBLE);
            audioLoading.setVisibility(View.VISIBLE);
            audioStop.setVisibility(View.VISIBLE);
            audioTimeElapsed.setVisibility(View.GONE);
            audioScrubber.setVisibility(View.GONE);
            audioTimeTotal.setVisibility(View.GONE);
            audioClipCount.setVisibility(View.GONE);
        }
    }

}
