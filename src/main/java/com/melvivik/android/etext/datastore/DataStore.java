package com.melvivik.android.etext.datastore;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.database.asynctasks.SaveUserBookSettings;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper;
import com.melvivik.android.etext.database.user.UserDataOpenHelper;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import java.io.StringReader;
import java.util.HashMap;

/**
 * This object encapsulates access to the book databases for a given user.
 * setUserId should be called on the DataStore after a new user has
 * logged in.
 * <p>
 * A user database contains information about a user's book shelf (thumbnails,
 * launch time, last accessed, etc.) and the book settings.
 */
@Singleton
public class DataStore {

    private static String[] smsMediaServerURLs = { "login.alpha.example",
            "login.beta.example", "media.navajo.beta.example",
            "media.alpha.example" };
    private static char[] hexChars = new String("0123456789ABCDEF").toCharArray();

    private boolean offline = false;
    private boolean interstitialLaunch = false;
    private String coverArtLoaded = "COVER_ART_LOADED";
    private int interstitialCourseId = -3;
    private String interstitialAbsolutePage = null;
    private String interstitialPrintedPage = null;
    private long interstitialBookId = -1;

    private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";

    private PearsonApplication application;
    private SQLiteDatabase authorDatabase;
    private SQLiteDatabase userAuthDatabase;
    private SQLiteDatabase userDatabase;

    public DataStore(final PearsonApplication application) {
        this.application = application;

        // The page cache database file is deleted each time a DataStore is constructed. Nothing in
        // this class recreates it.
        this.application.deleteDatabase("pagecache.sqlite");

        new HashMap<String, String>();

        // The author and authentication databases are opened here, but userDatabase stays null
        // until setUserId runs. Every method that queries or updates "userbook" therefore needs
        // setUserId to have been called first.
        authorDatabase = AuthorDataOpenHelper.newInstance(this.application)
                .getWritableDatabase();
        userAuthDatabase = AuthenticationDataOpenHelper.newInstance(this.application)
                .getWritableDatabase();
    }
    
    public boolean isInterstitialLaunch() {
        return interstitialLaunch;
    }

    public void setInterstitialLaunch(final boolean interstitialLaunch) {
        this.interstitialLaunch = interstitialLaunch;
    }

    public String getCoverArtLoaded() {
        return coverArtLoaded;
    }

    public long getInterstitialBookId() {
        return interstitialBookId;
    }

    public void setInterstitialBookId(final long interstitialBookId) {
        this.interstitialBookId = interstitialBookId;
    }

    public int getInterstitialCourseId() {
        return interstitialCourseId;
    }

    public void setInterstitialCourseId(final int interstitialCourseId) {
        this.interstitialCourseId = interstitialCourseId;
    }

    public String getInterstitialAbsolutePage() {
        return interstitialAbsolutePage;
    }

    public void setInterstitialAbsolutePage(final String interstitialAbsolutePage) {
        this.interstitialAbsolutePage = interstitialAbsolutePage;
    }

    public String getInterstitialPrintedPage() {
        return interstitialPrintedPage;
    }

    public void setInterstitialPrintedPage(final String interstitialPrintedPage) {
        this.interstitialPrintedPage = interstitialPrintedPage;
    }

    public void setCoverArtLoaded(final String coverArtLoaded) {
        this.coverArtLoaded = coverArtLoaded;
    }

    public void setUserId(final int userId){
        // Calling setUserId again for the user whose database is already open keeps the same
        // handle rather than reopening it.
        if (UserDataOpenHelper.isDatabaseForUser(userDatabase, userId)) {
            Log.i("Pearson DataStore", "userDatabase exists, setUserId called with the same userId, no need to switch");
            return;
        }

        // safely change the value of userDataBase for other methods to operate on
        SQLiteDatabase oldDB = userDatabase;
        // On the first call oldDB is null, so nothing is closed. Later calls close the previous
        // user's handle only after the field points at the new one.
        userDatabase = UserDataOpenHelper.newInstance(application, userId)
                .getWritableDatabase();
        //now that the new database is in place, close the old one
        if (oldDB != null) {
            oldDB.close();
        }
    }

    public SQLiteDatabase getAuthorDatabase() {
        return authorDatabase;
    }

    public SQLiteDatabase getUserDatabase() {
        return userDatabase;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only the per-user database is closed here; the author and authentication handles are
        // not.
        if (userDatabase != null) {
            userDatabase.close();
        }
        super.finalize();
    }

    public ActiveBook getActiveBook(final int userBookId) {
        return getActiveBook(null, "_id = ?", new String[] { "" + userBookId });
    }
    
    public ActiveBook getActiveBookByBookId(final long bookId) {
        return getActiveBook(null, "bookid = ?", new String[] { Long.toString(bookId) });
    }

    /**
     * Returns null when no "userbook" row matches the selection. When several rows match, only the
     * first one is used.
     */
    protected ActiveBook getActiveBook(final String[] columns, final String selection,
            final String[] selectionArgs) {
        Cursor cursor = userDatabase.query("userbook", columns, selection,
                selectionArgs, null, null, null);
        UserBook userBook = null;
        BookSettings bookSettings = null;
        // These presentation defaults apply when no row matches, and also when a row has NULL in
        // the matching column.
        boolean hasTwoPageView = true;
        boolean hasPortraitView = true;
        boolean isUnderlineHotspot = false;
        boolean hasShowHideLink = false;
        int userBookHotspotAlpha = 128;
        String underlineHotspotColor = "#0000FF";
        int hotspotLineThickness = 3;
        String hotspotColor = "#FFCC99";

        if (cursor.moveToFirst()) {
            Log.d("Pearson DataStore", "bookshelf *is* already in the database!!!");
            // in this case, we move the attributes from the cursor into the
            // user book
            String launchBookXml = cursor.getString(cursor
                    .getColumnIndex("launchbook_xml"));
            String getBookInfoXml = cursor
                    .getString(cursor
                            .getColumnIndex("getbookinfo_xml"));

            // Try to make the user book from either the stored launchBook xml or the getBookInfo xml
            try {
                // The launchbook XML takes priority over the getbookinfo XML, and an empty string
                // counts as absent. If parsing the launchbook XML throws, the getbookinfo XML is
                // not tried; the catch leaves userBook null, and the book is rebuilt from columns
                // instead.
                if ((launchBookXml != null) && (!launchBookXml.isEmpty())) {
                    Log.d("Pearson DataStore", "Launch book xml present in cache");
                    userBook = XmlDerivedObject.readFromXml(UserBook.class, new StringReader(launchBookXml));
                }
                if ((userBook == null) && (getBookInfoXml != null)
                        && (!getBookInfoXml.isEmpty())) {
                    Log.d("Pearson DataStore", "book info xml present in cache");
                    userBook = XmlDerivedObject.readFromXml(UserBook.class, new StringReader(getBookInfoXml));
                }
            } catch (Exception e) {
                Log.e("Pearson DataStore", "Could not parse UserBook from cached XML", e);
                userBook = null;
            }

            // The column-by-column rebuild only runs when neither cached XML produced a UserBook.
            if (userBook == null) {
                userBook = new UserBook();

                userBook.setUserBookId(cursor.getInt(cursor.getColumnIndex("_id")));
                // When bookserveruserbookid is NULL, the UserBook keeps whatever default its
                // constructor gives it.
                if (!cursor
                        .isNull(cursor
                                .getColumnIndex("bookserveruserbookid"))) {
                    userBook.setBookServerUserBookId(cursor.getInt(cursor
                            .getColumnIndex("bookserveruserbookid")));
                }
                userBook.setLastAccessedCourseId(cursor.getInt(cursor
                        .getColumnIndex("lastaccessedcourseid")));
                userBook.setRoleTypeId(getInt(cursor,
						"roletypeid"));
                DataStoreBook book = new DataStoreBook();
                book.setBookId(cursor.getLong(cursor.getColumnIndex("bookid")));
                book.setBookEditionId(cursor.getInt(cursor.getColumnIndex("bookeditionid")));
                book.setBookEditionNumber(cursor.getString(cursor.getColumnIndex("bookeditionnumber")));
                book.setGlobalBookId(cursor.getString(cursor.getColumnIndex("globalbookid")));
                book.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                book.setNumberOfPages(cursor.getInt(cursor.getColumnIndex("numberofpages")));
                book.setThumbnailArtRelativeURL(cursor.getString(cursor.getColumnIndex("thumbnailpath")));
                book.setStatusId(cursor.getInt(cursor.getColumnIndex("statusid")));
                // hasaudio is stored as the text "true" or "false" (see setBookHasAudio). NULL
                // means no audio, and any other text also parses as false.
                if (cursor.isNull(cursor.getColumnIndex("hasaudio"))) {
                    book.setHasAudioSyncButton(false);
                } else {
                    book.setHasAudioSyncButton(Boolean.parseBoolean(cursor
                            .getString(cursor
                                    .getColumnIndex("hasaudio"))));
                }
                // Unlike hasaudio, a NULL enableaudio defaults to enabled.
                if (cursor.isNull(cursor.getColumnIndex("enableaudio"))) {
                    book.setAudioTextEnabled(true);
                } else {
                    book.setAudioTextEnabled(Boolean.parseBoolean(cursor
                            .getString(cursor
                                    .getColumnIndex("enableaudio"))));
                }

                userBook.setAuthorsString(cursor.getString(cursor.getColumnIndex("authorshort")));
                userBook.setFullAuthorsString(cursor.getString(cursor.getColumnIndex("authorlong")));

                // The path columns are only read back when saveLaunchtimeBookFields has stored a
                // nonzero launchtimefieldsavailable flag. Otherwise the book keeps its default
                // paths.
                if (cursor.getInt(cursor.getColumnIndex("launchtimefieldsavailable")) != 0) {
                    book.setLaunchTimeFieldsAvailable(true);
                    book.setImagePath(cursor.getString(cursor.getColumnIndex("imagepath")));
                    book.setFlvPath(cursor.getString(cursor.getColumnIndex("flvpath")));
                    book.setMp3Path(cursor.getString(cursor.getColumnIndex("mp3path")));
                    book.setSwfAssetPath(cursor.getString(cursor.getColumnIndex("swfassetpath")));
                    book.setChromelessUrlPath(cursor.getString(cursor.getColumnIndex("chromelessurlpath")));
                    book.setH264Path(cursor.getString(cursor.getColumnIndex("h264path")));
                    book.setAudioTextPath(cursor.getString(cursor.getColumnIndex("audiotextpath")));
                    book.setUrlPath(cursor.getString(cursor.getColumnIndex("urlpath")));
                    book.setVirtualLearningAssetPath(cursor.getString(cursor
                            .getColumnIndex("virtuallearningassetpath")));
                }
                String path = getString(cursor, "coverarturl");
                book.setCoverArtRelativeURL(path);

                userBook.setBook(book);
                userBook.setExpiringWithinWarningPeriod(getBoolean(cursor, "isexpiringwithinwarningperiod"));
                userBook.setExpirationdate(getString(cursor,
						"expirationdate"));
				userBook.setDownloadable(getBoolean(cursor,
						"isdownloadable"));
				userBook.setIsAssetsDownloadable(getBoolean(cursor,
						"isAssetsDownloadable"));
				userBook.setNoOfDownloadbleChapters(getInt(cursor,
						"numdownloadablechapters"));
				userBook.setLastModifiedDate(getString(cursor,
						"lastmodifieddate"));

                String bookServerUrlString = getString(cursor, "bookserverurl");
                if (application.isCanadian()) {
                    // if a userbook item has a url that we cannot map then fall back to the unmapped url
                    String mappedString = CanadianProxy.UrlMapping.get(bookServerUrlString);
                    if (mappedString != null) {
                        Log.v("Pearson DataStore", "Mapped url: " + mappedString);
                        userBook.setBookServerUrl(mappedString);
                    } else {
                        Log.e("Pearson DataStore", "Couldn't map " + bookServerUrlString + ", defaulting to unmapped.");
                        userBook.setBookServerUrl(bookServerUrlString);
                    }
                } else {
                    userBook.setBookServerUrl(bookServerUrlString);
                }
                userBook.setUserBookLastModifiedDate(getString(cursor, "userbooklastmodifieddate"));
                userBook.setUserBookScenarioLastModifiedDate(getString(cursor,
                        "userbookscenariolastmodifieddate"));
            }

            // If the settings XML is missing, fails to parse, or has an empty first highlight
            // colour, the ActiveBook is built with null settings.
            String bookSettingsXml = cursor.getString(cursor.getColumnIndex("booksettings_xml"));
            if (bookSettingsXml != null) {
                try {
                    bookSettings = XmlDerivedObject.readFromXml(BookSettings.class, new StringReader(bookSettingsXml), false);
                    if (TextUtils.isEmpty(bookSettings.getHighlightColor1())) {
                        // settings without a highlight colour are treated as bad data
                        bookSettings = null;
                    }
                } catch (Exception e) {
                    bookSettings = null;
                    Log.e("Pearson DataStore", "Could not get BookSettings from cached XML", e);
                }
            }
            // The columns from here on are read whether the UserBook came from XML or from
            // columns. Each one overrides its default only when it is not NULL.
            if (cursor.isNull(cursor.getColumnIndex("hastwopageview")) == false) {
                hasTwoPageView = getBoolean(cursor, "hastwopageview");
            }
            if (cursor.isNull(cursor.getColumnIndex("hasportraitview")) == false) {
                hasPortraitView = getBoolean(cursor, "hasportraitview");
            }
            if (cursor.isNull(cursor.getColumnIndex("underlinehotspot")) == false) {
                isUnderlineHotspot = getBoolean(cursor, "underlinehotspot");
            }
            if (cursor.isNull(cursor.getColumnIndex("regionhospotalpha")) == false) {
                userBookHotspotAlpha = getInt(cursor, "regionhospotalpha");
            }
            if (cursor.isNull(cursor.getColumnIndex("underlinehotspotcolor")) == false) {
                underlineHotspotColor = getString(cursor, "underlinehotspotcolor");
            }
            if (cursor.isNull(cursor.getColumnIndex("underlinehotspotthickness")) == false) {
                hotspotLineThickness = getInt(cursor, "underlinehotspotthickness");
            }
            if (cursor.isNull(cursor.getColumnIndex("hotspotcolor")) == false) {
                hotspotColor = getString(cursor, "hotspotcolor");
            }
            if (cursor.isNull(cursor.getColumnIndex("showhidelink")) == false) {
                hasShowHideLink = getBoolean(cursor, "showhidelink");
            }
        }
        // The cursor is closed before the null check, so it is released on both the found and
        // not-found paths.
        cursor.close();
        
        if (userBook == null) {
            return null;
        }
        
        int activeCourseId = userBook.getLastAccessedCourseId();
        // Only the course id is known at this point; the rest of the Course keeps its defaults.
        Course activeCourse = new Course();
        activeCourse.setCourseId(activeCourseId);
        ActiveBook activeBook = new ActiveBook(userBook, activeCourse, bookSettings);

        // fill in a missing default highlight colour and save the settings
        if ((bookSettings != null) && (bookSettings.getDefaultHighlightColor() == null) && (bookSettings.getHighlightColor1() != null)) {
            bookSettings.setDefaultHighlightColor(bookSettings.getHighlightColor1());
            // Passing false makes the save run on the calling thread, so getActiveBook waits for
            // the web service call to finish.
            saveUserBookSettings(false, activeBook, bookSettings.getDefaultHighlightColor());
        }

        activeBook.setHasTwoPageView(hasTwoPageView);
        activeBook.setHasPortraitView(hasPortraitView);
        activeBook.setUnderlineHotspot(isUnderlineHotspot);
        activeBook.setRegionHotspotAlpha(userBookHotspotAlpha);
        activeBook.setUnderlineHotspotColor(underlineHotspotColor);
        activeBook.setUnderlineHotspotThickness(hotspotLineThickness);
        activeBook.setHotspotColor(hotspotColor);
        activeBook.setHasshowlinksbutton(hasShowHideLink);

        return activeBook;
    }

    /**
     * Loads the session id for the local media server through the web service, if there is one.
     * @param userBook
     * 
     */
    private void loadLocalSessionId(final UserBook userBook) {
        if (application.getWebService() != null) {
            application.getWebService().loadLocalSessionId(userBook);
        }
    }

    public void downloadBookSettings(final ActiveBook activeBook) {
        int userBookId = activeBook.getUserBook().getUserBookId();
        // Both the database row and activeBook are left unchanged when the service returns no
        // settings.
        BookSettings bookSettings = application.getWebService().getBookSettings(activeBook.getUserBook());
        if (bookSettings != null) {
            ContentValues values = new ContentValues();
            values.put("booksettings_xml", bookSettings.toXmlString());
            String[] arguments = { userBookId + "" };

            userDatabase.update("userbook", values, "_id = ?", arguments);
            activeBook.setSettings(bookSettings);
        }

    }

    public void saveUserBookSettings(final boolean async, final ActiveBook activeBook, final String defaultHighlightColor) {
        if (activeBook != null) {
            if (async) {
                // On the async path, a failure is handled by the task; only the synchronous path
                // logs "Saving book settings failed".
                new SaveUserBookSettings(application.getWebService(), activeBook, defaultHighlightColor).execute();

            } else if (application.getWebService().saveBookSettings(activeBook.getUserBook(), defaultHighlightColor) == false) {
                Log.e("Pearson DataStore", "Saving book settings failed");
            }
        }
    }

    public void setBookAudioEnabled(final boolean enable) {
        // The in-memory current book is updated first. The stored value is "true"/"false" text, so
        // getActiveBook's parseBoolean can read it back.
        application.getCurrentBook().getUserBook().getBook().setAudioTextEnabled(enable);

        String[] arguments = { application.getCurrentBook().getUserBook().getUserBookId() + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("enableaudio", Boolean.toString(enable));

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    public void setBookHasAudio(final int userBookId, final boolean isPresent) {
        String[] arguments = { userBookId + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("hasaudio", Boolean.toString(isPresent));

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    public void setBookHasShowHideOption(final int userBookId, final boolean hasShowHideOption) {
        String[] arguments = { userBookId + "" };
        ContentValues contentValues = new ContentValues(1);
        // Unlike hasaudio and enableaudio, this flag is stored as 1 or 0 rather than as text.
        contentValues.put("showhidelink", hasShowHideOption ? 1 : 0);

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    public void setBookHotspotSettings(final int userBookId, final TabletFeatures tabletFeatures) {
        String[] arguments = { userBookId + "" };
        ContentValues contentValues = new ContentValues(5);
        contentValues.put("underlinehotspot", tabletFeatures.isUnderlineHotspot() ? 1 : 0);
        contentValues.put("regionhospotalpha", tabletFeatures.getRegionHotspotAlpha());
        contentValues.put("underlinehotspotcolor", tabletFeatures.getUnderlineHotspotColor());
        contentValues.put("underlinehotspotthickness", tabletFeatures.getUnderlineHotspotThickness());
        contentValues.put("hotspotcolor", tabletFeatures.getHotspotColor());
        
        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    /**
     * The row is matched by bookid, not _id, so every userbook row for that book gets the new
     * course id. The logged result is the number of rows changed.
     */
    public void setLastAccessedCourseId(final long bookId, final int lastAccessedCourseId) {
        String[] whereArgs = { bookId + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("lastaccessedcourseid", lastAccessedCourseId);

        int result = userDatabase.update("userbook", contentValues, "bookid = ?", whereArgs);
        Log.d("Pearson DataStore", "result: " + result);
    }

    public void saveLaunchtimeBookFields(final UserBook userBook) {
        DataStoreBook book = userBook.getBook();
        saveLaunchtimeBookFields(userBook, new String[] { "imagepath", "flvpath",
                "mp3path", "swfassetpath", "chromelessurlpath",
                "h264path", "audiotextpath", "urlpath",
                "virtuallearningassetpath" }, new String[] { book.getImagePath(), book.getFlvPath(),
                book.getMp3Path(), book.getSwfAssetPath(), book.getChromelessUrlPath(), book.getH264Path(), book.getAudioTextPath(),
                book.getUrlPath(), book.getVirtualLearningAssetPath() });

    }

    private void saveLaunchtimeBookFields(final UserBook userBook, final String[] columnNames, final String[] valuesForColumnNames) {
        int userBookId = userBook.getUserBookId();

        // When the arrays differ in length, nothing is written.
        if (columnNames.length != valuesForColumnNames.length) {
            Log.e("Pearson DataStore", "Trying to save extra book info fields, but column name/value arrays don't match.");
            return;
        }
        String[] whereArgs = { userBookId + "" };
        // The extra slot holds the launchtimefieldsavailable flag that is added after the loop.
        ContentValues contentValues = new ContentValues(columnNames.length + 1);
        for (int i = 0; i < columnNames.length; i++) {
            if (valuesForColumnNames[i] != null) {
                contentValues.put(columnNames[i], valuesForColumnNames[i]);
            } else {
                // store the empty string instead of null
                contentValues.put(columnNames[i], "");

            }
        }
        // The paths are written even when this flag is 0. getActiveBook ignores them in that case.
        contentValues.put("launchtimefieldsavailable", userBook.getBook().launchTimeFieldsAvailable() ? 1 : 0);

        userDatabase.update("userbook", contentValues, "_id = ?", whereArgs);
    }

    public void downloadBookThumbnail(final UserBook userBook, final Object identity, final SimpleImageDownloader.ImageReceiver imageReceiver) {
        String url = userBook.getEbookThumbnailUrl();
        // Without a thumbnail URL, no request is made and imageReceiver is never called.
        if (url != null) {
            SimpleImageDownloader.ImageRequest imageRequest = new SimpleImageDownloader.ImageRequest(url, true, identity, imageReceiver);
            SimpleImageDownloader.getInstance().downloadImage(imageRequest);
        }
    }

    public void saveLastAccessedAbsolutePageNumberForBook(final ActiveBook activeBook, final int absolutePageNumber) {
        if (activeBook != null) {
            int userId = application.getUserId();
            int userBookId = activeBook.getUserBook().getUserBookId();
            // Without an active course there is no key to save under, so nothing is stored.
            if (activeBook.getActiveCourse() == null) {
                Log.e("Pearson DataStore", "Launched book had no course; could not save last accessed page.");
                return;
            }
            int courseId = activeBook.getActiveCourse().getCourseId();

            // Each user gets a preferences file named after their id, and each key combines
            // userBookId and courseId. For example, user 42, user book 7 and course 3 write to
            // file "42" under the key "last visited page for book: 7:3".
            SharedPreferences sharedPreferences = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt("last visited page for book: " + userBookId + ":" + courseId, absolutePageNumber);
            // commit writes synchronously, so the page is on disk before this method returns.
            editor.commit();
            Log.d("Pearson DataStore", "Saved last accessed page (" + absolutePageNumber + ") for book ID " + activeBook.getUserBook().getUserBookId());
        }
    }

    public int getLastAccessedAbsolutePageNumberForBook(final ActiveBook activeBook) {
        if (activeBook != null) {
            int userId = application.getUserId();
            int userBookId = activeBook.getUserBook().getUserBookId();
            if (activeBook.getActiveCourse() == null) {
                Log.e("Pearson DataStore", "Launched book had no course; could not get last accessed page.");
                return -1;
            }
            int courseId = activeBook.getActiveCourse().getCourseId();

            SharedPreferences sharedPreferences = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
            // -1 is returned when no page was ever saved for this book and course.
            int returnAbsolutePageNumberInt = sharedPreferences.getInt("last visited page for book: " + userBookId + ":" + courseId, -1);
            Log.d("Pearson DataStore", "Retrieved last accessed page (" + returnAbsolutePageNumberInt + ") for book ID " + userBookId);
            // A stored 0 is reported as -1, the same as "never saved".
            if (returnAbsolutePageNumberInt == 0) {
                Log.e("Pearson DataStore", "Zero is not a valid absolute page number; returning -1 to show cover page");
                return -1;
            }
            return returnAbsolutePageNumberInt;
        } else {
            return -1;
        }
    }

    public void saveTwoPageViewingSettingForBook(final ActiveBook activeBook, final boolean isTwoPageViewing) {
        if (activeBook != null) {
            int userId = application.getUserId();
            int userBookId = activeBook.getUserBook().getUserBookId();
            if (activeBook.getActiveCourse() == null) {
                Log.e("Pearson DataStore", "Launched book had no course; could not save two-page viewing setting.");
                return;
            }
            int courseId = activeBook.getActiveCourse().getCourseId();

            SharedPreferences sharedPreferences = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This uses the same per-user file and userBookId:courseId key scheme as the last
            // visited page.
            editor.putBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, isTwoPageViewing);
            editor.commit();
            Log.d("Pearson DataStore", "Saved two page viewing (" + isTwoPageViewing + ") for book ID " + activeBook.getUserBook().getUserBookId());
        }
    }

    public boolean restoreTwoPageViewingSettingForBook(final ActiveBook activeBook) {
        if (activeBook != null) {
            int userId = application.getUserId();
            int userBookId = activeBook.getUserBook().getUserBookId();
            if (activeBook.getActiveCourse() == null) {
                Log.e("Pearson DataStore", "Launched book had no course; could not restore two-page viewing setting.");
                return false;
            }
            int courseId = activeBook.getActiveCourse().getCourseId();

            SharedPreferences sharedPreferences = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
            // When nothing was saved for this book and course, the default is single-page viewing.
            boolean returnIsTwoPageViewing = sharedPreferences.getBoolean("viewing two page layout for book: " + userBookId + ":" + courseId,
                    false);
            Log.d("Pearson DataStore", "Retrieved two page viewing (" + returnIsTwoPageViewing + ") for book ID " + userBookId + " course ID " + courseId);
            return returnIsTwoPageViewing;
        } else {
            Log.w("Pearson DataStore", "Can't restore two-page viewing setting for a null book!");
            return false;
        }
    }

}
