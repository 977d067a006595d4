/*
 * Loads the signed-in user's bookshelf rows from the user database and, after a server fetch,
 * reconciles the userbook table with the server list. saveObject runs in one transaction: it
 * inserts unknown books, updates known ones, and purges a book's cached content when its
 * last-modified date changed. Afterwards it deletes rows the server no longer lists. Titles are
 * collected into three lists along the way, and the role id of the last book is stored. The lists
 * are only ever appended to, so they keep growing across saves made by the same loader instance.
 */
package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonUrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bookshelf cursor loader.
 * This class extends the Android SDK CursorLoader. It can query bookshelf cursors as well
 * as save the bookshelf fetched from the server into the user database.
 * 
 * @see android.content.CursorLoader
 *
 */
public class BookshelfLoader extends DSCursorLoader {
	
	/**
	 * When false, getCursor hides rows whose subscriptionstatus is 2; it defaults to true when
	 * there are no args or the key is absent.
	 */
	private boolean showExpiredBooks;

	/**
	 * Titles of rows deleted because the server list no longer contained their id; read back from
	 * the table just before deletion.
	 */
	private List<String> removedBookTitles;
	
	/**
	 * Titles of existing books whose stored lastmodifieddate differed from the server's, so their
	 * cached content was purged.
	 */
	private List<String> republishedBookTitles;
	
	/**
	 * Titles of books inserted while the table already held rows; these are the raw server titles,
	 * not the markup-stripped ones stored in the table.
	 */
	private List<String> newBookTitles;
	
	//saving the role id. 
	private int roleId;
	
	
	/**
	 * Sets the result class and request name the base loader uses; args may be null.
	 */
	public BookshelfLoader(PearsonApplication app, Bundle args) {
		super(app, args);
		this.klass = UserBook.UserBookList.class;
		this.url = "getbookshelf";
		
		// A null bundle behaves like a bundle without the key: expired books are shown.
		if (args == null) { this.showExpiredBooks = true; }
		
		else this.showExpiredBooks = args.getBoolean("showExpiredBooks", true);
		
		removedBookTitles = new ArrayList<String>();
		republishedBookTitles = new ArrayList<String>();
		newBookTitles = new ArrayList<String>();
	}
	
	@Override
	protected SQLiteDatabase getDatabase() {
		return this.dataStore.getUserDatabase();
	}
	
	@Override
	protected XmlDerivedObject performWebService() {
		Log.d("DSLoader", "Bookshelf called from  performWebService");
		return webService.fetchBookshelf();
	}
	
	@Override
	protected Cursor getCursor() {
		String[] colns = new String[] {"_id", "bookid", "bookeditionid", "bookeditionnumber", 
									   "title", "authorshort", "authorlong", 
									   "lastaccessedcourseid", "subscriptionstatus", "subscriptionurl",
									   "isdownloadable", "globalbookid", "thumbnailpath", "statusid",
									   "bookserverurl", "expirationdate","isAssetsDownloadable"};
		String sort_order = "title COLLATE NOCASE";
		
		// NOCASE ordering puts "apple" before "Banana"; the status filter passes 2 as the string
		// "2" because selection args are strings, and the base getCursor returns null when no row
		// matches.
		if (showExpiredBooks) return getCursor("userbook", colns, null, null, sort_order);
		else return getCursor("userbook", colns, "subscriptionstatus != ?", new String[] { Integer.toString(2) }, sort_order);
	}
	
	@Override
	protected void saveObject(XmlDerivedObject result) {
		Log.d("DSLoader", "saving bookshelf in the database");
		final SQLiteDatabase db = getDatabase();
		List<UserBook> items = null;
		if (result != null) items = ((UserBook.UserBookList) result).getUserBooks();
		// A null result or null list becomes an empty list, and every stored row then counts as
		// removed in the second pass.
		if (items == null) items = new ArrayList<UserBook>();
		
		// The emptiness check and all writes share one transaction; endTransaction in the finally
		// block rolls everything back unless setTransactionSuccessful was reached.
		db.beginTransaction();
		//an empty table means this is the first load, so no titles are reported as new
		Cursor temp = db.query("userbook", new String[] {"_id"}, null, null, null, null, null);
		// True only when userbook had no rows before this save, as on a first load.
		boolean isEmpty = true;
		if (temp.moveToFirst()) {
			isEmpty = false;
		}
		temp.close();
		
		
		try {
			// saved holds every server id so the later pass can find stale rows; serverAdded holds
			// ids inserted into a non-empty table; localRemoved holds stored ids missing from
			// saved.
			Set<Integer> saved = new HashSet<Integer>();
			Set<Integer> serverAdded = new HashSet<Integer>();
			Set<Integer> localRemoved = new HashSet<Integer>();
			final String[] keys = { "_id", "bookeditionid", "lastaccessedcourseid", "lastmodifieddate" };
			
			for (final UserBook item: items) {
				// Overwritten on each item, so after the loop roleId and the URL helper's role id
				// hold the last book's role type.
				roleId = item.getRoleTypeId();
				PearsonUrl.setRoleId(item.getRoleTypeId());
				saved.add(item.getUserBookId());
				final String idWhere = item.getUserBookId() + "";
				final String[] idArgs = { idWhere };
				final Cursor cur = db.query("userbook", keys, "_id = ?", idArgs, null, null, null);
				final ContentValues cv = new ContentValues();
				cv.put("bookid", item.getBook().getBookId());
				cv.put("bookeditionnumber", item.getBook().getBookEditionNumber());
				cv.put("globalbookid", item.getBook().getGlobalBookId());
				cv.put("version", item.getBook().getVersion());
				cv.put("thumbnailpath", item.getBook().getThumbnailArtRelativeURL());
				// Html.fromHtml strips markup and decodes entities, so a title "A &amp; B" is
				// stored as "A & B".
				cv.put("title", Html.fromHtml(item.getBook().getTitle()).toString());
				cv.put("authorshort", item.getAuthorsString());
				cv.put("authorlong", item.getFullAuthorsString());
				cv.put("numberofpages", item.getBook().getNumberOfPages());
				cv.put("coverarturl", item.getBook().getCoverArtRelativeURL());
				cv.put("subscriptionstatus", item.getSubscriptionStatus());
				cv.put("subscriptionurl", item.getSubscriptionUrl());
				cv.put("expirationdate", item.getExpirationdate());
				cv.put("isAssetsDownloadable", item.isAssetsDownloadable());
				cv.put("isexpiringwithinwarningperiod", item.isExpiringWithinWarningPeriod());
				cv.put("isdownloadable", item.isDownloadable());
				cv.put("numdownloadablechapters", item.getNoOfDownloadbleChapters());
				cv.put("lastmodifieddate", item.getBook().getLastModifiedDate());
				cv.put("statusid", item.getBook().getStatusId());
				cv.put("roletypeid", item.getRoleTypeId());
				cv.put("bookserverurl", item.getBookServerUrl());
				//saving the server new added date & scenario citeria data
				cv.put("userbooklastmodifieddate", item.getUserBookLastModifiedDate());
				cv.put("userbookscenariolastmodifieddate", item.getUserBookScenarioLastModifiedDate());
				
				// No row with this id yet: bookeditionid, _id and launchtimefieldsavailable 0 are
				// set only on insert, so an update never changes a stored edition id.
				if (!cur.moveToFirst()) {
					cv.put("bookeditionid", item.getBook().getBookEditionId());
					cv.put("_id", item.getUserBookId());
					cv.put("launchtimefieldsavailable", 0);
					db.insert("userbook", null, cv);
					if (!isEmpty) {// new titles are only reported when the table already had books
					serverAdded.add(item.getUserBookId());
					newBookTitles.add(item.getBook().getTitle());
					}
				} else {
					// A null stored date skips the purge; a non-numeric one makes Long.parseLong
					// throw, which rolls back the whole save.
					final String d = cur.getString(cur.getColumnIndex("lastmodifieddate"));
					
					if (d != null) {
						final long lmd = Long.parseLong(d);
						
						// For example, stored "1000" against a server value of 2000 means the book
						// was changed, so its offline chapters, page cache, links, search history,
						// offline media, cached PDF pages and annotations are removed.
						if (lmd != item.getBook().getLastModifiedDate()) {
							db.delete("offlinechapter", "globalbookid=?", new String[] {item.getBook().getGlobalBookId()});
							db.delete("pagecache", "bookId=? AND bookEditionId=?", new String[] {Long.toString(item.getBook().getBookId()), Integer.toString(item.getBook().getBookEditionId())});
							db.delete("link", "globalbookid = ?", new String[]{item.getBook().getGlobalBookId()});
							db.delete("SearchHistory", "userbookid = ?", new String[]{Integer.toString(item.getUserBookId())});
							db.delete("offlinemedia", "globalbookid=?", new String[] { item.getBook().getGlobalBookId() });
							
							dataStore.deleteOfflineMediaForTitle(item.getUserBookId());
							dataStore.deleteCachedPdfPages(item.getUserBookId());
							
							dataStore.purgeAnnotations(item.getBook().getBookId(), item.getBook().getBookEditionId());
							
							// Launch-time paths are emptied and saved so the stored copies no
							// longer reflect the old content.
							item.getBook().clearLaunchTimeFields();
							dataStore.saveLaunchtimeBookFields(item);
							
							// If the book being read is this one, it is dropped as current so
							// stale content is not kept in use.
							if (application.getCurrentBook() != null) {
								if (application.getCurrentBook().getUserBook().getUserBookId() == item.getUserBookId()) application.setCurrentBook(null);
							}
							republishedBookTitles.add(item.getBook().getTitle());
						}
					}
					
					// Runs for every existing row, whether or not it was purged, so metadata
					// always reflects the server.
					db.update("userbook", cv, "_id = ?", idArgs);
				}
				
				cur.close();
			}
			
			// Second pass: any stored id not seen in the server list is stale.
			Cursor cur = db.query("userbook", keys, null, null, null, null, null);
			
			if (cur.moveToFirst()) {
				do {
					int userbookId = cur.getInt(cur.getColumnIndex("_id"));
					if (!saved.contains(userbookId)) localRemoved.add(userbookId);
				} while (cur.moveToNext());
			}
			
			cur.close();
			
			// The title is read before deleting so it can be reported; if the row is gone, no
			// title is added.
			for (int i: localRemoved) {
				final String[] idArgs = { i + "" };
				Cursor c = db.query("userbook", new String[]{"title"}, "_id=?", idArgs, null, null, null);
				
				if(c.moveToFirst())
				{
					String bookTitle = c.getString(c.getColumnIndex("title"));
					removedBookTitles.add(bookTitle);
				}
				
				c.close();
				
				db.delete("userbook", "_id=?", idArgs);
			}
			
			// Runs before the transaction is marked successful, so an exception here rolls back
			// the database changes.
			saveUserRoleId();
			
			db.setTransactionSuccessful();
		} 
		finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Skipped while roleId is 0, for example when no book has been processed; otherwise writes
	 * into a preferences file named after the user id and into the data store.
	 */
	private void saveUserRoleId() {
		
		if(roleId != 0) {
			final SharedPreferences prefs = application.getSharedPreferences(Integer.toString(application.getUserId()), Context.MODE_PRIVATE);
			final SharedPreferences.Editor e = prefs.edit();
			e.putInt("roletypeid", roleId);
			e.commit();
			
			dataStore.saveUserRoleId(roleId);
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getRemovedBookTitles()
	{
		return removedBookTitles;
	}
	
	public List<String> getRepublishedBookTitles()
	{
		return republishedBookTitles;
	}
	
	public List<String> getNewBookTitles()
	{
		return newBookTitles;
	}
}
