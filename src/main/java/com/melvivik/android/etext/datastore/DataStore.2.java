package com.melvivik.android.etext.datastore;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.controller.settings.JoinCourseFragment;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.database.asynctasks.FetchCourseRoster;
import com.melvivik.android.etext.database.asynctasks.FetchMyCourses;
import com.melvivik.android.etext.database.asynctasks.FetchNotesReport;
import com.melvivik.android.etext.database.asynctasks.JoinCourse;
import com.melvivik.android.etext.database.asynctasks.RemoveStudentFromCourse;
import com.melvivik.android.etext.database.asynctasks.SaveCourse;
import com.melvivik.android.etext.database.asynctasks.SearchPublicCourses;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DataStore {

    /**
     * Used by redownloadPersonalizations, which skips only chapters that are NotDownloaded.
     */
    public enum OfflineStatus {
        NotDownloaded,
        PartiallyDownloaded,
        FullyDownloaded
    }

    public interface ProgressListener {
        public boolean onProgress(int progressPercentage);
    }

    private PearsonApplication application;
    private SQLiteDatabase userDatabase;

    private class FetchGlossaryTermProcess extends AsyncTask<Void, Void, GlossaryTerm> {

        private GlossaryActivity.GlossaryTermFetchCallback callback;
        private String glossaryEntryId;
        private String language;

        public FetchGlossaryTermProcess(GlossaryActivity.GlossaryTermFetchCallback callback, String glossaryEntryId, String language) {

            this.callback = callback;
            this.glossaryEntryId = glossaryEntryId;
            this.language = language;
        }

        @Override
        protected GlossaryTerm doInBackground(Void... voids) {

            // May return null. The callback then receives null, and callers must handle it.
            GlossaryTerm term = application.getWebService().fetchGlossaryTerm(application.getCurrentBook(), glossaryEntryId, language);
            if (term == null)
                Log.e("Pearson DataStore", "Failed to fetch glossary Term");

            return term;
        }

        @Override
        protected void onPostExecute(GlossaryTerm glossaryTerm) {

            callback.glossaryTermFetchCompleted(glossaryTerm);
        }
    }

    private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {

        private ChapterFetchCallback callback;

        public FetchBookChaptersProcess(ChapterFetchCallback callback) {

            this.callback = callback;
        }

        /**
         * The result is stored on the active book even when it is null, so a failed fetch leaves
         * no chapter list cached.
         */
        @Override
        public Chapter.ChapterList call() throws Exception {

            ActiveBook activeBook = application.getCurrentBook();
            Chapter.ChapterList chapters = getChapterList(application.getCurrentBook().getUserBook());

            activeBook.setChapters(chapters);

            if (chapters == null)
                Log.e("Pearson DataStore", "Unable to fetch book chapters");

            return chapters;
        }

        @Override
        protected void onSuccess(Chapter.ChapterList chapters) throws Exception {

            callback.chaptersFetched(chapters);
        }
    }

    /**
     * Offline, completion is called at once with an empty string instead of refreshing.
     */
    public void refreshPageData(ActivePage page, BookPagePdfFetchCompletion completion) {

        if (!isOffline())
            (new RefreshPageProcess(page, completion)).execute();
        else
            completion.pdfFetchCompleted(page, "");
    }

    /**
     * Runs on the thread pool, so page loads are not queued behind other tasks on the serial
     * executor. A null book means completion is never called.
     */
    public void getPageForCurrentBook(ActiveBook book, ActivePage page, BookPagePdfFetchCompletion completion, AsyncTaskListener listener) {

        if (book != null) {
            Log.d("Pearson DataStore", "Request to load page with printed number: " + page.getPrintedPageNumber());
            new FetchPageProcess(book, page, completion, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * The bookmarked flag is passed as the task's execute argument. A null book does nothing.
     */
    public void setBookmark(boolean bookmarked, SetBookmarkCompletion completion, ActiveBook book, Page page) {

        if (book != null) {
            Log.d("Pearson DataStore", "Setting bookmark for current page");
            (new SetBookmarkProcess(completion, book, page)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookmarked);
        }
    }
    /**
     * Offline, or with a null callback, nothing is fetched and the callback is never called.
     */
    public void getMyCourses(CourseListCallback callback, UserBook book) {
        if (!isOffline()) {
            if (callback != null) {
                (new FetchMyCourses(
                        this.application.getWebService(),
                        this.application.getCurrentBook(),
                        this,
                        callback,
                        book)).execute();
            }
        }
    }
    public void getPublicCourses(JoinCourseFragment.SearchPublicCoursesCallback callback, int searchType, String searchText) {
        if (callback != null) {
            (new SearchPublicCourses(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    callback,
                    searchType,
                    searchText)).execute();
        }
    }

    public void getCourseRoster(StudentRosterFragment.CourseRosterCallback callback) {
        if (callback != null) {
            (new FetchCourseRoster(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    callback)).execute();
        }
    }
    public void removeStudentFromCourse(StudentRosterFragment.RemoveStudentCallback callback, ArrayList<CourseRoster> roster) {
        if (callback != null) {
            (new RemoveStudentFromCourse(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    callback,
                    roster)).execute();
        }
    }
    public void saveCourse(Course course, SettingsActivity.SaveCourseCallback callback) {
        if (course != null && callback != null) {
            (new SaveCourse(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    course,
                    callback)).execute();
        }
    }
    /**
     * The course becomes active locally, with no callback, before the network join runs. Local
     * state therefore changes even if the join later fails.
     */
    public void joinCourse(Course course, SettingsActivity.JoinCourseCallback callback) {
        ActiveBook activeBook = this.application.getCurrentBook();
        if (course != null && callback != null && activeBook != null) {
            activeBook.addCourse(course);
            DataStoreBook book = activeBook.getUserBook().getBook();
            this.setActiveCourse(course, book.getBookId(), book.getBookEditionId(), null);
            (new JoinCourse(
                    this.application.getWebService(),
                    activeBook,
                    course,
                    callback)).execute();
        }
    }
    /**
     * A null course does nothing and the callback is not called. The in-memory course is set
     * first, then the offline copy, then the database, and the callback comes last.
     */
    public void setActiveCourse(Course course, long bookId, int bookEditionId, ActiveCourseCallback callback) {
        if (course != null) {
            ActiveBook activeBook = this.application.getCurrentBook();

            if (activeBook != null) {
                activeBook.setActiveCourse(course);
            }

            // The course is stored locally only when the book is not already available offline.
            // Storing it also purges that course's cached annotations.
            if (!this.isBookAvailableOffline(bookId, bookEditionId)) {
                this.setOfflineCourse(course, bookId, bookEditionId);
            }

            int courseId = course.getCourseId();
            this.setActiveCourseInDatabase(courseId, bookId, bookEditionId);

            if (callback != null) {
                callback.activeCourseSet(courseId);
            }
        }
    }
    /**
     * Only updates an existing userbook row. If no row matches the book and edition, nothing is
     * written.
     */
    private void setActiveCourseInDatabase(int courseId, long bookId, int bookEditionId) {

        String[] bookArgs = new String[]{Long.toString(bookId), Integer.toString(bookEditionId)};
        ContentValues examsUpdate = new ContentValues(1);

        examsUpdate.put("lastaccessedcourseid", courseId);
        this.userDatabase.update("userbook", examsUpdate, "bookid = ? AND bookeditionid= ?", bookArgs);
    }
    /**
     * Saves the course, then drops its locally stored annotations for this book edition.
     */
    public void setOfflineCourse(Course course, long bookId, int bookEditionId) {
        this.saveCourse(course, bookId, bookEditionId);
        this.purgeCourseAnnotations(bookId, bookEditionId, course.getCourseId());
    }

    /**
     * Re-fetches every chapter that is partly or fully downloaded. A null or empty map does
     * nothing. Each chapter gets an equal share of a 0-100 progress range. With 4 chapters, len is
     * 25 and scale is 0.625, so the offsets run 0, 25, 50, 75.
     */
    public void redownloadPersonalizations(long bookId, int bookEditionId, int courseId, ActiveBook activeBook, ProgressListener listener, boolean epub) {
        Map<Integer, OfflineStatus> availableChapters = this.getChaptersAvailableOffline(bookId, bookEditionId, courseId);

        if (availableChapters != null && !availableChapters.isEmpty()) {
            this.loadLocalSessionId(activeBook.getUserBook());
            float scale = 2.5F / (float)availableChapters.size();
            float offset = 0.0F;
            float len = 100.0F / (float)availableChapters.size();
            Iterator iterator = availableChapters.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry chapter = (Map.Entry)iterator.next();
                int chapterNumber = ((Integer)chapter.getKey()).intValue();
                // Chapters never downloaded are skipped and do not advance the offset. The
                // remaining chapters then end short of 100, since len was divided by the full map
                // size.
                if (chapter.getValue() != OfflineStatus.NotDownloaded) {
                    // A failure on one chapter is logged and swallowed, so the remaining chapters
                    // are still re-downloaded.
                    try {
                        this.downloadChapter(activeBook, chapterNumber, listener, scale, offset, true, epub);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    offset += len;
                }
            }
        }

    }
    /**
     * Answers at once from cached languages and returns null. A task is returned only when a fetch
     * is started. A null callback does nothing.
     */
    public AsyncTask<?,?,?> getGlossaryLanguages(LanguagesFetchCallback callback) {

        FetchGlossaryLanguagesProcess process = null;

        if (callback != null) {
            Language.LanguageList languageList = this.application.getCurrentBook().getLanguages();
            if (languageList != null && languageList.getLanguages() != null) {
                callback.glossaryLanguagesFetchCompleted(languageList.getLanguages());
            } else {
                process = new FetchGlossaryLanguagesProcess(callback);
                process.execute();

            }
        }

        return process;

    }

    /**
     * Returns null, and starts nothing, when the callback is null.
     */
    public AsyncTask<?, ?, ?> getGlossaryDefinition(String glossaryEntryId, String language, GlossaryActivity.GlossaryTermFetchCallback callback) {

        FetchGlossaryTermProcess process = null;

        if (callback != null) {
            process = new FetchGlossaryTermProcess(callback, glossaryEntryId, language);
            process.execute();
        }

        return process;
    }

    /**
     * Cached chapters are used only when the list is non-empty. An empty or missing list triggers
     * a fetch.
     */
    public void getChaptersForCurrentBook(ChapterFetchCallback callback) {

        if (callback != null) {
            ActiveBook currentBook = this.application.getCurrentBook();

            if (currentBook != null) {

                Chapter.ChapterList chapterList = currentBook.getChapters();

                if (chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0)
                    callback.chaptersFetched(chapterList);
                else
                    (new FetchBookChaptersProcess(callback)).execute();
            }
        }
    }

    /**
     * When offline, stored baskets are loaded with an empty language and basket id 0, and no task
     * is returned. When online, a fetch task is started and returned. Offline with nothing stored,
     * the callback is never called.
     */
    public AsyncTask<?, ?, ?> getMainCollectionForCurrentBook(long bookId, int bookEditionId, int courseId, boolean epub, MainCollectionFetchCallback callback) {

        ActiveBook activeBook = application.getCurrentBook();
        AsyncTask task = null;

        if (activeBook != null && callback != null) {
            Basket.BasketCollection baskets = null;

            if (isOffline()) {
                baskets = loadBaskets(activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId(), "", 0, courseId);
            }

            if (baskets != null) {
                callback.mainCollectionFetchCompleted(baskets);
            }

            if (!isOffline()) {
                task = new FetchBasketCollectionProcess(activeBook.getUserBook(), courseId, epub, callback);
                task.execute();
            }

        }

        return task;
    }

    /**
     * Tries the cached basket, then the database, then the network. The cache counts only if its
     * language matches case-insensitively and it has entries. Returns the task only when a network
     * fetch was started, otherwise null.
     */
    public AsyncTask<?, ?, ?> getBasketEntriesForBasket(BasketEntriesFetchCallback callback, long basketId, String language) {
        boolean successful = true;

        ActiveBook activeBook = application.getCurrentBook();

        if (activeBook != null && callback != null) {
            Basket b = activeBook.getBasket(basketId);
            DataStoreBook book = activeBook.getUserBook().getBook();
            Basket.BasketCollection collection = null;
            if (b != null && b.getLanguage() != null && b.getLanguage().equalsIgnoreCase(language) && b.getEntries() != null && !b.getEntries().isEmpty()) {
                collection = new Basket.BasketCollection();
                List<Basket> baskets = new ArrayList<Basket>();
                baskets.add(b);
                collection.setBaskets(baskets);
                callback.basketCollectionFetchCompleted(collection);
            } else {
                collection = loadBaskets(book.getBookId(), book.getBookEditionId(), language, basketId, activeBook.getActiveCourse().getCourseId());
                if (collection != null) {
                    List<Basket> baskets = collection.getBaskets();
                    if (baskets != null && !baskets.isEmpty()) {
                        // The first loaded basket is cached so a later call can be served from
                        // memory.
                        activeBook.setBasket(baskets.get(0));
                        callback.basketCollectionFetchCompleted(collection);
                    } else {
                        successful = false;
                    }
                } else {
                    successful = false;
                }
            }

            if (!successful) {
                FetchBasketEntriesProcess process = new FetchBasketEntriesProcess(callback, basketId, language, activeBook.getUserBook());
                process.execute();
                return process;
            }
        }
        return null;
    }
    /**
     * Offline, the cached report is used if it has notes. Otherwise it is loaded from the
     * database, cached, and passed on. Online, it is always fetched.
     */
    public void getNotesReport(NotesReportCallback callback) {
        if (callback != null) {
            ActiveBook activeBook = application.getCurrentBook();

            if (isOffline()) {
                Note.NoteList notesReport = activeBook.getNotesReport();
                if (notesReport == null || !notesReport.hasNotes()) {
                    DataStoreBook book = activeBook.getUserBook().getBook();
                    notesReport = loadNotesReport(book.getBookId(), book.getBookEditionId(), activeBook.getActiveCourse().getCourseId());
                    activeBook.setNotesReport(notesReport);
                    callback.notesReportFetchCompleted(notesReport);
                } else {
                    callback.notesReportFetchCompleted(activeBook.getNotesReport());
                }
            } else {
                (new FetchNotesReport(
                        this.application.getWebService(),
                        activeBook,
                        this,
                        callback)).execute();
            }
        }
    }

    /**
     * Replaces the stored report for this book edition and course in one transaction. A null or
     * note-less list is ignored, so old rows survive rather than being cleared.
     */
    public void saveNotesReport(Note.NoteList noteList, long bookId, int bookEditionId, int courseId) {
        if (noteList != null && noteList.hasNotes()) {
            userDatabase.beginTransaction();
            try {
                // delete all existing entries for this book edition and courseId
                String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
                userDatabase.delete("notesreport", "bookid=? AND bookeditionid=? AND courseid=?", bookIdentifiers);
                // insert all entries
                for (Note note : noteList.getNotes()) {
                    ContentValues contentVals = new ContentValues();

                    contentVals.put("bookid", bookId);
                    contentVals.put("bookeditionid", bookEditionId);
                    contentVals.put("courseid", courseId);
                    contentVals.put("absolutepage", note.getPageOrder());
                    contentVals.put("printedpage", note.getPageNumber());

                    userDatabase.insert("notesreport", null, contentVals);
                }
                userDatabase.setTransactionSuccessful();

            } finally {
                userDatabase.endTransaction();
            }

        }
    }

    /**
     * Never returns null. With no rows it returns an empty list, sorted like any other.
     */
    public Note.NoteList loadNotesReport(long bookId, int bookEditionId, int courseId) {
        Note.NoteList noteList = new Note.NoteList();
        String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
        Cursor entryCursor = userDatabase.query("notesreport", null, "bookid=? AND bookeditionid=? AND courseid=?", bookIdentifiers, null, null, null);

        if (entryCursor.moveToFirst()) {
            do {
                Note n = new Note();
                n.setBookId(getLong(entryCursor, "bookid"));
                n.setBookEditionId(getInt(entryCursor, "bookeditionid"));
                n.setCourseId(getInt(entryCursor, "courseid"));
                n.setPageNumber(getString(entryCursor, "printedpage"));
                n.setPageOrder(getInt(entryCursor, "absolutepage"));
                noteList.addNote(n);
            } while (entryCursor.moveToNext());
        }

        noteList.sortNotes();

        return noteList;
    }

    /**
     * Inserts only when no row exists for this page order, so repeated calls add no duplicates.
     * The in-memory report is updated either way.
     */
    public void addNotesReportEntry(long bookId, int bookEditionId, int courseId, String pageNumber, int pageOrder) {
        String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)};
        Cursor entryCursor = userDatabase.query("notesreport", null, "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?", bookIdentifiers, null, null, null);

        if (!entryCursor.moveToFirst()) {
            ContentValues contentVals = new ContentValues();

            contentVals.put("bookid", bookId);
            contentVals.put("bookeditionid", bookEditionId);
            contentVals.put("courseid", courseId);
            contentVals.put("absolutepage", pageOrder);
            contentVals.put("printedpage", pageNumber);

            userDatabase.insert("notesreport", null, contentVals);
        }

        final ActiveBook activeBook = application.getCurrentBook();
        if (activeBook != null) {
            activeBook.addNotesReportEntry(pageNumber, pageOrder);
        }
    }

    /**
     * Deletes every row for this page order. The count is logged and may be zero.
     */
    public void removeNotesReportEntry(long bookId, int bookEditionId, int courseId, int pageOrder) {
        String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)};
        int deletedRows = userDatabase.delete("notesreport", "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?", bookIdentifiers);
        Log.d("Pearson DataStore", "removed notesreport entries: " + deletedRows);

        final ActiveBook activeBook = application.getCurrentBook();
        if (activeBook != null) {
            activeBook.removeNotesReportEntry(pageOrder);
        }
    }

    /**
     * Offline, the cached bookmarks are used if present. Otherwise they are loaded from the
     * database into a map keyed by page order. An empty map is cached and passed on when none are
     * stored.
     */
    public void fetchBookmarksReport(final BookmarkFetchCallback callback) {
        if (callback != null) {
            final ActiveBook activeBook = application.getCurrentBook();

            if (isOffline()) {
                HashMap<Integer, Bookmark> bookmarks = activeBook.getBookmarks();
                if (bookmarks == null || bookmarks.size() <= 0) {
                    DataStoreBook book = activeBook.getUserBook().getBook();
                    List<Bookmark> bookmarkList = loadBookmarks(book.getBookId(), book.getBookEditionId(), activeBook.getActiveCourse().getCourseId());
                    bookmarks = new HashMap<Integer, Bookmark>();
                    if (bookmarkList != null) {
                        for (Bookmark bookmark : bookmarkList) {
                            bookmarks.put(bookmark.getPageOrder(), bookmark);
                        }
                    }
                    activeBook.setBookmarks(bookmarks);
                }
                callback.bookmarkFetchCompleted(bookmarks);
            } else {
                (new FetchBookmarksReport(activeBook, callback)).execute();
            }
        }
    }

    /**
     * Rows with pendingstate 4 are left out. Returns null, not an empty list, when no rows match.
     */
    protected List<Bookmark> loadBookmarks(long bookId, int bookEditionId, int courseId) {
        List<Bookmark> bookmarks = null;

        String[] bookIdentifiers = new String[]{
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(courseId)
        };

        Cursor cursor = userDatabase.query(
                "bookmark",
                null,
                "bookid = ? AND bookeditionid = ? AND courseid = ? AND (pendingstate!=4 OR pendingstate IS NULL)",
                bookIdentifiers,
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            bookmarks = new ArrayList<Bookmark>();
            do {
                Bookmark bookmark = new Bookmark();

                bookmark.setPageOrder(cursor.getInt(cursor.getColumnIndex("pageorder")));
                bookmark.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                bookmark.setLastModifiedDate(cursor.getLong(cursor.getColumnIndex("lastmodifieddate")));
                bookmark.setCourseUserId(getInt(cursor, "courseuserid"));

                bookmarks.add(bookmark);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return bookmarks;
    }

    /**
     * A null list leaves the table untouched. An empty list clears every bookmark for this book
     * edition and course. The delete and the inserts share one transaction, so the replacement is
     * all-or-nothing.
     */
    protected void saveBookmarks(List<Bookmark> bookmarks, long bookId, int bookEditionId, int courseId) {
        if (bookmarks != null) {
            Log.d("Pearson DataStore", "saving bookmarks in the database");

            userDatabase.beginTransaction();
            String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
            userDatabase.delete("bookmark", "bookid=? AND bookeditionid=? AND courseid =? ", bookIdentifiers);
            try {
                for (Bookmark bookmark : bookmarks) {
                    insertBookmark(bookmark, bookId, bookEditionId, courseId);
                }
                userDatabase.setTransactionSuccessful();
            } finally {

                userDatabase.endTransaction();
            }

        }
    }

    /**
     * Removes any existing row for the same page first. This keeps at most one bookmark per page
     * order, and for duplicates in a list the last one wins.
     */
    protected void insertBookmark(Bookmark bookmark, long bookId, int bookEditionId, int courseId) {
        String[] bookmarkIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(bookmark.getPageOrder())};
        userDatabase.delete("bookmark", "bookid=? AND bookeditionid=? AND courseid =? AND pageorder=?", bookmarkIdentifiers);

        ContentValues contentValues = new ContentValues();

        contentValues.put("bookid", bookId);
        contentValues.put("bookeditionid", bookEditionId);
        contentValues.put("pagenumber", bookmark.getPageNumber());
        contentValues.put("pageorder", bookmark.getPageOrder());
        contentValues.put("lastmodifieddate", bookmark.getLastModifiedDate());
        contentValues.put("courseuserid", (long) bookmark.getCourseUserId());
        contentValues.put("courseid", courseId);

        userDatabase.insert("bookmark", null, contentValues);

    }

}
