/*
 * Holds the state of one opened book: the user's book record, settings, course list and active
 * course, bookmarks, search history, baskets, chapters, notes report, languages and display flags.
 * Rendered pages sit in a small LRU cache keyed by absolute page number. A second map keyed by
 * printed page number mirrors that cache, and the cache's removal callback keeps the two in step.
 * Changing the active course writes the course id to the user book, clears the bookmarks and
 * empties the annotations of each page in the mirror map. getActiveCourse re-checks the stored
 * last course id against the course list on every call.
 */
package com.melvivik.android.etext.model;

import android.util.LruCache;

import com.melvivik.android.etext.controller.notesmanager.NotesManagerSaveState;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActiveBook {

    public static final String DEFAULT_HOTSPOT_COLOR = "#FFCC99";

    private static final String TAG = "ActiveBook";

    /**
     * Set true by the full constructor; the no-argument constructor marks the book as not loaded.
     */
    private boolean success;
    private UserBook userBook;
    private BookSettings settings;
    private AudioTextSetting.AudioTextSettingsList audioTextSettings;
    /**
     * Icon image paths keyed by icon type id, filled by setBookIcons(BookIconList).
     */
    private HashMap<Integer, String> bookIcons;
    /**
     * Bookmarks keyed by page order; emptied whenever setActiveCourse(int) runs.
     */
    private HashMap<Integer, Bookmark> bookmarks;
    /**
     * Becomes true once setBookmarks(List) has run, even with a null list, so a loaded but empty
     * set can be told from one never loaded.
     */
    private boolean bookmarksInitialized;
    /**
     * Newest search first, with terms unique ignoring case.
     */
    private List<SearchTextResult.SearchTextResultList> searchTextHistory;
    private NotesManagerSaveState notesManagerSaveState = new NotesManagerSaveState();
    private Basket.BasketCollection rootBaskets;
    private Chapter.ChapterList chapters;
    private int savedSearchChapter = 0;
    private Note.NoteList notesReport;
    private Language.LanguageList languages;
    private boolean hasAudioSyncButton = false;
    private boolean hasTwoPageView = true;
    private boolean hasPortraitView = true;
    private boolean hasGlossaryButton = false;
    private boolean underlineHotspot = false;
    private int regionHotspotAlpha = 128;
    private String underlineHotspotColor = "#0000FF";
    private int underlineHotspotThickness = 3;
    private String hotspotColor = DEFAULT_HOTSPOT_COLOR;
    private boolean launchedOffline = false;
    private boolean launchedOnline = false;
    private boolean hasshowlinksbutton = false;
    private boolean hasNotesManager = true;
    private boolean hasSearchButton = true;
    /**
     * Stays null for a book made with the no-argument constructor; the full constructor starts it
     * as an empty set.
     */
    private Set<Integer> pagesRequested = null;

    // Page caching
    private PageCache cachedPages;
    private Map<String, ActivePage> cachedPagesByPrintedPageNumber;    // ActivePage instances by printed page numbers.
                                                                       // Super dirty mirroring of the ActivePage cache.

    private static final int PAGE_CACHE_MAX_ENTRIES = 7;
    /**
     * LRU cache of pages by absolute page number whose removal callback keeps
     * cachedPagesByPrintedPageNumber in step.
     */
    private class PageCache extends  LruCache<Integer, ActivePage> {
        public PageCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, ActivePage oldValue, ActivePage newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (!evicted && newValue != null) {
                cachedPagesByPrintedPageNumber.remove(getCacheKeyForPrintedPageNumber(oldValue));
                cachedPagesByPrintedPageNumber.put(getCacheKeyForPrintedPageNumber(newValue), newValue);
            } else {
                Log.d(TAG, "Evicted page " + oldValue);

                cachedPagesByPrintedPageNumber.remove(getCacheKeyForPrintedPageNumber(oldValue));
            }
        }
    }

    private Course.CourseList courses; // Collection of active book course list entries
    private Course activeCourse;
    /**
     * Id last passed to setActiveCourse(int), also written to the user book as its last accessed
     * course.
     */
    private int activeCourseId;
    private Course pendingActiveCourse;
    
    public boolean isHasshowlinksbutton() {
        return hasshowlinksbutton;
    }

    public void setHasshowlinksbutton(boolean hasshowlinksbutton) {
        this.hasshowlinksbutton = hasshowlinksbutton;
    }
    
    /**
     * Builds an unloaded result with no collections, cache or course list created, so the cache,
     * bookmark and course methods need the other constructor.
     */
    public ActiveBook() {
        setSuccess(false);
    }

    public ActiveBook(UserBook userBook, Course course, BookSettings settings) {
        setUserBook(userBook);
        setSettings(settings);

        setBookmarks(new HashMap<Integer, Bookmark>());
        setBookIcons(new HashMap<Integer, String>());
        setSuccess(true);
        setSearchTextHistory(new ArrayList<SearchTextResult.SearchTextResultList>());

        cachedPages = new PageCache(PAGE_CACHE_MAX_ENTRIES);
        cachedPagesByPrintedPageNumber =  new HashMap<>();

        bookmarks = new HashMap<>();
    bookmarksInitialized = false;

        // Must come after the user book, bookmark map and both page maps exist, because
        // setActiveCourse writes to the user book, clears the bookmarks and walks the mirror map.
        setActiveCourse(course);
        courses = new Course.CourseList();

        pagesRequested = new HashSet<>();
    }

public boolean isHasNotesManager() {
    return hasNotesManager;
}

public void setHasNotesManager(boolean hasNotesManager) {
    this.hasNotesManager = hasNotesManager;
}

    public boolean isHasSearchButton() {
        return hasSearchButton;
    }

    public void setHasSearchButton(boolean hasSearchButton) {
        this.hasSearchButton = hasSearchButton;
    }

    /**
     * Both cache keys are read through getPage(), so only an ActivePage that wraps a Page can be
     * cached; one built from a page number alone has none.
     */
    private int getCacheKey(ActivePage page) {
        return page.getPage().getAbsolutePageNumber();
    }

    private String getCacheKeyForPrintedPageNumber(ActivePage page) {
        return page.getPage().getPrintedPageNumber();
    }

    public ActivePage getCachedPage(int absolutePageNumber) {
        return cachedPages.get(absolutePageNumber);
    }

    public ActivePage getCachedPage(String printedPageNumber) {
        return cachedPagesByPrintedPageNumber.get(printedPageNumber);
    }

    /**
     * Both maps get the same page. If the absolute number was already cached, entryRemoved has
     * already swapped the mirror entry, and the second put repeats it.
     */
    public void cachePage(ActivePage page) {
        cachedPages.put(getCacheKey(page), page);
        cachedPagesByPrintedPageNumber.put(getCacheKeyForPrintedPageNumber(page), page);
    }

    // Trim the page cache, keeping only the given pages
    public void trimPageCacheExcepting(List<ActivePage> pages) {
        Set<Integer> cacheKeys = new HashSet<>();
        for (ActivePage page : pages) {
            cacheKeys.add(getCacheKey(page));
        }

        int originalCacheSize = cachedPages.size();
        // snapshot() returns a copy, so removing from the cache inside the loop does not disturb
        // the iteration; each remove also drops the mirror entry through entryRemoved.
        Set<Integer> originalKeys = cachedPages.snapshot().keySet();
        for (int key : originalKeys) {
            if (!cacheKeys.contains(key)) {
                cachedPages.remove(key);
            }
        }
        // Example: seven cached pages with two of them kept logs "Cleaned 5 pages". Kept pages
        // that were never cached are ignored.
        Log.d(TAG, String.format("Cleaned %d pages from page cache", originalCacheSize - cachedPages.size()));
    }

    public NotesManagerSaveState getNotesManagerSaveState() {
        return notesManagerSaveState;
    }

    public int getSavedSearchChapter() {
        return savedSearchChapter;
    }

    public void setSavedSearchChapter(int savedSearchChapter) {
        this.savedSearchChapter = savedSearchChapter;
    }

    public Course.CourseList getCourseList() {
        return this.courses;
    }

    /**
     * Replaces the contents of the existing list in place, so a CourseList obtained earlier from
     * getCourseList sees the update. A null argument, or one with a null course list, changes
     * nothing and skips the active-course check.
     */
    public void updateCourseList(Course.CourseList courses) {
        if (courses != null && courses.getCourses() != null) {
            List<Course> originalCourses = this.courses.getCourses();
            originalCourses.clear();
            originalCourses.addAll(courses.getCourses());

            checkActiveCourse();
        }
    }

    /**
     * A course whose id is already listed is replaced in its slot. Otherwise the new course goes
     * to the front, displacing a head entry whose id is 0: ids [0, 4] plus 9 give [9, 4], and [3,
     * 4] plus 9 give [9, 3, 4]. When nothing is replaced and courses.hasCourses() is false,
     * nothing is added.
     */
    public void addCourse(Course newCourse) {
        boolean replacedCourse = false;

        for (int i = 0; i < this.courses.getCourses().size(); i++) { // Check for existing course
            if (this.courses.getCourses().get(i).getCourseId() == newCourse.getCourseId()) {
                this.courses.getCourses().set(i, newCourse);
                replacedCourse = true;
                break;
            }
        }

        if (!replacedCourse && courses.hasCourses()) {
            Course topCourse = this.courses.getCourses().get(0);
            if (newCourse.getCourseId() == topCourse.getCourseId() ||
                topCourse.getCourseId() == 0) {
                this.courses.getCourses().remove(0);
            }

            this.courses.getCourses().add(0, newCourse);
        }
    }

    /**
     * When the user book's last accessed id matches no listed course, this switches to the course
     * flagged default (the last one if several are) or, lacking one, to whatever
     * getCourseForId(-1) returns. Example: last id 12 with list ids 5 (default) and 7 makes course
     * 5 active, sets the last id to 5 and clears the bookmarks. A matching id leaves the active
     * course untouched.
     */
    public void checkActiveCourse() {
        if (this.userBook == null) return;

        int lastId = this.userBook.getLastAccessedCourseId();

        boolean foundId = false;
        Course defaultCourse = null;

        if (this.courses != null && this.courses.hasCourses()) {
            for (Course course : this.courses.getCourses()) {
                if (course.isDefault()) {
                    defaultCourse = course;
                }
                if (course.getCourseId() == lastId) {
                    foundId = true;
                }
            }
        } else {
            return; // We don't have any courses anyway
        }

        if (!foundId) { // If we haven't found the last active course ID
            // The last active course cannot be found, so use the default course
            Course nextActiveCourse = null;
            if (defaultCourse != null) { // If we have a default course
                nextActiveCourse = defaultCourse;
            } else { // Otherwise fall back to the course with id -1
                nextActiveCourse = this.courses.getCourseForId(-1);
            }
            setActiveCourse(nextActiveCourse);
        }
    }

    public Course getActiveCourse() {
        checkActiveCourse();
        return activeCourse;
    }

    /**
     * Precondition: userBook and bookmarks are non-null. Annotations are cleared in place on every
     * page in the printed-number mirror, so cached pages keep none from the previous course.
     */
    public void setActiveCourse(int courseId) {
        this.activeCourseId = courseId;
        userBook.setLastAccessedCourseId(this.activeCourseId);
        bookmarks.clear();

        // Clear out the page annotations.
        for (ActivePage page : cachedPagesByPrintedPageNumber.values()) {
            page.clearAnnotations();
        }
    }

    /**
     * A null course only stores null; the id, bookmarks and page annotations are left as they
     * were.
     */
    public void setActiveCourse(Course course) {
        this.activeCourse = course;
        if (this.activeCourse != null) {
            setActiveCourse(this.activeCourse.getCourseId());
        }
    }

    public Course getPendingActiveCourse() {
        return pendingActiveCourse;
    }

    public void setPendingActiveCourse(Course pendingActiveCourse) {
        this.pendingActiveCourse = pendingActiveCourse;
    }

    public HashMap<Integer, Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * Clears and refills the existing map, so the map must already exist. A later icon with the
     * same type id overwrites an earlier one, and null just leaves the map empty.
     */
    public void setBookIcons(BookIconList bookIconList) {
        bookIcons.clear();
        if (bookIconList != null) {
            for(BookIcon bi : bookIconList.icons){
                bookIcons.put(bi.getIconTypeId(), bi.getImagePath());
            }
        }
    }

    public String getBookIconUrlForTypeId(int typeId) {
        return getBookIcons().get(typeId);
    }

    public boolean bookmarksInitialized() {
        return bookmarksInitialized;
    }

    /**
     * Entries are keyed by page order, so a later bookmark for the same page wins. A null list
     * still marks the bookmarks initialized but keeps the current entries.
     */
    public void setBookmarks(List<Bookmark> bookmarks) {
        if (this.bookmarks == null) {
            this.bookmarks = new HashMap<>();
        }

        this.bookmarksInitialized = true;

        if (bookmarks != null) {
            this.bookmarks.clear();
            for (Bookmark bm : bookmarks) {
                this.bookmarks.put(bm.getPageOrder(), bm);
            }
        }
    }

    /**
     * Replaces any bookmark already stored under the same page order.
     */
    public void addBookmark(Bookmark bookmark) {
        getBookmarks().put(bookmark.getPageOrder(), bookmark);
    }

    public void removeBookmark(int pageOrder) {
        getBookmarks().remove(pageOrder);
    }

    /**
     * A term matching an earlier one ignoring case is dropped without moving the older entry to
     * the front; new terms go to index 0.
     */
    public void addSearchTextResult(SearchTextResult.SearchTextResultList search) {
        // Avoid duplicate searches
        for (SearchTextResult.SearchTextResultList searchTextResultList : getSearchTextHistory()) {
            if (searchTextResultList.getSearchTerm().equalsIgnoreCase(search.getSearchTerm())) {
                return;
            }
        }
        getSearchTextHistory().add(0, search);
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from remove. Example: history [a,
     * b, c] with index 2 becomes [c, a, b].
     */
    public void moveSearchTextResultToFront(int index) {
        SearchTextResult.SearchTextResultList search = getSearchTextHistory().remove(index);
        getSearchTextHistory().add(0, search);
    }

    /**
     * Searches only the top-level baskets and returns the first id match, or null when none match
     * or no baskets are loaded.
     */
    public Basket getBasket(long basketId) {
        if (getRootBaskets() != null) {
            for (Basket b : getRootBaskets().getBaskets()) {
                if (b.getId() == basketId) {
                    return b;
                }
            }
        }
        return null;
    }

    //helper method to update book reference
    public void setBasket(Basket basket){
        // Replaces the first top-level basket with the same id in its slot; an unmatched id adds
        // nothing.
        if (getRootBaskets() != null) {
            for (int i = 0; i < getRootBaskets().getBaskets().size(); i++) {

                if (getRootBaskets().getBaskets().get(i).getId() == basket.getId()) {
                    getRootBaskets().getBaskets().set(i, basket);
                    break;
                }
            }
        }
    }

    /**
     * -1 marks that no basket collection has been loaded.
     */
    public long getTocLmdt() {
        if (rootBaskets == null) {
            return -1;
        }

        return rootBaskets.getTocLmdt();
    }

    /**
     * Returns the first top-level basket of the given type, or null.
     */
    public Basket getBasketByType(int type) {
        if (getRootBaskets() != null) {
            for (Basket b : getRootBaskets().getBaskets()) {
                if (b.getType() == type) {
                    return b;
                }
            }
        }
        return null;
    }

    public void setRootBaskets(Basket.BasketCollection rootBaskets) {
        if (this.rootBaskets == null) {
            this.rootBaskets = new Basket.BasketCollection();
        }
        this.rootBaskets = rootBaskets;
    }

    public BookSettings getSettings() {
        return settings;
    }

    public void setSettings(BookSettings settings) {
        this.settings = settings;
    }

    public UserBook getUserBook() {
        return userBook;
    }

    public void setUserBook(UserBook userBook) {
        this.userBook = userBook;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public HashMap<Integer, String> getBookIcons() {
        return bookIcons;
    }

    public void setBookIcons(HashMap<Integer, String> bookIcons) {
        this.bookIcons = bookIcons;
    }

    /**
     * Unlike setBookmarks(List), this leaves bookmarksInitialized unchanged.
     */
    public void setBookmarks(HashMap<Integer, Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings() {
        return audioTextSettings;
    }

    public void setAudioTextSettings(AudioTextSetting.AudioTextSettingsList audioTextSettings) {
        this.audioTextSettings = audioTextSettings;
    }

    public List<SearchTextResult.SearchTextResultList> getSearchTextHistory() {
        return searchTextHistory;
    }

    public void setSearchTextHistory(List<SearchTextResult.SearchTextResultList> searchTextHistory) {
        this.searchTextHistory = searchTextHistory;
    }

    /**
     * Linear scan for the first chapter with the id; null when it is absent or no chapters are
     * loaded.
     */
    public Chapter getChapter(int chapterId) {
        if (chapters != null && chapters.hasChapters()) {
            for (Chapter chapter : chapters.getChapters()) {
                if (chapter.getChapterId() == chapterId) {
                    return chapter;
                }
            }
        }

        return null;
    }

    public boolean hasChapters() {
        return chapters != null && chapters.hasChapters();
    }

    public Chapter.ChapterList getChapters() {
        return chapters;
    }

    public void setChapters(Chapter.ChapterList chapters) {
        this.chapters = chapters;
    }

    public Basket.BasketCollection getRootBaskets() {
        return rootBaskets;
    }

    public boolean hasAudioSyncButton() {
        return hasAudioSyncButton;
    }

    public void setHasAudioSyncButton(boolean hasAudioSyncButton) {
        this.hasAudioSyncButton = hasAudioSyncButton;
    }

    public boolean hasTwoPageView() {
        return hasTwoPageView;
    }

    public void setHasTwoPageView(boolean hasTwoPageView) {
        this.hasTwoPageView = hasTwoPageView;
    }

    public boolean hasPortraitView() {
        return hasPortraitView;
    }

    public void setHasPortraitView(boolean hasPortraitView) {
        this.hasPortraitView = hasPortraitView;
    }

    public boolean isUnderlineHotspot() {
        return underlineHotspot;
    }

    public void setUnderlineHotspot(boolean underlineHotspot) {
        this.underlineHotspot = underlineHotspot;
    }

    public int getRegionHotspotAlpha() {
        return regionHotspotAlpha;
    }

    public void setRegionHotspotAlpha(int regionHotspotAlpha) {
        this.regionHotspotAlpha = regionHotspotAlpha;
    }

    public String getUnderlineHotspotColor() {
        return underlineHotspotColor;
    }

    public void setUnderlineHotspotColor(String underlineHotspotColor) {
        this.underlineHotspotColor = underlineHotspotColor;
    }

    public int getUnderlineHotspotThickness() {
        return underlineHotspotThickness;
    }

    public void setUnderlineHotspotThickness(int underlineHotspotThickness) {
        this.underlineHotspotThickness = underlineHotspotThickness;
    }

    public String getHotspotColor() {
        return hotspotColor;
    }

    public void setHotspotColor(String hotspotColor) {
        this.hotspotColor = hotspotColor;
    }

    /**
     * Copies the entries into the held list rather than keeping the argument's list; a null
     * argument or null note list leaves the report empty.
     */
    public void setNotesReport(Note.NoteList notes) {
        if (this.notesReport == null) {
            this.notesReport = new Note.NoteList();
        }

        this.notesReport.getNotes().clear();

        if (notes != null && notes.getNotes() != null) {
            this.notesReport.getNotes().addAll(notes.getNotes());
        }
    }

    public Note.NoteList getNotesReport() {
        return notesReport;
    }

    /**
     * Adds at most one entry per page order and returns true only when it added one. The new entry
     * carries the active course's ids, read from the field without re-checking the course, and the
     * list is re-sorted after each add.
     */
    public boolean addNotesReportEntry(String printedPageNumber, int pageOrder) {
        if (notesReport == null) {
            notesReport = new Note.NoteList();
        } else if (notesReport.getNotes() == null) {
            notesReport.setNotes(new ArrayList<Note>());
        }

        boolean notePageExists = false;
        for (Note note : notesReport.getNotes()) {
            if (note.getPageOrder() == pageOrder) {
                notePageExists = true; break;
            }
        }
        if (!notePageExists) {
            Note note = new Note();
            note.setPageNumber(printedPageNumber);
            note.setPageOrder(pageOrder);
            if (activeCourse != null) {
                note.setCourseUserId(activeCourse.getCourseUserId());
                note.setCourseId(activeCourse.getCourseId());
            }
            notesReport.getNotes().add(note);
            notesReport.sortNotes();
            return true;
        }

        return false;
    }

    /**
     * Removes the first entry with this page order; the break is needed because removing inside a
     * for-each loop would throw ConcurrentModificationException on the next step.
     */
    public void removeNotesReportEntry(int pageOrder) {
        if (notesReport != null && notesReport.hasNotes()) {
            for (Note note : notesReport.getNotes()) {
                if (note.getPageOrder() == pageOrder) {
                    notesReport.getNotes().remove(note);
                    break;
                }
            }
        }
    }

    public Language.LanguageList getLanguages() {
        return languages;
    }

    public void setLanguages(Language.LanguageList languages) {
        if (this.languages == null) {
            this.languages = new Language.LanguageList();
        }
        this.languages = languages;
    }

    /**
     * Sets every language's default flag, true only where the code matches ignoring case; with no
     * match none is default and getActiveLanguage returns null. Requires setLanguages to have run
     * with a non-null list.
     */
    public void setActiveLanguage(String language) {
        for (Language l : languages.getLanguages()) {
            l.setDefault(l.getLanguage().equalsIgnoreCase(language));
        }
    }

    /**
     * Returns the first language flagged default, or null.
     */
    public String getActiveLanguage() {
        for (Language l : languages.getLanguages()) {
            if (l.isDefault()) {
                return l.getLanguage();
            }
        }

        return null;
    }

    public boolean isLaunchedOffline() {
        return launchedOffline;
    }

    public boolean isLaunchedOnline() {
        return launchedOnline;
    }

    /**
     * The two launch flags are set as a pair so at most one is true; both stay false until one of
     * these runs.
     */
    public void setLaunchedOffline() {
        launchedOnline = false;
        launchedOffline = true;
    }

    public void setLaunchedOnline() {
        launchedOnline = true;
        launchedOffline = false;
    }

    public boolean hasGlossaryButton() {
        return hasGlossaryButton;
    }

    public void setHasGlossaryButton(boolean hasGlossaryButton) {
        this.hasGlossaryButton = hasGlossaryButton;
    }

    public Set<Integer> getPagesRequested() {
        return pagesRequested;
    }

    public void setPagesRequested(Set<Integer> pagesRequested) {
        this.pagesRequested = pagesRequested;
    }
}
