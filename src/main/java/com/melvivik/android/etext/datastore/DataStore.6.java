package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.inject.Singleton;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.database.asynctasks.LogoutUser;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DataStore {

	private SQLiteDatabase userDatabase;
	private SQLiteDatabase authorDatabase;
	private SQLiteDatabase userAuthDatabase;
	private PearsonApplication application;

	/**
	 * Moves all rows of the given book from the old book edition id to the new one.
	 *
	 * @param bookId
	 * @param oldBookEditionId
	 * @param newBookEditionId
	 */
	public void updateBookEditionId(long bookId, int oldBookEditionId, int newBookEditionId) {
		final String[] bookAndEditionIds = {
				Long.toString(bookId),
				Integer.toString(oldBookEditionId)
		};

		// Update the user database tables
		userDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("userbook", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("note", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("highlight", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("bookmark", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookEditionId", newBookEditionId);
			userDatabase.update("pagecache", values, "bookId = ? AND " +
					"bookEditionId = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("basket", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("basketentry", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("course", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			userDatabase.update("offlinechapter", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		// Update the author database tables
		authorDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			authorDatabase.update("page", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			values = new ContentValues();
			values.put("bookeditionid", newBookEditionId);
			authorDatabase.update("chapter", values, "bookid = ? AND " +
					"bookeditionid = ?", bookAndEditionIds);

			authorDatabase.setTransactionSuccessful();
		} finally {
			authorDatabase.endTransaction();
		}
	}

	public void updateBookTableWithBookServerInfo(UserBook oldBookInfo, UserBook bookServerInfo) {
		String[] userBookId = new String[]{Integer.toString(oldBookInfo.getUserBookId())};

		// Only override the lastAccessedCourseId if it's never been set
		Cursor cursor = userDatabase.query("userbook", null, "_id = ?", userBookId, null, null, null);
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex("lastaccessedcourseid");
			if (cursor.isNull(columnIndex) || cursor.getInt(columnIndex) == 0) {
				int lastAccessedCourseId = bookServerInfo.getLastAccessedCourseId();

				ContentValues updatedUserBook = new ContentValues();
				updatedUserBook.put("lastaccessedcourseid", lastAccessedCourseId);

				userDatabase.update("userbook", updatedUserBook, "_id = ?", userBookId);
			}
		}
		cursor.close();

		ContentValues updatedUserBook = new ContentValues();
		updatedUserBook.put("bookserveruserbookid", bookServerInfo.getUserBookId());

		userDatabase.update("userbook", updatedUserBook, "_id = ?", userBookId);

	}

	public void updateUserBookId(long bookId, int oldUserBookId, int newUserBookId) {
		final String[] ids = {
				Long.toString(bookId),
				Integer.toString(oldUserBookId)
		};

		userDatabase.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("userbookid", newUserBookId);
			userDatabase.update("bookmark", values, "bookid = ? AND " +
					"userbookid = ?", ids);
			values = new ContentValues();
			values.put("userbookid", newUserBookId);
			userDatabase.update("note", values, "bookid = ? AND " +
					"userbookid = ?", ids);
			values = new ContentValues();
			values.put("userbookid", newUserBookId);
			userDatabase.update("highlight", values, "bookid = ? AND " +
					"userbookid = ?", ids);
			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}
	}

	public final String getString(int id) {
		return application.getString(id);
	}

	public int getNextPageToLoad(ActiveBook activeBook, int pageRequested){
		boolean page1AlreadyRequested =  activeBook.getPagesRequested().contains(pageRequested);
		Log.d("Pearson DataStore", " page1AlreadyRequested " + page1AlreadyRequested);

		boolean page2AlreadyRequested =  activeBook.getPagesRequested().contains(pageRequested + 1 );
		Log.d("Pearson DataStore", " page2AlreadyRequested " + page2AlreadyRequested);

		int nextPageNumberToLoad = pageRequested;
		if(page1AlreadyRequested || page2AlreadyRequested){
			if(page1AlreadyRequested && !page2AlreadyRequested){
				nextPageNumberToLoad = pageRequested + 1;
			}else{
				nextPageNumberToLoad = 0;
			}
		}
		return nextPageNumberToLoad;
	}


	public void purgeAnnotations(long bookId, int bookEditionId) {
		purgeCourseAnnotations(bookId, bookEditionId, 0, false);
	}

	public boolean isRenewLoginRequired(){
		Date lastLoginDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentDate = new Date();
		Date yesterday = new Date();
		yesterday.setDate(currentDate.getDate() - 1);
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		Cursor cursor = userAuthDatabase.query("users",
				null, "userid = ?", selectionArgs,
				null, null, null);
		String lastLogonDate = "";
		if (cursor.moveToFirst()) {
			lastLogonDate = getString(cursor, "lastlogindate");
		}
		try {
			lastLoginDate = "".equals(lastLogonDate) || lastLogonDate == null ? currentDate : dateFormat.parse(lastLogonDate);
			if (lastLoginDate.before(yesterday)) {
				return true;
			}
		}catch (ParseException e) {
			Log.e("Pearson DataStore","Exception during last login date check.",e);
			return false;
		}
		return false;
	}



	private void purgeCourseAnnotations(long bookId, int bookEditionId, int courseId) {
		purgeCourseAnnotations(bookId, bookEditionId, courseId, true);
	}

	private void purgeCourseAnnotations(long bookId, int bookEditionId, int courseId, boolean courseOnly) {

		String purgeAnnotationsWhereClause = "bookid = ? AND bookeditionid = ?";
		String[] whereClauseArguments = new String[]{Long.toString(bookId), Integer.toString(bookEditionId)};
		String courseOnlyWhereClause = "";
		String highlightCourseOnlyWhereClause = "";

		String purgeLinksWhereClause = "globalbookid = ?";
		String[] purgeLinksWhereArgs = new String[]{Long.toString(bookId)};


		userDatabase.beginTransaction();
		try {
			//delete notes, highlights, and bookmarks for this book, optionally only for the given course
			if (courseOnly) {
				courseOnlyWhereClause = " AND courseid=?";
				highlightCourseOnlyWhereClause = " AND coursid=?";
				whereClauseArguments = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
			}
			userDatabase.delete("note", purgeAnnotationsWhereClause + courseOnlyWhereClause,
					whereClauseArguments);
			userDatabase.delete("highlight", purgeAnnotationsWhereClause + highlightCourseOnlyWhereClause,
					whereClauseArguments);
			userDatabase.delete("bookmark", purgeAnnotationsWhereClause + courseOnlyWhereClause,
					whereClauseArguments);


			userDatabase.delete("link", purgeLinksWhereClause, purgeLinksWhereArgs);

			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		//delete all the flow, block, and word information for this book
		authorDatabase.delete("flow", "bookid=?", purgeLinksWhereArgs);
		authorDatabase.delete("block", "bookid=?", purgeLinksWhereArgs);
		authorDatabase.delete("word", "bookid=?", purgeLinksWhereArgs);
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber) {
		if (application.getCurrentBook() == null) {
			return null;
		}
		ActiveBook book = application.getCurrentBook();
		return cachedPageForAbsolutePageNumber(absolutePageNumber, book.getUserBook().getBook().getBookId(), book.getUserBook().getBook().getBookEditionId(), book.getActiveCourse().getCourseId());
	}

	/**
	 * Returns the page object at the absolute page number provided in the argument list.
	 *
	 * @param absolutePageNumber the absolute page number
	 * @return the page object data structure
	 */
	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber, long bookId, int bookedEditionId, int courseId) {
		String selection = "bookId=? AND bookEditionId=? AND "
				+ "courseid=? AND absolutePageNumber=?";
		String[] selectionArgs = new String[]{Long.toString(bookId), Integer.toString(bookedEditionId), Integer.toString(courseId), Integer.toString(absolutePageNumber)};
		return getCachedPage(selection, selectionArgs);
	}

	/**
	 * Returns the page object located at the printed page number provided.
	 *
	 * @param printedPageNumber the printed page number string
	 * @return the page object data structure
	 */
	private Page cachedPageForPrintedPageNumber(String printedPageNumber) {
		if (application.getCurrentBook() == null) {
			return null;
		}
		ActiveBook book = application.getCurrentBook();
		return cachedPageForPrintedPageNumber(printedPageNumber, book.getUserBook().getBook().getBookId(), book.getUserBook().getBook().getBookEditionId(), book.getActiveCourse().getCourseId());
	}

	/**
	 * Returns the page object located at the printed page number provided.
	 */
	private Page cachedPageForPrintedPageNumber(String printedPageNumber, long bookId, int bookEditionId, int courseId) {
		String selection = "bookId=? AND bookEditionId=? AND "
				+ "courseid=? AND printedPageNumber LIKE ?";
		String[] selectionArgs = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), printedPageNumber};
		return getCachedPage(selection, selectionArgs);
	}

	protected Page getCachedPage(String selection, String[] selectionArgs) {
		Page retVal = null;
		Cursor cursor = userDatabase.query("pagecache", null, selection, selectionArgs, null, null, null);
		if(cursor.moveToFirst()) {
			retVal = new Page();
			retVal.setPageId(getInt(cursor, "pageId"));
			retVal.setBookId(getLong(cursor, "bookId"));
			retVal.setBookEditionId(getInt(cursor, "bookEditionId"));
			retVal.setChapterId(getInt(cursor, "chapterId"));
			retVal.setChapterName(getString(cursor, "chapterName"));
			retVal.setAbsolutePageNumber(getInt(cursor, "absolutePageNumber"));
			retVal.setPrintedPageNumber(getString(cursor, "printedPageNumber"));
			retVal.setLogicalPageNumber(getString(cursor, "logicalPageNumber"));
			retVal.setThumbnailPath(getString(cursor, "thumbnailPath"));
			retVal.setPdfPath(getString(cursor, "pdfPath"));
			retVal.setBookmark(getInt(cursor, "isBookmark") == 1);
			retVal.setHasAudio(Boolean.parseBoolean(getString(cursor, "hasAudio")));
		}

		cursor.close();
		return retVal;
	}

	public String[] getUserCredentials() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String decryptedPassword = password;
		if (application.isRumba() && !application.isPowerRumba()) {
			decryptedPassword = decryptIt(settings.getString("password", ""));
		}
		String[] userCredentials = new String[2];
		userCredentials[0] = username;
		userCredentials[1] = decryptedPassword;
		return userCredentials;
	}

	public String[] getUserFullName() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		String firstName = settings.getString("firstname", "");
		String lastName = settings.getString("lastname", "");
		String[] userCredentials = new String[2];
		userCredentials[0] = firstName;
		userCredentials[1] = lastName;
		return userCredentials;
	}

	private void saveCredentials(String username, String password, int userId, String smsUserId, String contentUrl, int roleTypeId, String firstname, String lastname) {
		String encryptedPassword = password;
		if (application.isRumba() && !application.isPowerRumba()) {
			encryptedPassword = encryptIt(password);
		}
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.putString("password", encryptedPassword);
		editor.putInt("userid", userId);
		editor.putString("smsuserid", smsUserId);
		editor.putString("contenturl", contentUrl);
		editor.putString("firstname", firstname);
		editor.putString("lastname", lastname);
		editor.commit();

		String[] selectionArgs = new String[]{username, encryptedPassword};

		Cursor cursor = userAuthDatabase.query("users", null,
				"username = ? AND " +
						"password = ?", selectionArgs, null, null, null);

		if (!cursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("password", encryptedPassword);
			values.put("userid", userId);
			values.put("smsuserid", smsUserId);
			values.put("contenturl", contentUrl);
			values.put("firstname", firstname);
			values.put("lastname", lastname);

			userAuthDatabase.insert("users", null, values);
		}
		String stamp = userId + "";
		saveLastAuthHash(userId, generateLastAuthHash(stamp));
	}

	protected void saveLastAuthHash(int userId, String authHash) {
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		ContentValues values = new ContentValues();
		values.put("lastauthhash", authHash);
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}

	protected String generateLastAuthHash(String userId){
		Calendar calendar = Calendar.getInstance();
		CharSequence dateTime = DateFormat.format("'AUTH_HASH_SALT'yyyyMMddHH", calendar);
		String randomKeyPart = "y";
		if (calendar.get(Calendar.MINUTE) > 30) {
			randomKeyPart = "x";
		}

		String authHash = userId + dateTime.toString() + randomKeyPart;
		return md5(authHash);

	}

	/**
	 * Checks whether the stored auth hash of the current user matches the one generated
	 * for the current time.
	 * @return true if this is a valid offline authHash
	 */
	public boolean isLastAuthHashValid(){
		boolean isValid = false;
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		Cursor cursor = userAuthDatabase.query("users", null,
				"userid = ?", selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			String lastAuthHash = getString(cursor, "lastauthhash");
			String expectedAuthHash = generateLastAuthHash(Integer.toString(application.getUserId()));
			if(lastAuthHash!=null && lastAuthHash.equals(expectedAuthHash))
				isValid = true;
		}
		return isValid;
	}

	public void saveLaunchURI(Uri launchUri) {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		String uriString = "";
		if (launchUri != null) {
			uriString = launchUri.toString();
		}
		editor.putString("launch uri", uriString);
		editor.commit();
	}

	public Uri loadLaunchURI() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		String launchUriString = settings.getString("launch uri", "");
		if (!TextUtils.isEmpty(launchUriString)) {
			return Uri.parse(launchUriString);
		}
		return null;
	}

	public void updateLaunchUri(int pageId) {
		Uri currentUri = loadLaunchURI();
		String scheme = application.getString(R.string.app_launch_url);
		String host = application.getString(R.string.app_launch_url_host);

		List<NameValuePair> query = new ArrayList<NameValuePair>();
		if (currentUri != null) {
			String globalUser = currentUri.getQueryParameter("globaluser");
			if (!TextUtils.isEmpty(globalUser)) {
				query.add(new BasicNameValuePair("globaluser", globalUser));
			}

			String book = currentUri.getQueryParameter("book");
			if (!TextUtils.isEmpty(book)) {
				query.add(new BasicNameValuePair("book", book));
			}

			String course = currentUri.getQueryParameter("course");
			if (!TextUtils.isEmpty(course)) {
				query.add(new BasicNameValuePair("course", course));
			}

			String ssoKey = currentUri.getQueryParameter("ssokey");
			if (!TextUtils.isEmpty(ssoKey)) {
				query.add(new BasicNameValuePair("ssokey", ssoKey));
			}

			String siteId = currentUri.getQueryParameter("siteid");
			if (!TextUtils.isEmpty(siteId)) {
				query.add(new BasicNameValuePair("siteid", siteId));
			}
		} else {
			ActiveBook activeBook = application.getCurrentBook();

			if(activeBook != null){

				String globalUser = application.getDataStore().getSavedSMSUserId();
				if (!TextUtils.isEmpty(globalUser)) {
					query.add(new BasicNameValuePair("globaluser", globalUser));
				}

				long book = activeBook.getUserBook().getBook().getBookId();
				query.add(new BasicNameValuePair("book", Long.toString(book)));

				int course =  activeBook.getActiveCourse().getCourseId();
				query.add(new BasicNameValuePair("course", Integer.toString(course)));
			}
		}
		query.add(new BasicNameValuePair("pageid", Integer.toString(pageId)));

		String queryString = URLEncodedUtils.format(query, "UTF-8");

		try {
			URI uri = URIUtils.createURI(scheme, "", -1, host, queryString, null);
			saveLaunchURI(Uri.parse(uri.toString()));
		} catch (URISyntaxException e) {
			Log.e("Pearson DataStore", "Failed to update launchUri");
		}
	}

	public void saveUserRoleId(int roleTypeId) {
		String[] selectionArgs = new String[]{application.getUserId() + ""};
		ContentValues values = new ContentValues();
		values.put("roletypeid", roleTypeId);
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}

	public String getSavedSMSUserId() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		return settings.getString("smsuserid", "");
	}

	public void clearCredentials() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("username");
		editor.remove("password");
		editor.remove("userid");
		editor.remove("contenturl");
		editor.remove("firstname");
		editor.remove("lastname");
		editor.remove("launch uri");
		editor.commit();
	}

	public void loginUser(String username, String password, LoginProcessCallback callback, UserInfo userInfo) {
		if (callback != null) {
			if (!isOffline()) {
				new LoginProcess(username, password, application.getAppVersion(), callback, userInfo).execute();
			} else {
				loginOffline(username, password, callback);
			}
		}
	}

	private void loginOffline(String username, String password, LoginProcessCallback callback) {
		String[] savedCredentials = getUserCredentials();
		if (savedCredentials.length == 2) {
			if (!TextUtils.isEmpty(savedCredentials[0]) && !TextUtils.isEmpty(savedCredentials[1])
					&& username.equalsIgnoreCase(savedCredentials[0]) && password.equals(savedCredentials[1])) {
				setOffline(true);
				setUserId(application.getUserId());
				callback.loginProcessCompleted(true);
				return;
			}
		}

		String encryptedPassword = password;
		if (application.isRumba() && !application.isPowerRumba()) {
			encryptedPassword = encryptIt(password);
		}

		// check for credentials in database
		String[] selectionArgs = new String[]{username, encryptedPassword};
		Cursor cursor = userAuthDatabase.query("users", null,
				"username = ? AND " +
						"password = ?", selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			saveCredentials(username, password,
					cursor.getInt(cursor.getColumnIndex("userid")),
					cursor.getString(cursor.getColumnIndex("smsuserid")),
					cursor.getString(cursor.getColumnIndex("contenturl")),
					cursor.getInt(cursor.getColumnIndex("roletypeid")),
					cursor.getString(cursor.getColumnIndex("firstname")),
					cursor.getString(cursor.getColumnIndex("lastname")));

			setOffline(true);
			setUserId(application.getUserId());
			callback.loginProcessCompleted(true);
		} else {
			callback.loginProcessCompleted(false);
		}
	}

	public void logoutUser(LogoutUserCallback callback) {
		if (callback != null) {
			setOffline(false);
			clearCredentials();
			LogoutUser logout = new LogoutUser(application.getWebService(), callback, isOffline());
			logout.execute();
		}
	}

	public void saveLastLogin() {
		Date currentDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		currentDate = new Date();

		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		ContentValues values = new ContentValues();
		values.put("lastlogindate", dateFormat.format(currentDate));
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}


	protected ContentValues createContentValuesForPage(Page page, int courseId) {
		ContentValues pageCacheValues = new ContentValues();
		pageCacheValues.put("pageId", page.getPageId());
		pageCacheValues.put("bookId", page.getBookId());
		pageCacheValues.put("bookEditionId", page.getBookEditionId());
		pageCacheValues.put("chapterId", page.getChapterId());
		pageCacheValues.put("chapterName", page.getChapterName());
		pageCacheValues.put("absolutePageNumber", page.getAbsolutePageNumber());
		pageCacheValues.put("printedPageNumber", page.getPrintedPageNumber());
		pageCacheValues.put("logicalPageNumber", page.getLogicalPageNumber());
		pageCacheValues.put("thumbnailPath", page.getThumbnailPath());
		pageCacheValues.put("pdfPath", page.getPdfPath());
		pageCacheValues.put("isBookmark", page.isBookmark() ? 1 : 0);
		pageCacheValues.put("hasAudio", Boolean.toString(page.hasAudio()));
		pageCacheValues.put("courseid", courseId);

		return pageCacheValues;
	}

}
