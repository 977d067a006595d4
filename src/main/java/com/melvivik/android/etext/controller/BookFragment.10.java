package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class BookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener,
        AudioBlockController.OnAudioBlockTapListener{

    private ActionBar ab;
    private long actionBarHideDelay;
    private Runnable actionBarRunnable;
    private ActiveBook activeBook;
    private MultipageAnnotatedScrollView annotationsView;
    private PearsonApplication app;
    /**
     * Holds at most one pending bookmark request per page.
     */
    private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;
    private PDFPage coverPage;
    private DataStore dataStore;
    private Handler mainThreadHandler;
    private Runnable metricsTask;
    private ImageButton pageLeft;
    private ImageButton pageRight;
    /**
     * Null when no first-page task is running.
     */
    private AsyncTask<Void, Void, Runnable> currentShowFirstPageTask = null;
    /**
     * History of navigated pages. A failed page load pops its entry so going back lands on a page
     * that loaded.
     */
    private Stack pagenoNavHistoryStack = new Stack<>();
    /**
     * Shared by all pages. It holds the requested bookmark state of the page being toggled until
     * its request completes.
     */
    private boolean bookmarked = false;
    private List<ActivePage> activePages = new ArrayList<>();

//*****************************************************************************
// Types
//*****************************************************************************

    /**
     * Shows the first page of a book, or its cover page when one exists.
     */
    private class ShowFirstPageTask extends AsyncTask<Void, Void, Runnable> {

        private long bookId;
        private int bookEditionId;
        private int pageToLoad;

        public ShowFirstPageTask(int pageToLoad, long bookId, int bookEditionId) {
            this.pageToLoad = pageToLoad;
            this.bookId = bookId;
            this.bookEditionId = bookEditionId;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            Runnable onComplete = null;

            if (pageToLoad == -1 || pageToLoad == 0) {

                dataStore.downloadCoverArt(activeBook);

                //verify that the book's cover resource exists first
                PDFDocument bookCover = dataStore.getCoverPage(activeBook);

                // first page available offline when offline, otherwise the first page
                int pageToShow = dataStore.isOffline() ? dataStore.getFirstPageAvailableOffline(bookId, bookEditionId) : 1;

                // With a cover, this returns before the offline check below, so pageToLoad keeps
                // its incoming value of -1 or 0. At -1, onPostExecute skips
                // displayPageWithAbsolutePageNumber and the runnable alone shows the cover with
                // finalPagetoShow.
                if (bookCover != null) {
                    // This field is written on the background thread. The cover itself is shown
                    // later by the runnable, which runs on the main thread from onPostExecute.
                    coverPage = bookCover.getPage(0);
                    // Don't update the UI from background thread! Use Runnable passed to onPostExecute instead.
                    final int finalPagetoShow = pageToShow;
                    onComplete = new Runnable() {
                        @Override
                        public void run() {
                            displayCoverPage(finalPagetoShow);
                            hideLoadingIndicator();
                        }
                    };
                    return onComplete;
                }

                // replace current page index with the first page to show
                pageToLoad = pageToShow;
                onComplete = new Runnable() {
                    @Override
                    public void run() {
                        // ensure annotation views are visible
                        annotationsView.setShowLinks(true);
                        annotationsView.setShowNotes(true);
                        annotationsView.setShowHighlights(true);

                        // ensure action bar is visible and its hide timer is started
                        ab.show();
                        // The hide timer is started only after the bar is shown, so it begins
                        // counting from now.
                        mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
                        pageLeft.setVisibility(View.VISIBLE);
                        pageRight.setVisibility(View.VISIBLE);
                    }
                };
            }

            // bypass any page that is unavailable offline
            if (dataStore.isOffline() && !dataStore.isPageAvailableOffline(bookId, bookEditionId, pageToLoad))
                pageToLoad = dataStore.getFirstPageAvailableOffline(bookId, bookEditionId);

            return onComplete;
        }

        @Override
        protected void onPostExecute(Runnable onComplete) {
            if (onComplete != null) {
                onComplete.run();
            }
            // -1 means no page to display. The cover path above can leave it at -1 so that only
            // the cover runnable runs.
            if(pageToLoad != -1) {
                displayPageWithAbsolutePageNumber(pageToLoad);
            }
            super.onPostExecute(onComplete);
            // Clearing this on both completion and cancellation marks that no first-page task is
            // running.
            currentShowFirstPageTask = null;
        }

        @Override
        protected void onCancelled(Runnable onComplete) {
            currentShowFirstPageTask = null;
        }
    }

    /**
     * Asynchronously fetches the icon list of the active book.
     */
    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {

        @Override
        protected BookIconList doInBackground(Void... params) {
            BookIconList bookIconList = null;
            // Any missing link in the book chain yields null, which onPostExecute ignores.
            if(activeBook != null && activeBook.getUserBook() != null && activeBook.getUserBook().getBook() != null) {
                bookIconList = dataStore.getBookIconList(activeBook);
            }
            return bookIconList;
        }

        @Override
        protected void onPostExecute(BookIconList result) {
            if(result != null) {
                activeBook.setBookIcons(result);
                invalidateAnnotations();
            }
        }
    }

    /**
     * Asynchronously fetches links for the given active page.
     */
    public class LinksFetchTask extends AsyncTask<Void, Void, List<Region>> {

        private int absolutePageNumber;
        private String pageNumber;

        public LinksFetchTask(int absolutePageNumber, String pageNumber) {
            this.absolutePageNumber = absolutePageNumber;
            this.pageNumber = pageNumber;
        }

        @Override
        protected List<Region> doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting links for page " + absolutePageNumber);
            return dataStore.getLinks(activeBook, absolutePageNumber, pageNumber);
        }

        @Override
        protected void onPostExecute(List<Region> links) {
            // A null activity means the fragment is detached, and the result is dropped.
            if(getActivity() == null) {
                return;
            }

            // Links are attached only to pages still held in the active book's cache. A page
            // evicted while the fetch ran is skipped.
            ActivePage links_page = activeBook.getCachedPage(absolutePageNumber);

            if (links_page == null) {
                Log.w("Pearson BookActivity", "asked to load links for page " + absolutePageNumber + " which is not cached");
                return;
            }

            // Offline, links are filtered before caching. Type 5 is kept when its linkUrl page is
            // stored offline, and type 11 is always kept. Types 1, 4, 7, 9, 12, 13 and 15 need the
            // chapter's media offline, the region's media offline and downloadable equal to "Y".
            // All other types are dropped. A null list is cached as null.
            if(dataStore.isOffline()) {
                List<Region> linksAvailableOffline = null;
                if (links != null) {
                    linksAvailableOffline = new ArrayList<Region>();
                    long currentBookId;
                    int currentBookEditionId;
                    boolean areLinksAvailableInChapter;

                    currentBookId = activeBook.getUserBook().getBook().getBookId();
                    currentBookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
                    areLinksAvailableInChapter = dataStore.isChapterMediaAvailableOffline(links_page.getPage().getChapterId(),
                            currentBookId, currentBookEditionId);

                    for (Region region : links) {
                        // A null downloadable value fails this test, so such regions are dropped.
                        if ((region.getLinkTypeId() == 5 && dataStore.isPageAvailableOffline(region.getLinkUrl())) ||
                                (region.getLinkTypeId() == 11) ||
                                ((region.getLinkTypeId() == 15 || region.getLinkTypeId() == 7 ||
                                        region.getLinkTypeId() == 9 || region.getLinkTypeId() == 12 ||
                                        region.getLinkTypeId() == 4 || region.getLinkTypeId() == 13 ||
                                        region.getLinkTypeId() == 1) &&
                                        areLinksAvailableInChapter && dataStore.isMediaAvailableOffline(region, activeBook.getUserBook().getUserBookId(), activeBook, links_page.getPage().getChapterId()) && region.getDownloadable() != null && region.getDownloadable().equals("Y"))) {
                            linksAvailableOffline.add(region);
                        }
                    }
                }

                links_page.setLinks(linksAvailableOffline);
            } else {
                // cache retrieved links in active page
                links_page.setLinks(links);
            }

            // show links on the display
            displayLinks(links_page);
        }
    }

    /**
     * Asynchronously fetches notes for the given active page.
     */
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
        protected void onPostExecute(Note.NoteList result) {
            if(getActivity() == null) {
                return;
            }

            // load notes into page display
            loadNotes(result, absolutePageNumber);
        }
    }

    /**
     * Asynchronously fetches highlights for the given active page.
     */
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
        protected void onPostExecute(List<Highlight> result) {
            if(getActivity() == null) {
                return;
            }

            // load highlights into page display
            loadHighlights(result, absolutePageNumber);
        }
    }

    /**
     * INTERNAL
     * As we are doing Asynchronous bookmark calls, we thought it might be best to
     * encapsulate them in this class.
     *
     * This allows bookmark http requests to be asynchronous but maintains consistency in the
     * book's state for user-initiated requests.
     */
    public class BASetBookmarkCompletion implements SetBookmarkCompletion {

        private ActivePage activePage;

        public BASetBookmarkCompletion(ActivePage activePage) {
            this.activePage = activePage;
        }

        @Override
        public void setBookmarkSuccess(Page page) {
            // remove task so it can be tracked appropriately
            removeBookmarkTask();

            //Update the state
            ActivePage cachedPage = activeBook.getCachedPage(page.getAbsolutePageNumber());
            if (cachedPage != null) {
                // This applies the fragment-wide bookmarked flag as it is when the callback runs,
                // not a value captured when the request began.
                cachedPage.setBookmarked(bookmarked);
            } else {
                Log.e("Pearson BookActivity", "Page " + page.getAbsolutePageNumber() + " not found in active book; skipping bookmark update");
            }

            String method;

            //Set/Remove bookmark from the page's book
            if(bookmarked) {
                Bookmark bookmark = new Bookmark();
                bookmark.setPageNumber(page.getPrintedPageNumber());
                bookmark.setPageOrder(page.getAbsolutePageNumber());
                activeBook.addBookmark(bookmark);
                method = "Adding";

            } else {
                // Bookmarks are removed by absolute page number, which matches the pageOrder set
                // when adding.
                activeBook.removeBookmark(page.getAbsolutePageNumber());
                method = "Removing";
            }

            //Alert Child view to redraw icon
            invalidateAnnotations();

            Log.d("Pearson BookActivity", method + " bookmark for page " + page.getPrintedPageNumber() + " / " + page.getAbsolutePageNumber());
        }

        @Override
        public void setBookmarkFailure(String error) {
            // remove task so it can be tracked appropriately
            removeBookmarkTask();

            //If we fail to add a bookmark, do not add it locally!
            bookmarked = !bookmarked;

            //If we fail to remove a bookmark, do not remove it locally!
            Log.e("Pearson BookActivity", "ERRORS! Bookmark unable to be set:\n" + error);
        }

        /**
         * Removes BASetBookmarkCompletion from map representing task so it can be tracked
         * appropriately
         */
        private void removeBookmarkTask() {
            Log.d("Pearson BookActivity", "bookmark task complete, removing from map");
            // bookmarkTasks is keyed by the page the request was made for. Both success and
            // failure remove the entry, so the map only holds requests still in flight.
            bookmarkTasks.remove(activePage);
        }
    }

    /**
     * Callback to handle a retrieved PDF page.
     */
    public class BABookPagePdfFetchCompletion implements BookPagePdfFetchCompletion {

        @Override
        public void pdfFetchCompleted(ActivePage activePage, String errorMessage) {
            if(getActivity() == null) {
                return;
            }

            Page page = activePage.getPage();
            PDFPage pdfPage = activePage.getPdfPage();

            // prepare to display results, making sure annotations view is visible
            annotationsView.setVisibility(View.VISIBLE);

            if(page != null) {
                // successfully retrieved the requested page; cache it
                activeBook.cachePage(activePage);
                // The tile provider gets the new PDF page before background loading resumes, so
                // queued tiles render from this page.
                activePage.getTileProvider().setPage(pdfPage);

                annotationsView.resumeBackgroundLoading();
                setPageLabel(activePage.getPage().getPrintedPageNumber());
                annotationsView.calculateVisibleSubviewMetrics();
                annotationsView.invalidate();

                // in case we showed a loading indicator earlier
                hideLoadingIndicator();

                // proceed with fetching annotations for the page
                loadAnnotationsForPage(activePage, true);
            } else {
                // retrieval failed (or there is no such page); revert and show an error message
                if(activePage.isValidPageNumber()) {
                    // An error message is shown only for a valid page number. An invalid one just
                    // drops the failed entry from the history.
                    revert(errorMessage);
                } else {
                    revert(null);
                }
            }

            // smoothly display the results of the fetch
            annotationsView.showAnnotations();

            showPageNavButtons(true);
            mainThreadHandler.post(metricsTask);
        }

        /**
         * internal
         * Revert the pagenoNavHistoryStack to restore the last known page to the user.
         *
         * This is to ensure that if we've been pushing pages into the history stack and they
         * fail to load that the user can go back and actually see more relevant successful information.
         */
        private void revert(String errorMessage) {
            if(errorMessage != null) {
                displayPageLoadErrorMessage(errorMessage);
            }

            // Stack.pop throws EmptyStackException when empty, so popping is skipped when there is
            // no history.
            if( !pagenoNavHistoryStack.isEmpty() ) {
                pagenoNavHistoryStack.pop();
            }
        }
    }

    /**
     * Assign a higher priority to all tiles at the given scale
     */
    private static class ScalePrioritizer implements TileCache.Prioritizer {

        private float highPriorityScale;

        public ScalePrioritizer(float highPriorityScale) {
            this.highPriorityScale = highPriorityScale;
        }

        @Override
        public boolean isHighPriority(TileIdentifier key) {
            // This uses exact float equality, so only tiles whose scale is exactly this value get
            // high priority.
            return key.scale == highPriorityScale;
        }
    }

    /**
     * Hosts the asynchronous tile loading loop.
     */
    private static final class TileLoadingThread extends HandlerThread {

        private MultipageAnnotatedScrollView annotationsView;

        private TileLoadingThread(MultipageAnnotatedScrollView annotationsView) {
            // Tile decoding runs at the lowest thread priority so it yields to UI work.
            super("TileLoadingThread", Process.THREAD_PRIORITY_LOWEST);
            this.annotationsView = annotationsView;
        }

        @Override
        protected void onLooperPrepared() {
            // The looper exists only once the thread has started, so it is handed to the view here
            // rather than in the constructor.
            annotationsView.setTileLoadingLooper(getLooper());
        }

        @Override
        public boolean quit() {
            // This detaches the looper from the view before the loop stops, so the view is not
            // left holding a looper that no longer runs messages.
            annotationsView.setTileLoadingLooper(null);
            return super.quit();
        }
    }

    /**
     * Private asset types identified using {@link MimeTypeMap}.
     */
    public enum AssetType {
        /**
         * These are chosen from the MIME type prefix or from the link type in
         * HandleOfflineLinkTask.
         */
        IMAGE, AUDIO, VIDEO, TEXT_HTML;
    }

    /**
     *	This async task returns the local file path of a link's offline media and sets its contentType string.
     */
    private class HandleOfflineLinkTask extends AsyncTask<Void, Void, String>  {

        private Region link;
        private String contentType;

        public HandleOfflineLinkTask(Region link) {
            this.link = link;
            this.contentType = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String partUrl, path, fullyQualifiedLinkUrl;
            int userBookId;

            fullyQualifiedLinkUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
            userBookId = activeBook.getUserBook().getUserBookId();
            //get file extension string
            partUrl = (fullyQualifiedLinkUrl).substring((fullyQualifiedLinkUrl).lastIndexOf(".") + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // getMimeTypeFromExtension returns null for an unknown extension, so contentType can
            // be null from here on despite its "" start.
            contentType = mime.getMimeTypeFromExtension(partUrl);

            File offlineMediaDir;
            // If no cached page has a printed number equal to the link's, chapterId stays "" and
            // the path gets an empty segment, e.g. ".../123//678.mp4".
            String chapterId = "";

            offlineMediaDir = ((PearsonApplication)getActivity().getApplication()).getDir("offlinemedia", Context.MODE_PRIVATE);
            //need chapter info
            ActivePage aCPage;
            Iterator<ActivePage> iter = activePages.iterator();
            while(iter.hasNext()) {
                aCPage = iter.next();
                if(aCPage.getPage() != null) {
                    if(aCPage.getPage().getPrintedPageNumber() != null) {
                        if(aCPage.getPage().getPrintedPageNumber().equals(link.getPageNumber())) {
                            chapterId = String.valueOf(aCPage.getPage().getChapterId());
                            break;
                        }
                    }
                }
            }
            // HTML media lives in a directory per region, e.g. offlinemedia/123/45/678 for user
            // book 123, chapter 45, region 678, and getHtmlPath resolves the file name inside it.
            if(contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html")) {
                partUrl = fullyQualifiedLinkUrl.substring(fullyQualifiedLinkUrl.lastIndexOf("/")+1);
                path = offlineMediaDir.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + link.getRegionId();
                File f = new File(path);
                return getHtmlPath(f,partUrl);
            }
            partUrl = link.getRegionId() + "." + partUrl;

            // Other media is a single file named by region id plus the extension, e.g.
            // offlinemedia/123/45/678.mp4.
            return (offlineMediaDir.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + partUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            int linkTypeId = link.getLinkTypeId();
            switch (linkTypeId) {
                case 13:
                    viewAssetInternally(AssetType.VIDEO, result);
                    break;
                case 12:
                    playFaceLessAudio(result);
                    break;
                case 4:
                    viewAssetInternally(AssetType.AUDIO, result);
                    break;
                case 7:
                case 9:
                case 15:
                    // A null content type shows nothing, but the dialog is still hidden. Only
                    // types 7, 9 and 15 hide it, and unlisted link types do nothing here.
                    if(contentType != null ) {
                        if(contentType.startsWith("text/html")) {
                            viewAssetInternally(AssetType.TEXT_HTML, result);
                        } else if(contentType.startsWith("image")) {
                            viewAssetInternally(AssetType.IMAGE, result);
                        } else if(contentType.startsWith("video")) {
                            viewAssetInternally(AssetType.VIDEO, result);
                        } else if(contentType.startsWith("audio")) {
                            viewAssetInternally(AssetType.AUDIO, result);
                        } else {
                            viewAssetExternally(result);
                        }
                    }
                    DialogHelper.hideDialog(getFragmentManager());
                    break;
                case 1:
                    viewAssetInternally(AssetType.IMAGE, result);
                    break;
            }
        }
    }
}
