package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.inject.Singleton;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import roboguice.util.RoboAsyncTask;

/**
 * Guice provides a single DataStore, so the inner tasks share one database handle and application.
 */
@Singleton
public class DataStore {

    private SQLiteDatabase userDatabase;

    private PearsonApplication application;

    protected enum DBOperation {
        MarkForDeletion, Delete, MarkForCreation, MarkCreateCompleted, MarkForUpdate, MarkUpdateCompleted
    }


    private class SetBookmarkProcess extends AsyncTask<Boolean, Void, SetBookmarkProcess.SetBookmarkResult> {

        private class SetBookmarkResult {
            public String error;
            public boolean success;
        }

        private Page page;
        private SetBookmarkCompletion callback;
        private ActiveBook activeBook;

        public SetBookmarkProcess(SetBookmarkCompletion callback, ActiveBook activeBook, Page page) {
            this.callback = callback;
            this.page = page;
            this.activeBook = activeBook;
        }

        @Override
        protected SetBookmarkResult doInBackground(Boolean... isCreateBookmark) {

            SetBookmarkResult result = new SetBookmarkResult();

            // The first argument is required: true creates the bookmark and false deletes it.
            boolean isCreate = isCreateBookmark[0];

            //pending state kept in the db until the server has confirmed the change
            int pendingState = isCreate ? 1 : 4;

            long bookId = this.activeBook.getUserBook().getBook().getBookId();
            int bookEditionId = this.activeBook.getUserBook().getBook().getBookEditionId();
            int courseId = this.activeBook.getActiveCourse().getCourseId();

            Bookmark bookmark = new Bookmark();
            bookmark.setPageNumber(page.getPrintedPageNumber());
            bookmark.setPageOrder(page.getAbsolutePageNumber());

            if(this.activeBook.getActiveCourse() != null)
            {
                bookmark.setCourseUserId(this.activeBook.getActiveCourse().getCourseUserId());
            }
            // The bookmark row is inserted for deletes as well as creates, so the delete's pending
            // state has a row to mark.
            insertBookmark(bookmark, bookId, bookEditionId, courseId);

            setPageBookmark(isCreate, bookId, bookEditionId, page.getAbsolutePageNumber(), courseId);
            // The pending state is written before the server call: 1 for a create and 4 for a
            // delete. A failed or offline request leaves the row in that state.
            setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId,pendingState);

            if (!DataStore.this.isOffline()) {
                result.success = DataStore.this.application.getWebService().setBookmark(isCreate, this.activeBook, this.page);

                // result.error is never set in this method, so a server failure passes null to
                // setBookmarkFailure.
                if (result.success) {
                    if(isCreate) {
                        // A pending state of 0 marks the create as confirmed by the server.
                        setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, 0);
                    } else {
                        //the delete worked on the server, so remove the bookmark from the db
                        removeBookmark(page.getAbsolutePageNumber(), bookId, bookEditionId, courseId);
                    }
                }
            } else {
                // When offline, the change is reported as a success and stays pending in the db.
                result.success = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SetBookmarkResult result) {

            if (result.success) {
                this.callback.setBookmarkSuccess(page);
            } else {
                this.callback.setBookmarkFailure(result.error);
            }

        }
    }


    private class FetchPageProcess extends AsyncTask<Void, Void, FetchPageProcess.FetchPageResult> {

        private class FetchPageResult {
            public Page page;
            public PDFDocument doc;
            public String error;
        }

        private ActiveBook activeBook;
        private ActivePage activePage;
        private BookPagePdfFetchCompletion callback;
        private AsyncTaskListener taskListener;
        private boolean hasAudio;

        public FetchPageProcess(ActiveBook book, ActivePage activePage, BookPagePdfFetchCompletion callback, AsyncTaskListener listener) {
            this.activeBook = book;
            this.activePage = activePage;
            this.callback = callback;
            this.taskListener = listener;
        }

        @Override
        protected FetchPageResult doInBackground(Void... arg0) {

            FetchPageResult result = new FetchPageResult();

            if (this.activeBook != null) {
                // An absolute number of -2 yields the first_page_of_book message and -3 the
                // last_page_of_book message. Neither reaches the server or the cache.
                if (this.activePage.getAbsolutePageNumber() == -2) {
                    result.error = getString(R.string.first_page_of_book);

                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " + this.activePage.getAbsolutePageNumber() + " is out of bounds.");
                    return result;
                } else if (this.activePage.getAbsolutePageNumber() == -3) {
                    result.error = getString(R.string.last_page_of_book);

                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " + this.activePage.getAbsolutePageNumber() + " is out of bounds.");
                    return result;
                }

                Page pageFetch = null;

                // The printed page number takes precedence over the absolute number whenever it is
                // set.
                if (!DataStore.this.isOffline()  && DataStore.this.application.getWebService() != null) {
                    //try the server first, the cache is the fallback below
                    if (this.activePage.getPrintedPageNumber() != null)
                    {
                        pageFetch = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getPrintedPageNumber());
                    } else {
                        pageFetch = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getAbsolutePageNumber());
                    }
                }

                if (pageFetch == null) {
                    // page is not found, let's check the local db.

                    if (this.activePage.getPrintedPageNumber() != null)
                    {
                        // search by printed page number
                        pageFetch = cachedPageForPrintedPageNumber(this.activePage.getPrintedPageNumber());
                    } else {
                        //search by absolute page number
                        pageFetch = cachedPageForAbsolutePageNumber(this.activePage.getAbsolutePageNumber());
                    }
                }

                if (pageFetch != null) {

                    DataStoreBook bookData = this.activeBook.getUserBook().getBook();
                    long bookId = bookData.getBookId();
                    int bookEditionId = bookData.getBookEditionId();
                    int courseId = this.activeBook.getActiveCourse().getCourseId();

                    // The page is saved under its own absolute number, so a page found in the
                    // cache is written back as well.
                    savePageToDB(bookId, bookEditionId, courseId, pageFetch.getAbsolutePageNumber(), pageFetch);
                    result.page = pageFetch;

                    //extract the pdf from the cached page
                    PDFDocument doc = getPdfForCachedPage(pageFetch);
                    if (doc != null) {
                        // An absolute number of 0 is replaced by the fetched page's number, and a
                        // null printed number by the fetched one.
                        if (this.activePage.getAbsolutePageNumber() == 0) {
                            this.activePage.setAbsolutePageNumber(pageFetch.getAbsolutePageNumber());
                        }

                        if (this.activePage.getPrintedPageNumber() == null) {
                            this.activePage.setPrintedPageNumber(pageFetch.getPrintedPageNumber());
                        }

                        result.doc = doc;

                        getPageAudio(pageFetch);
                        return result;
                    } else {
                        // Clearing pageFetch makes the server request below use the printed page
                        // number whenever one is set, even though the cached page was found some
                        // other way.
                        pageFetch = null;
                    }
                }

                // Offline with no usable cached PDF, there is nothing more to try.
                if (DataStore.this.isOffline()) {
                    // offline and not in the cache
                    result.error = getString(R.string.page_does_not_exist);
                    return result;
                }

                Log.d("Pearson DataStore", "Page not found in cache; fetching from the web service...");

                //fetch the pdf from the server
                this.taskListener.taskStarted();

                // This is cleared only when the PDF fails to parse, so that could_not_parse_pdf is
                // kept as the error.
                boolean isPageMissing = true;
                Page page = null;
                if (this.activePage.getPrintedPageNumber() != null && pageFetch == null) {
                    page = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getPrintedPageNumber());
                } else {
                    page = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getAbsolutePageNumber());
                }
                // A page id of 0 is treated the same as no page.
                if (page != null && page.getPageId() != 0) {
                     result.page = page;

                    if (this.activePage.getAbsolutePageNumber() == 0) {
                        this.activePage.setAbsolutePageNumber(page.getAbsolutePageNumber());
                    }

                    PearsonWebService.StreamRequestResult pdfResult = DataStore.this.application.getWebService().fetchPdfForPage(activeBook, page);

                    Log.d("Pearson DataStore", "Page fetched from the web service...");
                    if (pdfResult != null && pdfResult.success) {
                        try {
                            InputStream stream = new BufferedInputStream(pdfResult.contents);

                            PDFDocument pdf = new PDFDocument(stream, null);

                            Log.d("Pearson DataStore", "Pdf caching start");
                            // The caching task is posted to the main looper so that AsyncTask
                            // execution starts from the main thread. The parsed document is
                            // returned at once, without waiting for the cache write to finish.
                            final CachePagePDF cachePagePDF = new CachePagePDF(this.activeBook, page, null);

                            //cache the pdf in the background, started from the main thread
                            new Handler(Looper.getMainLooper()).post(() -> cachePagePDF.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));


                            Log.d("Pearson DataStore", "continuing the fetch task while caching in background");
                            result.doc = pdf;

                            getPageAudio(page);
                            return result;


                        } catch (Exception e) {
                            Log.e("Pearson DataStore", "Couldn't extract PDF from input stream." + e);

                            result.error = getString(R.string.could_not_parse_pdf);
                            isPageMissing = false;
                        }
                    } else {
                        result.error = getString(R.string.unable_to_fetch_pdf);
                    }
                }
                if (isPageMissing) {
                    result.error = getString(R.string.page_does_not_exist);
                }
            } else {
                result.error = getString(R.string.there_is_no_open_book);
            }

            return result;
        }

        /**
         * Only the first page in the returned list decides hasAudio. When offline, or when the
         * list is empty, hasAudio keeps its earlier value, false by default.
         */
        private void getPageAudio(Page page) {
            if (!DataStore.this.isOffline()) {
                Page.PageList pages = DataStore.this.application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
                if (pages != null && pages.getPages() != null && pages.getPages().size() > 0) {
                    Page pageAudio = pages.getPages().get(0);
                    hasAudio = pageAudio.hasAudio();
                }
            }
        }

        @Override
        protected void onPostExecute(FetchPageResult result) {
            // taskCompleted runs for every result, including cache hits where taskStarted was
            // never called.
            if (this.taskListener != null) {
                this.taskListener.taskCompleted();
            }
            if (result.error == null && result.doc != null) {
                // Only page 0 of the document is shown. A document without it is reported as not
                // extracted.
                PDFPage pdfpg = result.doc.getPage(0);
                if (pdfpg != null) {
                    this.activePage.setPage(result.page);
                    this.activePage.getPage().setHasAudio(hasAudio);
                    this.activePage.setPdfPage(pdfpg);
                    // An empty string as the error signals success to the callback.
                    this.callback.pdfFetchCompleted(this.activePage, "");

                    // Prefetching targets the next absolute page, and 0 means there is no page to
                    // load.
                    int pageToLoad = DataStore.this.getNextPageToLoad(this.activeBook, this.activePage.getPage().getAbsolutePageNumber() + 1);
                    
                    //0 means there is no next page to load
                    if (!DataStore.this.isOffline() && pageToLoad != 0) {
                        DataStore.this.loadPageInBackground(this.activeBook, pageToLoad, 2, false);
                    }
                    return;
                } else {
                    result.error = getString(R.string.page_pdf_not_successfully_extracted);
                }
            }

            this.callback.pdfFetchCompleted(this.activePage, result.error);
        }
    }

    /**
     * The completion argument is not stored. fetchedPage must be non-null because doInBackground
     * dereferences it.
     */
    public class CachePagePDF extends AsyncTask<Void, Void, Boolean> {
        ActiveBook activeBook;
        Page fetchedPage;

        public CachePagePDF(ActiveBook book, Page page, BookPagePdfFetchCompletion completion) {
            fetchedPage = page;
            activeBook = book;
        }


        @Override
        protected Boolean doInBackground(Void... arg0) {
            // This logs true when fetchedPage is null.
            Log.d("Pearson DataStore","fetchedPage " + (fetchedPage == null));

            boolean cached = DataStore.this.cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);
            return cached;
        }

    }

    /**
     * call runs on a background thread, and onSuccess handles its result, including null.
     */
    private class FetchBookInfo extends RoboAsyncTask<UserBook.UserBookList> {
        private long bookId;
        private int oldBookEditionId;
        private BookMoreInfoCallback callback;
        private ActiveBook activeBook;

        public FetchBookInfo(long bookId, int oldBookEditionId, BookMoreInfoCallback callback) {
            this.bookId = bookId;
            this.oldBookEditionId = oldBookEditionId;
            this.callback = callback;
        }

        @Override
        public UserBook.UserBookList call() throws Exception {
            UserBook.UserBookList info = null;
            this.activeBook = DataStore.this.getActiveBookByBookId(this.bookId);

            if ((this.activeBook != null) && (this.activeBook.getUserBook() != null)) {
                Log.d("Pearson DataStore","getBookInfo called from FetchBookInfo.call");
                info =DataStore.this.application.getWebService().getBookInfo(this.activeBook.getUserBook());
            }
            return info;
        }

        @Override
        protected void onSuccess(UserBook.UserBookList bookList) throws Exception {
            super.onSuccess(bookList);

            // A null list yields a null callback. A list with no user books, or whose first book
            // is null, yields no callback at all.
            if (bookList != null) {
                List<UserBook> userBooks = bookList.getUserBooks();
                if ((userBooks != null) && (userBooks.size() > 0)) {
                    //update the db with the new data
                    UserBook updatedUserBook = userBooks.get(0);

                    // The row is matched on the local _id, and the server's user book id is stored
                    // in bookserveruserbookid.
                    String[] whereArgs = new String[]{Integer.toString(this.activeBook.getUserBook().getUserBookId())};

                    ContentValues values = new ContentValues();
                    values.put("bookserveruserbookid", updatedUserBook.getUserBookId());

                    DataStore.this.userDatabase.update("userbook", values,
                            "_id = ?", whereArgs);

                    //Compare editionIds
                    DataStoreBook book = updatedUserBook.getBook();
                    if ((book != null)) {
                        int updatedEditionId = book.getBookEditionId();
                        // updateBookEditionId runs only when the server's edition differs from the
                        // one the task was created with.
                        if (updatedEditionId != this.oldBookEditionId) {
                            DataStore.this.updateBookEditionId(this.bookId, this.oldBookEditionId, updatedEditionId);
                        }

                        this.callback.bookInfoFetchCompleted(updatedUserBook);
                    }
                }
            } else {
                // no book info was returned.
                this.callback.bookInfoFetchCompleted(null);
            }
        }
    }


    /**
     * This task refreshes the stored last-modified date for the matching book from the bookshelf,
     * then requests book info in onPostExecute.
     */
    private class CheckBookAvailablityTask extends AsyncTask<Void, Void, Void> {

        BookMoreInfoCallback callback;
        long bookId;

        public CheckBookAvailablityTask(long bookId, BookMoreInfoCallback call) {
            this.bookId = bookId;
            this.callback = call;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.d("Pearson DataStore", "Bookshelf called from  doInBackground");

            UserBook.UserBookList bookList = DataStore.this.application.getWebService().fetchBookshelf();
            // A null bookshelf skips the db update, but onPostExecute still requests book info.
            if (bookList == null) return null;

            List<UserBook> userBooks = bookList.getUserBooks();

            ActiveBook ActiveBook = DataStore.this.getActiveBookByBookId(this.bookId);

            SQLiteDatabase db = DataStore.this.getUserDatabase();
            //store the lastmodified date of the matching book in the database
            for (UserBook updatedbk : userBooks) {
                // A book matches only when both its book id and its edition id are equal.
                if (ActiveBook.getUserBook().getBook().getBookId() != updatedbk.getBook().getBookId()
                        || ActiveBook.getUserBook().getBook().getBookEditionId() != updatedbk.getBook().getBookEditionId())
                    continue;

                String[] whereArgs = new String[]{Long.toString(updatedbk.getBook().getBookId()), Integer.toString(updatedbk.getBook().getBookEditionId())};

                ContentValues values = new ContentValues();
                values.put("userbookscenariolastmodifieddate", updatedbk.getUserBookScenarioLastModifiedDate());

                db.update("userbook", values, "bookid= ? AND bookeditionid= ?", whereArgs);

                // At most one matching book is written.
                break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            ActiveBook activeBook = getActiveBookByBookId(this.bookId);
            UserBook userBook = activeBook.getUserBook();
            if (userBook != null && userBook.getBook() != null) {
                getBookInfo(userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), this.callback);
            }
        }
    }

    /**
     * The page is fetched by printed page number but saved under the ActivePage's absolute number.
     */
    private class RefreshPageProcess extends RoboAsyncTask<Page> {

        private BookPagePdfFetchCompletion callback;
        private ActivePage page;


        public RefreshPageProcess(ActivePage pg, BookPagePdfFetchCompletion callback) {
            this.page = pg;
            this.callback = callback;
        }

        @Override
        public Page call() throws Exception {

            Page fetchedPage = DataStore.this.application.getWebService().fetchPage(DataStore.this.application.getCurrentBook(), this.page.getPrintedPageNumber());
            if (fetchedPage != null)
            {
                // save the page to the db.
                ActiveBook book = DataStore.this.application.getCurrentBook();
                if (book != null)
                {
                    DataStoreBook bookData = book.getUserBook().getBook();
                    long bookId = bookData.getBookId();
                    int bookEditionId = bookData.getBookEditionId();
                    int courseId = book.getActiveCourse().getCourseId();
                    int absolutePageNumber = this.page.getAbsolutePageNumber();

                    savePageToDB(bookId, bookEditionId, courseId, absolutePageNumber, fetchedPage);

                }
            }

            return fetchedPage;
        }

        @Override
        protected void onSuccess(Page pg) throws Exception {
            // The bookmark flag changes only when a page came back. The callback always receives
            // an empty error.
            if (pg != null)
            {
                page.setBookmarked(pg.isBookmark());
            }
            callback.pdfFetchCompleted(this.page, "");
        }
    }


    /**
     * params[0] is the file URL. Each URL maps to one file name, so a repeated URL reuses the same
     * path.
     */
    private class FetchDocumentProcess extends AsyncTask<String, Void, DocumentFetchResult> {

        private DocumentDownloadCompletion callback;
        private String fileUrl;
        private boolean isProtectedAsset;

        public FetchDocumentProcess(DocumentDownloadCompletion callback, boolean isProtectedAsset) {
            this.callback = callback;
            this.isProtectedAsset = isProtectedAsset;
        }

        @Override
        protected DocumentFetchResult doInBackground(String... params) {

            this.fileUrl = params[0];

            InputStream stream = DataStore.this.application.getWebService().fetchFileAtUrl(this.fileUrl);
            // A null stream produces a null result, and onPostExecute then passes nulls to the
            // callback.
            if (stream == null) {
                return null;
            }

            DocumentFetchResult result = new DocumentFetchResult();

            if (this.callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.Drawable) {

                try {
                    result.drawable = new BitmapDrawable(DataStore.this.application.getResources(), stream);
                } catch (Exception e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error creating a BitmapDrawable from url: " + this.fileUrl, e);
                    return null;
                }
            } else {
                String folder = this.isProtectedAsset ? "files" : "protected_assets";
                File outputDir = DataStore.this.application.getDir(folder, 0);

                if (this.isProtectedAsset) {
                    // Old protected assets are cleaned up before each protected download is saved.
                    DataStore.this.cleanUpProtectedAssets();
                }

                // The extension is everything after the last dot. For example, ".../b.pdf" gives
                // "pdf" and the file "<md5 of url>.pdf". A URL with no dot uses the whole URL,
                // because -1 + 1 is 0.
                String extension = this.fileUrl.substring(this.fileUrl.lastIndexOf(".") + 1);

                String md5Path = md5(this.fileUrl) + "." + extension;
                String saveFilePath = outputDir.getPath() + File.separator + md5Path;
                File saveFile = new File(saveFilePath);

                try {

                    //store in temporary file
                    File outputFile = File.createTempFile("bnr", null, outputDir);

                    //finalize
                    if (this.isProtectedAsset && saveFile.exists()) {
                        // An existing protected file is kept, the stream is not read, and its path
                        // is still returned.
                        Log.d("Pearson DataStore", "FetchDocumentProcess: File already exists.");
                    } else {
                        Log.d("Pearson DataStore", "FetchDocumentProcess: Saving file: " + saveFilePath);

                        // The data goes to a temp file first, then is renamed, so saveFile only
                        // appears once the copy is complete.
                        FileOutputStream output = new FileOutputStream(outputFile);

                        // The stream is copied in 1024-byte chunks until read returns -1.
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = stream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.close();

                        Log.d("Pearson DataStore", "FetchDocumentProcess: file downloaded successfully. size: " + outputFile.length());
                        outputFile.renameTo(saveFile);
                    }

                    // The path is set only when no IOException occurred, so a failed download
                    // leaves it null.
                    result.path = saveFilePath;
                } catch (IOException e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error downloading a file from url: " + this.fileUrl, e);
                }
            }

            try {
                stream.close();
            } catch (IOException e) {
                Log.e("Pearson DataStore", "FetchDocumentProcess: Error closing the stream", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(DocumentFetchResult result) {

            // The format preference decides which documentDownloaded overload receives the result,
            // whether File or Drawable.
            if (this.callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.File) {
                if (result != null && result.path != null) {
                    this.callback.documentDownloaded(Uri.parse(result.path), result.path);
                } else {
                    this.callback.documentDownloaded(null, null);
                }
            } else {
                if (result != null && result.drawable != null) {
                    this.callback.documentDownloaded(result.drawable);
                } else {
                    this.callback.documentDownloaded(null);
                }
            }
        }
    }

    /**
     * call fetches the bookmarks and stores them before onSuccess hands them to the book and the
     * callback.
     */
    private class FetchBookmarksReport extends RoboAsyncTask<List<Bookmark>> {

        private ActiveBook activeBook;
        private BookmarkFetchCallback callback;

        public FetchBookmarksReport(ActiveBook activeBook, BookmarkFetchCallback callback) {
            this.activeBook = activeBook;
            this.callback = callback;
        }

        @Override
        public List<Bookmark> call() throws Exception {
            List<Bookmark> bookmarks = DataStore.this.application.getWebService().fetchBookmarks(this.activeBook);

            // Store the bookmarks into our database
            DataStoreBook bookData = activeBook.getUserBook().getBook();
            long bookId = bookData.getBookId();
            int bookEditionId = bookData.getBookEditionId();
            int courseId = activeBook.getActiveCourse().getCourseId();

            // saveBookmarks is called before the null check, so it also receives a null list when
            // the fetch fails.
            saveBookmarks(bookmarks, bookId, bookEditionId, courseId);

            if(bookmarks == null)
                Log.d("Pearson DataStore","Fetching Bookmarks failed");

            return bookmarks;
        }

        @Override
        protected void onSuccess(List<Bookmark> bookmarks) throws Exception {
            super.onSuccess(bookmarks);
            // A null list is also set on the book and passed to the callback.
            this.activeBook.setBookmarks(bookmarks);
            this.callback.bookmarkFetchCompleted(this.activeBook.getBookmarks());
        }
    }

    /**
     * Only one field is filled, chosen by the format preference: path for files and drawable for
     * images.
     */
    private static class DocumentFetchResult {
        public String path;
        public BitmapDrawable drawable;
    }

}
