/*
 * Base loader that serves rows from a local database and refreshes them from the server at most
 * once a minute. loadInBackground first tries the local query when offline or recently fetched.
 * Otherwise it calls performWebService, saves a non-null result through saveObject and queries
 * again. Subclasses supply the database, the query, the fetch and the save.
 */
package com.melvivik.android.etext.datastore;

import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract cursor loader for bookshelf and chapter list.
 * This class extends the Android SDK CursorLoader and specifies the abstract methods which
 * must be implemented by a sub-class
 * 
 * @see CursorLoader
 *
 */
public abstract class DSCursorLoader extends CursorLoader {

	DataStore dataStore;
	
	PearsonApplication application;
	PearsonWebService webService;
	Class<? extends XmlDerivedObject> klass;
	Map<String, String> params;
	String url;
	XmlDerivedObject cachedObject;
	
	/**
	 * Zero makes the first isRefreshNeeded call return true; it is updated only after a successful
	 * fetch.
	 */
	long lastFetch =0;
	
	
	/**
	 * Id 1 gives the bookshelf loader, id 2 the chapter list loader, and any other id gives null.
	 */
	public static CursorLoader createCursorLoader(int id, PearsonApplication app, Bundle args) {
		switch (id) {
			case 1: return new BookshelfLoader(app, args);
			case 2: return new ChapterListLoader(app, args);
			default: return null;
		}
	}
	
	public DSCursorLoader(PearsonApplication app, Bundle args) {
		super(app);
		
		this.application = app;
		this.dataStore = app.getDataStore();
		this.params = new HashMap<String, String>();
	}
	
	protected abstract Cursor getCursor();
	
	protected abstract SQLiteDatabase getDatabase();
	
	protected abstract XmlDerivedObject performWebService();
	
	protected abstract void saveObject(XmlDerivedObject result);
	
	/**
	 * True before any fetch and after a fetch that returned null.
	 */
	public boolean isLastResultNull() {
		return cachedObject == null;
	}
	
	@Override
	protected void onReset() {
		super.onReset();
	}
	
	//data fetched more than a minute ago is fetched again
		protected boolean isRefreshNeeded() {
			// For example, a fetch 30000 ms ago is below 60000, so no refresh is needed.
			long difference = (System.currentTimeMillis()-this.lastFetch);
			if(difference>=(60*1*1000))
			return true;
			else
			return false;	
		}
	
	@Override
	public Cursor loadInBackground() {
		Cursor cur;
		// The local cursor is returned only if it has rows; an empty table falls through to a
		// fetch.
		if (this.dataStore.isOffline() || !isRefreshNeeded()) {
			
			cur = getCursor();	
			if (cur != null) {
				Log.d("DSLoader", "found in cache, current or in offline mode");
				return cur;
			}
			
		}
		
		this.webService = application.getWebService();
		
        // Without a web service, session or user, the load yields null.
        if (webService == null || webService.getCurrentSession() == null || webService.getCurrentSession().getUser() == null) {
			return null;
		}

			Log.d("DSLoader", "not found in cache or not current");
			
			 
			 // When offline, no fetch is made and the final query returns only what is stored
			 // locally, possibly null.
			 if (!this.dataStore.isOffline()) { 
				 cachedObject = performWebService();		
				 // A null result leaves lastFetch unchanged, so the next load tries the server
				 // again.
				 if (cachedObject != null){
					 lastFetch = System.currentTimeMillis(); 
					 saveObject(cachedObject);
				 }
			}
		
		return getCursor();
	}
	
	protected Cursor getCursor(String table, String[] colns, String where, String[] whereArgs) {
		return getCursor(table, colns, where, whereArgs, null);
	}
	
	protected Cursor getCursor(String table, String[] colns, String where, String[] whereArgs, String sort_order) {
		final SQLiteDatabase db = getDatabase();
		if (table != null && db != null && db.isOpen()) {
			
			Cursor cur = db.query(table, colns, where, whereArgs, null, null, sort_order);
			
			// The returned cursor is already on its first row; an empty result is closed and null
			// is returned instead.
			if (cur.moveToFirst()) return cur;
			
			cur.close();
		}
		
		return null;
	}
}
