package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SpeechFetchTask;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
                ScrollViewController.ScrollViewEventListener,
                MediaPlayerService.MediaPlayerProgressListener,
                NoteController.OnNoteChangeListener,
                HighlightController.OnHighlightChangeListener,
                LinkController.OnLinkChangeListener,
                AudioBlockController.OnAudioBlockTapListener {

    private ActionBar ab;
    private DataStore dataStore;
    private ActiveBook activeBook;
    private MenuItem viewItem;
    private MenuItem searchItem;
    private MenuItem settingsItem;
    private MenuItem basketsItem;
    private MenuItem notesItem;
    private MenuItem bookmarkItem;
    private MenuItem helpItem;
    private MenuItem glossaryItem;
    private MenuItem historyItem;
    private MenuItem downloadsItem;
    private MenuItem twoPageItem;

    private boolean basketsTaskInProgress;
    private HighlightController hc;
    private Handler mainThreadHandler;
    private Flow activeFlow;
    private MultipageAnnotatedScrollView annotationsView;

    /**
     * -1 after stopSpeech, 0 when a clip starts from the beginning, otherwise the paused position.
     */
    private int seekTo; // in milliseconds; used with media player service playAudio()

    private TextView audioClipCount;
    private SeekBar audioScrubber;
    private TextView audioTimeElapsed;
    private TextView audioTimeTotal;
    private ImageButton audioPlay;
    private ImageButton audioStop;
    private ProgressBar audioLoading;
    private RelativeLayout audioControls;
    private PearsonApplication app;
    private String audioTextPath;
    private MediaPlayerService mediaPlayerService;
    protected boolean isAttached;
    private AsyncTask<Void, Void, Runnable> currentShowFirstPageTask = null;
    private boolean isViewingTwoPageLayout;
    private boolean mediaBookRotated = false;
    private boolean audioFlowActive = false;
    /**
     * The activity is looked up when the dialog is dismissed, not when the listener is created.
     */
    private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener = () -> getActivity().finish();

    private List<ActivePage> activePages = new ArrayList<>();

    /**
     * With false, the bar collapses to the play button alone. The loading spinner is always
     * hidden, and the pause icon shows only when expanding while audio is playing.
     */
    private void expandAudioControls(boolean isVisible) {

        showAudioControls();

        if(audioControls != null) {

            int visibilty = isVisible ? View.VISIBLE : View.GONE;

            audioLoading.setVisibility(View.INVISIBLE);

            audioPlay.setVisibility(View.VISIBLE);
            if (isVisible && mediaPlayerService != null && mediaPlayerService.isPlayingAudio()) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            } else {
                audioPlay.setImageResource(R.drawable.audio_controls_play);
            }
            audioStop.setVisibility(visibilty);
            audioTimeElapsed.setVisibility(visibilty);
            audioScrubber.setVisibility(visibilty);
            audioTimeTotal.setVisibility(visibilty);
            audioClipCount.setVisibility(visibilty);
        }
    }

    public void displayAudioControls() {
        // The controls are moved only while the action bar is showing.
        showAudioControls();
        if(ab.isShowing()) {
            moveAudioControls(true);
        }

        invalidateAnnotations();
    }

    public void startSpeechPlayback() {
        audioFlowActive = true;

        showAudioLoadingControls();

        removeAnnotationControls(false);

        annotationsView.setShowFlows(true);

        invalidateAnnotations();

        /* For any ActivePages that currently don't have a flow container,
           we must fetch speech data before we can get on with business.
         */
        boolean didNeedToFetchSpeech = false;

        boolean nopagesWithoutFlows = true;
        for (final ActivePage ap : activePages) {
            if (ap.getPage() != null) {
                if (ap.getFlowContainer() == null) {
                    didNeedToFetchSpeech = true;

                    SpeechFetchTask.SpeechFetchListener onSpeechFetchCompleted;
                    // Only the first page with a non-null page gets the listener that can start
                    // playback; later pages only attach their container and redraw. The flag drops
                    // after that first page even when it already had a container.
                    if (nopagesWithoutFlows) {
                        onSpeechFetchCompleted = new SpeechFetchTask.SpeechFetchListener() {
                            @Override
                            public void onSpeechFetchCompleted(FlowContainer flowContainer) {
                                ap.setFlowContainer(flowContainer);


                                // The fragment may no longer be attached to an activity.  Bail.
                                if (getActivity() == null) {
                                    return;
                                }
                                invalidateAnnotations();
                                // Playback starts only if nothing else started a flow while the
                                // fetch ran and the fetched page has at least one flow. With
                                // activeFlow null, playNextFlow takes the from-the-start path, so
                                // the replay argument has no effect there.
                                if (activeFlow == null &&
                                        (flowContainer != null &&
                                                flowContainer.getFlows() != null &&
                                                flowContainer.getFlows().size() > 0)) {
                                    playNextFlow(true);
                                } else {
                                    expandAudioControls(false);
                                }
                            }
                        };
                    } else {
                        onSpeechFetchCompleted = new SpeechFetchTask.SpeechFetchListener() {
                            @Override
                            public void onSpeechFetchCompleted(FlowContainer flowContainer) {
                                ap.setFlowContainer(flowContainer);
                                invalidateAnnotations();
                            }
                        };
                    }

                    // Still need to fetch speech.
                    SpeechFetchTask sft = new SpeechFetchTask(app, ap.getPage(), onSpeechFetchCompleted);
                    sft.execute();
                }
                nopagesWithoutFlows = false;
            }
        }

        // When every page already has a container, no fetch callback will start playback, so it
        // has to start here.
        if (!didNeedToFetchSpeech) {
            playNextFlow();
        }
    }

    private void playNextFlow() {
        playNextFlow(false);
    }

    private void playNextFlow(boolean replayActiveFlow) {
        boolean isAtBeginning = (activeFlow == null);
        boolean didPlayFlow = false;

        for(ActivePage page : activePages) {
            FlowContainer flowContainer = page.getFlowContainer();
            if(isAtBeginning) {
                // reset the rotated flag
                mediaBookRotated = false;
                // iterate until we find the first page in this text that has a flow
                if(page.hasFlows()) {
                    // start the audio flow
                    expandAudioControls(true);
                    // play the first flow for this page
                    playFlow(flowContainer.getFlows().get(0));
                    didPlayFlow = true;
                    break;
                }
            } else {
                if(page.hasFlow(activeFlow)) {
                    // After a rotation the current clip restarts instead of moving on, and the
                    // flag is consumed so this happens only once.
                    if(mediaBookRotated) {
                        mediaBookRotated = false;
                        replayActiveFlow = true;
                    }

                    if (replayActiveFlow) {
                        expandAudioControls(true);
                        playFlow(activeFlow);
                        didPlayFlow = true;
                        break;
                    } else {
                        Iterator<Flow> flows = flowContainer.getFlows().iterator();

                        Flow flow;
                        // Advances the iterator just past activeFlow, matched by identity rather
                        // than equals. If activeFlow is not in this container, the iterator runs
                        // to the end.
                        do {
                            if (!flows.hasNext()) {
                                break;
                            }

                            flow = flows.next();
                        } while (flow != activeFlow);

                        //Okay, flows is now pointing to the next one.
                        if(flows.hasNext()) {
                            expandAudioControls(true);
                            playFlow(flows.next());
                            didPlayFlow = true;
                            break;
                        }

                        // if we've gotten to the end of the flows this page, reset the page so we look for the next page with flows
                        isAtBeginning = true;
                    }
                }
            }
        }

        // Reaching the end of every page's flows, or finding no flows at all, ends speech mode.
        if(!didPlayFlow) {
            stopSpeech();
        }
    }

    protected void playFlow(Flow flow, final boolean playNext, final int seekTo) {

        // Does nothing for a null flow or one that no visible page holds. It also does nothing
        // while the service is unbound.
        ActivePage ap = pageContainingFlow(flow);
        // if no active page contains this flow, don't do anything
        if (ap==null ){
            return;
        }

        final String absoluteClipSRC = (audioTextPath + flow.getClipsrc());
        Log.d("Pearson BookActivity", "playFlow called: " + absoluteClipSRC);

        if(mediaPlayerService!=null){
            if (audioPlay != null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
            // Ensure the audio is paused or stopped on the current flow
            mediaPlayerService.stopAudio();

            //Update the Active block
            Log.d("Pearson BookActivity", "playFlow() setting active flow to " + flow);
            ap.setActiveFlow(flow);
            activeFlow = flow;

            if (audioClipCount != null) {
                List<Flow> allFlows = new ArrayList<>();
                // In a two-page layout the counter covers both pages in order. For example, with 3
                // flows on the left and 4 on the right, the second right-hand flow shows as 5 of
                // 7. A flow missing from the list shows as 0, because indexOf returns -1.
                if (activePages.size() == 2) {
                    for (ActivePage a : activePages) {
                        if (a.hasFlows()) {
                            allFlows.addAll(a.getFlowContainer().getFlows());
                        }
                    }
                } else {
                    allFlows = ap.getFlowContainer().getFlows();
                }
                int thisindex = allFlows.indexOf(flow) + 1;
                audioClipCount.setText(getString(R.string.audio_flow_progress_format, thisindex, allFlows.size()));
            }

            // Stores the start offset so resumeAudio can restart this clip from it if the service
            // cannot resume.
            this.seekTo = seekTo;

            dataStore.processUnknownAsset(absoluteClipSRC, new UnknownAssetResult() {
                @Override
                public void processResult(String unknownAsset) {
                    // we need to double-check to make sure the user hasn't backed out while the above task was working.
                    if (isAttached) {
                        mediaPlayerService.playAudio(unknownAsset, BookFragment.this, playNext, seekTo);
                    }
                }
            });
        }
    }

    private ActivePage pageContainingFlow(Flow target) {
        if (target == null) {
            return null;
        }

        ActivePage ap = null;
        for (ActivePage a : activePages) {
            if (a.hasFlow(target)) {
                ap = a;
                break;
            }
        }

        return ap;
    }

    protected void playFlow(Flow flow) {
        playFlow(flow, true);
    }

    protected void playFlow(Flow flow, final boolean playNext) {
        playFlow(flow, playNext, 0);
    }

    /**
     * Every page is deactivated before advancing, so at most the next flow is marked active. With
     * playNext false, the controls stay collapsed.
     */
    protected void mediaPlayerOnCompletion(boolean playNext) {
        for(ActivePage ap : activePages) {
            ap.deactivateAudio();
        }

        expandAudioControls(false);

        if(playNext ) {
            playNextFlow();
        }
        invalidateAnnotations();
    }

    private void resumeAudio() {
        if(mediaPlayerService != null) {
            boolean hasUpdatedUI = false;
            if (mediaPlayerService.resume()){
                Log.d("Pearson BookActivity", "was able to resume audio");
                hasUpdatedUI = true;
            } else {
                // This fallback only runs with a positive offset. stopSpeech sets -1 and a fresh
                // clip sets 0, so a stopped or unstarted flow is not restarted here.
                if (activeFlow != null && seekTo > 0) {
                    Log.d("Pearson BookActivity", "was not able to resume audio, using start/seek");
                    playFlow(activeFlow, true, seekTo);
                    hasUpdatedUI = true;
                }
            }

            if (hasUpdatedUI && audioPlay!=null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    private void pauseSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause();

            /* Remember the position so playback can be resumed from it.
             */
            seekTo = mediaPlayerService.getCurrentPosition();

            audioPlay.setImageResource(R.drawable.audio_controls_play);
        }
    }

    /**
     * Stops audio and hides flows but keeps audioFlowActive, seekTo and the pages' audio state.
     */
    private void clearSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }

        displayAudioControls();

        annotationsView.setShowFlows(false);

        Log.d("Pearson BookActivity", "Clearing speech and setting active flow to null");
        activeFlow = null;
    }

    /**
     * Full teardown that leaves speech mode. Unlike clearSpeech, it also resets audioFlowActive
     * and seekTo and deactivates audio on every page.
     */
    private void stopSpeech() {

        audioFlowActive = false;

        Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>> stopSpeech() called?!");
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }

        Log.d("Pearson BookActivity", "Stopping speech and setting active flow to null");
        activeFlow = null;
        for (ActivePage ap : activePages) {
            ap.deactivateAudio();
        }

        annotationsView.setShowFlows(false);
        // -1 marks that there is no paused position, which keeps resumeAudio from restarting the
        // cleared flow.
        seekTo = -1;

        expandAudioControls(false);

        invalidateAnnotations();
    }

    private void enableMenuItems() {
        // basketsItem doesn't exist until the menu has been created, so no item is touched before
        // then.
        if(this.basketsItem !=null && dataStore!=null) {
            //baskets
            enableBaskets();
            //bookmarks
            bookmarkItem.setEnabled(true);
            //view (links)
            viewItem.setEnabled(true);

            //downloads
            if(activeBook!=null && activeBook.getUserBook().isDownloadable()) {
                downloadsItem.setEnabled(true);
            } else {
                downloadsItem.setEnabled(false);
            }

            //help
            helpItem.setEnabled(true);

            //history
            historyItem.setEnabled(true);

            //two page view
            if(twoPageItem != null) {
                if(activeBook!=null && activeBook.hasTwoPageView()) {
                    twoPageItem.setEnabled(true);
                } else {
                    twoPageItem.setEnabled(false);
                }
            }

            // if the user is offline, disable search and settings
            boolean offline = dataStore.isOffline();
            searchItem.setEnabled(!offline);
            settingsItem.setEnabled(!offline);

            //glossary
            if(activeBook!=null && !(activeBook.hasGlossaryButton())) {
                glossaryItem.setEnabled(false);
            } else {
                // Left disabled until enableGlossary confirms that a glossary basket exists and
                // the app is online.
                glossaryItem.setEnabled(false);
                enableGlossary();
            }
            //search
            if(activeBook!=null && !activeBook.isHasSearchButton()) {
                searchItem.setEnabled(false);
            } else {
                searchItem.setEnabled(!offline);
            }
            //notes/annotations
            if(activeBook!=null && !activeBook.isHasNotesManager()) {
                notesItem.setEnabled(false);
            } else {
                notesItem.setEnabled(!offline);
            }

            //Link menu item
            if(activeBook!=null && !activeBook.isHasshowlinksbutton()) {
                viewItem.setEnabled(false);
            } else {
                viewItem.setEnabled(true);
            }
        }
    }

    public boolean enableGlossary() {

        boolean shouldEnable = false;

        // If any dependency is missing, the item is left unchanged and false is returned.
        if(dataStore != null && glossaryItem!=null && app!=null && activeBook!=null){
            if (!dataStore.isOffline()) {
                // 2 is the glossary basket type
                if (activeBook.getBasketByType(2) != null) {
                    shouldEnable = activeBook.hasGlossaryButton();
                }
            }
            glossaryItem.setEnabled(shouldEnable);
            glossaryItem.setIcon(shouldEnable ? R.drawable.toolbar_glossary : R.drawable.toolbar_glossary_disabled);
        }
        // The return value tells callers whether glossary languages are worth fetching.
        return shouldEnable;
    }

    public void enableBaskets() {


                if (basketsItem != null) {
                    // Stays disabled while a basket fetch is in progress and until the root
                    // baskets have arrived.
                    boolean shouldEnable = activeBook != null && activeBook.getRootBaskets() != null && !this.basketsTaskInProgress;
                    Log.d("Pearson BookActivity", "enable baskets? " + shouldEnable);
                    basketsItem.setEnabled(shouldEnable);
                }


    }

    private class BACourseListCallback extends CourseListCallback {

        @Override
        public void courseListRetrieved(final Course.CourseList results) {

            Log.d("Pearson BookActivity", "CourseListRetrieved");

        }
    }

    private class BookNotesReportCallback extends NotesReportCallback {

        @Override
        public void notesReportFetchCompleted(Note.NoteList reportNotes) {
            Log.d("Pearson BookActivity", "Notes Report fetched successfully");
        }
    }
    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {
        @Override
        protected BookIconList doInBackground(Void... voids) {
            BookIconList bookIcons = null;
            // Runs on a background thread. A null result leaves the existing icons alone, and
            // onPostExecute then runs on the main thread.
            if(activeBook != null) {
                if(activeBook.getUserBook() != null){
                    if (activeBook.getUserBook().getBook() != null) {
                        bookIcons = dataStore.getBookIconList(activeBook);
                    }
                }
            }
            return bookIcons;
        }

        @Override
        protected void onPostExecute(BookIconList bookIcons) {
            if(bookIcons != null) {
                activeBook.setBookIcons(bookIcons);
                invalidateAnnotations();
            }
        }
    }

    public class BookActivityChapterCallback extends ChapterFetchCallback {

        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
            // Results are ignored after the fragment detaches. A null or empty list keeps the
            // chapters already set.
            if(getActivity() != null) {
                if(chapterList != null) {
                    if(chapterList.getChapters() != null) {
                        if(chapterList.getChapters().size() > 0) {
                            activeBook.setChapters(chapterList);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<ActiveBook> activeBookLoader, ActiveBook ab) {

        /*
        * ab is null if the book is not available, or through some error,
        * the service could not display it
        */
        if(ab == null){
            dataStore.setOffline(true);
            dataStore.setCoverArtLoaded("COVER_ART_LOADED");
            // take the user back to the shelf if there's something wrong with the book
            getActivity().finish();
        } else {
            if(ab.isSuccess()) {
                Log.d("Pearson BookActivity", "Launched book succesfully.");
                this.activeBook = ab;

                // The two-page layout needs both book support and the setting saved for this book.
                this.isViewingTwoPageLayout = this.activeBook.hasTwoPageView() && dataStore.restoreTwoPageViewingSettingForBook(ab);

                if(!activeBook.hasPortraitView()) {
                    // Books without a portrait view are locked to landscape, following the sensor.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                // An audio path that is already set is kept.
                if (this.audioTextPath == null) {
                    this.audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
                }

                enableMenuItems();
                this.setTwoPageButton();


                setupActionBarLabels(ab);
                hc.setActiveBook(ab);

                final long bookId = ab.getUserBook().getBook().getBookId();
                final int versionId = ab.getUserBook().getBook().getBookEditionId();

                Log.d("Pearson BookActivity", "Chaining call to PDF fetch for page.");

                // check intent for parameters to launch the book at a specific place
                final Intent startIntent = getActivity().getIntent();
                boolean interstitiallaunch = false;

                if (startIntent.getBooleanExtra("interstitiallaunch", false)) {
                    String printedPageNumber = startIntent.getStringExtra("printedPageNumber");
                    String absolutePageNumber = startIntent.getStringExtra("absolutePageNumber");

                    // A printed page number takes precedence over an absolute one.
                    if (!TextUtils.isEmpty(printedPageNumber)) {
                        displayPageWithPrintedPageNumber(printedPageNumber);
                        interstitiallaunch=true;
                    } else if (!TextUtils.isEmpty(absolutePageNumber)) {
                        try {
                            int absoluteIntPage = Integer.parseInt(absolutePageNumber);
                            displayPageWithAbsolutePageNumber(absoluteIntPage);
                            interstitiallaunch=true;
                        } catch (NumberFormatException nfe) {
                            Log.e("Pearson BookActivity","Interstitial Launch: pageid parameter was not a number");
                        }
                    }
                }

                if(!interstitiallaunch)  {
                    // if there is an intent extra specifying a page number, override whatever the last page the user looked at was
                    int specificPage = getActivity().getIntent().getIntExtra("pagenumber", -1);
                    int lastAccessPage = dataStore.getLastAccessedAbsolutePageNumberForBook(ab);
                    // A pagenumber extra of 0 or less, or a missing one, falls back to the last
                    // page read.
                    int pageToShow = specificPage > 0 ? specificPage : lastAccessPage;
                    currentShowFirstPageTask = new ShowFirstPageTask(pageToShow, bookId, versionId);
                    currentShowFirstPageTask.execute();
                }

                // Request book button info
                dataStore.getChaptersForCurrentBook(new BookActivityChapterCallback());

                // 0 is passed when the book has no active course.
                int courseId = 0;
                if (ab.getActiveCourse() != null) {
                    courseId = ab.getActiveCourse().getCourseId();
                }

                dataStore.getMainCollectionForCurrentBook(bookId, versionId, courseId, false, new MainBasketsFetchCallback());

                dataStore.getNotesReport(new BookNotesReportCallback());


                // Checks if the user is instructor of a course containing this book
                dataStore.getMyCourses(new BACourseListCallback(), activeBook.getUserBook());

                // request book icon data
                (new IconsFetchTask()).execute();

            } else {
                // Posted to the main thread. Dismissing the alert finishes the activity through
                // finishingDismissListener.
                mainThreadHandler.post(() -> showAlert(R.string.error_generic_title, R.string.error_could_not_load_book, finishingDismissListener));
            }
        }
        dataStore.setCoverArtLoaded("COVER_ART_LOADED");
    }

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback{
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection bc) {

            // if the activity is alive
            if(getActivity() != null) {
                if (bc != null) {
                    activeBook.setRootBaskets(bc);
                    enableBaskets();
                    // Glossary languages are requested only once enableGlossary reports the
                    // glossary as usable.
                    if (enableGlossary()) {
                        dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
                    }
                }
            }

            // This runs even when bc is null or the fragment is detached, so the baskets item ends
            // up enabled in every case.
            basketsTaskInProgress = false;
            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }
}
