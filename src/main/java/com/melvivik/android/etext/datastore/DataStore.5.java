package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This is the singleton class which is responsible for data operations
 *
 */

@Singleton
public class DataStore {
    /** Private member variables **/
	private PearsonApplication application;                // Reference to the PearsonApplication
	private SQLiteDatabase userDatabase;                   // Database to store user information
	
	
	/**
	 * Carries the outcome of a document fetch back from the background task, as a drawable and a
	 * path.
	 */
	private static class DocumentFetchResult {
	    public BitmapDrawable drawable;
	    
	    public String path;
	}
	
	
	/**
	 * The pendingstate values these operations use are 0 for synced, 1 for awaiting creation, 3
	 * for awaiting update and 4 for awaiting deletion. syncHighlights switches on these same
	 * numbers, so the two must change together.
	 */
	protected enum DBOperation {
	    
	    /** This DB operation should set the "pendingstate" column to 4 **/
	    MarkForDeletion,
	    
	    /** This DB operation should remove the entry from the DB **/
	    Delete,
	    
	    /** This DB operation should add the entry to the DB and set the "pendingstate" column to 1 **/
	    MarkForCreation,
	    
	    /** This DB operation should add the entry to the DB and set the "pendingstate" to 0 and "pendingid" to 0 **/ 
	    MarkCreateCompleted,
	    
	    /** This DB operation should update the entry's fields and set the "pendingstate" to 3 **/
	    MarkForUpdate,
	    
	    /** This DB operation should set the "pendingid" to 0 and "pendingstate" to 0 **/
	    MarkUpdateCompleted
	}
	
	
	/**
	 * Pushes this book's highlights that are in one pending state to the server. Only 1, 3 and 4
	 * do anything; any other value loops without effect. A failed call leaves the row in its
	 * pending state, so a later sync retries it. This does nothing while offline or when no web
	 * service exists.
	 */
	protected void syncHighlights(UserBook userBook, int pendingState) {
	    PearsonWebService webServicer = application.getWebService();
	    
	    if(isOffline() || webServicer == null) {
	        // No op
	        return;
	    }
	    
	    long bookId = userBook.getBook().getBookId();
	    int bookEditionId = userBook.getBook().getBookEditionId();
	    
	    // The arguments fill the three placeholders in order: book id, edition id, pending state.
	    List<Highlight> highlights = getHighlights(null, "bookid=? AND bookeditionid=? AND pendingstate=?", new String[] {Long.toString(bookId),
                                                                                                                        Integer.toString(bookEditionId),
                                                                                                                        Integer.toString(pendingState)});
	    
	    // A null result means there is nothing to sync for this state.
	    if(highlights == null) {
	        return;
	    }
	    
	    Highlight returnedHighlight;
	    
	    for(Highlight highlight : highlights) {
	        switch(pendingState) {
    	        case 1:
    	            // Save highlight
    	            returnedHighlight = webServicer.saveHighlight(userBook, highlight);
    	            if(returnedHighlight != null) {
    	                // The server id must be set before MarkCreateCompleted. pendingId is still
    	                // nonzero here, so the local pending row is found by pendingid and
    	                // deleted, and the new row is inserted with this highlightid and pendingid
    	                // 0.
    	                highlight.setHighlightId(returnedHighlight.getHighlightId());
    	                performHighlightDatabaseOperation(highlight, DBOperation.MarkCreateCompleted);
    	            }
    	            break;
    	        case 3:
    	            // Update highlight
    	            returnedHighlight = webServicer.saveHighlight(userBook, highlight);
    	            if(returnedHighlight != null) {
    	                performHighlightDatabaseOperation(highlight, DBOperation.MarkUpdateCompleted);
    	            }
    	            break;
    	        case 4:
    	            // Delete highlight
    	            if(webServicer.deleteHighlight(userBook, highlight)) {
    	                // The local row is removed only after the server confirms the delete, so
    	                // an unconfirmed delete stays marked 4.
    	                removeHighlight(highlight);
    	            }
    	            break;
	        }
	    }
	}

	
	/**
	 * Database operation to handle create, delete, and update for highlights
	 * @param highlight
	 * @param operation
	 * @return
	 */
	protected int performHighlightDatabaseOperation(Highlight highlight, DBOperation operation) {
	    return performHighlightDatabaseOperation(userDatabase, highlight, operation);
	}
	
	/**
	 * Returns the number of rows changed, or 0 or 1 for the create operations.
	 */
	protected int performHighlightDatabaseOperation(SQLiteDatabase database, Highlight highlight, DBOperation operation) {
	    long bookId = highlight.getBookId();
	    int bookEditionId = highlight.getBookEditionId();
	    long highlightId = highlight.getHighlightId();
        int courseId = highlight.getCourseId();
	    long pendingId = highlight.getPendingId();
	    
	    int recordsAffected = 0;
	    
	    // Rows are matched by pendingid while it is nonzero, and by highlightid once it is 0. For
	    // example, pendingId 0 and highlightId 57 give "bookid=? AND bookeditionid=? AND
	    // highlightid=? AND coursid=?" with args {bookId, edition, "57", courseId}. The clause is
	    // built from the highlight's values on entry, so a changed highlightId does not change
	    // which row is matched.
	    String whereClause = "bookid=? AND bookeditionid=? AND " + (pendingId == 0 ? "highlightid" : "pendingid") + "=? AND " + "coursid" + "=?";
	    String[] whereArgs = new String[] {Long.toString(bookId),
	                                       Integer.toString(bookEditionId),
	                                       (pendingId == 0 ? Long.toString(highlightId) : Long.toString(pendingId)),   
                                           Integer.toString(courseId)};
	    
	    ContentValues values = new ContentValues();
	    
	    switch(operation) {
	        case MarkForDeletion:
	            values.put("pendingstate", 4);
	            recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	        case Delete:
	            recordsAffected = database.delete("highlight", whereClause, whereArgs);
                break;
	        case MarkForCreation:
	            // The delete and the insert share one transaction so they commit together.
	            // Deleting first makes a repeat call replace the row instead of duplicating it.
	            database.beginTransaction();
	            // First delete any matching highlight that might already exist
	            database.delete("highlight", whereClause, whereArgs);
	            // Next, save the highlight
	            values.put("bookid", bookId);
	            values.put("bookeditionid", bookEditionId);
	            values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses", highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());               
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate", highlight.getLastModifiedDate());
                values.put("pendingid", highlight.getPendingId());
                values.put("pendingstate", 1);
                values.put("courseuserid", highlight.getCourseUserId());
                values.put("coursid", courseId);
                // insert returns -1 on failure, which is mapped to 0 rows affected, otherwise 1.
                recordsAffected = (database.insert("highlight", null, values) < 0 ? 0 : 1);
	            database.setTransactionSuccessful();
	            database.endTransaction();
	            break;
	        case MarkCreateCompleted:
	            database.beginTransaction();
	            // First delete any matching highlight that might already exist
	            database.delete("highlight", whereClause, whereArgs);
	            // Next, save the highlight
                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses", highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());             
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate", highlight.getLastModifiedDate());
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                values.put("courseuserid", highlight.getCourseUserId());
                values.put("coursid", courseId);
                recordsAffected = (database.insert("highlight", null, values) < 0 ? 0 : 1);
	            database.setTransactionSuccessful();
	            database.endTransaction();
	            break;
	        // Identity columns and pendingid are left alone, so the row must already exist. If
	        // nothing matches, the result is 0.
	        case MarkForUpdate:
	            values.put("pageorder", highlight.getPageOrder());
	            values.put("sharedacrosscourses", highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());             
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate", highlight.getLastModifiedDate());
                values.put("pendingstate", 3);
                recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	        case MarkUpdateCompleted:
	            values.put("pendingid", 0);
	            values.put("pendingstate", 0);
	            recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	    }
	    
	    return recordsAffected;
	}
	
	/**
	 * Replaces each TOC and glossary basket row by deleting the matching row and then inserting a
	 * new one. When activeBook is given, its active course overrides the courseId argument.
	 */
	private void saveBasket(ActiveBook activeBook, UserBook userBook, Basket.BasketCollection basketCollection, int courseId) {
        if (basketCollection == null || basketCollection.getBaskets() == null) {
            return;
        }
        
        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();
        
        List<Basket> baskets = basketCollection.getBaskets();
        
        for(Basket basket : baskets) {
            // Only TOC (1) and glossary (2) baskets are stored
            if (basket.getType() != 1 && basket.getType() != 2) {
                continue;
            }
            int courseIdToSet;
            if(activeBook != null) {
                // The active book's course wins over the courseId parameter.
                courseIdToSet = activeBook.getActiveCourse().getCourseId();
            }
            else {
                courseIdToSet = courseId;
            }
            // Get rid of existing records
            String[] whereArgs = new String[] {"" + bookId, "" + bookEditionId, "" + basket.getId(), "" + basket.getLanguage(), "" + courseIdToSet};
            userDatabase.delete("basket", "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?", whereArgs);
            
            ContentValues values = new ContentValues();
            values.put("bookid", bookId);
            values.put("bookeditionid", bookEditionId);
            values.put("basketid", basket.getId());
            values.put("custom", basket.getCustom());
            values.put("ipad", basket.getIpad());
            values.put("language", basket.getLanguage());
            values.put("courseid", courseIdToSet);
            values.put("name", basket.getName());
            
            if (activeBook != null) {
                // The TOC last-modified value is stored as text, or as an empty string when there
                // is no active book.
                values.put("lmdt", Long.toString(activeBook.getTocLmdt()));
            }
            else {
                values.put("lmdt", "");
            }
            
            values.put("pageorder", basket.getOrder());
            values.put("roletypeid", basket.getRoleTypeId());
            values.put("type", basket.getType());
            values.put("s", basket.getBlahs());
            values.put("w", basket.getBlahw());
            values.put("a", basket.getBlaha());
            
            userDatabase.insert("basket", null, values);
        }
	}
	
	/**
	 * Replaces all stored entries of the single TOC or glossary basket in the collection for this
	 * book, language and course.
	 */
	private void saveBasketEntries(long bookId, int bookEditionId, Basket.BasketCollection basketCollection, int courseId) {
	    // Exactly one basket is expected; any other count returns without writing anything.
	    if(basketCollection == null || basketCollection.getBaskets() == null || basketCollection.getBaskets().size() != 1) {
	        // Should only be one basket
	        return;
	    }
	    
	    Basket basket = basketCollection.getBaskets().get(0);
	    if(basket == null || basket.getEntries() == null || 
	            (basket.getType() != 1 && basket.getType() != 2)) {
	        // TOC / Glossary basket was not fetched
	        Log.e("Pearson DataStore", "Unable to save basket entries, TOC / Glossary basket was not fetched.");
	        return;
	    }
	    
        // Get rid of previous basket entries
        String[] whereArgs = {"" + bookId, "" + bookEditionId, "" + basket.getId(), "" + basket.getLanguage(), "" + courseId};
        userDatabase.delete("basketentry", "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?", whereArgs);
        
        // All inserts, including the recursive children, go into one transaction.
        userDatabase.beginTransaction();
        // Save basket entries, recursively using saveBasketEntry method
        int index = 0;
        for(BasketEntry basketEntry : basket.getEntries()) {
            // Top-level entries get parent 0, and loadBaskets treats parent 0 as "top level".
            // childIndex is the position among siblings, which sortBasketEntries uses to restore
            // order.
            saveBasketEntry(bookId, bookEditionId, basket.getId(), 0, basketEntry, index, basket.getLanguage(), courseId);
            index++;
        }
        userDatabase.setTransactionSuccessful();
        userDatabase.endTransaction();
	}
	
	/**
	 * Inserts one entry, then its children depth-first, each child getting this entry's id as its
	 * parent and its list position as childIndex. The caller's transaction covers every row
	 * written here.
	 */
	private void saveBasketEntry(long bookId, int bookEditionId, long basketId, int parentBasketEntryId, BasketEntry basketEntry, int childIndex, String language, int courseId) {
	    ContentValues values = new ContentValues();
	    values.put("bookid", bookId);
	    values.put("bookeditionid", bookEditionId);
	    values.put("basketentryid", basketEntry.getId());
	    values.put("basketid", basketId);
	    values.put("parentbasketentryid", parentBasketEntryId);
	    values.put("childindex", childIndex);
	    values.put("guid", basketEntry.getGuid());
	    values.put("ipad", basketEntry.getIpad());
	    values.put("level", basketEntry.getLevel());
	    values.put("name", basketEntry.getName());
	    values.put("roletypeid", basketEntry.getRoleTypeId());
	    values.put("type", basketEntry.getType());
        values.put("courseid", courseId);
	    
	    // printedpagenumber is only written when a link exists. loadBaskets always rebuilds a Link
	    // of type 5 from this column, even when it is empty.
	    if (basketEntry.getLink() != null) {
            values.put("printedpagenumber", basketEntry.getLink().getValue());
        }
	    values.put("language", language);
	    
	    userDatabase.insert("basketentry", null, values);
	    
	    // Recursive call to save children (if there are children)
	    if(basketEntry.getChildren() != null) {
	        for(int index = 0; index < basketEntry.getChildren().size(); index++) {
	            BasketEntry child = basketEntry.getChildren().get(index);
	            saveBasketEntry(bookId, bookEditionId, basketId, basketEntry.getId(), child, index, language, courseId);
	        }
	    }
	}
	
	/**
	 * Returns null when no basket row matches at all. A basketId of 0 means "all baskets", and a
	 * null or empty language means "any language". With basketId 0 only the TOC basket (type 1) is
	 * kept, plus the glossary basket (type 2) when online. A basket with no entry rows is left
	 * out, so the collection can be non-null but empty.
	 */
	private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId, String language, long basketId, int courseId) {
	    Basket.BasketCollection fullBasketCollection = null;
	    
	    String whereClause = "bookid = ? AND bookeditionid = ?";
        // If a language is given then filter by language
	    ArrayList<String> whereArgs = new ArrayList<String>();
        whereArgs.add("" + bookId);
        whereArgs.add("" + bookEditionId);
	    if (!TextUtils.isEmpty(language)) {
            whereClause += " AND language = ?";
            whereArgs.add("" + language);
        }
	   
	    // And filter all basket queries by course ID
	    whereClause += " AND courseid = ?";
	    whereArgs.add("" + courseId);
	    // If we need to fetch a specific basket then add that to our where args
	    if(basketId != 0) {
            whereClause += " AND basketid = ?";
            whereArgs.add("" + basketId);
        }
	    String[] whereArgsArray = new String[whereArgs.size()];
	    for (int index = 0; index < whereArgs.size(); index++) {
	        whereArgsArray[index] = whereArgs.get(index);
	    }
	    // Fetch basket(s)
	    Cursor basketCursor = userDatabase.query("basket", null, whereClause, whereArgsArray, null, null, null);
	    if(basketCursor.moveToFirst()) {
	        fullBasketCollection = new Basket.BasketCollection();
	        fullBasketCollection.setBaskets(new ArrayList<Basket>());
	        
	        do {
                Basket basket = new Basket();
                basket.setEntries(new ArrayList<BasketEntry>());
                // Id and type are read before the filter below, which needs both.
                basket.setId(basketCursor.getLong(basketCursor.getColumnIndex("basketid")));
                basket.setType(basketCursor.getInt(basketCursor.getColumnIndex("type")));
                // Either the requested basket, or the TOC basket and (when online) the glossary basket
	            if((basketId != 0 && basket.getId() == basketId)
	                    || (basketId == 0 && (basket.getType() == 1 || (basket.getType() == 2 && !isOffline())))) {
	                basket.setCustom(basketCursor.getString(basketCursor.getColumnIndex("custom")));
	                basket.setIpad(basketCursor.getString(basketCursor.getColumnIndex("ipad")));
	                basket.setLanguage(basketCursor.getString(basketCursor.getColumnIndex("language")));
	                basket.setName(basketCursor.getString(basketCursor.getColumnIndex("name")));
	                basket.setOrder(basketCursor.getInt(basketCursor.getColumnIndex("pageorder")));
	                basket.setRoleTypeId(basketCursor.getInt(basketCursor.getColumnIndex("roletypeid")));

	                String curWhereClause = whereClause;
	                String[] curWhereArgs = whereArgsArray;
                    // With a specific basketId, the clause already filters on it. Otherwise the
                    // current basket's id is appended as one extra argument.
                    if(basketId == 0) {
                        curWhereClause += " AND basketid=?";
                        
                        // Append basket ID to where args
                        curWhereArgs = new String[whereArgsArray.length + 1];
                        for (int index = 0; index < whereArgsArray.length; index++) {
                            curWhereArgs[index] = whereArgsArray[index];
                        }
                        curWhereArgs[curWhereArgs.length - 1] = Long.toString(basket.getId());
                        
                    }
                    
                    // Load the entries of this basket
                    Cursor entryCursor = userDatabase.query("basketentry", null, curWhereClause, curWhereArgs, null, null, null);
                    if(entryCursor.moveToFirst()) {
                        // Keyed by entry id, so a repeated id within one basket keeps only the
                        // last row read.
                        HashMap<Integer, BasketEntry> entriesMap = new HashMap<Integer, BasketEntry>();
                        do {
                            BasketEntry entry = new BasketEntry();
                            entry.setId(entryCursor.getInt(entryCursor.getColumnIndex("basketentryid")));
                            entry.setParentBasketId(entryCursor.getLong(entryCursor.getColumnIndex("basketid")));
                            entry.setParentBasketEntryId(entryCursor.getInt(entryCursor.getColumnIndex("parentbasketentryid")));
                            // childIndex is kept so sortBasketEntries can order siblings.
                            entry.setChildIndex(entryCursor.getInt(entryCursor.getColumnIndex("childindex")));
                            entry.setGuid(entryCursor.getString(entryCursor.getColumnIndex("guid")));
                            entry.setIpad(entryCursor.getString(entryCursor.getColumnIndex("ipad")));
                            entry.setLevel(entryCursor.getInt(entryCursor.getColumnIndex("level")));
                            entry.setName(entryCursor.getString(entryCursor.getColumnIndex("name")));
                            entry.setRoleTypeId(entryCursor.getInt(entryCursor.getColumnIndex("roletypeid")));
                            entry.setType(entryCursor.getInt(entryCursor.getColumnIndex("type")));
                            BasketEntry.Link link = new BasketEntry.Link();
                            link.setType(5);
                            link.setValue(entryCursor.getString(entryCursor.getColumnIndex("printedpagenumber")));
                            entry.setLink(link);
                            entriesMap.put(entry.getId(), entry);
                        } while(entryCursor.moveToNext());
                        
                        // Use map to do all the heavy lifting of setting child and parent
                        // in a somewhat tidy manner
                        for(BasketEntry entry : entriesMap.values()) {
                            if (entry.getParentBasketEntryId() == 0) {
                                // This must be top level node
                                basket.getEntries().add(entry);
                            }
                            else if(entry.getParentBasketEntryId() != 0) {
                                // Add a child node
                                BasketEntry parentEntry = entriesMap.get(entry.getParentBasketEntryId());
                                // An entry whose parent id is not among the loaded rows is dropped
                                // from the tree.
                                if(parentEntry != null) {
                                    if(parentEntry.getChildren() == null) {
                                        parentEntry.setChildren(new ArrayList<BasketEntry>());
                                    }
                                    parentEntry.getChildren().add(entry);
                                }
                            }
                            else {
                                Log.e("Pearson DataStore", "BasketEntry had no parent....wait what??");
                            }
                        }
                        
                        // HashMap iteration order is arbitrary, so sibling order is restored here
                        // from childIndex.
                        sortBasketEntries(basket.getEntries());
                        
                        // A basket is added only when it has at least one entry row.
                        fullBasketCollection.getBaskets().add(basket);
                    }
                    entryCursor.close();
	            }
	        } while(basketCursor.moveToNext());
	    }
	    basketCursor.close();
	    return fullBasketCollection;
	}
	
	/**
     * Recursively sorts nested basket entries. Children have childIndex's that
     * correspond to their position in the list of all of the parent's children.
     * Since the order of the rows coming from the database is not guaranteed,
     * the sorting is done here.
     * @param entries the list of entries to sort
     */
    private void sortBasketEntries(List<BasketEntry> entries) {
        // Sorts siblings by ascending childIndex, then recurses into each child list.
        Collections.sort(entries, (lhs, rhs) -> {
            if (lhs.getChildIndex() < rhs.getChildIndex()) {
                return -1;
            } else if (lhs.getChildIndex() > rhs.getChildIndex()) {
                return 1;
            } else {
                return 0;
            }
        });

        for(BasketEntry entry : entries) {
            if(entry.getChildren() != null) {
                sortBasketEntries(entry.getChildren());
            }
        }
    }
    
    
    /***** SEARCH METHODS *****/
    
    public void getSearchTextResults(String searchText, SearchControllerFragment.SearchTextResultCallback callback) {
        // With a null search text or callback, the callback is never invoked.
        if (searchText == null || callback == null) {
            return;
        }

        SearchTextResult.SearchTextResultList searchResultList = null;
        // The search term is matched case-insensitively against the history. A hit is moved to the
        // front and then read back from index 0. On a hit the callback runs synchronously;
        // otherwise it runs when the background fetch finishes.
        final List<SearchTextResult.SearchTextResultList> searchTextResultHistory = application.getCurrentBook().getSearchTextHistory();
        for (int i = 0; i < searchTextResultHistory.size(); i++) {
            if (searchTextResultHistory.get(i).getSearchTerm().equalsIgnoreCase(searchText)) {
                application.getCurrentBook().moveSearchTextResultToFront(i);
                searchResultList = application.getCurrentBook().getSearchTextHistory().get(0);
                break;
            }
        }
        if (searchResultList == null) {
            // Make request to server
            FetchSearchTextResultsProcess searchProcess = new FetchSearchTextResultsProcess(callback, searchText);
            searchProcess.execute();
        }
        else {
            callback.searchCompleted(searchResultList);
        }
    }
    
    /**
     * Cleans up (deletes) protected asset data that is stored at startup
     */
    public void cleanUpProtectedAssets() {
    	// getDir creates the directory if it is missing. Only direct children are deleted, and a
    	// failure is logged rather than thrown.
    	File protectedAssetDirectory = application.getDir("protected_assets", Context.MODE_PRIVATE);
    	
    
        File[] files;
        // listFiles returns null if the directory cannot be read, and then nothing is deleted.
        if((files = protectedAssetDirectory.listFiles()) != null) {
        	for(File file : files) {
        		if(!file.delete()) {
        			Log.d("Pearson DataStore", "Clean up: could not delete file " + file.getName());
        		}
        		else {
        			Log.d("Pearson DataStore", "Clean up: deleted file " + file.getName());
        		}
        	}
        }
    }
    
    /**
     * downloads a document  - e.g. image or video - from a given document URL
     * @param url The document URL to be downloaded
     * @param callback Notified when the download completes
     * @return AsyncTask - if it is necessary to hold on the object for canceling purposes  
     */
    public AsyncTask<String, Void, DocumentFetchResult> downloadDocumentAtUrl(String url, DocumentDownloadCompletion callback) {
        // The task is returned so the caller can cancel it.
        AsyncTask<String, Void, DocumentFetchResult> fetchDocument = new FetchDocumentProcess(callback, false);
        
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool is used
        // to let downloads run in parallel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            fetchDocument.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        else {
            fetchDocument.execute(url);
        }
        
        return fetchDocument;
    }
    
    /**
     * downloads a Protected Asset document  - e.g. image or video - from a given document URL
     * @param url The document URL to be downloaded
     * @param callback Notified when the download completes
     * @return AsyncTask - if it is necessary to hold on the object for canceling purposes  
     */
    public AsyncTask<String, Void, DocumentFetchResult> downloadProtectedAssetAtUrl(String url, DocumentDownloadCompletion callback) {
        AsyncTask<String, Void, DocumentFetchResult> fetchDocument = new FetchDocumentProcess(callback, true);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            fetchDocument.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "");
        }
        else {
            fetchDocument.execute(url, "");
        }
        
        return fetchDocument;
    }
    
    
    public void checkBookAvailability(long bookId, BookMoreInfoCallback moreInfo) {
        // Runs on the thread pool from Honeycomb on, so it does not wait behind serial tasks.
        CheckBookAvailablityTask task = new CheckBookAvailablityTask(bookId, moreInfo);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        else {
            task.execute((Void[]) null);
        }
    }
    
    
    public void getBookInfo(long bookId, int bookEditionId, BookMoreInfoCallback infoCallback) {
        // This uses plain execute(), so from Honeycomb on it queues behind other tasks started the
        // same way.
        new FetchBookInfo(bookId, bookEditionId, infoCallback).execute();
    }

}
