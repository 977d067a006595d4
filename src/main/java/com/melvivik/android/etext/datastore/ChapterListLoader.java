/*
 * Loads the chapter rows of one book edition from the author database and, when a refresh is due,
 * fetches them from the server first. The constructor puts bookid and bookeditionid from the args
 * into params as strings. The same params both filter getCursor and go with the web request. The
 * user book found for that book id supplies the session for the request.
 */
package com.melvivik.android.etext.datastore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;

/**
 * ChapterList cursor loader.
 * This class extends the Android SDK CursorLoader. It can query chapter list cursors as well
 * as save the chapter list obtained from the server into the author database.
 * 
 * @see android.content.CursorLoader
 *
 */
public class ChapterListLoader extends DSCursorLoader {
	
	private UserBook userBook;
	
	public ChapterListLoader(PearsonApplication app, Bundle args) {
		super(app, args);
		this.klass = Chapter.ChapterList.class;
		this.url = "getchapters";
		
		final String serverURL = args.getString("bookserverurl");
		
		long bookId = args.getLong("bookid");
		
		// When no active book matches, userBook stays null and is passed as null to the web
		// service calls.
		ActiveBook book = dataStore.getActiveBookByBookId(bookId);
		
		if (book != null) userBook = book.getUserBook();
		
		// Stored as strings because they are reused directly as SQL selection args and request
		// parameters.
		params.put("bookid", args.getLong("bookid")+ "");
		params.put("bookeditionid", args.getInt("bookeditionid") + "");
		
	}
	
	@Override
	protected SQLiteDatabase getDatabase() {
		return application.getDataStore().getAuthorDatabase();
	}
	
	@Override
	protected XmlDerivedObject performWebService() {
		webService.loadLocalSessionId(userBook);
		return webService.fetchWhatever(klass, url, userBook, params);
	}
	
	@Override
	protected Cursor getCursor() {
		// No sort order is given, so rows come back in whatever order the database returns.
		return getCursor("chapter", new String[] { "_id", "name", "_numberofpages", "startpageorder", "endpageorder", "mediasize", "pagepdfsize" }, "bookid = ? AND bookeditionid = ?", new String[] { params.get("bookid"), params.get("bookeditionid") });
	}
	
	@Override
	protected void saveObject(XmlDerivedObject result) {
		Log.d("DSLoader", "saving chapters in the database");
		Chapter.ChapterList list = (Chapter.ChapterList) result;
		
		// Saving is delegated with the same string ids that getCursor filters on, so the saved
		// rows match the later query.
		dataStore.saveChapterList(list, params.get("bookid"), params.get("bookeditionid"));
	}
}
