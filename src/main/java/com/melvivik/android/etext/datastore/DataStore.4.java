package com.melvivik.android.etext.datastore;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There is one shared instance per injector, so every caller uses the same userDatabase handle.
 */
@Singleton
public class DataStore {

    private PearsonApplication application;
    
    private SQLiteDatabase userDatabase;

    /**
     * This is the per-chapter download state. It is used as the values of the map returned by
     * getChaptersAvailableOffline.
     */
    public enum OfflineStatus {
        NotDownloaded,
        PartiallyDownloaded,
        FullyDownloaded
    }
    
    /**
     * The Mark steps run before a server call and the Completed steps after the server confirms.
     * Delete removes the row.
     */
    protected enum DBOperation {
        MarkForDeletion,
        Delete,
        MarkForCreation,
        MarkCreateCompleted,
        MarkForUpdate,
        MarkUpdateCompleted
    }

    /**
     * Returns null when the book has no cached icons, not an empty list.
     */
    public BookIconList getBookIconListFromCache(ActiveBook activeBook) {
    	
    	BookIconList iconList = null;
    	String selectQuery = "bookid=?";
    	String[] selectionArgs = {Long.toString(activeBook.getUserBook().getBook().getBookId())};
    	Cursor c = userDatabase.query("bookicon", null, selectQuery, selectionArgs, null, null, null);
    	if(c.moveToFirst()){
    		iconList = new BookIconList();
    		do{
    			BookIcon icon = new BookIcon();
    			icon.setIconTypeId(getInt(c, "imagetypeid"));
    			icon.setImagePath(getString(c, "imagepath"));
    			iconList.getBookIconList().add(icon);    			
    		}while(c.moveToNext());
    	}
    	c.close();
    	return iconList;
    }
    
    public List<Region> getLinks(ActiveBook book, int pageIndex, String pageNumber) {
        
        List<Region> linkCacheRegionList = null;
        long bookId = book.getUserBook().getBook().getBookId();
        long bookEditionId = book.getUserBook().getBook().getBookEditionId();
        
        // Scenarios 11 and 88 both count as S11 and share the same cached links.
        boolean isS11Course = (book.getActiveCourse().getScenario() == 11 || book.getActiveCourse().getScenario() == 88);
        
        // look in the cache first; fetch from the web service only when nothing is cached
        linkCacheRegionList = getLinks(book.getUserBook().getBook().getGlobalBookId(), pageNumber, isS11Course); 
        if (null == linkCacheRegionList && !this.isOffline()) {
            Log.d("Pearson DataStore", "No links in cache for page " + pageIndex);
            // Offline with nothing cached, the method returns null.
            linkCacheRegionList = application.getWebService().fetchLinks(book, pageIndex);
            
            // get the internal page no for cache
            int internalPageNumber = 0;
            // A non-numeric page number leaves internalPageNumber at 0, and the links are still
            // saved.
            try {
                internalPageNumber = Integer.parseInt(pageNumber);
            } catch (Exception e) {
                Log.d("Pearson DataStore", "Page num cant be parsed to int " + pageNumber);
            }
            // An empty web result is returned but not cached, so the next call asks the web
            // service again.
            if (null != linkCacheRegionList && linkCacheRegionList.size() > 0) {
                saveLinks(linkCacheRegionList, bookId, bookEditionId, internalPageNumber, internalPageNumber, isS11Course);
            }           
        }
        return linkCacheRegionList;
    }
    
    public List<Region> getLinks(String globalBookId, String pageNumber, boolean isS11Course) {
        
        
        if (null == globalBookId || null == pageNumber) {
            Log.wtf("Pearson DataStore", "getLinks(globalBookId, pageNumber), didn't expect one of the params to be null");
            return null;
        }
        
        List<Region> tempRegionList = null;
        // The S11 flag is part of the cache key. The same page is cached separately for S11 and
        // non-S11 courses, and saveLinks writes the matching iss11course value.
        String selectQuery = "globalbookid=? AND pagenumber=? AND iss11course=" + (isS11Course ? 1 : 0);
        String[] selectionArgs = {globalBookId, pageNumber};
        
        Cursor c = userDatabase.query("link", null, selectQuery, selectionArgs, null, null, null);
        
        // No rows gives null, not an empty list. The caller above treats null as "not cached" and
        // then goes to the web service.
        if (c.moveToFirst()) {
            tempRegionList = new ArrayList<Region>();
            do {
                Region regionTemp = new Region();
                regionTemp.setRegionId(c.getString(c.getColumnIndex("regionid")));
                regionTemp.setGlobalBookId(c.getString(c.getColumnIndex("globalbookid")));
                regionTemp.setRegionTypeId(c.getInt(c.getColumnIndex("regiontypeid")));
                regionTemp.setGuid(c.getString(c.getColumnIndex("guid")));
                regionTemp.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));
                // saveLinks stores isicon as the text "true" or "false", so it is read back with
                // parseBoolean rather than as an integer.
                regionTemp.setIcon(Boolean.parseBoolean(c.getString(c.getColumnIndex("isicon"))));
                regionTemp.setIconTypeId(c.getInt(c.getColumnIndex("icontypeid")));
                regionTemp.setPageNumber(c.getString(c.getColumnIndex("pagenumber")));
                regionTemp.setRegionX(c.getFloat(c.getColumnIndex("x")));
                regionTemp.setRegionY(c.getFloat(c.getColumnIndex("y")));
                regionTemp.setRegionWidth(c.getFloat(c.getColumnIndex("width")));
                regionTemp.setRegionHeight(c.getFloat(c.getColumnIndex("height")));
                regionTemp.setName(c.getString(c.getColumnIndex("name")));
                regionTemp.setLinkTypeId(c.getInt(c.getColumnIndex("linktypeid")));
                regionTemp.setLinkTypeLocation(c.getString(c.getColumnIndex("linktypelocation")));
                regionTemp.setLinkUrl(c.getString(c.getColumnIndex("linkvalue")));
                regionTemp.setLinkX(c.getFloat(c.getColumnIndex("linkx")));
                regionTemp.setLinkY(c.getFloat(c.getColumnIndex("linky")));
                regionTemp.setLinkWidth(c.getFloat(c.getColumnIndex("linkwidth")));
                // This column name must match the one written in saveLinks, spelling included, or
                // getColumnIndex will not find it.
                regionTemp.setLinkHeight(c.getFloat(c.getColumnIndex("linkeheight")));
                regionTemp.setMediaHeight(c.getFloat(c.getColumnIndex("mediaheight")));
                regionTemp.setMediaWidth(c.getFloat(c.getColumnIndex("mediawidth")));
                regionTemp.setGlossaryEntryId(c.getString(c.getColumnIndex("glossaryentryid")));
                regionTemp.setPlatformId(c.getInt(c.getColumnIndex("platformid")));
                regionTemp.setTransparent(getBoolean(c, "transparent"));
                regionTemp.setIsBrowserView(c.getString(c.getColumnIndex("isBrowserView")));
                regionTemp.setDownloadUrl(c.getString(c.getColumnIndex("downloadUrl")));
                regionTemp.setDownloadable(c.getString(c.getColumnIndex("downloadable")));
                
                tempRegionList.add(regionTemp);
            } while (c.moveToNext());
        }
        c.close();
        return tempRegionList;        
    }
    
    public void saveLinks(List<Region> linkList, long bookId, long bookEditionId, int internalPageNumber, 
    		int pageNumber, boolean isS11Course)
    {       
        if (null == linkList) {
            return;
        }
                
        Log.d("Pearson DataStore", "saving links (regions) in the database");
        
        // One transaction covers the whole list. If anything throws before
        // setTransactionSuccessful, none of the rows are committed.
        userDatabase.beginTransaction();
        try {    
            
            // remembers per page number whether links were already cached before this save
            HashMap<String, Boolean > linksExistInCacheMap = new HashMap<String, Boolean>();
            
            boolean cacheLinks = true;
            for (Region region: linkList) {
                
                String tempPageNumber = region.getPageNumber();


                // The lookup runs once per page number. A page that was empty when first seen
                // keeps its false entry, so later regions of that page are still inserted even
                // though the first insert has filled the cache.
                if (null == linksExistInCacheMap.get(tempPageNumber)) {    
                    List<Region> tempRegionList = getLinks(region.getGlobalBookId(), tempPageNumber, isS11Course);
                    if (null != tempRegionList && tempRegionList.size() > 0) {
                        linksExistInCacheMap.put(tempPageNumber, true);
                        cacheLinks = false; 
                    }
                    else {
                        linksExistInCacheMap.put(tempPageNumber, false);
                        cacheLinks = true;
                    }
                }
                else if (null != linksExistInCacheMap.get(tempPageNumber) && (boolean)linksExistInCacheMap.get(tempPageNumber)) {
                	//already in cache, no need to cache again
			            cacheLinks = false;
			            continue;
                }
                else if (null != linksExistInCacheMap.get(tempPageNumber) && !(boolean)linksExistInCacheMap.get(tempPageNumber)) {
			            // The page was empty when first seen, so each further region of that page
			            // is inserted too.
			            cacheLinks = true;
                }                
            	            	
                if (cacheLinks) 
            	{
                    ContentValues values = new ContentValues();
                    values.put("regionid", region.getRegionId());
                    values.put("globalbookid", region.getGlobalBookId());
                    values.put("regiontypeid", region.getRegionTypeId());
                    values.put("guid", region.getGuid());
                    values.put("roletypeid", region.getRoleTypeId());
                    values.put("isicon", Boolean.toString(region.isIcon()));
                    values.put("icontypeid", region.getIconTypeId());
                    values.put("pagenumber", region.getPageNumber());
                    values.put("x", region.getRegionX());
                    values.put("y", region.getRegionY());
                    values.put("width", region.getRegionWidth());
                    values.put("height", region.getRegionHeight());
                    values.put("name", region.getName());
                    values.put("linktypeid", region.getLinkTypeId());
                    values.put("linktypelocation", region.getLinkTypeLocation());
                    values.put("linkvalue", region.getLinkUrl());
                    values.put("linkx", region.getLinkX());
                    values.put("linky", region.getLinkY());
                    values.put("linkwidth", region.getLinkWidth());
                    values.put("linkeheight", region.getLinkHeight());
                    values.put("mediawidth", region.getMediaWidth());
                    values.put("mediaheight", region.getMediaHeight());
                    values.put("glossaryentryid", region.getGlossaryEntryId());
                    values.put("platformid", region.getPlatformId());
                    values.put("transparent", region.isTransparent());
                    values.put("iss11course", isS11Course ? 1 : 0);
                    values.put("isBrowserView", region.getIsBrowserView());
                    values.put("downloadUrl", region.getDownloadUrl());
                    values.put("downloadable", region.getDownloadable());
    
                    userDatabase.insert("link", null, values);
                }                
            }
                       
            userDatabase.setTransactionSuccessful();
        } finally {
            userDatabase.endTransaction();
        }
    }
    
    // Updates the download URL and flag of links that are already cached
    public void updateLinks(List<Region> linkList) {
        
        if (null == linkList) {
            return;
        }
        // Any exception ends the loop and is only logged, so regions after the failing one are not
        // updated.
        try {
	        for(Region region: linkList){
	        	// Rows are matched by region, book and page. Regions with no cached row are
	        	// skipped and never inserted.
	        	String whereClause = "regionid=? AND globalbookid=? AND pagenumber=?";
	        	String[] whereArgs = {region.getRegionId(), region.getGlobalBookId(), region.getPageNumber()};
	        	Cursor c = userDatabase.query("link", null, whereClause, whereArgs, null, null, null);
	        	
	        	ContentValues values = new ContentValues();
	            values.put("downloadUrl", region.getDownloadUrl());
	            values.put("downloadable", region.getDownloadable());
	        	
	        	if(c.moveToFirst())
	        		userDatabase.update("link", values, whereClause, whereArgs);
	        	c.close();
	        }
        } catch (Exception e) {
        	Log.d("Pearson DataStore","Error in update links");
        }
    }
    
    
    public void loadIconForCurrentBook(Region region, SimpleImageDownloader.ImageReceiver imageReceiver) {
        
        String iconUrl = null;        
        String iconUrlPath = null;
        
        PearsonWebClient webClient = (PearsonWebClient) application.getWebService();
        iconUrlPath = application.getCurrentBook().getBookIconUrlForTypeId(region.getIconTypeId());        
       
        // With no icon URL for this type id nothing is downloaded, and this method never hands the
        // request to the downloader.
        if (null != iconUrlPath) {
            if (iconUrlPath.contains("http://") || iconUrlPath.contains("https://")) {
                iconUrl = iconUrlPath;
            }
            else {
                iconUrl = "https://" + iconUrlPath;
            }
            SimpleImageDownloader.ImageRequest imageRequest = new SimpleImageDownloader.ImageRequest(iconUrl, true, region, imageReceiver);
            SimpleImageDownloader.getInstance().downloadImage(imageRequest);
        }    
    }
    
    
    /////////////////////
    // Highlights
    /////////////////////
    public List<Highlight> getHighlights(ActiveBook book, int pageNumber) {
        List<Highlight> highlights = null;
        
        ActivePage activePage = book.getCachedPage(pageNumber);
        if (activePage == null) {
            Log.e("Pearson DataStore", "getHighlights: no page cached for page number " + pageNumber);
            return highlights;
        }
        
        Page page = activePage.getPage();
        if (page != null) {
            long bookId = page.getBookId();
            int bookEditionId = page.getBookEditionId();
            int pageOrder = page.getAbsolutePageNumber();
            int courseId = book.getActiveCourse().getCourseId();
            if (!this.isOffline()) {
                List<Highlight> webHighlights = this.application.getWebService().fetchHighlights(book, pageOrder);
                // Whenever online, this single page's local rows (range pageOrder..pageOrder) are
                // cleared, even when the fetch returns null or empty. The server's answer then
                // replaces the cache for this page.
                this.deleteHighlightsForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
                if (null != webHighlights && !webHighlights.isEmpty()) {
                    this.saveHighlights(webHighlights, bookId, bookEditionId, courseId);
                }
            }
            // The result always comes from the database, online or offline. It is null when no row
            // matches.
            highlights = this.getHighlights(bookId, bookEditionId, pageOrder, courseId);
        }
        
        return highlights;
    }
    
    protected List<Highlight> getHighlights(long bookId, int bookEditionId, int pageOrder, int courseId) {
		// Rows with pendingstate 4 or higher are left out of the result.
		String whereClause = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND coursid=?";
		String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(courseId) };
		return this.getHighlights(null, whereClause, whereArgs);
    } 
    
    protected List<Highlight> getHighlights(String[] columns, String whereClause, String[] whereArgs) {
    	List<Highlight> highlightList = null;
    	// This is a distinct query. A null columns array selects every column, and the loop below
    	// reads all of them.
    	Cursor c = userDatabase.query(true, "highlight", columns, whereClause, whereArgs, null, null, null, null);
        
        if (c.moveToFirst()) {
            highlightList = new ArrayList<Highlight>();
            do {
                Highlight h = new Highlight();
                h.setBookId(getLong(c, "bookid"));
                h.setBookEditionId(getInt(c, "bookeditionid"));                
                h.setUserBookId(getInt(c, "userbookid"));
                h.setPageOrder(getInt(c, "pageorder"));
                h.setHighlightId(getLong(c, "highlightid"));
                h.setShareAcrossCourses(getString(c, "sharedacrosscourses"));
                h.setX(getInt(c, "xcoord"));
                h.setY(getInt(c, "ycoord"));
                h.setWidth(getFloat(c, "width"));
                h.setHeight(getFloat(c, "height"));
                h.setColorName(getString(c, "colorname"));
                h.setColorCode(getString(c, "colorcode"));
                h.setRoleTypeId(getInt(c, "roletypeid"));
                h.setPageId(getLong(c, "pageid"));
                h.setPageNumber(getString(c, "pagenumber"));
                h.setLastModifiedDate(getLong(c, "lastmodifieddate"));
                h.setPendingId(getLong(c, "pendingid"));
                h.setCourseUserId(getLong(c, "courseuserid"));
                h.setCourseId(getInt(c, "coursid"));
                highlightList.add(h);
            } while (c.moveToNext());
        }
        c.close();
        return highlightList;
    }
    
    public Highlight saveHighlight(Highlight highlight, ActiveBook book) {
    	highlight.setBookId(book.getUserBook().getBook().getBookId());
    	highlight.setBookEditionId(book.getUserBook().getBook().getBookEditionId());
    	// The server-side user book id is used when it is non-zero, with the local id as the
    	// fallback.
    	if (book.getUserBook().getBookServerUserBookId() != 0) {
    		highlight.setUserBookId(book.getUserBook().getBookServerUserBookId());	
    	} else {
    		highlight.setUserBookId(book.getUserBook().getUserBookId());
    	}
    	
    	DBOperation preOp;
    	DBOperation postOp;
    	// A highlight with no server id but a pending id is a create. Every other case is treated
    	// as an update.
    	if (highlight.getHighlightId() == 0 && highlight.getPendingId() != 0) {
    		preOp = DBOperation.MarkForCreation;
    		postOp = DBOperation.MarkCreateCompleted;
    	} 
    	else {
    		preOp = DBOperation.MarkForUpdate;
    		postOp = DBOperation.MarkUpdateCompleted;
    	}

    	// The local row is marked before the network call, so an offline or failed save still
    	// leaves the mark for a later sync.
    	performHighlightDatabaseOperation(highlight, preOp);
    	if (!isOffline()) {
    		PearsonWebService webService = application.getWebService();
    		Highlight savedHighlight = webService.saveHighlight(book.getUserBook(), highlight);
    		if (savedHighlight != null) {
    			// The server id is copied onto the local highlight before the completion step. The
    			// caller then gets the server's object. If the server returns null, the input
    			// highlight is returned with only the pre-step applied.
    			highlight.setHighlightId(savedHighlight.getHighlightId());
    			performHighlightDatabaseOperation(highlight, postOp);
    			highlight = savedHighlight;
    		}
    	} 
    	else {
    		// When offline this returns null, although the local mark was already written.
    		return null;
    	}
    	
    	return highlight;
    }
    
    public void saveHighlights(List<Highlight> hList, long bookId, int bookEditionId, int courseId) {
        if (null == hList) {
            return;
        }
        
        Log.d("Pearson DataStore", "saving highlights in the database");
        // A null list is a no-op. An empty list commits an empty transaction.
        userDatabase.beginTransaction();
        try {
            for (Highlight h : hList) {
            	// Deleting first and then inserting makes each save an upsert, keyed on book,
            	// edition, highlight id, course and pending id.
            	String whereClause = "bookid=? AND bookeditionid=? AND highlightid=? AND coursid=? AND pendingid=?";
            	String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId), 
            			Long.toString(h.getHighlightId()), Integer.toString(courseId),
            			Long.toString(h.getPendingId())};
            	userDatabase.delete("highlight", whereClause, whereArgs);
                
                ContentValues values = new ContentValues();
                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);               
                values.put("userbookid", Long.valueOf(h.getUserBookId()));
                values.put("pageorder", h.getPageOrder());
                values.put("highlightid", h.getHighlightId());
                values.put("sharedacrosscourses", h.getShareAcrossCourses());
                values.put("xcoord", h.getX());
                values.put("ycoord", h.getY());
                values.put("width", h.getWidth());
                values.put("height", h.getHeight());
                values.put("colorname", h.getColorName());
                values.put("colorcode", h.getColorCode());
                values.put("roletypeid", h.getRoleTypeId());
                values.put("pageid", h.getPageId());
                values.put("pagenumber", h.getPageNumber());
                values.put("lastmodifieddate", h.getLastModifiedDate());
                values.put("pendingid", h.getPendingId());
                // Rows written here start at pendingstate 0, which passes the pendingstate<4
                // filter used when reading.
                values.put("pendingstate", 0); 
                values.put("courseuserid", h.getCourseUserId());
                values.put("coursid", courseId);
                
                userDatabase.insert("highlight", null, values);
            }
            userDatabase.setTransactionSuccessful();
        } 
        finally {
            userDatabase.endTransaction();
        }
    }
        
    public boolean deleteHighlight(UserBook userBook, Highlight highlight) {
    	
    	// Without a server id there is nothing to delete on the server.
    	if (highlight.getHighlightId() == 0) {
    		if (highlight.getPendingId() == 0) Log.wtf("Pearson DataStore", "have a highlight with higlight id and pending id both = 0");
    		// no server id yet, so remove the highlight locally only
    		removeHighlight(highlight);
    	} else {
    		// mark it for removal first; delete the row once the server confirms
    		markHighlightForRemoval(highlight);
    		// When offline, or when the server does not confirm, the row stays marked for removal.
    		if (!isOffline()) {
    			PearsonWebService webService = application.getWebService();
    			boolean isDeleted = webService.deleteHighlight(userBook, highlight);
    			if (isDeleted) {
    				// Highlight was removed from server
    				removeHighlight(highlight);
    			}
    		}
    	}
    	
    	// Always true, whatever happened locally or on the server.
    	return true;
    }
    
    protected void removeHighlight(Highlight h) {
    	Log.d("Pearson DataStore", "removing highlight from database");
    	int rowsDeleted = performHighlightDatabaseOperation(h, DBOperation.Delete);
    	if (rowsDeleted > 0) {
    		Log.d("Pearson DataStore", "Highlight removed from database");
    	}
    	else {
    		Log.d("Pearson DataStore", "Error: Highlight was not removed from database");
    	}
    }
    
    protected void markHighlightForRemoval(Highlight h) {
    	Log.d("Pearson DataStore", "marking highlight for removal from database");
    	performHighlightDatabaseOperation(h, DBOperation.MarkForDeletion);
    }
    
    ///////////////////
    // Synchronization //
    ///////////////////
    public void syncPersonalizations(UserBook activeUserBook) {
        // Offline nothing is synced, including the offline-chapter part below.
        if (isOffline()) {
            return;
        }
        
    	// The session id is loaded before the highlight, note and bookmark syncs, which run in
    	// that order.
    	loadLocalSessionId(activeUserBook);
    	syncHighlights(activeUserBook);
    	syncNotes(activeUserBook);
    	syncBookmarks(activeUserBook);
    	
    	// load personalizations for off-line chapters
    	long activeBookId = activeUserBook.getBook().getBookId();
    	int activeBookEditionId = activeUserBook.getBook().getBookEditionId();
    
        String[] columns = {"_id"};
        String[] args = {Long.toString(activeBookId), Integer.toString(activeBookEditionId)};
        Cursor c = userDatabase.query("userbook", columns, "bookid=? AND bookeditionid=?", args, null, null, null);
        // Only the first userbook row for this book and edition is used.
        if (c.moveToFirst()) {        	
        	int userBookId = this.getInt(c, "_id");
        	if (userBookId != 0) {
        		ActiveBook book = this.getActiveBook(userBookId);
        		if (book != null) {
        			loadLocalSessionId(book.getUserBook());
        			Course course = loadCourse(activeBookId, activeBookEditionId);
                    if (course != null) {
                    	int activeCourseId = course.getCourseId();
                    	book.getActiveCourse().setCourseId(activeCourseId);
                    	book.getActiveCourse().setCourseUserId(course.getCourseUserId());
                        Map<Integer, DataStore.OfflineStatus> offlineStatusMap = 
                        		this.getChaptersAvailableOffline(activeBookId, activeBookEditionId, userBookId);
                        // The cursor is closed here because this path returns before the close at
                        // the end.
                        if (offlineStatusMap == null || offlineStatusMap.isEmpty()) {
                        	// no chapters available offline
                        	c.close();
                        	return;
                        }

                        PearsonWebService webService = application.getWebService();
                        if (webService != null) {
                            Note.NoteList bookNotes = webService.fetchNotesReport(book);
                            this.saveNotesReport(bookNotes, activeBookId, activeBookEditionId, activeCourseId);
                            
                            this.saveBookmarks(webService.fetchBookmarks(book), activeBookId, activeBookEditionId, activeCourseId);
                            
                            // Each chapter in the offline map costs two web calls, one for notes
                            // and one for highlights. Only non-empty results are saved.
                            for (Map.Entry<Integer, OfflineStatus> entry : offlineStatusMap.entrySet()) {
                            	int chapterId = entry.getKey();
                            	Note.NoteList notes = webService.searchNotesByChapterId(book.getUserBook(), chapterId, activeCourseId);
                            	if (notes != null && notes.hasNotes()) {
                            		this.saveNotes(notes, activeBookId, activeBookEditionId, activeCourseId);
                            	}
                            	Highlight.HighlightList highlights = webService.getHighlightsByChapterId(activeUserBook, chapterId, activeCourseId);
                            	if (highlights != null && highlights.hasHighlights()) {
                            		this.saveHighlights(highlights.highlights, activeBookId, activeBookEditionId, activeCourseId);
                            	}
                            }
                        }
                    }
        		}
        	}
        }
        c.close();
    }
        
    protected void syncHighlights(UserBook userBook) {
    	syncHighlights(userBook, 1);
    	syncHighlights(userBook, 3);
    	syncHighlights(userBook, 4);
    }
}
