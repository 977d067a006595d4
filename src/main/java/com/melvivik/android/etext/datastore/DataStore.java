/*
 * Keeps one user's book data in local SQLite databases and private files, and reconciles it with
 * the remote web service held by the application. Three database handles are shared by all
 * methods: an author database with chapter, page, flow, block and word tables; an authentication
 * database of saved logins; and a per-user database that setUserId opens and swaps, which most
 * methods read and write, so setUserId must have run before them. Notes, highlights and bookmarks
 * are written locally first with a pending state, then pushed to the server, and the sync methods
 * settle or retry them later. Chapter downloads store page rows, encrypted page PDFs, links and
 * media under the pages and offlinemedia directories, and record progress as OfflineStatus
 * ordinals that the offline queries read back. Background work runs in inner AsyncTask,
 * RoboAsyncTask and Thread classes that call back into this instance and read the application's
 * current book at the time they run.
 */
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
import android.os.AsyncTask;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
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
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import roboguice.util.RoboAsyncTask;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.database.asynctasks.SearchNotes;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Note.NoteList;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import java.io.File;
import java.util.Collections;
import android.net.Uri;
import android.text.format.DateFormat;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.asynctasks.LogoutUser;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import com.melvivik.android.etext.PearsonException;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import android.webkit.MimeTypeMap;
import com.melvivik.android.etext.model.Chapter.ChapterList;
import java.io.BufferedOutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import android.content.CursorLoader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Base64;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.AssetDownloadCompletion;
import com.melvivik.android.etext.model.BookFeatures;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import android.os.Handler;
import android.os.Looper;
import com.solvalio.android.pdfProcess.PDFPage;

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

    /**
     * Hosts that each get a copy of the session cookie named ssosession after an online login;
     * LoginProcess.onSuccess walks this array and adds one cookie per entry to the client's cookie
     * store.
     */
    private static String[] smsMediaServerURLs = { "login.alpha.example",
            "login.beta.example", "media.navajo.beta.example",
            "media.alpha.example" };
    /**
     * Upper-case hex digits indexed by a four-bit value; bytes2hex looks up two entries per byte
     * to turn MD5 digests into text.
     */
    private static char[] hexChars = new String("0123456789ABCDEF").toCharArray();

    /**
     * Forced offline flag. While it is true, isOffline returns true without asking the
     * connectivity service. Offline logins set it, and logoutUser clears it.
     */
    private boolean offline = false;
    /**
     * The interstitial fields below are only stored and returned through their getters and setters
     * for other classes; no other method of this class reads them. The starting values -3 and -1
     * stay until a caller sets them.
     */
    private boolean interstitialLaunch = false;
    /**
     * Value handed out and replaced by getCoverArtLoaded and setCoverArtLoaded; this class does
     * not compare against it.
     */
    private String coverArtLoaded = "COVER_ART_LOADED";
    private int interstitialCourseId = -3;
    private String interstitialAbsolutePage = null;
    private String interstitialPrintedPage = null;
    private long interstitialBookId = -1;

    /**
     * Key material for encryptIt and decryptIt. Its UTF-8 bytes feed a DESKeySpec, which takes the
     * first eight bytes as the key, so saved passwords can only be read back with the same value.
     */
    private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";

    /**
     * Source of the web service, the current book, the user and mode flags, SharedPreferences and
     * private directories; nearly every method goes through it.
     */
    private PearsonApplication application;
    /**
     * Opened writable in the constructor and kept open; holds chapter ranges and page, flow, block
     * and word rows keyed by book and edition.
     */
    private SQLiteDatabase authorDatabase;
    /**
     * Opened in the constructor; its users table holds saved logins, role, last login date and the
     * offline auth hash.
     */
    private SQLiteDatabase userAuthDatabase;
    /**
     * Null until setUserId runs. setUserId replaces it when a different user logs in, so
     * background tasks read whichever handle is current when they query.
     */
    private SQLiteDatabase userDatabase;

    /**
     * Runs once per instance; the class is a Guice singleton, so the application normally builds
     * only one.
     */
    public DataStore(final PearsonApplication application) {
        this.application = application;

        // Deletes a standalone pagecache.sqlite file each time an instance is built. The page rows
        // this class uses live in the pagecache table of the user database instead.
        this.application.deleteDatabase("pagecache.sqlite");

        new HashMap<String, String>();

        // The author and authentication databases do not depend on who is logged in, so they open
        // here. The user database waits for setUserId.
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
        // A repeated call for the user whose database is already open returns here, keeping the
        // same handle so queries already running on it are not disturbed.
        if (UserDataOpenHelper.isDatabaseForUser(userDatabase, userId)) {
            Log.i("Pearson DataStore", "userDatabase exists, setUserId called with the same userId, no need to switch");
            return;
        }

        // safely change the value of userDataBase for other methods to operate on
        SQLiteDatabase oldDB = userDatabase;
        // The field is given the new handle before the old one is closed, so a method that reads
        // the field in between finds an open database.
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

    /**
     * Returns null before the first setUserId call; callers such as CheckBookAvailablityTask use
     * it for direct updates.
     */
    public SQLiteDatabase getUserDatabase() {
        return userDatabase;
    }

    /**
     * Closes only the user database; the author and authentication handles opened in the
     * constructor are not closed here.
     */
    @Override
    protected void finalize() throws Throwable {
        if (userDatabase != null) {
            userDatabase.close();
        }
        super.finalize();
    }

    /**
     * Looks up a userbook row by its local _id. The number is turned into a string because SQLite
     * selection arguments are strings.
     */
    public ActiveBook getActiveBook(final int userBookId) {
        return getActiveBook(null, "_id = ?", new String[] { "" + userBookId });
    }
    
    /**
     * Looks up by server book id. If several rows share the bookid, for example two editions, the
     * first row the cursor returns is used.
     */
    public ActiveBook getActiveBookByBookId(final long bookId) {
        return getActiveBook(null, "bookid = ?", new String[] { Long.toString(bookId) });
    }

    /**
     * Builds an ActiveBook from one userbook row. The UserBook comes from cached launch XML, else
     * from cached book-info XML, else column by column. Book settings come from stored XML, and
     * display flags fall back to the defaults below when their columns are NULL. Returns null when
     * no row matches. It may also save a default highlight colour to the server on the calling
     * thread.
     */
    protected ActiveBook getActiveBook(final String[] columns, final String selection,
            final String[] selectionArgs) {
        // A null columns array selects every column. The column-by-column fallback and the flag
        // reads below need all of them, so a caller passing a projection must include every column
        // read here.
        Cursor cursor = userDatabase.query("userbook", columns, selection,
                selectionArgs, null, null, null);
        UserBook userBook = null;
        BookSettings bookSettings = null;
        // Defaults used when the row has no value: two-page and portrait views on, underline
        // hotspots and the show-hide link off, hotspot alpha 128, line thickness 3, plus the two
        // colour strings.
        boolean hasTwoPageView = true;
        boolean hasPortraitView = true;
        boolean isUnderlineHotspot = false;
        boolean hasShowHideLink = false;
        int userBookHotspotAlpha = 128;
        String underlineHotspotColor = "#0000FF";
        int hotspotLineThickness = 3;
        String hotspotColor = "#FFCC99";
        boolean hasAudio = false;

        // Only the first matching row is read. With no match, userBook stays null and the method
        // returns null once the cursor is closed.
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
                // launchbook_xml is preferred. getbookinfo_xml is tried only when the first is
                // absent, empty or parses to null. If parsing the launch XML throws, the catch
                // below skips the book-info XML too and the column fallback is used.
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

            // Neither XML column produced a UserBook, so it is rebuilt field by field from the
            // row's columns.
            if (userBook == null) {
                userBook = new UserBook();

                userBook.setUserBookId(cursor.getInt(cursor.getColumnIndex("_id")));
                // bookserveruserbookid is set only when the column is non-NULL; otherwise the new
                // UserBook keeps its own default.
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
                // A NULL hasaudio leaves the sync button off, while a NULL enableaudio below
                // leaves audio text on. Stored text other than "true", in any letter case, parses
                // as false.
                if (cursor.isNull(cursor.getColumnIndex("hasaudio"))) {
                    book.setHasAudioSyncButton(false);
                } else {
                    book.setHasAudioSyncButton(Boolean.parseBoolean(cursor
                            .getString(cursor
                                    .getColumnIndex("hasaudio"))));
                }
                if (cursor.isNull(cursor.getColumnIndex("enableaudio"))) {
                    book.setAudioTextEnabled(true);
                } else {
                    book.setAudioTextEnabled(Boolean.parseBoolean(cursor
                            .getString(cursor
                                    .getColumnIndex("enableaudio"))));
                }

                userBook.setAuthorsString(cursor.getString(cursor.getColumnIndex("authorshort")));
                userBook.setFullAuthorsString(cursor.getString(cursor.getColumnIndex("authorlong")));

                // The launch-time asset paths are read only when the flag column is non-zero.
                // saveLaunchtimeBookFields writes that flag in the same update as the paths and
                // stores empty strings for missing paths.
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
                // Only in the application's Canadian mode is the stored server URL passed through
                // CanadianProxy.UrlMapping; other modes keep the URL exactly as stored.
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

            // Settings are parsed separately from the book, so cached settings are still used when
            // the book XML could not be read.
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
            // Each display column replaces its default only when non-NULL. getBoolean counts only
            // the integer 1 as true, which matches the 1/0 values written by
            // setBookHotspotSettings, setBookHasShowHideOption and
            // updateTwoPageAndPortraitSettings.
            if (cursor.isNull(cursor.getColumnIndex("hastwopageview")) == false) {
                hasTwoPageView = getBoolean(cursor, "hastwopageview");
            }
            if (cursor.isNull(cursor.getColumnIndex("hasportraitview")) == false) {
                hasPortraitView = getBoolean(cursor, "hasportraitview");
            }
            if (cursor.isNull(cursor.getColumnIndex("underlinehotspot")) == false) {
                isUnderlineHotspot = getBoolean(cursor, "underlinehotspot");
            }
            // regionhospotalpha is the same column name that setBookHotspotSettings writes; a
            // change to one must be made to both.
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
            // hasaudio is stored as text (see setBookHasAudio)
            hasAudio = Boolean.parseBoolean(getString(cursor, "hasaudio"));
        }
        // The cursor is closed before the settings save below, which may call the web service.
        cursor.close();
        
        // No row matched, so callers get null.
        if (userBook == null) {
            return null;
        }
        
        // The active course is a bare Course that carries only the last accessed course id.
        // Callers such as syncBookmarks, syncPersonalizations and downloadChapter fill in the
        // course user id and scenario afterwards.
        int activeCourseId = userBook.getLastAccessedCourseId();
        Course activeCourse = new Course();
        activeCourse.setCourseId(activeCourseId);
        // bookSettings may still be null here, either because the column was NULL or because the
        // XML was unreadable or had no first highlight colour.
        ActiveBook activeBook = new ActiveBook(userBook, activeCourse, bookSettings);

        // fill in a missing default highlight colour and save the settings
        if ((bookSettings != null) && (bookSettings.getDefaultHighlightColor() == null) && (bookSettings.getHighlightColor1() != null)) {
            bookSettings.setDefaultHighlightColor(bookSettings.getHighlightColor1());
            // With async false, saveUserBookSettings calls the web service on this thread before
            // getActiveBook returns. The local booksettings_xml column is not rewritten, so the
            // fill-in repeats on the next load.
            saveUserBookSettings(false, activeBook, bookSettings.getDefaultHighlightColor());
        }

        // The row's display values, or their defaults, are copied onto the ActiveBook last.
        activeBook.setHasTwoPageView(hasTwoPageView);
        activeBook.setHasPortraitView(hasPortraitView);
        activeBook.setUnderlineHotspot(isUnderlineHotspot);
        activeBook.setRegionHotspotAlpha(userBookHotspotAlpha);
        activeBook.setUnderlineHotspotColor(underlineHotspotColor);
        activeBook.setUnderlineHotspotThickness(hotspotLineThickness);
        activeBook.setHotspotColor(hotspotColor);
        activeBook.setHasshowlinksbutton(hasShowHideLink);
        activeBook.setHasAudioSyncButton(hasAudio);

        return activeBook;
    }

    /**
     * Loads the session id for the local media server through the web service, if there is one.
     * @param userBook
     * 
     */
    private void loadLocalSessionId(final UserBook userBook) {
        // When no web service is set, nothing is loaded and no error is raised.
        if (application.getWebService() != null) {
            application.getWebService().loadLocalSessionId(userBook);
        }
    }

    /**
     * Fetches settings from the web service on the calling thread. When some are returned, their
     * XML goes into booksettings_xml of the book's row and they are set on the ActiveBook. A null
     * result leaves both the row and the book unchanged.
     */
    public void downloadBookSettings(final ActiveBook activeBook) {
        int userBookId = activeBook.getUserBook().getUserBookId();
        BookSettings bookSettings = application.getWebService().getBookSettings(activeBook.getUserBook());
        if (bookSettings != null) {
            ContentValues values = new ContentValues();
            values.put("booksettings_xml", bookSettings.toXmlString());
            String[] arguments = { userBookId + "" };

            // Keyed by the local _id, so only this user book's row changes.
            userDatabase.update("userbook", values, "_id = ?", arguments);
            activeBook.setSettings(bookSettings);
        }

    }

    /**
     * With async true the save runs in a SaveUserBookSettings task and its outcome is not seen
     * here. With async false the web service is called directly and a false result is only logged.
     * A null book does nothing.
     */
    public void saveUserBookSettings(final boolean async, final ActiveBook activeBook, final String defaultHighlightColor) {
        if (activeBook != null) {
            if (async) {
                new SaveUserBookSettings(application.getWebService(), activeBook, defaultHighlightColor).execute();

            } else if (application.getWebService().saveBookSettings(activeBook.getUserBook(), defaultHighlightColor) == false) {
                Log.e("Pearson DataStore", "Saving book settings failed");
            }
        }
    }

    /**
     * Updates the application's current book in memory first, then its row. The flag is stored as
     * "true"/"false" text, which getActiveBook reads back with Boolean.parseBoolean.
     */
    public void setBookAudioEnabled(final boolean enable) {
        application.getCurrentBook().getUserBook().getBook().setAudioTextEnabled(enable);

        String[] arguments = { application.getCurrentBook().getUserBook().getUserBookId() + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("enableaudio", Boolean.toString(enable));

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    /**
     * Stored as text rather than 1/0, so it must be read with Boolean.parseBoolean, as
     * getActiveBook does, and not with getBoolean.
     */
    public void setBookHasAudio(final int userBookId, final boolean isPresent) {
        String[] arguments = { userBookId + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("hasaudio", Boolean.toString(isPresent));

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    /**
     * Stored as 1/0 and read back with getBoolean, which counts only 1 as true.
     */
    public void setBookHasShowHideOption(final int userBookId, final boolean hasShowHideOption) {
        String[] arguments = { userBookId + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("showhidelink", hasShowHideOption ? 1 : 0);

        userDatabase.update("userbook", contentValues, "_id = ?", arguments);
    }

    /**
     * Writes the five hotspot display columns that getActiveBook reads back; each of them replaces
     * its default there only when non-NULL.
     */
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
     * Matches on bookid rather than _id, so every userbook row of that book is updated whatever
     * its edition. setActiveCourseInDatabase narrows the same change to one edition.
     */
    public void setLastAccessedCourseId(final long bookId, final int lastAccessedCourseId) {
        String[] whereArgs = { bookId + "" };
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("lastaccessedcourseid", lastAccessedCourseId);

        // The number of rows changed is only logged; zero rows is not treated as an error.
        int result = userDatabase.update("userbook", contentValues, "bookid = ?", whereArgs);
        Log.d("Pearson DataStore", "result: " + result);
    }

    /**
     * Pairs nine launch-time column names with the book's values at the same positions. The
     * private overload matches them by index, so a new column must be added to both arrays at the
     * same place.
     */
    public void saveLaunchtimeBookFields(final UserBook userBook) {
        DataStoreBook book = userBook.getBook();
        saveLaunchtimeBookFields(userBook, new String[] { "imagepath", "flvpath",
                "mp3path", "swfassetpath", "chromelessurlpath",
                "h264path", "audiotextpath", "urlpath",
                "virtuallearningassetpath" }, new String[] { book.getImagePath(), book.getFlvPath(),
                book.getMp3Path(), book.getSwfAssetPath(), book.getChromelessUrlPath(), book.getH264Path(), book.getAudioTextPath(),
                book.getUrlPath(), book.getVirtualLearningAssetPath() });

    }

    /**
     * Writes nothing and only logs when the arrays differ in length. Null values become empty
     * strings, and the availability flag is written as 1 or 0 in the same update.
     */
    private void saveLaunchtimeBookFields(final UserBook userBook, final String[] columnNames, final String[] valuesForColumnNames) {
        int userBookId = userBook.getUserBookId();

        if (columnNames.length != valuesForColumnNames.length) {
            Log.e("Pearson DataStore", "Trying to save extra book info fields, but column name/value arrays don't match.");
            return;
        }
        String[] whereArgs = { userBookId + "" };
        ContentValues contentValues = new ContentValues(columnNames.length + 1);
        for (int i = 0; i < columnNames.length; i++) {
            if (valuesForColumnNames[i] != null) {
                contentValues.put(columnNames[i], valuesForColumnNames[i]);
            } else {
                // store the empty string instead of null
                contentValues.put(columnNames[i], "");

            }
        }
        // The flag comes from the book, not from the values, so a book whose paths are all null
        // can still be marked as having launch-time fields.
        contentValues.put("launchtimefieldsavailable", userBook.getBook().launchTimeFieldsAvailable() ? 1 : 0);

        userDatabase.update("userbook", contentValues, "_id = ?", whereArgs);
    }

    /**
     * Queues the book's thumbnail URL with the shared SimpleImageDownloader, passing identity and
     * imageReceiver into the request. When the URL is null nothing is queued and this method never
     * calls the receiver.
     */
    public void downloadBookThumbnail(final UserBook userBook, final Object identity, final SimpleImageDownloader.ImageReceiver imageReceiver) {
        String url = userBook.getEbookThumbnailUrl();
        if (url != null) {
            SimpleImageDownloader.ImageRequest imageRequest = new SimpleImageDownloader.ImageRequest(url, true, identity, imageReceiver);
            SimpleImageDownloader.getInstance().downloadImage(imageRequest);
        }
    }

    /**
     * Stores the page in a SharedPreferences file named after the user id, under a key made of the
     * user book id and the course id, so each book keeps a separate position per course. Example:
     * user 7, book row 12, course 34 writes key "last visited page for book: 12:34" in the file
     * named "7". A null book or a book without an active course writes nothing.
     */
    public void saveLastAccessedAbsolutePageNumberForBook(final ActiveBook activeBook, final int absolutePageNumber) {
        if (activeBook != null) {
            int userId = application.getUserId();
            int userBookId = activeBook.getUserBook().getUserBookId();
            if (activeBook.getActiveCourse() == null) {
                Log.e("Pearson DataStore", "Launched book had no course; could not save last accessed page.");
                return;
            }
            int courseId = activeBook.getActiveCourse().getCourseId();

            // MODE_PRIVATE keeps the per-user file readable only by this app.
            SharedPreferences sharedPreferences = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // commit writes synchronously and returns only after the file is saved, so a read
            // right after this call sees the value.
            editor.putInt("last visited page for book: " + userBookId + ":" + courseId, absolutePageNumber);
            editor.commit();
            Log.d("Pearson DataStore", "Saved last accessed page (" + absolutePageNumber + ") for book ID " + activeBook.getUserBook().getUserBookId());
        }
    }

    /**
     * Reads the key written by saveLastAccessedAbsolutePageNumberForBook. -1 means there is no
     * usable position: it is returned for a null book, a book without a course, a missing key, and
     * a stored 0.
     */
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
            int returnAbsolutePageNumberInt = sharedPreferences.getInt("last visited page for book: " + userBookId + ":" + courseId, -1);
            Log.d("Pearson DataStore", "Retrieved last accessed page (" + returnAbsolutePageNumberInt + ") for book ID " + userBookId);
            if (returnAbsolutePageNumberInt == 0) {
                Log.e("Pearson DataStore", "Zero is not a valid absolute page number; returning -1 to show cover page");
                return -1;
            }
            return returnAbsolutePageNumberInt;
        } else {
            return -1;
        }
    }

    /**
     * Same per-user file and book:course key scheme as the last-page setting, but under its own
     * key prefix, so the two values do not collide.
     */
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
            editor.putBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, isTwoPageViewing);
            editor.commit();
            Log.d("Pearson DataStore", "Saved two page viewing (" + isTwoPageViewing + ") for book ID " + activeBook.getUserBook().getUserBookId());
        }
    }

    /**
     * Returns false, meaning single-page view, when the book or its course is missing or the key
     * was never written.
     */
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
            boolean returnIsTwoPageViewing = sharedPreferences.getBoolean("viewing two page layout for book: " + userBookId + ":" + courseId,
                    false);
            Log.d("Pearson DataStore", "Retrieved two page viewing (" + returnIsTwoPageViewing + ") for book ID " + userBookId + " course ID " + courseId);
            return returnIsTwoPageViewing;
        } else {
            Log.w("Pearson DataStore", "Can't restore two-page viewing setting for a null book!");
            return false;
        }
    }

    /**
     * Fetches one glossary term on a background thread and hands the result, which may be null, to
     * the callback on the main thread, where AsyncTask runs onPostExecute.
     */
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

            // The book is read from the application when the task runs, not when it was created,
            // so switching books in between changes which book is queried.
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

    /**
     * Loads the chapter list through getChapterList, which tries the author database before the
     * web service, and stores the list on the current book before reporting it. RoboAsyncTask
     * calls onSuccess only when call returns normally, so a thrown exception means the callback is
     * never called.
     */
    private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {

        private ChapterFetchCallback callback;

        public FetchBookChaptersProcess(ChapterFetchCallback callback) {

            this.callback = callback;
        }

        @Override
        public Chapter.ChapterList call() throws Exception {

            ActiveBook activeBook = application.getCurrentBook();
            // activeBook holds the same object read again here; a null current book throws inside
            // call and the callback is skipped.
            Chapter.ChapterList chapters = getChapterList(application.getCurrentBook().getUserBook());

            // setChapters also receives null when nothing was found, replacing whatever list the
            // book held.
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
     * Online, a RefreshPageProcess refetches the page record by printed number and saves it.
     * Offline, the completion is called at once with the same empty error string that successful
     * fetches report.
     */
    public void refreshPageData(ActivePage page, BookPagePdfFetchCompletion completion) {

        if (!isOffline())
            (new RefreshPageProcess(page, completion)).execute();
        else
            completion.pdfFetchCompleted(page, "");
    }

    /**
     * Runs FetchPageProcess on the thread pool executor, so page fetches can overlap with other
     * tasks instead of waiting in the serial default queue. A null book does nothing and the
     * completion is not called.
     */
    public void getPageForCurrentBook(ActiveBook book, ActivePage page, BookPagePdfFetchCompletion completion, AsyncTaskListener listener) {

        if (book != null) {
            Log.d("Pearson DataStore", "Request to load page with printed number: " + page.getPrintedPageNumber());
            new FetchPageProcess(book, page, completion, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    /**
     * bookmarked becomes the task's single Boolean parameter: true creates the bookmark and false
     * removes it. Nothing runs for a null book.
     */
    public void setBookmark(boolean bookmarked, SetBookmarkCompletion completion, ActiveBook book, Page page) {

        if (book != null) {
            Log.d("Pearson DataStore", "Setting bookmark for current page");
            (new SetBookmarkProcess(completion, book, page)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookmarked);
        }
    }
    /**
     * Does nothing offline or without a callback. Otherwise FetchMyCourses is given the web
     * service, the current book, this DataStore and the requested book.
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
    /**
     * The course methods from here to saveCourse are guards around a task launch: a null callback
     * means no task and no answer. Search runs without an offline check.
     */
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

    /**
     * Uses the application's current book when called, not when the task runs.
     */
    public void getCourseRoster(StudentRosterFragment.CourseRosterCallback callback) {
        if (callback != null) {
            (new FetchCourseRoster(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    callback)).execute();
        }
    }
    /**
     * The roster list is passed to the task as given; this method does not read it.
     */
    public void removeStudentFromCourse(StudentRosterFragment.RemoveStudentCallback callback, ArrayList<CourseRoster> roster) {
        if (callback != null) {
            (new RemoveStudentFromCourse(
                    this.application.getWebService(),
                    this.application.getCurrentBook(),
                    callback,
                    roster)).execute();
        }
    }
    /**
     * Needs both a course and a callback; the task works on the current book.
     */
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
     * Adds the course to the current book and makes it active locally before the JoinCourse task
     * contacts the server, so the local changes remain even if the join later fails. Nothing
     * happens without a course, a callback or a current book.
     */
    public void joinCourse(Course course, SettingsActivity.JoinCourseCallback callback) {
        ActiveBook activeBook = this.application.getCurrentBook();
        if (course != null && callback != null && activeBook != null) {
            activeBook.addCourse(course);
            DataStoreBook book = activeBook.getUserBook().getBook();
            // A null callback means setActiveCourse reports nothing; the join task has its own
            // callback.
            this.setActiveCourse(course, book.getBookId(), book.getBookEditionId(), null);
            (new JoinCourse(
                    this.application.getWebService(),
                    activeBook,
                    course,
                    callback)).execute();
        }
    }
    /**
     * Applies the course to the current book in memory, then persists it. When no chapter of the
     * book is fully downloaded, the stored course is replaced and that course's annotations are
     * purged. In every case lastaccessedcourseid is updated on the rows for the book and edition.
     * The callback, if any, gets the course id on the calling thread. A null course does nothing.
     */
    public void setActiveCourse(Course course, long bookId, int bookEditionId, ActiveCourseCallback callback) {
        if (course != null) {
            ActiveBook activeBook = this.application.getCurrentBook();

            if (activeBook != null) {
                activeBook.setActiveCourse(course);
            }

            // isBookAvailableOffline looks only at bookid, so a fully downloaded chapter of any
            // edition keeps the stored course and its annotations untouched.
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
     * Unlike setLastAccessedCourseId, this update is limited to one edition through the
     * bookeditionid condition.
     */
    private void setActiveCourseInDatabase(int courseId, long bookId, int bookEditionId) {

        String[] bookArgs = new String[]{Long.toString(bookId), Integer.toString(bookEditionId)};
        ContentValues examsUpdate = new ContentValues(1);

        examsUpdate.put("lastaccessedcourseid", courseId);
        this.userDatabase.update("userbook", examsUpdate, "bookid = ? AND bookeditionid= ?", bookArgs);
    }
    /**
     * Replaces the single course row kept for the book edition, then deletes the notes, highlights
     * and bookmarks stored for that course, as well as the book's cached links and its flow, block
     * and word rows.
     */
    public void setOfflineCourse(Course course, long bookId, int bookEditionId) {
        this.saveCourse(course, bookId, bookEditionId);
        this.purgeCourseAnnotations(bookId, bookEditionId, course.getCourseId());
    }

    /**
     * Runs downloadChapter again, with isRedownload true, for each chapter that
     * getChaptersAvailableOffline reports as partly or fully downloaded. Progress is split evenly.
     * With 4 chapters, len is 25, so the base goes 0, 25, 50, 75, and each call gets scale 2.5/4 =
     * 0.625, which downloadChapter multiplies into its own 25 to 40 markers. A chapter that throws
     * is printed and the loop moves on.
     */
    public void redownloadPersonalizations(long bookId, int bookEditionId, int courseId, ActiveBook activeBook, ProgressListener listener, boolean epub) {
        Map<Integer, OfflineStatus> availableChapters = this.getChaptersAvailableOffline(bookId, bookEditionId, courseId);

        // A null or empty map means no chapter row exists, so nothing is downloaded.
        if (availableChapters != null && !availableChapters.isEmpty()) {
            this.loadLocalSessionId(activeBook.getUserBook());
            float scale = 2.5F / (float)availableChapters.size();
            float offset = 0.0F;
            float len = 100.0F / (float)availableChapters.size();
            Iterator iterator = availableChapters.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry chapter = (Map.Entry)iterator.next();
                int chapterNumber = ((Integer)chapter.getKey()).intValue();
                // Chapters in the not-downloaded state are skipped and do not advance the progress
                // offset.
                if (chapter.getValue() != OfflineStatus.NotDownloaded) {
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
     * Answers on the calling thread from the current book's cached language list and returns null
     * in that case. Otherwise it starts FetchGlossaryLanguagesProcess and returns it so the caller
     * can cancel it. A null callback does nothing and returns null.
     */
    public AsyncTask<?,?,?> getGlossaryLanguages(LanguagesFetchCallback callback) {

        FetchGlossaryLanguagesProcess process = null;

        if (callback != null) {
            // A current book is required here; its language list is filled by
            // FetchGlossaryLanguagesProcess on an earlier call.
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
     * With a callback, a network task starts on every call, because terms are not cached here. The
     * returned task lets callers cancel it; null comes back without a callback.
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
     * Answers at once from the current book's non-empty chapter list. A missing or empty list
     * starts FetchBookChaptersProcess. Nothing happens without a callback or a current book.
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
     * Offline, stored baskets are read and reported on this thread if any are found, and null is
     * returned. Online, nothing is reported here; FetchBasketCollectionProcess starts and is
     * returned. The epub flag becomes that task's saveBasket switch, deciding whether the fetched
     * collection is written to the basket table.
     */
    public AsyncTask<?, ?, ?> getMainCollectionForCurrentBook(long bookId, int bookEditionId, int courseId, boolean epub, MainCollectionFetchCallback callback) {

        ActiveBook activeBook = application.getCurrentBook();
        AsyncTask<Void, Void, Basket.BasketCollection> task = null;

        if (activeBook != null && callback != null) {
            Basket.BasketCollection baskets = null;

            // While offline, a basket id of 0 makes loadBaskets return TOC baskets only, and the
            // empty language leaves the language unfiltered.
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
     * Three sources in order: the basket already on the current book, when its language matches
     * and it has entries; then the database via loadBaskets; then a FetchBasketEntriesProcess.
     * Only the last returns a task. The first two answer on the calling thread and the method
     * returns null.
     */
    public AsyncTask<?, ?, ?> getBasketEntriesForBasket(BasketEntriesFetchCallback callback, long basketId, String language) {
        boolean successful = true;

        ActiveBook activeBook = application.getCurrentBook();

        if (activeBook != null && callback != null) {
            Basket b = activeBook.getBasket(basketId);
            DataStoreBook book = activeBook.getUserBook().getBook();
            Basket.BasketCollection collection = null;
            // Language comparison ignores letter case, and a cached basket with no entries counts
            // as a miss.
            if (b != null && b.getLanguage() != null && b.getLanguage().equalsIgnoreCase(language) && b.getEntries() != null && !b.getEntries().isEmpty()) {
                collection = new Basket.BasketCollection();
                List<Basket> baskets = new ArrayList<Basket>();
                baskets.add(b);
                collection.setBaskets(baskets);
                callback.basketCollectionFetchCompleted(collection);
            } else {
                // The query includes the requested basket id and the active course, so the stored
                // entries are the ones saved for that course.
                collection = loadBaskets(book.getBookId(), book.getBookEditionId(), language, basketId, activeBook.getActiveCourse().getCourseId());
                if (collection != null) {
                    List<Basket> baskets = collection.getBaskets();
                    if (baskets != null && !baskets.isEmpty()) {
                        // Only the first loaded basket is put on the book, which lets the next
                        // call for the same basket answer from memory.
                        activeBook.setBasket(baskets.get(0));
                        callback.basketCollectionFetchCompleted(collection);
                    } else {
                        successful = false;
                    }
                } else {
                    successful = false;
                }
            }

            // Database miss: the server fetch also saves the basket and its entries for later
            // offline reads.
            if (!successful) {
                FetchBasketEntriesProcess process = new FetchBasketEntriesProcess(callback, basketId, language, activeBook.getUserBook());
                process.execute();
                return process;
            }
        }
        return null;
    }
    /**
     * Offline, it serves the book's cached notes report or, when that has no notes, the
     * notesreport rows, caching them on the book. Online, FetchNotesReport is started with this
     * DataStore. A null callback does nothing.
     */
    public void getNotesReport(NotesReportCallback callback) {
        if (callback != null) {
            ActiveBook activeBook = application.getCurrentBook();

            if (isOffline()) {
                Note.NoteList notesReport = activeBook.getNotesReport();
                if (notesReport == null || !notesReport.hasNotes()) {
                    DataStoreBook book = activeBook.getUserBook().getBook();
                    // Needs an active course; the rows are keyed by book, edition and course.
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
     * Replaces, in one transaction, all notesreport rows for the book, edition and course with one
     * row per note. A null or empty list leaves the existing rows in place, so an empty server
     * report does not clear the table.
     */
    public void saveNotesReport(Note.NoteList noteList, long bookId, int bookEditionId, int courseId) {
        if (noteList != null && noteList.hasNotes()) {
            userDatabase.beginTransaction();
            try {
                // delete all existing entries for this book edition and courseId
                String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
                // The delete and the inserts commit together, so a failure part way leaves the
                // previous report intact.
                userDatabase.delete("notesreport", "bookid=? AND bookeditionid=? AND courseid=?", bookIdentifiers);
                // insert all entries
                for (Note note : noteList.getNotes()) {
                    ContentValues contentVals = new ContentValues();

                    contentVals.put("bookid", bookId);
                    contentVals.put("bookeditionid", bookEditionId);
                    contentVals.put("courseid", courseId);
                    // absolutepage holds the note's page order and printedpage its page number;
                    // loadNotesReport maps them back the same way.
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
     * Returns a NoteList even when no rows exist, in which case it holds no notes.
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
        entryCursor.close();

        // The list is sorted here, so callers get it in the order sortNotes defines whatever order
        // the rows came in.
        noteList.sortNotes();

        return noteList;
    }

    /**
     * Inserts only when no row exists for that page order, so a second note on the same page
     * leaves a single report row. The current book's in-memory report is updated either way.
     */
    public void addNotesReportEntry(long bookId, int bookEditionId, int courseId, String pageNumber, int pageOrder) {
        String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)};
        Cursor entryCursor = userDatabase.query("notesreport", null, "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?", bookIdentifiers, null, null, null);

        // The existence check and the insert are not in a transaction, so two concurrent calls for
        // one page could both insert.
        if (!entryCursor.moveToFirst()) {
            ContentValues contentVals = new ContentValues();

            contentVals.put("bookid", bookId);
            contentVals.put("bookeditionid", bookEditionId);
            contentVals.put("courseid", courseId);
            contentVals.put("absolutepage", pageOrder);
            contentVals.put("printedpage", pageNumber);

            userDatabase.insert("notesreport", null, contentVals);
        }
        entryCursor.close();

        // The in-memory update needs a current book; without one only the database changes.
        final ActiveBook activeBook = application.getCurrentBook();
        if (activeBook != null) {
            activeBook.addNotesReportEntry(pageNumber, pageOrder);
        }
    }

    /**
     * Deletes every row for that page order and updates the in-memory report as well. The caller
     * decides when a page has no notes left.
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
     * Offline, it serves the book's bookmark map or rebuilds it from the bookmark table, keyed by
     * page order. Online, FetchBookmarksReport refetches, stores and reports. A null callback does
     * nothing.
     */
    public void fetchBookmarksReport(final BookmarkFetchCallback callback) {
        if (callback != null) {
            final ActiveBook activeBook = application.getCurrentBook();

            if (isOffline()) {
                HashMap<Integer, Bookmark> bookmarks = activeBook.getBookmarks();
                // An empty map is treated like a missing one and reloaded from the database.
                if (bookmarks == null || bookmarks.size() <= 0) {
                    DataStoreBook book = activeBook.getUserBook().getBook();
                    List<Bookmark> bookmarkList = loadBookmarks(book.getBookId(), book.getBookEditionId(), activeBook.getActiveCourse().getCourseId());
                    bookmarks = new HashMap<Integer, Bookmark>();
                    if (bookmarkList != null) {
                        for (Bookmark bookmark : bookmarkList) {
                            // Keyed by page order; if two rows share a page order, the later one
                            // in cursor order wins.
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
     * Returns null, not an empty list, when no row matches. Rows whose pendingstate is 4 are left
     * out.
     */
    protected List<Bookmark> loadBookmarks(long bookId, int bookEditionId, int courseId) {
        List<Bookmark> bookmarks = null;

        String[] bookIdentifiers = new String[]{
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(courseId)
        };

        // The IS NULL test is needed because in SQL, NULL != 4 is not true, so rows with no
        // pending state would otherwise be dropped.
        Cursor cursor = userDatabase.query(
                "bookmark",
                null,
                "bookid = ? AND bookeditionid = ? AND courseid = ? AND (pendingstate!=4 OR pendingstate IS NULL)",
                bookIdentifiers,
                null,
                null,
                null);

        // The list is created only once a row exists, which is why an empty result is null.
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
     * Replaces the rows for the book, edition and course with the given list. A null list changes
     * nothing, while an empty list clears the rows. The delete does not look at pendingstate, so
     * rows still waiting to sync are removed as well.
     */
    protected void saveBookmarks(List<Bookmark> bookmarks, long bookId, int bookEditionId, int courseId) {
        if (bookmarks != null) {
            Log.d("Pearson DataStore", "saving bookmarks in the database");

            userDatabase.beginTransaction();
            String[] bookIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
            // The delete runs after beginTransaction, so it commits or rolls back together with
            // the inserts.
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
     * Deletes any row for the same page before inserting, so after this call the page has one row
     * for this book, edition and course. pendingstate is not set here; SetBookmarkProcess writes
     * it afterwards through setBookmarkPendingState.
     */
    protected void insertBookmark(Bookmark bookmark, long bookId, int bookEditionId, int courseId) {
        String[] bookmarkIdentifiers = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(bookmark.getPageOrder())};
        // Keyed on page order within the course, so re-saving the same page replaces its row
        // instead of adding another.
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

    /**
     * Mirrors the bookmark flag onto cached pagecache rows. Instructors update only the row for
     * the given course, while other users update the page's rows in every course, matching what
     * savePageToDB does for them.
     */
    private void setPageBookmark(boolean isBookmark, long bookId, int bookEditionId, int absolutePageNumber, int courseId) {
        ContentValues cv = new ContentValues();
        cv.put("isBookmark", isBookmark ? 1 : 0);

		// pagecache uses the camelCase column names bookId, bookEditionId and absolutePageNumber,
		// unlike the lower-case names in the other tables.
		if (application.isInstructor()) {
			userDatabase.update("pagecache", cv, "bookId=? AND bookEditionId=? AND absolutePageNumber=? AND courseid=?",
					new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(absolutePageNumber), Integer.toString(courseId)});
		} else {
			userDatabase.update("pagecache", cv, "bookId=? AND bookEditionId=? AND absolutePageNumber=?",
					new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(absolutePageNumber)});
		}
    }

    /**
     * Deletes the bookmark row, then clears the page's isBookmark flag in pagecache even when no
     * row was deleted.
     */
    protected void removeBookmark(int pageOrder, long bookId, int bookEditionId, int courseId) {
        Log.d("Pearson DataStore", "removing bookmark from database");

        int affectedRows = userDatabase.delete("bookmark", "bookid=? AND bookeditionid=? AND courseid=? AND pageorder=?", new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)});

        if (affectedRows > 0) {
            Log.d("Pearson DataStore", "Bookmark removed from database");
        } else {
            Log.e("Pearson DataStore", String.format("Error: Bookmark was not removed from database; bookId=%d, bookEditionId=%d, pageOrder=%d", bookId, bookEditionId, pageOrder));
        }

        // pageOrder doubles as the absolute page number, because bookmarks store the page's
        // absolute number in pageorder.
        setPageBookmark(false, bookId, bookEditionId, pageOrder, courseId);
    }

    /**
     * The match uses book, edition and page order without a course, so the state is set on that
     * page's bookmark rows in every course.
     */
    protected void setBookmarkPendingState(int pageOrder, long bookId, int bookEditionId, int pendingState) {
        Log.d("Pearson DataStore", "setting pending state for bookmark");

        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder) };

        ContentValues cv = new ContentValues();
        cv.put("pendingstate", pendingState);
        // Zero affected rows is only logged; callers are not told.
        int affectedRows = userDatabase.update("bookmark", cv, "bookid=? AND bookeditionid=? AND pageorder=?", whereArgs);

        if (affectedRows > 0) {
            Log.d("Pearson DataStore", "set pending state on bookmark successfully");
        } else {
            Log.d("Pearson DataStore", "could not set pending state on bookmark");
        }
    }

    /**
     * Pushes each bookmark whose pendingstate is not the default. Rows in the creating state are
     * sent as creations and reset to the default state on success. Any other non-default state is
     * sent as a removal, and the row is deleted on success. A failed call leaves the row pending
     * for the next sync.
     */
    protected void syncBookmarks(UserBook userBook) {
        // Nothing is sent offline; rows stay pending.
        if (isOffline()) return;

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        // Loaded once here and reused for every row. Its active course's courseUserId is taken
        // from the stored course, when there is one, before the calls.
        ActiveBook ab = getActiveBookByBookId(bookId);
        Course course = loadCourse(bookId, bookEditionId);
        if (course != null) {
            ab.getActiveCourse().setCourseUserId(course.getCourseUserId());
        }

        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(UserDataOpenHelper.PENDING_STATE_DEFAULT) };
        String[] displayColumns = new String[] { "pageorder", "pendingstate", "courseid" };
        // Rows from every course of the book are selected, and each row's own course id is used
        // when its page is looked up and when it is removed.
        Cursor c = userDatabase.query("bookmark", displayColumns, "bookid=? AND bookeditionid=? AND pendingstate!=?", whereArgs, null, null, null);

        if (c.moveToFirst()) {
            do {
                boolean hasPendingState = false;
                // Only the creating state counts as a creation; every other non-default state is
                // sent as a removal.
                if (getInt(c, "pendingstate") == UserDataOpenHelper.PENDING_STATE_CREATING) {
                    hasPendingState = true;
                }
                int pageOrder = getInt(c, "pageorder");
                int courseId = getInt(c, "courseid");

                // The page record comes from pagecache for the row's own course. It is null when
                // the page was never cached and is passed to setBookmark as is.
                Page page = cachedPageForAbsolutePageNumber(pageOrder, bookId, bookEditionId, courseId);

                // The same ActiveBook, with the course user id set above, is used for every row.
                boolean success = application.getWebService().setBookmark(hasPendingState, ab, page);

                if (success && hasPendingState) {
                    setBookmarkPendingState(pageOrder, bookId, bookEditionId, UserDataOpenHelper.PENDING_STATE_DEFAULT);
                } else if (success) {
                    removeBookmark(pageOrder, bookId, bookEditionId, courseId);
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Downloads the thumbnail image from the webservice for the given image view
     * @param imageName name of thumbnail image
     * @param imageView image view that will house the thumbnail
     * @param imageReceiver Interface to notify callback when the image is downloaded.
     */
    public void getImageThumbnailForImageView(String imageName, Object imageView, SimpleImageDownloader.ImageReceiver imageReceiver) {
        String url = application.getCurrentBook().getUserBook().getEbookAssetsUrl() + "/" + ((PearsonWebClient) application.getWebService()).getConfiguration().getThumbnailFolderName() + "/" + imageName;
        SimpleImageDownloader downloader = SimpleImageDownloader.getInstance();
        downloader.downloadImage(new SimpleImageDownloader.ImageRequest(url, true, imageView, imageReceiver));
    }

    /**
     * When online and no note of this page and course is pending sync, a successful fetch
     * replaces the local rows for that page and course. The result is always read back from the database, so
     * online and offline calls return the same shape.
     */
    public NoteList getNotes(ActiveBook book, int pageOrder) {
        long bookId = book.getUserBook().getBook().getBookId();
        int bookEditionId = book.getUserBook().getBook().getBookEditionId();
        Course ac = book.getActiveCourse();
        // Without an active course, -1 is used, so the queries below only see rows stored under
        // course -1.
        int courseId = ac != null ? ac.getCourseId() : -1;

        if (!isOffline()) {
            // Looks for rows of this page and course that are not in the default state, meaning
            // local changes still waiting to sync.
            NoteList pendingNotes = getNotes(null, "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate!=? AND courseid=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(UserDataOpenHelper.PENDING_STATE_DEFAULT), Integer.toString(courseId) });
            // getNotes returns a NoteList whose list is null when no row matched, so the server is
            // asked only when nothing is pending. This keeps the delete below from wiping local
            // edits that have not been sent yet.
            NoteList newNotes = pendingNotes.getNotes() == null ? application.getWebService().fetchNotes(book, pageOrder) : null;
            if (newNotes != null) {
                // A successful fetch clears this page's rows even when it brought no notes, so
                // notes deleted on the server disappear locally.
                deleteNotesForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
                // Saving happens only for a non-empty result; the delete above has already run
                // either way.
                if (newNotes.hasNotes()) {
                    saveNotes(newNotes, bookId, bookEditionId, courseId);
                }
            }
        }

        return getNotes(bookId, bookEditionId, pageOrder, courseId);
    }

    /**
     * Reads the notes shown for one page. pendingstate below 4 leaves out rows in state 4 or
     * higher.
     */
    public NoteList getNotes(long bookId, long bookEditionId, int pageOrder, int courseId) {
        return getNotes(null, "bookid=? AND bookeditionid=?" + " AND pageorder=? AND pendingstate<4" + " AND courseid=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(pageOrder),Integer.toString(courseId) });
    }

    public boolean bookshelfHasExpiredBooks() {
        // iterate through items in db and see if any has subscription status expired
        if (userDatabase == null) {
            return false;
        }

        boolean bookshelfHasExpiredBook = false;

        // Reads the whole userbook table; the empty argument array matches a query with no
        // placeholders.
        Cursor cursor = userDatabase.rawQuery("SELECT bookid, subscriptionstatus FROM userbook", new String[] {});
        // Stops at the first row with status 2; false means no row has it, or the table is empty.
        if (cursor.moveToFirst()) {
            do {
                int bookSubscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscriptionstatus"));
                // 2 is the expired subscription status
                if (bookSubscriptionStatus == 2) {
                    bookshelfHasExpiredBook = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookshelfHasExpiredBook;
    }

    /**
     * Maps note rows to Note objects. The list inside the returned NoteList is null, not empty,
     * when nothing matches, and getNotes(ActiveBook, int) relies on that. When displayColumns is
     * not null it must include every column read below, or getColumnIndex returns -1.
     */
    public NoteList getNotes(String[] displayColumns, String whereClause, String[] whereArgs) {
        List<Note> notes = null;
        Cursor c = userDatabase.query("note", displayColumns, whereClause, whereArgs, null, null, null);
        if (c.moveToFirst()) {
            notes = new ArrayList<Note>();
            do {
                Note note = new Note();
                note.setPageOrder(c.getInt(c.getColumnIndex("pageorder")));
                note.setNoteId(c.getLong(c.getColumnIndex("noteid")));
                note.setShareAcrossCourses(c.getString(c.getColumnIndex("sharedacrosscourses")));
                note.setShareWithStudents(c.getString(c.getColumnIndex("sharedwithstudents")));
                note.setX(c.getInt(c.getColumnIndex("xcoord")));
                note.setY(c.getInt(c.getColumnIndex("ycoord")));
                note.setNoteType(c.getInt(c.getColumnIndex("notetype")));
                note.setDesc(c.getString(c.getColumnIndex("desc")));
                note.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));
                note.setPageId(c.getLong(c.getColumnIndex("pageid")));
                note.setPageNumber(c.getString(c.getColumnIndex("pagenumber")));
                note.setLastModifiedDate(c.getLong(c.getColumnIndex("lastmodifieddate")));
                note.setPendingId(getLong(c, "pendingid"));
                note.setBookId(getLong(c, "bookid"));
                note.setBookEditionId(getInt(c, "bookeditionid"));
                note.setUserBookId(getLong(c, "userbookid"));
                note.setCourseUserId(getLong(c, "courseuserid"));
                note.setCourseId(getInt(c, "courseid"));

                notes.add(note);
            } while (c.moveToNext());
        }
        c.close();

        // A NoteList is returned even when empty, so callers test its list rather than the object.
        NoteList noteList = new NoteList();
        noteList.setNotes(notes);
        return noteList;
    }

    /**
     * Deletes the inclusive page-order range for the course. Highlight rows keep the course in a
     * column named coursid, unlike the courseid of the other tables, so every highlight query uses
     * that name.
     */
    protected void deleteHighlightsForPageRange(long bookId, long bookEditionId, int courseId, int startPageOrder, int endPageOrder) {
        userDatabase.delete("highlight", "bookid=? AND bookeditionid=? AND coursid=? AND pageorder>=? AND pageorder<=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Integer.toString(startPageOrder), Integer.toString(endPageOrder) });
    }

    /**
     * Same inclusive range delete for notes, using the courseid column.
     */
    protected void deleteNotesForPageRange(long bookId, long bookEditionId, int courseId, int startPageOrder, int endPageOrder) {
        userDatabase.delete("note", "bookid=? AND bookeditionid=? AND courseid=? AND pageorder>=? AND pageorder<=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Integer.toString(startPageOrder), Integer.toString(endPageOrder) });
    }

    /**
     * Writes locally first, then to the server when online. A note with no server id but a pending
     * id is stored as a new pending creation; any other note is updated in place with the updating
     * state. On server success the server id is copied in and the row is marked complete. Returns
     * the server copy, the local note when the server call failed, or null offline.
     */
    public Note saveNote(UserBook userBook, Note note) {
        DBOperation dbOp1;
        DBOperation dbOp2;
        // Example: a new note with note id 0 and pending id 55 takes the creation path; an edited
        // note with note id 900 takes the update path.
        if (note.getNoteId() == 0 && note.getPendingId() != 0) {
            dbOp1 = DBOperation.MarkForCreation;
            dbOp2 = DBOperation.MarkCreateCompleted;
        } else {
            dbOp1 = DBOperation.MarkForUpdate;
            dbOp2 = DBOperation.MarkUpdateCompleted;
        }
        // The local write uses the note's course as it was before the stamping below, so its where
        // clause and row carry the caller's course id.
        performNoteDatabaseOperation(note, dbOp1);
        Note savedNote = null;
        if (!isOffline()) {
            // The course user id and course id are set only before the server call; offline saves
            // keep whatever values the note already had.
            note.setCourseUserId(application.getCurrentBook().getActiveCourse().getCourseUserId());
            note.setCourseId(application.getCurrentBook().getActiveCourse().getCourseId());
            savedNote = application.getWebService().saveNote(userBook, note);
            // A null result leaves the row pending, so syncNotes retries it later.
            if (savedNote != null) { // note exists remotely
                note.setNoteId(savedNote.getNoteId());
                performNoteDatabaseOperation(note, dbOp2);
            } else { // note does not exist remotely yet
                savedNote = note;
            }
        }
        return savedNote; // may return null
    }

    /**
     * Stores server notes in one transaction, each as a settled row in the default pending state.
     * A row matching the note id and pending id is deleted first, so saving the same note twice
     * leaves one row. A null list does nothing, and an empty one commits an empty transaction.
     */
    protected void saveNotes(NoteList noteList, long bookId, long bookEditionId, int courseId) {
        if (noteList == null) return;
        Log.d("Pearson DataStore", "saving notes in the database");
        userDatabase.beginTransaction();
        try {
            // The book, edition and course written come from the parameters, not from the notes
            // themselves.
            if (noteList.hasNotes()) {
                for (Note note : noteList.getNotes()) {
                    // Clear any duplicate notes. Override the old note
                    userDatabase.delete("note", "bookid=? AND bookeditionid=? AND courseid=? AND noteid=? AND pendingid=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Long.toString(note.getNoteId()), Long.toString(note.getPendingId()) });

                    // save note to database
                    ContentValues cv = new ContentValues();
                    cv.put("bookid", bookId);
                    cv.put("bookeditionid", bookEditionId);
                    cv.put("courseid", courseId);
                    cv.put("userbookid", note.getUserBookId());
                    cv.put("pageorder", note.getPageOrder());
                    cv.put("noteid", note.getNoteId());
                    cv.put("sharedacrosscourses", note.getShareAcrossCourses());
                    cv.put("sharedwithstudents", note.getShareWithStudents());
                    cv.put("xcoord", note.getX());
                    cv.put("ycoord", note.getY());
                    cv.put("notetype", note.getNoteType());
                    cv.put("desc", note.getDesc());
                    cv.put("roletypeid", note.getRoleTypeId());
                    cv.put("pageid", note.getPageId());
                    cv.put("pagenumber", note.getPageNumber());
                    cv.put("lastmodifieddate", note.getLastModifiedDate());
                    cv.put("pendingid", note.getPendingId());
                    // Notes from the server are treated as already synced.
                    cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT);
                    cv.put("courseuserid", note.getCourseUserId());

                    userDatabase.insert("note", null, cv);
                }
            }
            userDatabase.setTransactionSuccessful();
        } finally {
            userDatabase.endTransaction();
        }
    }

    /**
     * Updates the in-memory page first: the note is removed from the cached page and, when none
     * are left, the page leaves the book's notes report. The row is then marked for deletion and,
     * when online, deleted once the server confirms. The method returns true even when the server
     * call fails, so callers cannot see that outcome.
     */
    public boolean deleteNote(UserBook userBook, Note note) {
        ActivePage page = application.getCurrentBook().getCachedPage(note.getPageNumber());
        if (page != null && page.getNotes() != null) {
            page.removeNote(note);
            // check if there are no more notes on this page and remove page
            // from the notes report if it is there
            if (page.getNotes().size() == 0) {
                application.getCurrentBook().removeNotesReportEntry(page.getAbsolutePageNumber());
            }
        }

        // The note is marked for deletion first, so a failed or skipped webservice
        // call leaves it pending for a later sync
        performNoteDatabaseOperation(note, DBOperation.MarkForDeletion);
        if (!isOffline()) {
            // A failed server delete keeps the row in the deleting state, so syncNotes retries it
            // later.
            if (application.getWebService().deleteNote(userBook, note))
                removeNote(note);
        }
        return true;
    }

    /**
     * Deletes the row matched by pending id when that is non-zero, otherwise by note id; the
     * outcome is only logged.
     */
    protected void removeNote(Note note) {
        Log.d("Pearson DataStore", "removing note from database");
        int rowsAffected = performNoteDatabaseOperation(note, DBOperation.Delete);
        if (rowsAffected > 0) {
            Log.d("Pearson DataStore", "Note removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Note was not removed from database");
        }
    }

    /**
     * Search the users notes for the current book.
     * 
     * @param param search parameters
     * @param callback receives the search result
     */
    public void searchNotes(HashMap<String, String> param, NotesManagerSearchResult.NoteSearchCallback callback) {
        // The search goes through the web service task even offline; this method does not check
        // connectivity.
        if (callback == null || param == null) { return; }
        new SearchNotes(application.getWebService(), application.getCurrentBook(), param, callback).execute();
    }

    /**
     * Processes the three pending states in a fixed order: creating, then updating, then deleting.
     */
    protected void syncNotes(UserBook userBook) {
        syncNotes(userBook, UserDataOpenHelper.PENDING_STATE_CREATING);
        syncNotes(userBook, UserDataOpenHelper.PENDING_STATE_UPDATING);
        syncNotes(userBook, UserDataOpenHelper.PENDING_STATE_DELETING);
    }

    /**
     * Pushes each note of one pending state. On success, creations get their server id and a
     * settled row, updates are settled, and deletions remove the row. Failures keep their state
     * for the next sync. Nothing happens offline or without a web service.
     */
    protected void syncNotes(UserBook userBook, int pendingState) {
        PearsonWebService ws = application.getWebService();
        if (!isOffline() && ws != null) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
            // The query has no courseid condition, so notes of every course are selected; each row
            // keeps its own course id, which the later update uses.
            NoteList nl = getNotes(null, "bookid=? AND bookeditionid=?" + " AND pendingstate=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pendingState) });

            if (nl != null) {
                if (nl.getNotes() != null) {
                    for (Note n : nl.getNotes()) {
                        switch (pendingState) {
                        case UserDataOpenHelper.PENDING_STATE_UPDATING:
                            // A non-null reply means the server accepted the update; the local row
                            // is then settled.
                            if (ws.saveNote(userBook, n) != null) // note exists remotely
                                performNoteDatabaseOperation(n, DBOperation.MarkUpdateCompleted);
                            break;
                        case UserDataOpenHelper.PENDING_STATE_CREATING:
                            // The server's note id is copied in before the row is rewritten, so
                            // later lookups by note id find it.
                            Note savedNote = ws.saveNote(userBook, n);
                            if (savedNote != null) { // note exists remotely
                                n.setNoteId(savedNote.getNoteId());
                                performNoteDatabaseOperation(n, DBOperation.MarkCreateCompleted);
                            }
                            break;
                        case UserDataOpenHelper.PENDING_STATE_DELETING:
                            // The row is removed only after the server confirms the delete.
                            if (ws.deleteNote(userBook, n))
                                performNoteDatabaseOperation(n, DBOperation.Delete);
                            break;
                        default:
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the current user database; the overload accepts another handle for callers that need
     * one.
     */
    protected int performNoteDatabaseOperation(Note note, DBOperation dbOp) {
        return performNoteDatabaseOperation(userDatabase, note, dbOp);
    }

    /**
     * Finds the row by pending id when that is non-zero, otherwise by note id, always within the
     * book, edition and course. Example: a note with pending id 55 and note id 0 matches
     * pendingid=55; once creation completes and the pending id is 0, later calls match by noteid.
     * Returns the number of rows touched, with 1 meaning a successful insert.
     */
    protected int performNoteDatabaseOperation(SQLiteDatabase db, Note note, DBOperation dbOp) {
        long bookId = note.getBookId();
        int bookEditionId = note.getBookEditionId();
        long noteId = note.getNoteId();
        long pendingId = note.getPendingId();
        int courseId = note.getCourseId();

        // The key column and its argument are chosen by the same test, so the where clause and
        // whereArgs stay in step.
        String where = "bookid=? AND bookeditionid=? AND " + (pendingId != 0 ? "pendingid" : "noteid") + "=? AND " + "courseid" + "=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), pendingId != 0 ? Long.toString(pendingId) : Long.toString(noteId), Integer.toString(courseId) };
        ContentValues cv;
        int affectedRows = 0;

        // Each case changes the row differently; see DBOperation for how the operations pair up.
        switch (dbOp) {
        // Only the state changes; the row stays visible to sync until the server confirms the
        // delete.
        case MarkForDeletion:
            cv = new ContentValues();
            cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DELETING);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        // Removes the row outright, used after the server confirms a delete.
        case Delete:
            affectedRows = db.delete("note", where, whereArgs);
            break;
        // Rewrites the editable fields and sets the updating state. pendingid is left alone, so
        // the row can still be found by the same key.
        case MarkForUpdate:
            cv = new ContentValues();
            cv.put("pageorder", note.getPageOrder());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_UPDATING);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        // Completion only clears the pending id and state; the fields were already written by
        // MarkForUpdate.
        case MarkUpdateCompleted:
            cv = new ContentValues();
            cv.put("pendingid", 0);
            cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        // Delete then insert, so a creation repeated with the same key replaces the row instead of
        // adding a second one.
        case MarkForCreation:
            db.beginTransaction();
            db.delete("note", where, whereArgs);
            cv = new ContentValues();
            cv.put("bookid", bookId);
            cv.put("bookeditionid", bookEditionId);
            cv.put("userbookid", note.getUserBookId());
            cv.put("pageorder", note.getPageOrder());
            cv.put("noteid", note.getNoteId());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            cv.put("pendingid", note.getPendingId());
            cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_CREATING);
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            // insert returns -1 on failure, so any non-negative row id counts as one affected row.
            if (db.insert("note", null, cv) >= 0) {
                affectedRows = 1;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        // Rewrites the row with the server id and clears the pending id. The where clause was
        // built from the old pending id, so the delete removes exactly the pending row that the
        // insert replaces.
        case MarkCreateCompleted:
            db.beginTransaction();
            db.delete("note", where, whereArgs); // delete old note
            cv = new ContentValues();
            cv.put("bookid", bookId);
            cv.put("bookeditionid", bookEditionId);
            cv.put("userbookid", note.getUserBookId());
            cv.put("pageorder", note.getPageOrder());
            cv.put("noteid", note.getNoteId());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            cv.put("pendingid", 0);
            cv.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT);
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            if (db.insert("note", null, cv) >= 0) {
                affectedRows = 1;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        default:
            break;
        }
        return affectedRows;
    }

    /**
     * Online with a web service, the server is asked and the bookicon table is neither read nor
     * written. Offline, the table filled by downloadBookIcons is read.
     */
    public BookIconList getBookIconList(ActiveBook book) {
        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            return webService.fetchBookIconList(book);
        }
        return getBookIconListFromCache(book);
    }

    /**
     * Returns null when no icons are stored for the book id. The icon type comes from the
     * imagetypeid column that downloadBookIcons writes.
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
    
    /**
     * Looks in the cache first, keyed by global book id, printed page number and scenario flag. On
     * a miss while online, links are fetched by page index and saved.
     */
    public List<Region> getLinks(ActiveBook book, int pageIndex, String pageNumber) {
        
        List<Region> linkCacheRegionList = null;
        long bookId = book.getUserBook().getBook().getBookId();
        long bookEditionId = book.getUserBook().getBook().getBookEditionId();
        
        // Scenario 11 or 88 on the active course selects a separate set of cached links, because
        // the flag is part of the cache key.
        boolean isS11Course = (book.getActiveCourse().getScenario() == 11 || book.getActiveCourse().getScenario() == 88);
        
        // look in the cache first; fetch from the web service only when nothing is cached
        linkCacheRegionList = getLinks(book.getUserBook().getBook().getGlobalBookId(), pageNumber, isS11Course); 
        // An empty cache result is null, so this also covers a page that was never cached.
        if (null == linkCacheRegionList && !this.isOffline()) {
            Log.d("Pearson DataStore", "No links in cache for page " + pageIndex);
            linkCacheRegionList = application.getWebService().fetchLinks(book, pageIndex);
            
            // get the internal page no for cache
            int internalPageNumber = 0;
            try {
                // A printed number that is not a plain integer, for example "xii", leaves 0.
                internalPageNumber = Integer.parseInt(pageNumber);
            } catch (Exception e) {
                Log.d("Pearson DataStore", "Page num cant be parsed to int " + pageNumber);
            }
            // Only a non-empty fetch is saved, so a page without links is fetched again on the
            // next call.
            if (null != linkCacheRegionList && linkCacheRegionList.size() > 0) {
                saveLinks(linkCacheRegionList, bookId, bookEditionId, internalPageNumber, internalPageNumber, isS11Course);
            }           
        }
        return linkCacheRegionList;
    }
    
    /**
     * Returns null for null arguments or when nothing is cached, never an empty list.
     */
    public List<Region> getLinks(String globalBookId, String pageNumber, boolean isS11Course) {
        
        
        if (null == globalBookId || null == pageNumber) {
            Log.wtf("Pearson DataStore", "getLinks(globalBookId, pageNumber), didn't expect one of the params to be null");
            return null;
        }
        
        List<Region> tempRegionList = null;
        // The scenario flag is written into the clause as the literal 1 or 0; the two
        // caller-supplied strings are bound as arguments.
        String selectQuery = "globalbookid=? AND pagenumber=? AND iss11course=" + (isS11Course ? 1 : 0);
        String[] selectionArgs = {globalBookId, pageNumber};
        
        Cursor c = userDatabase.query("link", null, selectQuery, selectionArgs, null, null, null);
        
        // The list is created only once a row exists, which is why an empty result is null.
        if (c.moveToFirst()) {
            tempRegionList = new ArrayList<Region>();
            do {
                Region regionTemp = new Region();
                regionTemp.setRegionId(c.getString(c.getColumnIndex("regionid")));
                regionTemp.setGlobalBookId(c.getString(c.getColumnIndex("globalbookid")));
                regionTemp.setRegionTypeId(c.getInt(c.getColumnIndex("regiontypeid")));
                regionTemp.setGuid(c.getString(c.getColumnIndex("guid")));
                regionTemp.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));
                // isicon is stored as "true"/"false" text and parsed back, while transparent is
                // read with getBoolean as 1/0.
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
                regionTemp.setLinkHeight(c.getFloat(c.getColumnIndex("linkeheight")));
                regionTemp.setMediaHeight(c.getFloat(c.getColumnIndex("mediaheight")));
                regionTemp.setMediaWidth(c.getFloat(c.getColumnIndex("mediawidth")));
                regionTemp.setGlossaryEntryId(c.getString(c.getColumnIndex("glossaryentryid")));
                regionTemp.setPlatformId(c.getInt(c.getColumnIndex("platformid")));
                // saveLinks puts a Boolean for transparent, which SQLite stores as 1 or 0, so
                // getBoolean reads it back correctly.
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
    
    /**
     * Inserts fetched regions in one transaction, but only for page numbers that had no cached
     * links when first seen in this call; a page that is already cached is skipped as a whole, not
     * merged. Example: regions for pages 5, 5 and 6 where page 6 is cached: both page-5 regions
     * are inserted, and the page-6 region is skipped.
     */
    public void saveLinks(List<Region> linkList, long bookId, long bookEditionId, int internalPageNumber, 
    		int pageNumber, boolean isS11Course)
    {       
        if (null == linkList) {
            return;
        }
                
        Log.d("Pearson DataStore", "saving links (regions) in the database");
        
        // All inserts commit together, so a failure leaves no partly saved page.
        userDatabase.beginTransaction();
        try {    
            
            // remembers per page number whether links were already cached before this save
            HashMap<String, Boolean > linksExistInCacheMap = new HashMap<String, Boolean>();
            
            boolean cacheLinks = true;
            // cacheLinks carries over from the previous region and is set again for each page
            // before use.
            for (Region region: linkList) {
                
                String tempPageNumber = region.getPageNumber();


                if (null == linksExistInCacheMap.get(tempPageNumber)) {    
                    // The cache lookup runs once per page number. Querying again after the first
                    // insert would find this call's own rows and skip the rest of that page's
                    // regions.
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
			            cacheLinks = true;
                }                
            	            	
                // Reached for the first region of an uncached page and for later regions of the
                // same page through the map's false entry.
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
                    // A Boolean value is stored by SQLite as 1 or 0, which getLinks reads with
                    // getBoolean.
                    values.put("transparent", region.isTransparent());
                    // Stores the same scenario flag that getLinks filters on, so links saved for
                    // one flag are invisible to the other.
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
        try {
	        for(Region region: linkList){
	        	String whereClause = "regionid=? AND globalbookid=? AND pagenumber=?";
	        	String[] whereArgs = {region.getRegionId(), region.getGlobalBookId(), region.getPageNumber()};
	        	// Queries first and updates only when a matching row exists; regions that were
	        	// never cached are ignored, not inserted.
	        	Cursor c = userDatabase.query("link", null, whereClause, whereArgs, null, null, null);
	        	
	        	ContentValues values = new ContentValues();
	            values.put("downloadUrl", region.getDownloadUrl());
	            values.put("downloadable", region.getDownloadable());
	        	
	        	// The update reuses the same where clause and arguments as the query.
	        	if(c.moveToFirst())
	        		userDatabase.update("link", values, whereClause, whereArgs);
	        	c.close();
	        }
        } catch (Exception e) {
        	// Any exception ends the loop and is only logged. Rows updated before it stay updated,
        	// because there is no transaction.
        	Log.d("Pearson DataStore","Error in update links");
        }
    }
    
    
    public void loadIconForCurrentBook(Region region, SimpleImageDownloader.ImageReceiver imageReceiver) {
        
        String iconUrl = null;        
        String iconUrlPath = null;
        
        PearsonWebClient webClient = (PearsonWebClient) application.getWebService();
        iconUrlPath = application.getCurrentBook().getBookIconUrlForTypeId(region.getIconTypeId());        
       
        if (null != iconUrlPath) {
            // contains is used, not startsWith, so a path holding a scheme anywhere is used
            // unchanged.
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
        
        // Returns null when the page is not in the ActiveBook's page cache; nothing is fetched in
        // that case.
        ActivePage activePage = book.getCachedPage(pageNumber);
        if (activePage == null) {
            Log.e("Pearson DataStore", "getHighlights: no page cached for page number " + pageNumber);
            return highlights;
        }
        
        // The book, edition and page order come from the cached page record, and the course from
        // the book's active course.
        Page page = activePage.getPage();
        if (page != null) {
            long bookId = page.getBookId();
            int bookEditionId = page.getBookEditionId();
            int pageOrder = page.getAbsolutePageNumber();
            int courseId = book.getActiveCourse().getCourseId();
            if (!this.isOffline()) {
                // Looks for rows of this page and course still waiting to sync, using the coursid
                // column name.
                List<Highlight> pendingHighlights = this.getHighlights(null, "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate!=? AND coursid=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(UserDataOpenHelper.PENDING_STATE_DEFAULT), Integer.toString(courseId) });
                // getHighlights returns null on an empty cursor, so a null pending list means
                // nothing is pending and the server may be asked.
                List<Highlight> webHighlights = (null == pendingHighlights) ? this.application.getWebService().fetchHighlights(book, pageOrder) : null;
                // When online with no highlight of this page pending sync, a successful fetch
                // clears this single page's local rows (range pageOrder..pageOrder). The server's
                // answer then replaces the cache for this page.
                if (null != webHighlights) {
                    this.deleteHighlightsForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
                    if (!webHighlights.isEmpty()) {
                        this.saveHighlights(webHighlights, bookId, bookEditionId, courseId);
                    }
                }
            }
            // The result is always read back from the database, so online and offline calls give
            // the same shape.
            highlights = this.getHighlights(bookId, bookEditionId, pageOrder, courseId);
        }
        
        return highlights;
    }
    
    /**
     * Visible highlights of one page: pendingstate below 4 leaves out rows in state 4 or higher.
     */
    protected List<Highlight> getHighlights(long bookId, int bookEditionId, int pageOrder, int courseId) {
		String whereClause = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND coursid=?";
		String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(courseId) };
		return this.getHighlights(null, whereClause, whereArgs);
    } 
    
    /**
     * Returns null, not an empty list, when nothing matches.
     */
    protected List<Highlight> getHighlights(String[] columns, String whereClause, String[] whereArgs) {
    	List<Highlight> highlightList = null;
    	// The first argument asks SQLite for distinct rows, so exact duplicate rows come back
    	// once.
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
    
    /**
     * Fills in the book, edition and user book ids first. Then the create-or-update decision of
     * saveNote is applied, keyed on highlight id instead of note id. Offline it returns null after
     * the local write; online it returns the server copy, or the input highlight when the server
     * call failed.
     */
    public Highlight saveHighlight(Highlight highlight, ActiveBook book) {
    	highlight.setBookId(book.getUserBook().getBook().getBookId());
    	highlight.setBookEditionId(book.getUserBook().getBook().getBookEditionId());
    	// The server's user book id is preferred when known, otherwise the local _id is used.
    	if (book.getUserBook().getBookServerUserBookId() != 0) {
    		highlight.setUserBookId(book.getUserBook().getBookServerUserBookId());	
    	} else {
    		highlight.setUserBookId(book.getUserBook().getUserBookId());
    	}
    	
    	DBOperation preOp;
    	DBOperation postOp;
    	// Example: highlight id 0 with pending id 77 is a new pending creation; highlight id 500
    	// is an update.
    	if (highlight.getHighlightId() == 0 && highlight.getPendingId() != 0) {
    		preOp = DBOperation.MarkForCreation;
    		postOp = DBOperation.MarkCreateCompleted;
    	} 
    	else {
    		preOp = DBOperation.MarkForUpdate;
    		postOp = DBOperation.MarkUpdateCompleted;
    	}

    	performHighlightDatabaseOperation(highlight, preOp);
    	// Offline the row stays pending, and syncHighlights sends it later.
    	if (!isOffline()) {
    		PearsonWebService webService = application.getWebService();
    		Highlight savedHighlight = webService.saveHighlight(book.getUserBook(), highlight);
    		if (savedHighlight != null) {
    			highlight.setHighlightId(savedHighlight.getHighlightId());
    			performHighlightDatabaseOperation(highlight, postOp);
    			// The database row was written from the input with the server id copied in; the
    			// caller gets the server object.
    			highlight = savedHighlight;
    		}
    	} 
    	else {
    		// Returns null offline even though the local write succeeded.
    		return null;
    	}
    	
    	return highlight;
    }
    
    /**
     * Stores server highlights as settled rows in one transaction. The course id comes from the
     * parameter and replaces the highlight's own. A null list does nothing.
     */
    public void saveHighlights(List<Highlight> hList, long bookId, int bookEditionId, int courseId) {
        if (null == hList) {
            return;
        }
        
        Log.d("Pearson DataStore", "saving highlights in the database");
        userDatabase.beginTransaction();
        try {
            for (Highlight h : hList) {
            	// Deleting by highlight id, pending id and course first means saving the same
            	// highlight twice leaves one row.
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
                values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT); 
                values.put("courseuserid", h.getCourseUserId());
                // The course goes into the coursid column, which every highlight query uses.
                values.put("coursid", courseId);
                
                userDatabase.insert("highlight", null, values);
            }
            userDatabase.setTransactionSuccessful();
        } 
        finally {
            userDatabase.endTransaction();
        }
    }
        
    /**
     * A highlight the server never knew, with highlight id 0, is removed locally at once. One with
     * a server id is marked for deletion and removed only after the server confirms, so deletions
     * made offline wait for syncHighlights. Returns true on every path.
     */
    public boolean deleteHighlight(UserBook userBook, Highlight highlight) {
    	
    	// Without a server id there is nothing to delete remotely; the local row is found by
    	// pending id.
    	if (highlight.getHighlightId() == 0) {
    		if (highlight.getPendingId() == 0) Log.wtf("Pearson DataStore", "have a highlight with higlight id and pending id both = 0");
    		// no server id yet, so remove the highlight locally only
    		removeHighlight(highlight);
    	} else {
    		// mark it for removal first; delete the row once the server confirms
    		markHighlightForRemoval(highlight);
    		if (!isOffline()) {
    			PearsonWebService webService = application.getWebService();
    			boolean isDeleted = webService.deleteHighlight(userBook, highlight);
    			if (isDeleted) {
    				// Highlight was removed from server
    				removeHighlight(highlight);
    			}
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Deletes by pending id when that is non-zero, otherwise by highlight id; the outcome is only
     * logged.
     */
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
    
    /**
     * Sets the deleting state so the row is hidden from getHighlights(long, ...) but still found
     * by syncHighlights.
     */
    protected void markHighlightForRemoval(Highlight h) {
    	Log.d("Pearson DataStore", "marking highlight for removal from database");
    	performHighlightDatabaseOperation(h, DBOperation.MarkForDeletion);
    }
    
    ///////////////////
    // Synchronization //
    ///////////////////
    public void syncPersonalizations(UserBook activeUserBook) {
        if (isOffline()) {
            return;
        }
        
    	// The session is loaded before any push, so the sync calls below run with it.
    	loadLocalSessionId(activeUserBook);
    	syncHighlights(activeUserBook);
    	syncNotes(activeUserBook);
    	syncBookmarks(activeUserBook);
    	
    	// load personalizations for off-line chapters
    	long activeBookId = activeUserBook.getBook().getBookId();
    	int activeBookEditionId = activeUserBook.getBook().getBookEditionId();
    
        String[] columns = {"_id"};
        String[] args = {Long.toString(activeBookId), Integer.toString(activeBookEditionId)};
        // The local row id is found by book and edition so the full ActiveBook can be rebuilt from
        // the database.
        Cursor c = userDatabase.query("userbook", columns, "bookid=? AND bookeditionid=?", args, null, null, null);
        if (c.moveToFirst()) {        	
        	// A value of 0 is treated as no usable row.
        	int userBookId = this.getInt(c, "_id");
        	if (userBookId != 0) {
        		ActiveBook book = this.getActiveBook(userBookId);
        		if (book != null) {
        			loadLocalSessionId(book.getUserBook());
        			// The stored offline course, not the one the user has open, decides which
        			// course's data is refreshed.
        			Course course = loadCourse(activeBookId, activeBookEditionId);
                    if (course != null) {
                    	int activeCourseId = course.getCourseId();
                    	// The stored course's id and course user id replace the ActiveBook's
                    	// before the book is passed to the web service below.
                    	book.getActiveCourse().setCourseId(activeCourseId);
                    	book.getActiveCourse().setCourseUserId(course.getCourseUserId());
                        // A null or empty map means no chapter was ever downloaded, so there is
                        // nothing to refresh for offline reading.
                        Map<Integer, DataStore.OfflineStatus> offlineStatusMap = 
                        		this.getChaptersAvailableOffline(activeBookId, activeBookEditionId, userBookId);
                        if (offlineStatusMap == null || offlineStatusMap.isEmpty()) {
                        	// no chapters available offline
                        	c.close();
                        	return;
                        }

                        PearsonWebService webService = application.getWebService();
                        if (webService != null) {
                            Note.NoteList bookNotes = webService.fetchNotesReport(book);
                            // saveNotesReport ignores a null or empty report, so a failed fetch
                            // keeps the old rows.
                            this.saveNotesReport(bookNotes, activeBookId, activeBookEditionId, activeCourseId);
                            
                            // saveBookmarks ignores null; an empty list clears the course's stored
                            // bookmarks.
                            this.saveBookmarks(webService.fetchBookmarks(book), activeBookId, activeBookEditionId, activeCourseId);
                            
                            // Each chapter's notes and highlights are saved only when non-empty,
                            // so an empty answer keeps that chapter's old rows.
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
        
    /**
     * Processes the three pending states in a fixed order: creating, then updating, then deleting.
     */
    protected void syncHighlights(UserBook userBook) {
    	syncHighlights(userBook, UserDataOpenHelper.PENDING_STATE_CREATING);
    	syncHighlights(userBook, UserDataOpenHelper.PENDING_STATE_UPDATING);
    	syncHighlights(userBook, UserDataOpenHelper.PENDING_STATE_DELETING);
    }

	/**
	 * Picks the row change made by performNoteDatabaseOperation and
	 * performHighlightDatabaseOperation. saveNote and saveHighlight use a Mark operation before
	 * the server call and its Completed partner after it, while the sync methods use only the
	 * Completed or Delete step.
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
	 * Pushes highlights of one pending state, from every course of the book, because the query has
	 * no course condition. Successes settle or remove the row; failures stay pending for the next
	 * sync. Nothing happens offline or without a web service.
	 */
	protected void syncHighlights(UserBook userBook, int pendingState) {
	    PearsonWebService webServicer = application.getWebService();
	    
	    if(isOffline() || webServicer == null) {
	        // No op
	        return;
	    }
	    
	    long bookId = userBook.getBook().getBookId();
	    int bookEditionId = userBook.getBook().getBookEditionId();
	    
	    // The null projection selects every column, which getHighlights needs for mapping.
	    List<Highlight> highlights = getHighlights(null, "bookid=? AND bookeditionid=? AND pendingstate=?", new String[] {Long.toString(bookId),
                                                                                                                        Integer.toString(bookEditionId),
                                                                                                                        Integer.toString(pendingState)});
	    
	    if(highlights == null) {
	        return;
	    }
	    
	    Highlight returnedHighlight;
	    
	    // The switch is on the state the rows were selected by, so all rows in one call take the
	    // same branch.
	    for(Highlight highlight : highlights) {
	        switch(pendingState) {
    	        case UserDataOpenHelper.PENDING_STATE_CREATING:
    	            // Save highlight
    	            returnedHighlight = webServicer.saveHighlight(userBook, highlight);
    	            if(returnedHighlight != null) {
    	                highlight.setHighlightId(returnedHighlight.getHighlightId());
    	                // The server id is copied in before the row is rewritten, so later lookups
    	                // can use it.
    	                performHighlightDatabaseOperation(highlight, DBOperation.MarkCreateCompleted);
    	            }
    	            break;
    	        case UserDataOpenHelper.PENDING_STATE_UPDATING:
    	            // Update highlight
    	            returnedHighlight = webServicer.saveHighlight(userBook, highlight);
    	            if(returnedHighlight != null) {
    	                // Only the pending markers are cleared; nothing from the server reply is
    	                // copied back.
    	                performHighlightDatabaseOperation(highlight, DBOperation.MarkUpdateCompleted);
    	            }
    	            break;
    	        case UserDataOpenHelper.PENDING_STATE_DELETING:
    	            // Delete highlight
    	            if(webServicer.deleteHighlight(userBook, highlight)) {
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
	 * Finds the row by pending id when that is non-zero, otherwise by highlight id, within book,
	 * edition and coursid. Returns the number of rows touched, with inserts counted as 1 or 0.
	 */
	protected int performHighlightDatabaseOperation(SQLiteDatabase database, Highlight highlight, DBOperation operation) {
	    long bookId = highlight.getBookId();
	    int bookEditionId = highlight.getBookEditionId();
	    long highlightId = highlight.getHighlightId();
        int courseId = highlight.getCourseId();
	    long pendingId = highlight.getPendingId();
	    
	    int recordsAffected = 0;
	    
	    // Example: pending id 77 gives "bookid=? AND bookeditionid=? AND pendingid=? AND
	    // coursid=?" with 77 as the third argument.
	    String whereClause = "bookid=? AND bookeditionid=? AND " + (pendingId == 0 ? "highlightid" : "pendingid") + "=? AND " + "coursid" + "=?";
	    String[] whereArgs = new String[] {Long.toString(bookId),
	                                       Integer.toString(bookEditionId),
	                                       (pendingId == 0 ? Long.toString(highlightId) : Long.toString(pendingId)),   
                                           Integer.toString(courseId)};
	    
	    ContentValues values = new ContentValues();
	    
	    // A single ContentValues is filled by whichever case runs; there is no default case, so an
	    // unlisted operation returns 0.
	    switch(operation) {
	        case MarkForDeletion:
	            values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DELETING);
	            recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	        case Delete:
	            recordsAffected = database.delete("highlight", whereClause, whereArgs);
                break;
	        case MarkForCreation:
	            // Delete and insert share a transaction, so a repeated creation with the same key
	            // replaces the row.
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
                values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_CREATING);
                values.put("courseuserid", highlight.getCourseUserId());
                values.put("coursid", courseId);
                // insert returns -1 on failure, which is counted as 0 rows.
                recordsAffected = (database.insert("highlight", null, values) < 0 ? 0 : 1);
	            database.setTransactionSuccessful();
	            database.endTransaction();
	            break;
	        case MarkCreateCompleted:
	            // The where clause still holds the old pending id, so the delete removes exactly
	            // the pending row that the settled insert replaces.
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
                // A pending id of 0 makes later lookups use the highlight id.
                values.put("pendingid", 0);
                values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT);
                values.put("courseuserid", highlight.getCourseUserId());
                values.put("coursid", courseId);
                recordsAffected = (database.insert("highlight", null, values) < 0 ? 0 : 1);
	            database.setTransactionSuccessful();
	            database.endTransaction();
	            break;
	        case MarkForUpdate:
	            // pendingid is not touched, so the row stays findable by the same key until
	            // MarkUpdateCompleted clears it.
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
                values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_UPDATING);
                recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	        case MarkUpdateCompleted:
	            // Completion clears only the pending markers; the fields were already written by
	            // MarkForUpdate.
	            values.put("pendingid", 0);
	            values.put("pendingstate", UserDataOpenHelper.PENDING_STATE_DEFAULT);
	            recordsAffected = database.update("highlight", values, whereClause, whereArgs);
	            break;
	    }
	    
	    return recordsAffected;
	}
	
	/**
	 * Stores the TOC and glossary baskets of a collection, replacing the row with the same book,
	 * edition, basket id, language and course. With an ActiveBook, the course and lmdt come from
	 * it; without one, the courseId parameter is used and lmdt is empty. A null collection or
	 * basket list does nothing.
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
            if (basket.getType() != Basket.BASKET_TYPE_TOC && basket.getType() != Basket.BASKET_TYPE_GLOSSARY) {
                continue;
            }
            int courseIdToSet;
            // When an ActiveBook is given, its active course takes the place of the courseId
            // parameter.
            if(activeBook != null) {
                courseIdToSet = activeBook.getActiveCourse().getCourseId();
            }
            else {
                courseIdToSet = courseId;
            }
            // Get rid of existing records
            String[] whereArgs = new String[] {"" + bookId, "" + bookEditionId, "" + basket.getId(), "" + basket.getLanguage(), "" + courseIdToSet};
            // The old row is removed before the insert, so re-saving a basket does not duplicate
            // it.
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
            
            // lmdt is stored as text, from the book's TOC value when a book is given.
            if (activeBook != null) {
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
            
            // Inserts run outside any transaction, so each one commits on its own.
            userDatabase.insert("basket", null, values);
        }
	}
	
	/**
	 * Expects a collection with exactly one TOC or glossary basket that has entries; anything else
	 * returns without writing. The old entries of that basket, language and course are deleted,
	 * then the tree is written depth first, with top-level entries under parent 0.
	 */
	private void saveBasketEntries(long bookId, int bookEditionId, Basket.BasketCollection basketCollection, int courseId) {
	    if(basketCollection == null || basketCollection.getBaskets() == null || basketCollection.getBaskets().size() != 1) {
	        // Should only be one basket
	        return;
	    }
	    
	    // The size check above guarantees the list has exactly one element here.
	    Basket basket = basketCollection.getBaskets().get(0);
	    if(basket == null || basket.getEntries() == null || 
	            (basket.getType() != Basket.BASKET_TYPE_TOC && basket.getType() != Basket.BASKET_TYPE_GLOSSARY)) {
	        // TOC / Glossary basket was not fetched
	        Log.e("Pearson DataStore", "Unable to save basket entries, TOC / Glossary basket was not fetched.");
	        return;
	    }
	    
        // Get rid of previous basket entries
        String[] whereArgs = {"" + bookId, "" + bookEditionId, "" + basket.getId(), "" + basket.getLanguage(), "" + courseId};
        // The old entries are deleted before the transaction begins, so this delete commits on its
        // own.
        userDatabase.delete("basketentry", "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?", whereArgs);
        
        // The recursive inserts share one transaction and commit together.
        userDatabase.beginTransaction();
        // Save basket entries, recursively using saveBasketEntry method
        int index = 0;
        for(BasketEntry basketEntry : basket.getEntries()) {
            // The index counts position among the top-level entries; loadBaskets sorts on it
            // because row order is not guaranteed.
            saveBasketEntry(bookId, bookEditionId, basket.getId(), 0, basketEntry, index, basket.getLanguage(), courseId);
            index++;
        }
        userDatabase.setTransactionSuccessful();
        userDatabase.endTransaction();
	}
	
	/**
	 * Writes one entry and then its children; each child gets this entry's id as its parent and
	 * its list position as childindex. Example: entry 10 with children [11, 12] writes rows (10,
	 * parent p, index i), (11, parent 10, index 0) and (12, parent 10, index 1).
	 */
	private void saveBasketEntry(long bookId, int bookEditionId, long basketId, int parentBasketEntryId, BasketEntry basketEntry, int childIndex, String language, int courseId) {
	    ContentValues values = new ContentValues();
	    values.put("bookid", bookId);
	    values.put("bookeditionid", bookEditionId);
	    values.put("basketentryid", basketEntry.getId());
	    values.put("basketid", basketId);
	    // A parent id of 0 marks a top-level entry, which loadBaskets attaches directly to the
	    // basket.
	    values.put("parentbasketentryid", parentBasketEntryId);
	    values.put("childindex", childIndex);
	    values.put("guid", basketEntry.getGuid());
	    values.put("ipad", basketEntry.getIpad());
	    values.put("level", basketEntry.getLevel());
	    values.put("name", basketEntry.getName());
	    values.put("roletypeid", basketEntry.getRoleTypeId());
	    values.put("type", basketEntry.getType());
        values.put("courseid", courseId);
	    
	    // Only entries with a link get printedpagenumber; loadBaskets wraps the stored value in a
	    // new Link when reading back.
	    if (basketEntry.getLink() != null) {
            values.put("printedpagenumber", basketEntry.getLink().getValue());
        }
	    values.put("language", language);
	    
	    // The parent row is inserted before its children, so the tree is written top down.
	    userDatabase.insert("basketentry", null, values);
	    
	    // Recursive call to save children (if there are children)
	    if(basketEntry.getChildren() != null) {
	        // Children are visited in list order, so each child's index equals its position.
	        for(int index = 0; index < basketEntry.getChildren().size(); index++) {
	            BasketEntry child = basketEntry.getChildren().get(index);
	            saveBasketEntry(bookId, bookEditionId, basketId, basketEntry.getId(), child, index, language, courseId);
	        }
	    }
	}
	
	/**
	 * Builds the where clause step by step: book and edition, then language when non-empty, then
	 * course, then basket id when non-zero. The same clause and arguments are reused for
	 * basketentry, which has the same columns. Returns null when no basket row matches; otherwise
	 * the collection holds only baskets that have at least one entry.
	 */
	private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId, String language, long basketId, int courseId) {
	    Basket.BasketCollection fullBasketCollection = null;
	    
	    String whereClause = "bookid = ? AND bookeditionid = ?";
        // If a language is given then filter by language
	    ArrayList<String> whereArgs = new ArrayList<String>();
        whereArgs.add("" + bookId);
        whereArgs.add("" + bookEditionId);
	    // TextUtils.isEmpty treats null and "" alike, so either means all languages.
	    if (!TextUtils.isEmpty(language)) {
            whereClause += " AND language = ?";
            whereArgs.add("" + language);
        }
	   
	    // And filter all basket queries by course ID
	    whereClause += " AND courseid = ?";
	    // The course filter is always applied, so baskets saved under another course id are not
	    // found.
	    whereArgs.add("" + courseId);
	    // If we need to fetch a specific basket then add that to our where args
	    if(basketId != 0) {
            // basketId 0 means no specific basket; the type check below then picks TOC, and
            // glossary when online.
            whereClause += " AND basketid = ?";
            whereArgs.add("" + basketId);
        }
	    // The argument list is copied into an array for the query; its order matches the
	    // placeholders added above.
	    String[] whereArgsArray = new String[whereArgs.size()];
	    for (int index = 0; index < whereArgs.size(); index++) {
	        whereArgsArray[index] = whereArgs.get(index);
	    }
	    // Fetch basket(s)
	    Cursor basketCursor = userDatabase.query("basket", null, whereClause, whereArgsArray, null, null, null);
	    // No basket row means a null result, which getMainCollectionForCurrentBook and
	    // getBasketEntriesForBasket treat as a miss.
	    if(basketCursor.moveToFirst()) {
	        fullBasketCollection = new Basket.BasketCollection();
	        fullBasketCollection.setBaskets(new ArrayList<Basket>());
	        
	        do {
                Basket basket = new Basket();
                basket.setEntries(new ArrayList<BasketEntry>());
                // Only id and type are read before the filter; the other fields are read only for
                // baskets that pass it.
                basket.setId(basketCursor.getLong(basketCursor.getColumnIndex("basketid")));
                basket.setType(basketCursor.getInt(basketCursor.getColumnIndex("type")));
                // Either the requested basket, or the TOC basket and (when online) the glossary basket
	            if((basketId != 0 && basket.getId() == basketId)
	                    || (basketId == 0 && (basket.getType() == Basket.BASKET_TYPE_TOC || (basket.getType() == Basket.BASKET_TYPE_GLOSSARY && !isOffline())))) {
	                // Reached only for a basket that passed the filter above.
	                basket.setCustom(basketCursor.getString(basketCursor.getColumnIndex("custom")));
	                basket.setIpad(basketCursor.getString(basketCursor.getColumnIndex("ipad")));
	                basket.setLanguage(basketCursor.getString(basketCursor.getColumnIndex("language")));
	                basket.setName(basketCursor.getString(basketCursor.getColumnIndex("name")));
	                basket.setOrder(basketCursor.getInt(basketCursor.getColumnIndex("pageorder")));
	                basket.setRoleTypeId(basketCursor.getInt(basketCursor.getColumnIndex("roletypeid")));

	                String curWhereClause = whereClause;
	                String[] curWhereArgs = whereArgsArray;
                    // Without a requested basket id the entries query must still be limited to
                    // this basket, so basketid is added for this row only; whereArgsArray stays
                    // unchanged for the next basket row.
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
                    // A basket without entries is left out of the collection, even when its basket
                    // row exists.
                    if(entryCursor.moveToFirst()) {
                        // Entries are indexed by id to link children to parents. An entry whose
                        // parent id is not in the map is dropped from the tree.
                        HashMap<Integer, BasketEntry> entriesMap = new HashMap<Integer, BasketEntry>();
                        do {
                            BasketEntry entry = new BasketEntry();
                            entry.setId(entryCursor.getInt(entryCursor.getColumnIndex("basketentryid")));
                            entry.setParentBasketId(entryCursor.getLong(entryCursor.getColumnIndex("basketid")));
                            entry.setParentBasketEntryId(entryCursor.getInt(entryCursor.getColumnIndex("parentbasketentryid")));
                            entry.setChildIndex(entryCursor.getInt(entryCursor.getColumnIndex("childindex")));
                            entry.setGuid(entryCursor.getString(entryCursor.getColumnIndex("guid")));
                            entry.setIpad(entryCursor.getString(entryCursor.getColumnIndex("ipad")));
                            entry.setLevel(entryCursor.getInt(entryCursor.getColumnIndex("level")));
                            entry.setName(entryCursor.getString(entryCursor.getColumnIndex("name")));
                            entry.setRoleTypeId(entryCursor.getInt(entryCursor.getColumnIndex("roletypeid")));
                            entry.setType(entryCursor.getInt(entryCursor.getColumnIndex("type")));
                            BasketEntry.Link link = new BasketEntry.Link();
                            link.setType(5);
                            // The printed page number is wrapped in a new Link, mirroring the
                            // value saveBasketEntry stored from the entry's link.
                            link.setValue(entryCursor.getString(entryCursor.getColumnIndex("printedpagenumber")));
                            entry.setLink(link);
                            entriesMap.put(entry.getId(), entry);
                        } while(entryCursor.moveToNext());
                        
                        // Use map to do all the heavy lifting of setting child and parent
                        // in a somewhat tidy manner
                        for(BasketEntry entry : entriesMap.values()) {
                            // Parent id 0 marks a top-level entry, matching the 0 that
                            // saveBasketEntries passes for the first level.
                            if (entry.getParentBasketEntryId() == 0) {
                                // This must be top level node
                                basket.getEntries().add(entry);
                            }
                            else if(entry.getParentBasketEntryId() != 0) {
                                // Add a child node
                                BasketEntry parentEntry = entriesMap.get(entry.getParentBasketEntryId());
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
                        
                        // Map iteration order is arbitrary, so the tree is sorted by childindex
                        // before it is returned.
                        sortBasketEntries(basket.getEntries());
                        
                        // The basket is added only when it had entries, which explains why the
                        // collection can end up with no baskets.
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
        // Sorts in ascending childIndex order; Collections.sort is stable, so equal indexes keep
        // the order in which they were added.
        Collections.sort(entries, (lhs, rhs) -> {
            if (lhs.getChildIndex() < rhs.getChildIndex()) {
                return -1;
            } else if (lhs.getChildIndex() > rhs.getChildIndex()) {
                return 1;
            } else {
                return 0;
            }
        });

        // Recurses into every entry that has children, so all levels come out sorted.
        for(BasketEntry entry : entries) {
            if(entry.getChildren() != null) {
                sortBasketEntries(entry.getChildren());
            }
        }
    }
    
    
    /***** SEARCH METHODS *****/
    
    public void getSearchTextResults(String searchText, SearchControllerFragment.SearchTextResultCallback callback) {
        // A null term or callback does nothing.
        if (searchText == null || callback == null) {
            return;
        }

        SearchTextResult.SearchTextResultList searchResultList = null;
        // The history list belongs to the current book; a null current book throws here.
        final List<SearchTextResult.SearchTextResultList> searchTextResultHistory = application.getCurrentBook().getSearchTextHistory();
        // A term already in the history, compared ignoring letter case, is served without a
        // request.
        for (int i = 0; i < searchTextResultHistory.size(); i++) {
            if (searchTextResultHistory.get(i).getSearchTerm().equalsIgnoreCase(searchText)) {
                application.getCurrentBook().moveSearchTextResultToFront(i);
                // Reads index 0 after the move, relying on moveSearchTextResultToFront to place
                // the match there.
                searchResultList = application.getCurrentBook().getSearchTextHistory().get(0);
                break;
            }
        }
        // Not in history: FetchSearchTextResultsProcess asks the server and, when there are
        // results, adds them to the history and saves their XML.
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
    	// Deletes each file directly inside the private protected_assets directory. A subdirectory
    	// with content cannot be deleted by File.delete and is only logged. FetchDocumentProcess
    	// calls this before saving a protected asset.
    	File protectedAssetDirectory = application.getDir("protected_assets", Context.MODE_PRIVATE);
    	
    
        File[] files;
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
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
        // false marks an ordinary document, so FetchDocumentProcess saves it under files.
        AsyncTask<String, Void, DocumentFetchResult> fetchDocument = new FetchDocumentProcess(callback, false);
        
        // On Honeycomb and later the task goes to the thread pool executor, so several downloads
        // can run at once instead of one after another.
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
        // true marks a protected asset, which is saved under protected_assets after older files
        // there are removed.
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
        // Refreshes the scenario last-modified date of the book from the bookshelf, then calls
        // getBookInfo, which reports to moreInfo.
        CheckBookAvailablityTask task = new CheckBookAvailablityTask(bookId, moreInfo);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        else {
            task.execute((Void[]) null);
        }
    }
    
    
    public void getBookInfo(long bookId, int bookEditionId, BookMoreInfoCallback infoCallback) {
        // FetchBookInfo refreshes bookserveruserbookid and moves local rows to the server's
        // edition id when it differs from bookEditionId.
        new FetchBookInfo(bookId, bookEditionId, infoCallback).execute();
    }

	/**
	 * Moves all rows of the given book from the old book edition id to the new one.
	 *
	 * @param bookId
	 * @param oldBookEditionId
	 * @param newBookEditionId
	 */
	public void updateBookEditionId(long bookId, int oldBookEditionId, int newBookEditionId) {
		// The two identifiers bind the same way for every table; pagecache names its columns
		// bookId and bookEditionId, and those names appear in its update.
		final String[] bookAndEditionIds = {
				Long.toString(bookId),
				Integer.toString(oldBookEditionId)
		};

		// Update the user database tables
		userDatabase.beginTransaction();
		// The nine user-database tables change in one transaction, so either all of them move to
		// the new edition or none does.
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
			// pagecache uses camelCase column names, unlike the other tables.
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
		// The author tables are updated in a second, separate transaction after the user tables
		// have been committed.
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
		// The row is addressed by the local user book id of the old record.
		String[] userBookId = new String[]{Integer.toString(oldBookInfo.getUserBookId())};

		// Only override the lastAccessedCourseId if it's never been set
		Cursor cursor = userDatabase.query("userbook", null, "_id = ?", userBookId, null, null, null);
		// The server's last accessed course is taken only when the local column is NULL or 0.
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

		// bookserveruserbookid is overwritten on every call with the server record's user book id.
		ContentValues updatedUserBook = new ContentValues();
		updatedUserBook.put("bookserveruserbookid", bookServerInfo.getUserBookId());

		userDatabase.update("userbook", updatedUserBook, "_id = ?", userBookId);

	}

	public void updateUserBookId(long bookId, int oldUserBookId, int newUserBookId) {
		// Re-points bookmark, note and highlight rows of one book from the old user book id to the
		// new one in one transaction; the userbook table itself is not changed.
		final String[] ids = {
				Long.toString(bookId),
				Integer.toString(oldUserBookId)
		};

		// All three updates commit together.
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
		// Resource string lookup, used for the error texts in FetchPageProcess; it differs from
		// getString(Cursor, String) only in its parameters.
		return application.getString(id);
	}

	public int getNextPageToLoad(ActiveBook activeBook, int pageRequested){
		// Chooses where background loading continues after a two-page window starting at
		// pageRequested. Example with the requested set {8}: a request for 8 returns 9 because 8
		// is taken but 9 is not; a request for 20 returns 20; when 9 is taken, or both are, the
		// result is 0.
		boolean page1AlreadyRequested =  activeBook.getPagesRequested().contains(pageRequested);
		Log.d("Pearson DataStore", " page1AlreadyRequested " + page1AlreadyRequested);

		boolean page2AlreadyRequested =  activeBook.getPagesRequested().contains(pageRequested + 1 );
		Log.d("Pearson DataStore", " page2AlreadyRequested " + page2AlreadyRequested);

		int nextPageNumberToLoad = pageRequested;
		// A result of 0 tells FetchPageProcess not to start any background load.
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
		// courseOnly false removes notes, highlights and bookmarks of every course of this
		// edition, along with links and flow, block and word rows; the 0 course id is then
		// ignored.
		purgeCourseAnnotations(bookId, bookEditionId, 0, false);
	}

	public boolean isRenewLoginRequired(){
		Date lastLoginDate;
		// The same pattern saveLastLogin writes, so stored dates parse here.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentDate = new Date();
		Date yesterday = new Date();
		// Date.setDate with day minus one rolls back across month starts: day 1 becomes the last
		// day of the previous month.
		yesterday.setDate(currentDate.getDate() - 1);
		// The row belongs to the application's current user id.
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		Cursor cursor = userAuthDatabase.query("users",
				null, "userid = ?", selectionArgs,
				null, null, null);
		String lastLogonDate = "";
		if (cursor.moveToFirst()) {
			lastLogonDate = getString(cursor, "lastlogindate");
		}
		try {
			// A missing or empty stored date counts as now, so no renewal is required.
			lastLoginDate = "".equals(lastLogonDate) || lastLogonDate == null ? currentDate : dateFormat.parse(lastLogonDate);
			// True only when the last login is before the same time yesterday: 25 hours ago gives
			// true, 23 hours ago gives false. A date that fails to parse returns false.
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
		// Limits the purge to one course; the four-argument form also serves purgeAnnotations with
		// the course filter off.
		purgeCourseAnnotations(bookId, bookEditionId, courseId, true);
	}

	private void purgeCourseAnnotations(long bookId, int bookEditionId, int courseId, boolean courseOnly) {

		// Resolves the book's global id first, outside the transaction. It then deletes notes,
		// highlights (filtered by coursid) and bookmarks, optionally for one course only, together
		// with the link rows of that global id, and commits them all together.
		String purgeAnnotationsWhereClause = "bookid = ? AND bookeditionid = ?";
		String[] whereClauseArguments = new String[]{Long.toString(bookId), Integer.toString(bookEditionId)};
		String courseOnlyWhereClause = "";
		String highlightCourseOnlyWhereClause = "";

		String purgeLinksWhereClause = "globalbookid = ?";
		String[] purgeLinksWhereArgs = new String[]{Long.toString(bookId)};
		String globalBookId = null;
		// The global id is looked up by bookid; with no userbook row, the link delete is skipped.
		Cursor globalBookIdCursor = userDatabase.query("userbook", new String[]{"globalbookid"}, "bookid = ?", purgeLinksWhereArgs, null, null, null);
		if (globalBookIdCursor.moveToFirst()) {
			globalBookId = getString(globalBookIdCursor, "globalbookid");
		}
		globalBookIdCursor.close();


		userDatabase.beginTransaction();
		try {
			//delete notes, highlights, and bookmarks for this book, optionally only for the given course
			if (courseOnly) {
				// Highlights need the coursid column name, so two clause suffixes are kept.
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


			// Links are deleted for the whole global id whether or not courseOnly is set.
			if (globalBookId != null) {
				userDatabase.delete("link", purgeLinksWhereClause, new String[]{globalBookId});
			}

			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		//delete all the flow, block, and word information for this book
		authorDatabase.delete("flow", "bookid=?", purgeLinksWhereArgs);
		// The flow, block and word deletes in the author database run after the user transaction,
		// each committing on its own.
		authorDatabase.delete("block", "bookid=?", purgeLinksWhereArgs);
		authorDatabase.delete("word", "bookid=?", purgeLinksWhereArgs);
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber) {
		// Returns null when no book is open; otherwise the search is limited to the current book's
		// edition and active course.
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
		// An exact match on all four columns; at most the first matching row is used.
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
		// Returns null when no book is open; otherwise the search is limited to the current book
		// and active course.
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
		// LIKE without wildcards still ignores ASCII letter case in SQLite, so "xii" finds "XII".
		String selection = "bookId=? AND bookEditionId=? AND "
				+ "courseid=? AND printedPageNumber LIKE ?";
		String[] selectionArgs = new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), printedPageNumber};
		return getCachedPage(selection, selectionArgs);
	}

	protected Page getCachedPage(String selection, String[] selectionArgs) {
		Page retVal = null;
		// Builds a Page from the first matching pagecache row, or returns null when there is none.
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
			// isBookmark is stored as 1/0 by createContentValuesForPage and setPageBookmark.
			retVal.setBookmark(getInt(cursor, "isBookmark") == 1);
			// hasAudio is stored as "true"/"false" text, so it is parsed rather than compared as
			// an integer.
			retVal.setHasAudio(Boolean.parseBoolean(getString(cursor, "hasAudio")));
		}

		cursor.close();
		return retVal;
	}

	public String[] getUserCredentials() {
		// Missing values come back as empty strings, and the returned array always has length 2.
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String decryptedPassword = password;
		// When the same mode check that saveCredentials uses to encrypt is true, the stored
		// password is decrypted first; otherwise it is returned as stored.
		if (application.isRumba() && !application.isPowerRumba()) {
			decryptedPassword = decryptIt(settings.getString("password", ""));
		}
		String[] userCredentials = new String[2];
		userCredentials[0] = username;
		userCredentials[1] = decryptedPassword;
		return userCredentials;
	}

	public String[] getUserFullName() {
		// Names come from the login preferences written by saveCredentials; missing ones are empty
		// strings.
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		String firstName = settings.getString("firstname", "");
		String lastName = settings.getString("lastname", "");
		String[] userCredentials = new String[2];
		userCredentials[0] = firstName;
		userCredentials[1] = lastName;
		return userCredentials;
	}

	private void saveCredentials(String username, String password, int userId, String smsUserId, String contentUrl, int roleTypeId, String firstname, String lastname) {
		// Saves the login to preferences, adds a users row unless one with the same username and
		// stored password exists, then refreshes the offline auth hash.
		String encryptedPassword = password;
		if (application.isRumba() && !application.isPowerRumba()) {
			encryptedPassword = encryptIt(password);
		}
		// Mode 0 is MODE_PRIVATE.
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

		// In the encrypting mode the stored password is the encryptIt output, so the lookup
		// compares stored forms, not typed ones.
		String[] selectionArgs = new String[]{username, encryptedPassword};

		Cursor cursor = userAuthDatabase.query("users", null,
				"username = ? AND " +
						"password = ?", selectionArgs, null, null, null);

		// Inserting only when absent keeps one row per username and stored password, so repeated
		// logins do not duplicate it.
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
		cursor.close();
		// The hash is built from the user id and the current half hour, so isLastAuthHashValid
		// accepts it only within that window.
		String stamp = userId + "";
		saveLastAuthHash(userId, generateLastAuthHash(stamp));
	}

	protected void saveLastAuthHash(int userId, String authHash) {
		// The row updated is the one for the application's current user id.
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		ContentValues values = new ContentValues();
		values.put("lastauthhash", authHash);
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}

	protected String generateLastAuthHash(String userId){
		// Uses the device's local time zone.
		Calendar calendar = Calendar.getInstance();
		// Formats a quoted literal followed by the date down to the hour; the literal is copied as
		// is.
		CharSequence dateTime = DateFormat.format("'AUTH_HASH_SALT'yyyyMMddHH", calendar);
		String randomKeyPart = "y";
		// Minutes 31 to 59 give x and minutes 0 to 30 give y, splitting each hour into two
		// windows.
		if (calendar.get(Calendar.MINUTE) > 30) {
			randomKeyPart = "x";
		}

		// Example: user 42 at 14:45 gives the same text as at 14:31 but a different one from 14:30
		// or 15:05; md5 turns it into 32 hex characters.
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
		// Reads the current user's row; with no row the result is false.
		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		Cursor cursor = userAuthDatabase.query("users", null,
				"userid = ?", selectionArgs, null, null, null);

		if (cursor.moveToFirst()) {
			String lastAuthHash = getString(cursor, "lastauthhash");
			// The hash is recomputed for the current time, so one saved at 10:20 matches until
			// 10:30 and fails from 10:31.
			String expectedAuthHash = generateLastAuthHash(Integer.toString(application.getUserId()));
			if(lastAuthHash!=null && lastAuthHash.equals(expectedAuthHash))
				isValid = true;
		}
		cursor.close();
		return isValid;
	}

	public void saveLaunchURI(Uri launchUri) {
		// Stored in the same preferences file as the login, so clearCredentials removes it on
		// logout.
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		SharedPreferences.Editor editor = settings.edit();
		String uriString = "";
		// A null URI is stored as an empty string, which loadLaunchURI reads back as null.
		if (launchUri != null) {
			uriString = launchUri.toString();
		}
		editor.putString("launch uri", uriString);
		editor.commit();
	}

	public Uri loadLaunchURI() {
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		// Empty or missing values give null instead of an empty Uri.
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

		// The old pageid is not copied, so the new one replaces it.
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		// Each of the five keys is copied only when non-empty and in a fixed order, which fixes
		// the order of the rebuilt query.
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
			// Without a current book, only pageid ends up in the query.
			ActiveBook activeBook = application.getCurrentBook();

			if(activeBook != null){

				// Goes through the application's DataStore, which is this same singleton's saved
				// value.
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
		// pageid is added last and unconditionally.
		query.add(new BasicNameValuePair("pageid", Integer.toString(pageId)));

		// URLEncodedUtils encodes each name and value as UTF-8 form data, so spaces become + and
		// an & inside a value is escaped.
		String queryString = URLEncodedUtils.format(query, "UTF-8");

		try {
			URI uri = URIUtils.createURI(scheme, "", -1, host, queryString, null);
			saveLaunchURI(Uri.parse(uri.toString()));
		} catch (URISyntaxException e) {
			Log.e("Pearson DataStore", "Failed to update launchUri");
		}
	}

	public void saveUserRoleId(int roleTypeId) {
		// Updates the users row of the application's current user.
		String[] selectionArgs = new String[]{application.getUserId() + ""};
		ContentValues values = new ContentValues();
		values.put("roletypeid", roleTypeId);
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}

	public String getSavedSMSUserId() {
		// Returns an empty string when none is saved. clearCredentials does not remove this key,
		// so it survives logout.
		SharedPreferences settings = application.getSharedPreferences("PearsonLoginCredentials", 0);
		return settings.getString("smsuserid", "");
	}

	public void clearCredentials() {
		// Removes the saved login and launch URI, but not smsuserid.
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
		// No callback means no action.
		if (callback != null) {
			if (!isOffline()) {
				// Online, LoginProcess authenticates in the background. Offline, loginOffline
				// checks saved credentials on this thread and calls back before returning.
				new LoginProcess(username, password, application.getAppVersion(), callback, userInfo).execute();
			} else {
				loginOffline(username, password, callback);
			}
		}
	}

	private void loginOffline(String username, String password, LoginProcessCallback callback) {
		// First check: the credentials saved in preferences, with the username compared ignoring
		// letter case and the password exactly.
		String[] savedCredentials = getUserCredentials();
		if (savedCredentials.length == 2) {
			// Empty saved values never match, so a cleared login falls through to the database
			// check.
			if (!TextUtils.isEmpty(savedCredentials[0]) && !TextUtils.isEmpty(savedCredentials[1])
					&& username.equalsIgnoreCase(savedCredentials[0]) && password.equals(savedCredentials[1])) {
				setOffline(true);
				setUserId(application.getUserId());
				callback.loginProcessCompleted(true);
				return;
			}
		}

		// The typed password is encrypted the way saveCredentials stored it, so the row lookup
		// compares like with like.
		String encryptedPassword = password;
		if (application.isRumba() && !application.isPowerRumba()) {
			encryptedPassword = encryptIt(password);
		}

		// check for credentials in database
		String[] selectionArgs = new String[]{username, encryptedPassword};
		// Second check: any users row that matches the username and stored password, which covers
		// users other than the last one saved in preferences.
		Cursor cursor = userAuthDatabase.query("users", null,
				"username = ? AND " +
						"password = ?", selectionArgs, null, null, null);

		// A matching row is re-saved to preferences as the current login before success is
		// reported.
		if (cursor.moveToFirst()) {
			saveCredentials(username, password,
					cursor.getInt(cursor.getColumnIndex("userid")),
					cursor.getString(cursor.getColumnIndex("smsuserid")),
					cursor.getString(cursor.getColumnIndex("contenturl")),
					cursor.getInt(cursor.getColumnIndex("roletypeid")),
					cursor.getString(cursor.getColumnIndex("firstname")),
					cursor.getString(cursor.getColumnIndex("lastname")));
			cursor.close();

			// Both success paths force offline mode and open the user database for
			// application.getUserId().
			setOffline(true);
			setUserId(application.getUserId());
			callback.loginProcessCompleted(true);
		} else {
			cursor.close();
			callback.loginProcessCompleted(false);
		}
	}

	public void logoutUser(LogoutUserCallback callback) {
		if (callback != null) {
			// The forced offline flag is cleared before the task is built, so the isOffline()
			// passed below reflects connectivity only.
			setOffline(false);
			clearCredentials();
			// Saved credentials are cleared before the server logout runs, whatever its outcome.
			LogoutUser logout = new LogoutUser(application.getWebService(), callback, isOffline());
			logout.execute();
		}
	}

	public void saveLastLogin() {
		Date currentDate;
		// The same pattern isRenewLoginRequired parses.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		currentDate = new Date();

		String[] selectionArgs = new String[]{Integer.toString(application.getUserId())};
		ContentValues values = new ContentValues();
		// Local time when the login completed, stored on the current user's row.
		values.put("lastlogindate", dateFormat.format(currentDate));
		userAuthDatabase.update("users", values,
				"userid = ?", selectionArgs);
	}


	protected ContentValues createContentValuesForPage(Page page, int courseId) {
		// Maps a Page to pagecache columns. isBookmark is stored as 1/0 and hasAudio as text,
		// matching what getCachedPage reads.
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
		// The bookmark flag written here can be overridden for other courses by savePageToDB's
		// second update.
		pageCacheValues.put("isBookmark", page.isBookmark() ? 1 : 0);
		pageCacheValues.put("hasAudio", Boolean.toString(page.hasAudio()));
		pageCacheValues.put("courseid", courseId);

		return pageCacheValues;
	}

	public void savePageToDB(long bookid, int bookeditionid, int courseid,
							 int absolutepagenumber, Page page)
	{
		// Replaces the row for this book, edition, course and page in one transaction. For
		// non-instructors it then copies the bookmark flag to the page's rows in every course, so
		// those rows agree.
		String[] args = new String[] {
				Long.toString(bookid),
				Integer.toString(bookeditionid),
				Integer.toString(courseid),
				Integer.toString(absolutepagenumber)
		};

		ContentValues initialValues =
				createContentValuesForPage(page, courseid);

		// Delete, insert and the optional update commit together.
		userDatabase.beginTransaction();

		// Deleting first keeps a single row per book, edition, course and page.
		userDatabase.delete("pagecache",
				"bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?",
				args
		);

		// insert returns -1 on failure; the id is only logged.
		long rowID = userDatabase.insert("pagecache", null, initialValues);

		// Instructors keep the flag per course, matching setPageBookmark's instructor branch.
		if (!application.isInstructor()) {
			// Apply the page's bookmark flag to its cached rows of every course.
			args = new String[] {
					Long.toString(bookid),
					Integer.toString(bookeditionid),
					Integer.toString(absolutepagenumber)
			};

			// Only isBookmark is copied; the other columns of those rows are left as they are.
			ContentValues values = new ContentValues();
			values.put("isBookmark", page.isBookmark() ? 1 : 0);

			userDatabase.update("pagecache",
					values,
					"bookId=? AND bookEditionId=? AND absolutePageNumber=?",
					args
			);
		}

		userDatabase.setTransactionSuccessful();
		userDatabase.endTransaction();

		Log.d("Pearson DataStore", "cached a page with row ID " + rowID);
	}

	/**
	 * Copies in 8 KiB chunks until read returns a negative count. Errors are logged and end the
	 * copy, which can leave a partial file. Neither stream is closed here; callers close them.
	 */
	protected void saveStream(InputStream pearsonpdf, OutputStream cachedfile) {
		final byte[] buf = new byte[8192];
		int byteRead = 0;
		try {
			// A read returning 0 still loops, so the copy ends only at end of stream or on an
			// error.
			while ((byteRead = pearsonpdf.read(buf)) >= 0) {
				cachedfile.write(buf, 0, byteRead);
			}
		} catch (FileNotFoundException e) {
			Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
		} catch (IOException e) {
			Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
		}
	}

	public boolean cachePagePdf(int pageNumber, PearsonWebService.StreamRequestResult pdfFetchResult, Page fetchedPage, ActiveBook activeBook) {

		// Writes one page's PDF, encrypted through the application's output stream, to
		// pages/pdf-<userBookId>-<pageNumber>. When no book is open, activeBook becomes the
		// current book, and without one the method returns false.
		if( application.getCurrentBook() == null ) {
			Log.d( "Pearson DataStore", "cachePagePdf error: current book is null" );
			if( activeBook != null && activeBook.getUserBook() != null ) {
				application.setCurrentBook( activeBook );
			} else {
				return false;
			}

		}

		ActiveBook currentBook = application.getCurrentBook();

		// With neither a fetched stream nor a page record, there is nothing to fetch or write.
		if( pdfFetchResult == null && fetchedPage == null ) {
			Log.e( "Pearson DataStore", "cachePagePdf error: pdfFetchResult is null" );
			return false;
		}

		// A given stream is used as is; if it failed and a page record is available, the PDF is
		// fetched once more.
		if( pdfFetchResult != null ) {
			// The retry uses the application's current book.
			if( pdfFetchResult.success == false && fetchedPage != null ) {
				Log.d( "Pearson DataStore", "pdfFetchResult.success is failed but fetchedPage is not null so trying again" );
				pdfFetchResult = application.getWebService().fetchPdfForPage( application.getCurrentBook(), fetchedPage );
			}

			if( pdfFetchResult != null ) {
				Log.d( "Pearson DataStore", "cachePagePdf info: content-length = "+String.valueOf( pdfFetchResult.response.getFirstHeader( "Content-Length" )));
			}
		} else if( fetchedPage != null ) {
			// Without a stream, the PDF is fetched here from the page record.
			Log.d( "Pearson DataStore", "fetchedPage is not null" );
			if( activeBook != null ) {
				currentBook = activeBook;
			}
			pdfFetchResult = application.getWebService().fetchPdfForPage( application.getCurrentBook(), fetchedPage );
		}

		// From this point on there is a successful stream.
		if (pdfFetchResult == null || pdfFetchResult.success == false ) {
			Log.e( "Pearson DataStore", "cachePagePdf error: pdfFetchResult is not successful" );
            return false;
		}

		// Buffering reduces the number of small reads from the network stream during the copy.
		final InputStream pearsonpdf =
				new BufferedInputStream(pdfFetchResult.contents);
		Log.d("Pearson DataStore", "cachePagePdf PDF stream fetched successfully for page: " + pageNumber);

		// Example: user book 12 and page 40 give pages/pdf-12-40; the id comes from currentBook,
		// which may be the activeBook argument.
		final String path =
				getPathForPdf(application.getDir("pages", Context.MODE_PRIVATE), currentBook.getUserBook(), pageNumber);
		OutputStream cachedfile = null;

		try {
            File myFile = new File( path );
			// Encrypted on write, so getPdfForCachedPage must read the file through the matching
			// decryption stream.
			cachedfile = application.getEncryptionOutputStream(new FileOutputStream(myFile));
			Log.d( "Pearson DataStore", " file encrypted" );
			saveStream(pearsonpdf, cachedfile);

            Log.d( "Pearson DataStore", "cachePagePdf success: file size = "+myFile.length() );
			return true;

		} catch (FileNotFoundException e) {
			Log.e( "Pearson DataStore", "cachePagePdf error: couldn't create the file", e );
            return false;
		} finally {
			// Both streams are closed on every path, and a close failure is only logged.
			try {
				if(cachedfile != null) {
					cachedfile.close();
				}
				pearsonpdf.close();
			} catch (IOException e) {
				Log.d("Pearson DataStore", "couldn't close streams in saveStream", e);
			}
		}
	}

	/**
	 * Deletes every file in the pages directory whose name starts with pdf-<id>-, which covers
	 * both page files and the cover file.
	 */
	public void deleteCachedPdfPages(int userbookid) {
		final File dir =
				application.getDir("pages", Context.MODE_PRIVATE);
		// Example: id 12 removes pdf-12-40 and pdf-12-cover but not pdf-120-1, because the
		// trailing dash is part of the prefix.
		final String prefix = "pdf-" + userbookid + "-";
		final File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(prefix);
			}
		});
		// listFiles with a filter returns only the matching names; individual delete failures are
		// ignored.
		for (File file : files) {
			file.delete();
		}
	}

	private String getPathForPdf(
			File dir, UserBook userbook, int absolutepagenumber)
	{
		// The shared naming scheme for cached pages; areAllChapterPagesDownloaded, downloadPages
		// and deletePdfsForChapter build the same name by hand.
		return dir.getPath() + File.separator + "pdf-" +
				userbook.getUserBookId() + "-" + absolutepagenumber;
	}

	private PDFDocument getPdfForCachedPage(Page page) {

		Log.d("Pearson DataStore", "Loading page " + page.getPrintedPageNumber() + " / " + page.getAbsolutePageNumber() + " from disk...");

		// Uses the current book's user book id for the file name, so the page must belong to that
		// book.
		ActiveBook activeBook = application.getCurrentBook();
		if(activeBook == null) {
			return null;
		}

		final String path =
				getPathForPdf(application.getDir("pages", Context.MODE_PRIVATE), activeBook.getUserBook(), page.getAbsolutePageNumber());
		InputStream cachedFile = null;

		PDFDocument doc = null;

		try {
			// Decryption mirrors the encryption used by cachePagePdf.
			cachedFile =
					application.getDecryptionInputStream(new FileInputStream(path));

			// Returns null when the file is missing, unreadable or runs out of memory; the stream
			// is closed right after the document is built.
			doc = new PDFDocument( cachedFile, null );
			cachedFile.close();
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Couldn't load cached PDF from disk: " + e);
		} catch( OutOfMemoryError e ) {
		    Log.wtf("Pearson DataStore", "Ran out of memory while trying to load cached PDF from disk: " + e );
        }

		return doc;
	}

	public void downloadCoverArt(ActiveBook activeBook) {
		// Does nothing when the cover file already exists; otherwise it fetches the cover and
		// stores it encrypted at pages/pdf-<id>-cover.
		final File coverPageFile =
				getCoverPageFile(activeBook);

		if(coverPageFile.exists()) {
			return;
		}

		// Offline there is nothing to fetch, so no file is written.
		if( isOffline() ) {
			return;
		}

		// Fetched on the calling thread; ChapterDownloadBackgroundTasks calls this from its
		// background work.
		PearsonWebService.StreamRequestResult pdfFetchResult =
				application.getWebService().fetchCoverArt(activeBook);
		if(pdfFetchResult.success) {
			Log.d("Pearson DataStore", "successfully requested cover page, attempting to save");
			final InputStream pearsonpdf =
					new BufferedInputStream(pdfFetchResult.contents);
			// fOut is kept separately so it can be closed when wrapping it in the encrypting
			// stream fails.
			FileOutputStream fOut = null;
			OutputStream cachedfile = null;
			try {
				fOut = new FileOutputStream(coverPageFile);
				cachedfile = application.getEncryptionOutputStream(fOut);
				saveStream(pearsonpdf, cachedfile);
			} catch (FileNotFoundException e) {
				Log.e("Pearson DataStore", "File not found for cover page", e);
			} finally {
				try {
					// Closing the encrypting stream also closes the file stream it wraps, so fOut
					// is closed directly only when wrapping failed.
					if(cachedfile != null) {
						cachedfile.close();
					} else if (fOut != null) {
						fOut.close();
					}
					pearsonpdf.close();
				} catch (IOException e) {
					Log.e("Pearson DataStore", "couldn't close streams after cover art fetch", e);
				}
			}
		} else {
			Log.d("Pearson DataStore", "request for cover page failed");
		}
	}

	public PDFDocument getCoverPage(ActiveBook activeBook) {
		// Returns the decrypted cover as a PDFDocument, or null.
		final File coverPageFile = getCoverPageFile(activeBook);

		if (coverPageFile.exists())
		{
			InputStream cachedFile = null;
			try {
				cachedFile =
						application.getDecryptionInputStream(new FileInputStream(coverPageFile));

				// The document is built from the stream before the finally block closes it.
				PDFDocument doc = new PDFDocument(cachedFile, null);

				return doc;
			} catch (PDFException e) {
				Log.d("Pearson DataStore", "Couldn't load cached cover page PDF from disk: ", e);
				// A file that fails to parse is deleted, so the next downloadCoverArt fetches it
				// again.
				coverPageFile.delete();
			} catch (FileNotFoundException e) {
                Log.d("Pearson DataStore", "Cover page PDF doesn't exist", e);
            } catch( OutOfMemoryError e ) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load the cached cover page PDF from disk: ", e );
            } finally {
                // Runs on every path, including after a successful return.
                closeStream(cachedFile);
            }
		} else {
            Log.d( "Pearson DataStore", "Cover page PDF doesn't exist");
        }

		return null;
	}

	protected File getCoverPageFile(ActiveBook course) {
		// Example: user book 12 gives pages/pdf-12-cover, next to the page files.
		final String path =
				application.getDir("pages", Context.MODE_PRIVATE).getPath() +
						File.separator + "pdf-" + course.getUserBook().getUserBookId() + "-cover";

		return new File(path);
	}

	public boolean isBookAvailableOffline(long bookid, int bookeditionid) {
		// True when any offlinechapter row of the book, in any edition, has the fully downloaded
		// status.
		String[] columns = new String[] { "chapterid",
				"startpageorder",
				"endpageorder",
				"offlinestatus"
		};
		// Status is stored as OfflineStatus.ordinal(), so reordering that enum changes the meaning
		// of stored rows.
		String selection = "bookid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
		String[] selectionArgs = new String[] { bookid + "" };

		Cursor cursor =
				userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, null);

		// moveToFirst is true when at least one row matched.
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}


	public boolean isPageAvailableOffline(String printedpagenumber) {
		// Uses the current book's edition and active course.
		DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
		return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), application.getCurrentBook().getActiveCourse().getCourseId(), printedpagenumber);
	}

	public boolean isPageAvailableOffline(long bookid, int bookeditionid, int absolutepagenumber)
    {
        // True when the absolute page falls inside the inclusive start-to-end range of any fully
        // downloaded chapter of this edition.
        String[] columns = new String[] { "chapterid",
                "startpageorder",
                "endpageorder",
                "offlinestatus"
        };
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

        Cursor cursor =
                userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, null);

        boolean pageIsAvailable = false;

        if( cursor.moveToFirst() ) {
            do {

                int startPageOrder = getInt( cursor, "startpageorder" );
                int endPageOrder = getInt( cursor, "endpageorder" );

                // Example: chapters 1–20 and 41–60 downloaded: page 45 is available and page 30 is
                // not.
                if( absolutepagenumber >= startPageOrder
                    && absolutepagenumber <= endPageOrder )
                {
                    pageIsAvailable = true;
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return pageIsAvailable;
    }
    
	public boolean isPageAvailableOffline(long bookid, int bookeditionid, int courseid, String printedpagenumber) {
		// first find the page's absolute order in the book

		String[] columns = { "absolutePageNumber" };

		// Maps the printed page number to an absolute one through pagecache, with an exact match
		// limited to the course, and then checks chapter ranges.
		String[] selectionArgs =
				new String[] {
						Long.toString(bookid),
						Integer.toString(bookeditionid),
						Integer.toString(courseid),
						printedpagenumber };

		// A page never cached counts as unavailable even when its chapter is downloaded.
		Cursor pageCursor = userDatabase.query("pagecache",
				columns,
				"bookId = ? AND bookEditionId = ? AND courseid=? AND printedPageNumber=?",
				selectionArgs,
				null,
				null,
				null);

		boolean pageIsAvailable = false;

		// Only the first matching row is checked.
		if(pageCursor.moveToFirst()) {
            final int absolutePageOrder =
                    getInt(pageCursor, "absolutePageNumber");
            
            // Passes the absolute page number into the chapter range check.
            pageIsAvailable = isPageAvailableOffline(bookid, bookeditionid, absolutePageOrder);
        }

		pageCursor.close();

		return pageIsAvailable;
	}

	public int getFirstPageAvailableOffline(long bookid, int bookeditionid) {
		String[] columns = new String[] { "chapterid",
				"startpageorder",
				"endpageorder",
				"offlinestatus"
		};
		// Lowest start page among the fully downloaded chapters of this edition.
		String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
		String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

		// Ordered by startpageorder, so the first row has the lowest start.
		Cursor cursor =
				userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, "startpageorder");

		// -1 means no chapter of this edition is fully downloaded.
		int result = -1;

		if(cursor.moveToFirst()) {
			result = getInt(cursor, "startpageorder");
		}

		cursor.close();

		return result;
	}

	public int getNextPageAvailableOffline(long bookid, int bookeditionid, int absolutePageNumber, int delta, boolean dualPages, boolean is_backward_rtl )
    {
        // Finds the page to show after moving by delta when only downloaded chapters can be read.
        // Chapters are scanned in start order; once the current page's chapter is found, the
        // target is returned if it lies inside it, a forward move jumps to the next chapter's
        // start, and a backward move goes to the previous chapter's end. -1 when nothing fits.
        String[] columns = new String[] { "chapterid",
                "startpageorder",
                "endpageorder",
                "offlinestatus"
        };
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

        Cursor cursor =
                userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, "startpageorder");

        // Figure out where the next page to compare is relative to the current page
        int nextPageToCompare;
        // The target is absolutePageNumber plus delta, or one less than that in two-page mode for
        // an even page in normal order or an odd page in backward right-to-left order. Example:
        // two pages, normal order, page 10 and delta 2 compare 11; page 11 compares 13.
        if ( !dualPages || ( is_backward_rtl && absolutePageNumber % 2 == 0 ) || ( !is_backward_rtl && absolutePageNumber % 2 != 0 ) ){
            nextPageToCompare = absolutePageNumber + delta;
        } else {
            nextPageToCompare = absolutePageNumber - 1 + delta;
        }
        
        // Now check to see what page to return.
        // -1 when no downloaded page is found.
        int result = -1;
        // No fully downloaded chapter gives -1.
        if(cursor.moveToFirst()) {
            // Set once the current page is found inside a downloaded chapter.
            boolean inGap = false;
            // End page of the previous chapter row, -1 for the first row.
            int previousEndPageOrder = -1;

            do {
                // Scan the downloaded chapters in page order.

                int startPageOrder = getInt(cursor, "startpageorder");
                int endPageOrder = getInt(cursor, "endpageorder");

                // Look for the chapter that holds the current page.
                if(!inGap) {
                    // The flag stays true once set, so later rows are compared with the current
                    // page's chapter already known.
                    if(absolutePageNumber >= startPageOrder
                            && absolutePageNumber <= endPageOrder) {
                        inGap = true;
                    } else {
                        inGap = false;
                    }
                }

                // Example: chapters 1–20 and 41–60, page 45, delta 1: target 46 is inside the
                // second chapter and is returned.
                if(inGap) {
                    if(nextPageToCompare >= startPageOrder
                            && nextPageToCompare <= endPageOrder)
                    {
                        // The next page is in this downloaded chapter.
                        result = nextPageToCompare;
                        break;
                    }
                }

                // Example forward: page 20, delta 1: target 21 is not in 1–20; at the next row 21
                // is at or before 41, so 41 is returned.
                if(delta > 0) {
                    // Applies only after the current chapter was found, so a target before an
                    // earlier chapter is not taken.
                    if(inGap && nextPageToCompare <= startPageOrder) {
                        // The next page falls before this chapter, so skip ahead to its start.
                        result = startPageOrder;
                        break;
                    }
                } else if(delta < 0) {
                    // Example backward: page 41, delta -1: target 40 is not in 41–60, so the
                    // previous chapter's end, 20, is returned; with no earlier chapter the current
                    // chapter's start is returned.
                    if(inGap) {
                        if(previousEndPageOrder != -1) {
                            result = previousEndPageOrder;
                        } else {
                            result = startPageOrder;
                        }
                        break;
                    }
                }

                // Remembered for the next row, so a backward move can land on the end of this
                // chapter.
                previousEndPageOrder = endPageOrder;
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;

    }

	public boolean downloadMediaForChapter(
			ActiveBook course, int chapterid, ProgressListener listener, RunningTaskChecker taskChecker)
	throws PearsonException
	{
		// The full progress range: scale 1 and base 0.
		return downloadMedia(course, chapterid, listener, taskChecker, 1.0f, 0.0f);
	}

	public boolean downloadChapter(ActiveBook course, int chapterid, ProgressListener listener, boolean downloadSVG)
			throws PearsonException
	{
		// isRedownload true makes the chapter's pages download as well, and downloadSVG fills the
		// overload's final flag.
		return downloadChapter(course, chapterid, listener, 1.0f, 0.0f, true, downloadSVG);
	}

	/**
	 * Polled between buffer writes in downloadMediaAssets; returning true makes it stop and return
	 * false.
	 */
	public interface RunningTaskChecker
	{
		boolean IsTaskCancelled();
	}

	/**
	 * Receives percentages; downloadChapter, downloadMediaAssets and downloadPages return false
	 * when it returns false.
	 */
	public interface ProgressListener
	{
		boolean onProgress(int progress); // Can return false if task needs to be stopped
	}

	public boolean downloadChapter(ActiveBook book, int chapterId, ProgressListener listener, float progressScale, float progressBase, boolean isRedownload, boolean background) throws PearsonException
	{
		// Downloads one chapter's annotations and, when isRedownload is true, its pages, reporting
		// progress at base plus 25, 30, 33 and 40 times scale before the page phase. It returns
		// false offline or when the listener stops it, and throws the application's checked
		// exception when a server call fails after connectivity is lost.
		if (isOffline())
			return false;

		PearsonWebService webService = application.getWebService();

		Log.d("Pearson DataStore", "getBookInfo called from downloadChapter");
		// Book info is read on the calling thread; a non-downloadable book returns false before
		// anything is written.
		UserBook.UserBookList userBookList = webService.getBookInfo(book.getUserBook());
		if (userBookList != null && userBookList.getUserBooks() != null && userBookList.getUserBooks().size() > 0)
		{
			// Only the first returned book is used, and its local session id is registered for
			// this book id in the current web session.
			UserBook serverUserBook = userBookList.getUserBooks().get(0);

			if (!serverUserBook.isDownloadable())
				return false;

			// Add LocalSessionId
			webService.getCurrentSession().addLocalSessionId(book.getUserBook().getBook().getBookId(), serverUserBook.getLocalSessionId());
		}
		else if (isOffline())
			 throw new PearsonException("Connectivity lost while chapter download");

		// The local ids are read once and used for every step below.
		int userBookId = book.getUserBook().getUserBookId();
		long bookId = book.getUserBook().getBook().getBookId();
		int bookEditionId = book.getUserBook().getBook().getBookEditionId();

		// This flag reaches ChapterDownloadBackgroundTasks as bookAvailableOffline, so features,
		// icons and cover art are fetched only for a book's first downloaded chapter. It is
		// computed before this chapter's own row is written.
		boolean hasChaptersInDb = false;
		Map<Integer, DataStore.OfflineStatus> chapterDownloadState = getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
		if (chapterDownloadState != null && !chapterDownloadState.isEmpty())
			hasChaptersInDb = true;

		// Download BookSetting
		if (book.getSettings() == null)
			downloadBookSettings(book);

		// -1 stays as the course id when no stored course exists, matching the self-study course
		// saved below.
		int courseId = -1;
		// Download Course
		Course course = loadCourse(bookId, bookEditionId);
		// The stored course is copied onto the ActiveBook, so the later web calls carry it.
		if (course != null)
		{
			courseId = course.getCourseId();

			// UserBook might not have a course assigned.
			book.getActiveCourse().setCourseId(course.getCourseId());
			// The server's scenario and platform then replace the stored ones when available.
			book.getActiveCourse().setCourseUserId(course.getCourseUserId());

			// A null server course keeps the stored course's values.
			Course serverCourse = webService.getCourse(book.getUserBook(), courseId);
			if (serverCourse != null)
			{
				book.getActiveCourse().setScenario(serverCourse.getScenario());
				book.getActiveCourse().setPlatform(serverCourse.getPlatform());
			}
		}
		else
		{
			// No course stored for this book: save a self-study course with id -1
			course = new Course();
			// The self-study course is saved so that later loadCourse calls find it.
			course.setCourseId(-1);
			course.setCourseIdDisplayString("-1");
			course.setCourseName("Self-study");
			course.setSectionName("");
			course.setInstructorFirstName("");
			course.setInstructorLastName("");
			course.setCourseUserId(0);
			// Saved through the private overload, which replaces any row for this edition.
			saveCourse(course, bookId, bookEditionId);

			courseId = -1;
		}

		// The chapter range comes from the author database.
		String[] chapterCols = {"_id", "name", "startpageorder", "endpageorder"};
		// When the chapter is not stored, both ends stay -1, and downloadPagesForChapter then
		// skips the page phase.
		Cursor chapterCursor = authorDatabase.query("chapter", chapterCols, "bookid = ? AND bookeditionid = ? AND _id = ?", new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId)}, null, null, null);
		int startChapterOrder = -1;
		int endChapterOrder = -1;
		// Only the first matching row is read.
		if (chapterCursor.moveToFirst())
		{
			startChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("startpageorder"));
			endChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("endpageorder"));
		}
		chapterCursor.close();

		// init the current state of the chapter
		updateOfflineChapterStatus(bookId, bookEditionId, book.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startChapterOrder, endChapterOrder, DataStore.OfflineStatus.PartiallyDownloaded);

		// Example: base 0 and scale 1 report 25; under redownloadPersonalizations with scale 0.625
		// the report is base plus 15.
		if (listener != null && !listener.onProgress((int) (progressBase + 25 * progressScale)))
			return false;

		// Save the Chapter Download to be done in background while we fetch the data
		Log.d("Pearson DataStore", "Starting the background process for chapter download");
		// The background task starts now and runs alongside the steps below, sharing the user
		// database and the ActiveBook.
		ChapterDownloadBackgroundTasks chapterDownloadBackgroundTasks = new ChapterDownloadBackgroundTasks(book, background, hasChaptersInDb, courseId, chapterId);
		chapterDownloadBackgroundTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Log.d("Pearson DataStore", "continuing the task");

		// Chapters are loaded, from the database or the server, so getChapter below can find this
		// one.
		if (!book.hasChapters())
			book.setChapters(getChapterList(book.getUserBook()));

		// Delete Notes and Highlights for the chapter
		Chapter chapter = book.getChapter(chapterId);
		// The chapter's existing notes and highlights for the course are deleted before fresh
		// server copies are saved, so items deleted on the server disappear locally.
		if (chapter != null)
		{
			int chapterStartPageOrder = chapter.getStartPageId();
			int chapterEndPageOrder = chapter.getEndPageId();

			// The range uses the chapter's start and end page ids from the loaded list.
			deleteNotesForPageRange(bookId, bookEditionId, courseId, chapterStartPageOrder, chapterEndPageOrder);
			deleteHighlightsForPageRange(bookId, bookEditionId, courseId, chapterStartPageOrder, chapterEndPageOrder);
		}

		// Download Notes
		Note.NoteList noteList = webService.searchNotesByChapterId(book.getUserBook(), chapterId, courseId);
		// A null list counts as a failure only when connectivity is gone; otherwise the chapter
		// continues without notes.
		if (noteList != null)
			saveNotes(noteList, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 30 * progressScale)))
			return false;

		// Download Highlights
		Highlight.HighlightList hlList = webService.getHighlightsByChapterId(book.getUserBook(), chapterId, courseId);
		// The same rule as for notes: null while online keeps going without highlights.
		if (hlList != null)
			saveHighlights(hlList.highlights, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 33 * progressScale)))
			return false;

		// The notes report of the whole book is fetched, not just this chapter.
		Note.NoteList noteReportList = webService.fetchNotesReport(book);
		if (noteReportList != null)
			saveNotesReport(noteReportList, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 40 * progressScale)))
			return false;

		// Without isRedownload the page phase is skipped and true is returned.
		return (!isRedownload) ? true : downloadPagesForChapter(book, chapterId, listener, startChapterOrder, endChapterOrder);
	}

	/**
	 * Downloads one chapter's media. The stored course is refreshed from the server, the chapter
	 * range and media size come from the author database, missing launch-time paths are fetched
	 * once, the links of every page are updated, and then downloadMediaAssets runs. Returns true
	 * without marking media status when no links come back.
	 */
	public boolean downloadMedia(ActiveBook book, int chapterId, ProgressListener listener, RunningTaskChecker checker, float progressScale, float progressBase)
	{
		PearsonWebService webService = application.getWebService();

		int userBookId = book.getUserBook().getUserBookId();
		long bookId = book.getUserBook().getBook().getBookId();
		int bookEditionId = book.getUserBook().getBook().getBookEditionId();

		// Download Course
		Course course = loadCourse(bookId, bookEditionId);
		// The same course refresh as downloadChapter, but without saving a self-study course when
		// none is stored.
		if (course != null)
		{
			int courseId = course.getCourseId();

			// UserBook might not have a course assigned.
			book.getActiveCourse().setCourseId(course.getCourseId());
			book.getActiveCourse().setCourseUserId(course.getCourseUserId());

			Course serverCourse = webService.getCourse(book.getUserBook(), courseId);
			if (serverCourse != null)
			{
				book.getActiveCourse().setScenario(serverCourse.getScenario());
				book.getActiveCourse().setPlatform(serverCourse.getPlatform());
			}
		}

		// mediasize is the megabyte text written by saveChapterList.
		String[] chapterCols = {"_id", "name", "startpageorder", "endpageorder", "mediasize"};
		// With no chapter row, the range stays -1 to -1 and the media size "0".
		Cursor chapterCursor = authorDatabase.query("chapter", chapterCols, "bookid = ? AND bookeditionid = ? AND _id = ?", new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId)}, null, null, null);
		int startChapterOrder = -1;
		int endChapterOrder = -1;
		String mediaSize = "0";
		if (chapterCursor.moveToFirst())
		{
			startChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("startpageorder"));
			endChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("endpageorder"));
			mediaSize = chapterCursor.getString(chapterCursor.getColumnIndex("mediasize"));
		}
		chapterCursor.close();

		// Download Content Regions
		StringBuffer pageOrdersString = new StringBuffer("" + startChapterOrder);
		// Example: range 5 to 8 gives "5,6,7,8"; an unknown chapter gives "-1".
		for (int i = 1; i <= (endChapterOrder - startChapterOrder); i++)
		{
			pageOrdersString.append(",");
			pageOrdersString.append(startChapterOrder + i);
		}

		// The book object is changed in place, so the ActiveBook sees the new paths.
		DataStoreBook dataStoreBook = book.getUserBook().getBook();
		DataStoreBook oldBook = null;
		// Fetched only when the flag is false; once saved, later downloads reuse the stored paths.
		if(!dataStoreBook.launchTimeFieldsAvailable())
		{
			oldBook = webService.fetchLaunchBook(book.getUserBook());
		}
		// A null result keeps the current paths and the flag unchanged.
		if (oldBook != null)
		{
			// Update LaunchTime Fields
			dataStoreBook.setImagePath(oldBook.getImagePath());
			dataStoreBook.setFlvPath(oldBook.getFlvPath());
			dataStoreBook.setMp3Path(oldBook.getMp3Path());
			dataStoreBook.setSwfAssetPath(oldBook.getSwfAssetPath());
			dataStoreBook.setChromelessUrlPath(oldBook.getChromelessUrlPath());
			dataStoreBook.setH264Path(oldBook.getH264Path());
			dataStoreBook.setAudioTextPath(oldBook.getAudioTextPath());
			dataStoreBook.setUrlPath(oldBook.getUrlPath());
			dataStoreBook.setVirtualLearningAssetPath(oldBook.getVirtualLearningAssetPath());

			// Set before the save, so the launchtimefieldsavailable column is written as 1.
			dataStoreBook.setLaunchTimeFieldsAvailable(true);
			saveLaunchtimeBookFields(book.getUserBook());
		}

		// One request covers every page of the chapter, passed as the comma list.
		List<Region> regions = webService.fetchLinksForChapter(book, pageOrdersString.toString());
		// Only the download fields of already cached links are updated; new regions are not
		// inserted here.
		if (regions != null && regions.size() > 0)
		{
			updateLinks(regions);
		}

		// Progress base plus 10 times scale, before any media bytes are counted.
		if (listener != null && !listener.onProgress((int) (progressBase + 10 * progressScale)))
			return false;

		// Restore the active course of the current book from its last accessed course
		if (this.application != null)
		{
			// Reloaded from the application, which may differ from the book being downloaded.
			ActiveBook book1 = this.application.getCurrentBook();
			Course course1 = null;
			// Needs a web service and a current book with a user book; otherwise course1 stays
			// null.
			if (webService != null && book1 != null && book1.getUserBook() != null)
				course1 = webService.getCourse(book1.getUserBook(), book1.getUserBook().getLastAccessedCourseId());
			if (course1 != null)
			{
				Log.d("Pearson DataStore", "changing original activecourse in activebook on media download");
				book1.getActiveCourse().setCourseId(course1.getCourseId());
				book1.getActiveCourse().setCourseUserId(course1.getCourseUserId());
				book1.getActiveCourse().setScenario(course1.getScenario());
				book1.getActiveCourse().setPlatform(course1.getPlatform());
			}

			// Stored back so other readers of the current book see the refreshed course.
			this.application.setCurrentBook(book1);
		}

		// No links means no media to fetch, and the chapter's media status is left as it was.
		if (regions == null)
			return true;
		else
			return downloadMediaAssets(regions, userBookId, chapterId, startChapterOrder, endChapterOrder, mediaSize, book, listener, checker);
	}

	private boolean downloadMediaAssets(List<Region> regions, int userBookId, int chapterId, int startChapterOrder, int endChapterOrder, String mediaSize, ActiveBook book, ProgressListener listener, RunningTaskChecker checker)
	{
		boolean result = true;
		boolean downloadOk = false;
		PearsonWebService webService = application.getWebService();

		double totalBytesDownloading = 0;
		double totalBytesRead = 0;

		try
		{
			// Converts megabytes to bytes: "1.50" gives 1,572,864. Progress is 10 plus 90 times
			// bytes read divided by this total.
			totalBytesDownloading = Double.valueOf(mediaSize) * 1024 * 1024;
		}
		catch (Exception ex)
		{
		}

		// The regions are processed one at a time; each file finishes before the next starts.
		for (Region region : regions)
		{
			String contentType = "";
			InputStream mediaDownloadInStream = null;
			// The full URL is built from the book; it decides both the content type request and
			// the file extension.
			String fullyQualifiedLinkUrl = region.getFullyQualifiedLinkUrl(book.getUserBook().getBook());

			// Only these link type ids are downloaded, and type 13 only when its URL has no .mov.
			if (region.getLinkTypeId() == 15 ||
					region.getLinkTypeId() == 12 ||
					region.getLinkTypeId() == 1 ||
					region.getLinkTypeId() == 4 ||
					region.getLinkTypeId() == 7 ||
					region.getLinkTypeId() == 9 ||
					(region.getLinkTypeId() == 13 && !fullyQualifiedLinkUrl.contains(".mov")))
			{
				// The region must carry downloadable "Y"; anything else is skipped without a
				// request.
				if (region.getDownloadable() == null || !region.getDownloadable().equals("Y"))
					continue;

				// A HEAD request fetches only headers, enough to learn the content type.
				HttpHead httpHead = new HttpHead(fullyQualifiedLinkUrl);
				// isolatedWebQuery is tried first; a 300–305 status repeats the HEAD through
				// webQuery, and only that second response's Content-Type is used.
				PearsonWebService.StreamRequestResult wqResult = webService.isolatedWebQuery(httpHead);
				if (wqResult.response != null)
				{
					int statusCode = wqResult.response.getStatusLine().getStatusCode();
					// 300 to 305 covers the redirect statuses in this range.
					Boolean isRedirect = (statusCode >= 300 && statusCode <= 305);
					if (isRedirect)
					{
						httpHead = new HttpHead(fullyQualifiedLinkUrl);
						wqResult = webService.webQuery(httpHead);
						if (wqResult.response != null)
						{
							Header contentTypeHeader = wqResult.response.getFirstHeader("Content-Type");
							if (contentTypeHeader != null)
								contentType = contentTypeHeader.getValue();
						}
					}
					else
					{
						Header contentTypeHeader = wqResult.response.getFirstHeader("Content-Type");
						if (contentTypeHeader != null)
							contentType = contentTypeHeader.getValue();
					}
				}

				// HTML content is fetched as a zip package and unzipped
				if (contentType != null && !contentType.isEmpty() &&
						contentType.startsWith("text/html"))
				{
					// Mode 0 is MODE_PRIVATE.
					File root = application.getDir("offlinemedia", 0);

					String linkFileExtension;
					// The extension is taken after the last dot of the download URL: ".../pkg.zip"
					// gives "zip", and a URL without a dot gives the whole URL.
					String downloadUrl = region.getDownloadUrl();
					if (downloadUrl == null || downloadUrl.isEmpty())
						linkFileExtension = "zip";
					else
						linkFileExtension = downloadUrl.substring(downloadUrl.lastIndexOf(".") + 1);

					// Example: region r9 becomes r9.zip inside
					// offlinemedia/<userBookId>/<chapterId>/.
					String regionFileName = region.getRegionId() + "." + linkFileExtension;
					// The package file and its unzip folder share the region id, so they sit side
					// by side.
					String outFileName = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + regionFileName;
					// unzip writes the HTML content into this folder.
					String unzipPath = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + region.getRegionId();
					File outFile = new File(outFileName);

					try
					{
						// When the region has no download URL, a service URL is built with the
						// link URL and the region id as query values.
						if (downloadUrl == null || downloadUrl.isEmpty())
						{
							if (application.isProduction())
								downloadUrl = "https://viewer.books.example/ebook/downloadhtml?htmlURL=" + fullyQualifiedLinkUrl + "&folderName=" + region.getRegionId();
							else
								downloadUrl = "https://viewer.books.example/ebook/downloadhtml?htmlURL=" + fullyQualifiedLinkUrl + "&folderName=" + region.getRegionId();
						}
						// A GET with the same web service, so the session's cookies go with it.
						HttpGet httpGet = new HttpGet(downloadUrl);
						wqResult = webService.webQuery(httpGet);
						mediaDownloadInStream = wqResult.contents;
					}
					catch (Exception ex) {}
					// A failed request reports progress so far, stops when offline, and otherwise
					// moves on to the next region.
					if (mediaDownloadInStream == null)
					{
						// The listener can stop the whole download here too.
						if (listener != null && !listener.onProgress((int) (10 + totalBytesRead/totalBytesDownloading * 90))) return false;
						if (isOffline()) return false;
						continue;
					}

					InputStream in = new BufferedInputStream(mediaDownloadInStream);
					// The loop body runs once, because every path ends in break or return; it
					// serves as a block that break can leave.
					while (true)
					{
						try
						{
							// Creates offlinemedia/<userBookId>/<chapterId> on first use.
							if (outFile.getParentFile().exists() == false)
								createDir (outFile.getParentFile());

							// The data goes to a temporary file that is renamed when complete, so
							// a half-written file never sits at the final name.
							File tmpFile = File.createTempFile("bnr", null, root);

							Log.d("Pearson DataStore", "MediaDownloadTask: Saving file: " + outFileName);
							// fos is closed in the finally block below as well as after the loop,
							// so an exception cannot leave it open.
							FileOutputStream fos = new FileOutputStream(tmpFile);
							try
							{
								byte buf[] = new byte[8192];
								while (true)
								{
									// Reads up to 8 KiB at a time; -1 marks the end of the stream.
									int count = in.read(buf);
									if (count == -1)
										break;

									// Cancellation is checked after every buffer and returns false
									// at once.
									if (checker.IsTaskCancelled())
									{
										Log.d("Pearson DataStore", "Task Cancelled");
										closeStream(in);
										return false;
									}

									// Writes only the bytes actually read.
									fos.write(buf, 0, count);
									// The running total feeds the progress percentage across every
									// region of the chapter.
									totalBytesRead = totalBytesRead + count;
									// A false from the listener stops the download and closes the
									// input stream.
									if (listener != null && !listener.onProgress((int) (10 + totalBytesRead/totalBytesDownloading * 90))) { closeStream(in); return false; }
								}
								fos.close();
							}
							finally
							{
								closeStream(fos);
							}
							Log.d("Pearson DataStore", "Media file downloaded successfully. size: " + tmpFile.length());
							// The rename moves the finished file into place.
							tmpFile.renameTo(outFile);
							downloadOk = true;
							break;
						}
						catch (java.io.IOException e) { Log.e("Pearson DataStore", "MediaDownloadTask: Error downloading a file from url: " + fullyQualifiedLinkUrl, e); downloadOk = false; break; }
						catch (Exception e) { Log.e("Pearson DataStore", "Error in MediaDownloadTask", e); downloadOk = false; break; }
					}

					// The input is closed whether or not the copy succeeded.
					try { if (in != null) in.close(); }
					catch (java.io.IOException e2) { Log.e("Pearson DataStore", "MediaDownloadTask: Error closing the stream", e2); }
					catch (Exception e3) { Log.e("Pearson DataStore", "Error in closing the stream", e3); }

					// Only a successful download is unzipped.
					if (downloadOk == true)
					{
						unzip(outFileName, unzipPath, fullyQualifiedLinkUrl);
					}
				}
				else
				{
					// Non-HTML content is saved as is, with no unzip step.
					File root = application.getDir("offlinemedia", 0);

					// The extension comes from the link URL itself, for example ".../clip.mp4"
					// gives "mp4".
					String linkFileExtension = fullyQualifiedLinkUrl.substring(fullyQualifiedLinkUrl.lastIndexOf(".") + 1);
					String regionFileName = region.getRegionId() + "." + linkFileExtension;
					String outFileName = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + regionFileName;
					File outFile = new File(outFileName);

					try
					{
						// The link URL is fetched directly.
						HttpGet httpGet = new HttpGet(fullyQualifiedLinkUrl);
						wqResult = webService.webQuery(httpGet);
						mediaDownloadInStream = wqResult.contents;
					}
					catch (Exception ex) {}
					// Same handling of a failed request as the HTML branch.
					if (mediaDownloadInStream == null)
					{
						if (listener != null && !listener.onProgress((int) (10 + totalBytesRead/totalBytesDownloading * 90))) return false;
						if (isOffline()) return false;
						continue;
					}

					// Same buffered copy and temporary file scheme as above.
					InputStream in = new BufferedInputStream(mediaDownloadInStream);
					while (true)
					{
						try
						{
							if (outFile.getParentFile().exists() == false)
								createDir (outFile.getParentFile());

							// The temporary file is created in the root directory and renamed into
							// the chapter folder.
							File tmpFile = File.createTempFile("bnr", null, root);

							Log.d("Pearson DataStore", "MediaDownloadTask: Saving file: " + outFileName);
							FileOutputStream fos = new FileOutputStream(tmpFile);
							try
							{
								byte buf[] = new byte[8192];
								while (true)
								{
									int count = in.read(buf);
									if (count == -1)
										break;

									if (checker.IsTaskCancelled())
									{
										Log.d("Pearson DataStore", "Task Cancelled");
										closeStream(in);
										return false;
									}

									fos.write(buf, 0, count);
									totalBytesRead = totalBytesRead + count;
									if (listener != null && !listener.onProgress((int) (10 + totalBytesRead/totalBytesDownloading * 90))) { closeStream(in); return false; }
								}

								fos.close();
							}
							finally
							{
								closeStream(fos);
							}
							Log.d("Pearson DataStore", "Media file downloaded successfully. size: " + tmpFile.length());

							// The rename puts the finished file at its final path.
							tmpFile.renameTo(outFile);
							break;
						}
						catch (java.io.IOException e) { Log.e("Pearson DataStore", "MediaDownloadTask: Error downloading a file from url: " + fullyQualifiedLinkUrl, e); downloadOk = false; break; }
						catch (Exception e) { Log.e("Pearson DataStore", "Error in MediaDownloadTask", e); downloadOk = false; break; }
					}

					// The input is closed whether or not the copy succeeded.
					try { if (in != null) in.close(); }
					catch (java.io.IOException e2) { Log.e("Pearson DataStore", "MediaDownloadTask: Error closing the stream", e2); }
					catch (Exception e3) { Log.e("Pearson DataStore", "Error in closing the stream", e3); }
				}
			}
		}

		// all the media files are downloaded for this chapter
		updateOfflineMediaStatus(book.getUserBook().getBook().getBookId(), book.getUserBook().getBook().getBookEditionId(), book.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startChapterOrder, endChapterOrder, DataStore.OfflineStatus.FullyDownloaded);

		// Reaching here marks the chapter's media fully downloaded, whatever happened to the
		// individual files.
		return result;
	}

  // TODO: Push down into Source / Remove
  public static enum OfflineStatus {
    /**
     * Stored in offlinechapter and offlinemedia as the ordinal: 0, 1 and 2 in this order. Rows are
     * read back with values()[n], so new states must be added at the end.
     */
    NotDownloaded, PartiallyDownloaded, FullyDownloaded;
  }
  
  // TODO: Factor out to media manager
  public void unzip(String zipFilePath, String destPath, final String zipType) {
    // Extracts each entry under destPath, skipping entries that resolve outside it. On any failure
    // both the zip file and the destination are deleted.
    ZipInputStream zipInputStream = null;
    BufferedOutputStream bufferOutputStream = null;
    try {
      FileInputStream fileInputStream = new FileInputStream(zipFilePath);
      zipInputStream = new ZipInputStream(fileInputStream);
      ZipEntry zipEntry = null;
      File destDir = new File(destPath);
      // getNextEntry returns null after the last entry.
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        String zippedEntryName = zipEntry.getName();
        Log.d("Pearson DataStore", "Unzipping:" + zippedEntryName + " at " + destPath);
        // Canonical paths resolve .. and symbolic links, so an entry named ../x is skipped.
        if (!isInsideDir(destDir, new File(destPath, zippedEntryName))) {
          Log.d("Pearson DataStore", "Skipping entry outside destination:" + zippedEntryName);
          zipInputStream.closeEntry();
          continue;
        }
        // Directory entries go through hanldeDirectory; parents of file entries are created as
        // needed.
        if (zipEntry.isDirectory())
          hanldeDirectory(zippedEntryName, destPath);
        else {
          // The entry name is resolved against destPath, which the check above has already
          // verified.
          File outputFile = new File(destPath, zippedEntryName);
          if (!outputFile.getParentFile().exists())
            createDir(outputFile.getParentFile());
          FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
          bufferOutputStream = new BufferedOutputStream(fileOutputStream);
          // Copies in 1 KiB chunks until the entry ends.
          byte[] buffer = new byte[1024];
          int count = 0;
          while ((count = zipInputStream.read(buffer)) != -1)
            bufferOutputStream.write(buffer, 0, count);
          // closeEntry moves the zip stream to the next entry.
          zipInputStream.closeEntry();
          bufferOutputStream.close();
          fileOutputStream.close();
        }
      }
      // On success the zip file itself stays in place next to the extracted folder.
      zipInputStream.close();
      Log.d("Pearson DataStore", "Unzipping complete. path :  " + destPath);
    } catch (Exception e) {
      // Any exception, including one from createDir, ends the whole extraction.
      Log.d("Pearson DataStore", "Unzipping failed");
      closeStream(bufferOutputStream);
      closeStream(zipInputStream);
      try {
        File file = new File(zipFilePath);
        File dest = new File(destPath);
        // Both the package and any partly extracted folder are removed, so a later retry starts
        // clean.
        deleteDirRecursive(file);
        deleteDirRecursive(dest);
      } catch (Exception ex) {
      }
      e.printStackTrace();
    }
  }

  /**
   * Closes a stream while tolerating null, and logs an IOException instead of throwing, for use in
   * finally blocks.
   */
  private void closeStream(java.io.Closeable stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      Log.e("Pearson DataStore", "Error closing the stream", e);
    }
  }

  /**
   * A path equal to the base, or starting with the base plus a separator, counts as inside. The
   * separator test keeps /data/ab from matching /data/a.
   */
  private boolean isInsideDir(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  // TODO: Factor out to media manager
  private void createDir(File dir) {

    // mkdirs creates any missing parents. Failure throws a RuntimeException, which
    // downloadMediaAssets catches as an Exception and unzip treats as a failure.
    if (dir.exists()) {
      return;
    }
    if (!dir.mkdirs()) {
      throw new RuntimeException("Can not create dir " + dir);
    }
  }

  // TODO: Factor out to media manager
  public void hanldeDirectory(String dir, final String destPath) {
    // The directory path is destPath and dir joined as strings.
    File f = new File(destPath + dir);
    if (!f.isDirectory())
      f.mkdirs();
  }

  
  // TODO: Factor out to media manager
  public Boolean isMediaAvailableOffline(Region region, int bookEditionId, ActiveBook currentActiveBook, int bookId) {

    // Builds offlinemedia/<bookEditionId>/<bookId>/<regionId>.<ext>, using zip when the link's
    // extension maps to an HTML MIME type, and reports whether that file exists.
    File mediaDir = this.application.getDir("offlinemedia", Context.MODE_PRIVATE);
    String extension = region.getFullyQualifiedLinkUrl(currentActiveBook.getUserBook().getBook());
    // TODO: Add else to get this from the media item.
    extension = extension.substring(extension.lastIndexOf(".") + 1);
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    // MimeTypeMap maps an extension to a MIME type, for example "html" to "text/html"; unknown
    // extensions give null.
    String type = mime.getMimeTypeFromExtension(extension);
    // HTML links are stored as zip packages, so their cached file name uses zip.
    if (type != null && !"".equals(type) && type.startsWith("text/html"))
      extension = "zip";

    String filename = "" + region.getRegionId() + "." + extension;

   // The path is computed only; no file is created or read.
   String imagePath = mediaDir.getPath() + File.separator + bookEditionId + File.separator + bookId + File.separator + filename;
    
    return new File(imagePath).exists();
  }
  
  private void downloadBookIcons(ActiveBook activeBook) {

    // Gets icons from getBookIconList, from the server when online and from the table otherwise,
    // then replaces the book's bookicon rows and queues every image with the shared downloader. A
    // null list changes nothing.
    BookIconList bookIconList = getBookIconList(activeBook);
    if (bookIconList != null) {
      long bookId = activeBook.getUserBook().getBook().getBookId();

      // clean up current values
      this.userDatabase.delete("bookicon", "bookid" + "=?", new String[] { Long.toString(bookId) });

      // bulk insert new values
      this.userDatabase.beginTransaction();
      // Inserts run in one transaction and commit together.
      for (BookIcon bookIcon : bookIconList.getBookIconList()) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("bookid", bookId);
        insertValues.put("imagetypeid", bookIcon.getIconTypeId());
        insertValues.put("imagepath", bookIcon.getImagePath());
        this.userDatabase.insert("bookicon", null, insertValues);
      }

      // The old rows were deleted before the transaction began, so that delete has already
      // committed.
      this.userDatabase.setTransactionSuccessful();
      this.userDatabase.endTransaction();

      // download the icon images
      for (BookIcon bookIcon : bookIconList.getBookIconList()) {
        String imagePath = bookIcon.getImagePath();
        if (!imagePath.contains("http://") && !imagePath.contains("https://")) {
          imagePath = "https://" + imagePath;
        }
        // The images are queued for download; this method does not wait for them.
        SimpleImageDownloader.getInstance().downloadImage(imagePath, true);
      }
    }
  }

  void updateTwoPageAndPortraitSettings(int userBookId, TabletFeatures tabletFeatures) {
    ContentValues contentValues = new ContentValues();
    // Written as 1/0 and read back by getActiveBook with getBoolean.
    contentValues.put("hastwopageview", tabletFeatures.hasTwoPageView() ? 1 : 0);
    contentValues.put("hasportraitview", tabletFeatures.hasPortraitView() ? 1 : 0);

    int rows = this.userDatabase.update("userbook", contentValues, "_id=?", new String[] { Integer.toString(userBookId) });
    if (rows > 0) {
      Log.d("Pearson DataStore", "updated two-page and portrait settings for userBookId=" + userBookId);
    } else {
      Log.d("Pearson DataStore", "could not update two-page and portrait settings for userBookId=" + userBookId);
    }
  }
  
  protected void updateOfflineChapterStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineChapterStatus) {
    // Updates or inserts a row keyed by book, edition and chapter. An existing row gets only the
    // new status; a new row also stores the global id and the page range, so the range recorded at
    // first insert is kept on later updates.
    Cursor cursor = this.userDatabase.query("offlinechapter", null, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
        + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) }, null, null, null);
    
    ContentValues contentValues = new ContentValues();
    contentValues.put("offlinestatus", offlineChapterStatus.ordinal());
    // The query only decides between updating and inserting.
    if (cursor.moveToFirst()) {
      this.userDatabase.update("offlinechapter", contentValues, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
          + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) });
    } else {
      // These columns are written only when the row is new.
      contentValues.put("bookid", bookId);
      contentValues.put("bookeditionid", bookEditionId);
      contentValues.put("globalbookid", globalBookId);
      contentValues.put("chapterid", chapterId);
      contentValues.put("startpageorder", startPageOrder);
      contentValues.put("endpageorder", endPageOrder);
      this.userDatabase.insert("offlinechapter", null, contentValues);
    }
    cursor.close();
  }
  
  //TODO: remove redundant code
  protected void updateOfflineMediaStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineMediaStatus) {
    // The same update-or-insert logic for offlinemedia, used when a chapter's media finishes.
    Cursor cursor = this.userDatabase.query("offlinemedia", null, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
        + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) }, null, null, null);
    
    ContentValues contentValues = new ContentValues();
    contentValues.put("offlinestatus", offlineMediaStatus.ordinal());
    if (cursor.moveToFirst()) {
      this.userDatabase.update("offlinemedia", contentValues, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
          + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) });
    } else {
      contentValues.put("bookid", bookId);
      contentValues.put("bookeditionid", bookEditionId);
      contentValues.put("globalbookid", globalBookId);
      contentValues.put("chapterid", chapterId);
      contentValues.put("startpageorder", startPageOrder);
      contentValues.put("endpageorder", endPageOrder);
      this.userDatabase.insert("offlinemedia", null, contentValues);
    }
    cursor.close();
  }
  
  public Course loadCourse(long bookId, int bookEditionId) {

    // Returns the first stored course of a book edition, or null.
    Cursor cursor = this.userDatabase.query("course", null, "bookid" + " = ? AND " + "bookeditionid" + "= ?",
        new String[] { "" + bookId, "" + bookEditionId }, null, null, null);

    Course course = null;
    // saveCourse updates an existing row instead of adding another, so there is normally one row
    // to read.
    if (cursor.moveToFirst()) {
      course = new Course();
      course.setCourseId(getInt(cursor, "courseid"));
      course.setDisplayCourseId(getString(cursor, "displaycourseid"));
      course.setCourseName(getString(cursor, "name"));
      course.setSectionName(getString(cursor, "sectionname"));
      course.setInstructorFirstName(getString(cursor, "instructornamefirst"));
      course.setInstructorLastName(getString(cursor, "instructornamelast"));
      course.setCourseUserId(getInt(cursor, "courseuserid"));
      course.setScenario(getInt(cursor, "coursescenarioid"));
    }

    cursor.close();
    return course;
  }

  private void saveCourse(Course course, long bookId, int bookEditionId) {

    // Replaces whatever course was stored for the edition, so switching courses overwrites it.
    Cursor cursor = this.userDatabase.query("course", null, "bookid" + " = ? AND " + "bookeditionid" + "= ?", new String[] {
        "" + bookId, "" + bookEditionId }, null, null, null);

    ContentValues values = new ContentValues(1);
    values.put("courseid", course.getCourseId());
    values.put("displaycourseid", course.getDisplayCourseId());
    values.put("bookid", bookId);
    values.put("bookeditionid", bookEditionId);
    values.put("name", course.getCourseName());
    values.put("sectionname", course.getSectionName());
    values.put("instructornamefirst", course.getInstructorFirstName());
    values.put("instructornamelast", course.getInstructorLastName());
    values.put("courseuserid", course.getCourseUserId());
    values.put("coursescenarioid", course.getScenario());

    // An existing row is updated in place; otherwise a new row is inserted.
    if (cursor.moveToFirst()) {
      this.userDatabase.update("course", values, "bookid" + " = ? AND " + "bookeditionid" + "= ?", new String[] { "" + bookId,
          "" + bookEditionId });
    } else {
      this.userDatabase.insert("course", null, values);
    }
    cursor.close();
  }

  
  
  // TODO: Push down into local source as private
  public ChapterList getChapterList(UserBook userBook) {
    // Local chapters first; the server is asked only when the author database has none for this
    // edition.
    ChapterList chapterList = loadChapters(userBook);
    if (chapterList == null) {
      chapterList = fetchChapterList(userBook);
    }
    return chapterList;
  }

  // TODO: Push down into local source as private
  private ChapterList loadChapters(UserBook userBook) {

    // Null for a null user book or book, or when no rows exist.
    ChapterList chapterList = null;

    if (userBook != null) {
      DataStoreBook book = userBook.getBook();

      if (book != null) {

        long bookId = book.getBookId();
        int bookEditionId = book.getBookEditionId();

        String[] columns = { "_id", "name", "_numberofpages", "startpageorder",
            "endpageorder" };

        // Rows come back in the order the query returns them, with no sort.
        Cursor cursor = this.authorDatabase.query("chapter", columns, "bookid" + " = ? AND " + "bookeditionid" + " = ?",
            new String[] { Long.toString(bookId), Integer.toString(bookEditionId) }, null, null, null);

        if (cursor.moveToFirst()) {
          chapterList = new ChapterList();
          do {
            Chapter chapter = new Chapter();
            chapter.setChapterId(cursor.getInt(cursor.getColumnIndex("_id")));
            chapter.setName(cursor.getString(cursor.getColumnIndex("name")));
            chapter.setStartPageOrder(cursor.getInt(cursor.getColumnIndex("startpageorder")));
            chapter.setEndPageOrder(cursor.getInt(cursor.getColumnIndex("endpageorder")));
            chapterList.addChapter(chapter);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
    }

    return chapterList;
  }

  // TODO: Push down into local source as private
  private ChapterList fetchChapterList(UserBook userBook) {

    // Null offline; otherwise the server's list is saved before being returned.
    ChapterList chapterList = null;
    if (!isOffline()) {
      // The fetch runs on the calling thread.
      chapterList = this.application.getWebService().fetchChapters(userBook);

      if (userBook != null) {
        DataStoreBook book = userBook.getBook();

        if (book != null) {
          long bookId = book.getBookId();
          int bookEditionId = book.getBookEditionId();
          // saveChapterList does nothing for a null list, so a failed fetch leaves the table as it
          // was.
          saveChapterList(chapterList, Long.toString(bookId), Integer.toString(bookEditionId));
        }
      }
    }

    return chapterList;
  }

  // TODO: Push down into local source as private
  public void saveChapterList(ChapterList chapterList, String bookId, String bookEditionId) {

    // Replaces the edition's chapter rows in one transaction; a null or empty list only logs.
    if (chapterList != null && !chapterList.getChapters().isEmpty()) {

      // The delete and the inserts commit together.
      this.authorDatabase.beginTransaction();
      try {

        // clean up current values
        this.authorDatabase.delete("chapter", "bookid" + " = ? AND " + "bookeditionid" + " = ?", new String[] { bookId,
            bookEditionId });

        // The chapter id becomes _id, which downloadChapter and deletePdfsForChapter query by.
        for (Chapter ch : chapterList.getChapters()) {
          ContentValues values = new ContentValues();
          values.put("_id", ch.getChapterId());
          values.put("bookid", bookId);
          values.put("bookeditionid", bookEditionId);
          values.put("name", ch.getName());
          values.put("startpageorder", ch.getStartPageOrder());
          values.put("endpageorder", ch.getEndPageOrder());
          values.put("startpageid", ch.getStartPageId());
          values.put("endpageid", ch.getEndPageId());
          // Inclusive page count: pages 5 to 12 give 8.
          values.put("_numberofpages", ch.getEndPageOrder() - ch.getStartPageOrder() + 1);

          // sizes are stored in megabytes
          float mediaSize = ch.getMediaSize() / 1024 / 1024.0F;

          // Byte sizes are converted to megabytes, so 1,572,864 bytes gives 1.5.
          float pagePdfSize = ch.getPagePdfSize() / 1024 / 1024.0F;

          // Locale.US keeps the decimal point a period, so Double.valueOf in downloadMediaAssets
          // can parse "1.50".
          values.put("mediasize", String.format(Locale.US, "%.2f", mediaSize));
          values.put("pagepdfsize", String.format(Locale.US, "%.2f", pagePdfSize));

          this.authorDatabase.insert("chapter", null, values);
        }
        this.authorDatabase.setTransactionSuccessful();
      } finally {
        this.authorDatabase.endTransaction();
      }
    } else {
      Log.d("Pearson DataStore", "ChapterList is null");
    }
  }
  
  
  
  public Map<Integer, OfflineStatus> getChaptersAvailableOffline(long bookId, int bookEditionId, int userBookId) {
    Map<Integer,OfflineStatus> chaptersOfflineStatusMap = null;
    // Maps each chapter row of the edition to a status. A stored full status is checked against
    // the page files, so deleted files downgrade it to partial or not downloaded. Returns null
    // when no rows exist.
    Cursor cursor = this.userDatabase.query("offlinechapter", new String[] { "chapterid", "startpageorder",
        "endpageorder", "offlinestatus" }, "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] { bookId + "", bookEditionId + "" }, null, null, null); 
    if (cursor.moveToFirst()) {
      chaptersOfflineStatusMap = new HashMap<Integer,OfflineStatus>();
      do {
        int chapterId = getInt(cursor, "chapterid");
        int startPageOrder = getInt(cursor, "startpageorder");
        int endPageOrder = getInt(cursor, "endpageorder");
        
        OfflineStatus statusVal = OfflineStatus.NotDownloaded;
        int offlineChapterStatus = getInt(cursor, "offlinestatus");
        // The stored ordinal is turned back into the enum by position.
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineChapterStatus];
        // Only a stored full status triggers the file check; partial and not downloaded are
        // reported as stored.
        if (offlineStatus == OfflineStatus.FullyDownloaded) {
          // verify that all pages for the chapter are downloaded
          statusVal = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
          // The file check can downgrade a full status but never upgrade another one.
          if (statusVal != OfflineStatus.FullyDownloaded) {
            statusVal = (statusVal == OfflineStatus.PartiallyDownloaded) ? OfflineStatus.PartiallyDownloaded : OfflineStatus.NotDownloaded;
          }
        } else if (offlineStatus == OfflineStatus.PartiallyDownloaded) {
          statusVal = OfflineStatus.PartiallyDownloaded;
        }
        
        chaptersOfflineStatusMap.put(chapterId, statusVal);
        
      } while (cursor.moveToNext());
    }
    cursor.close();
    return chaptersOfflineStatusMap;
  }
  
  /**
   * Statuses are reported as stored, without any file check.
   */
  public Map<Integer, OfflineStatus> getMediaAvailableOffline(long bookId, int bookEditionId, int userBookId){
    Map<Integer,OfflineStatus> mediaOfflineStatusMap = null;
    Cursor cursor = this.userDatabase.query("offlinemedia", new String[] { "chapterid", "startpageorder",
        "endpageorder", "offlinestatus" }, "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] { bookId + "", bookEditionId + "" }, null, null, null);
    if (cursor.moveToFirst()) {
      mediaOfflineStatusMap = new HashMap<Integer,OfflineStatus>();
      do {
        int chapterId = getInt(cursor, "chapterid");
        int offlineMediaStatus = getInt(cursor, "offlinestatus");
        // The ordinal indexes values(), so it must be 0, 1 or 2.
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineMediaStatus];
        
        mediaOfflineStatusMap.put(chapterId, offlineStatus);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return mediaOfflineStatusMap;
  }
  
  public boolean isChapterMediaAvailableOffline(int chapterId, long bookId, int bookEditionId){
    Boolean chapterMediaAvailableOffline = false;
    // True only when the chapter's media row holds the full status; no row gives false.
    Cursor cursor = this.userDatabase.query("offlinemedia", new String[] { "chapterid", "offlinestatus"},
        "chapterid" + " = ? AND " + "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] {chapterId + "", bookId + "", bookEditionId + "" }, null, null, null);
    if(cursor.moveToFirst()){
        int offlineMediaStatus = getInt(cursor, "offlinestatus");
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineMediaStatus];
        if(offlineStatus == OfflineStatus.FullyDownloaded){
          chapterMediaAvailableOffline = true;
        }else{
          chapterMediaAvailableOffline = false;
        }
    }
    cursor.close();
    return chapterMediaAvailableOffline;
  }

  private OfflineStatus areAllChapterPagesDownloaded(int userBookId, int startPageOrder , int endPageOrder){
    File pageDir  = this.application.getDir("pages", Context.MODE_PRIVATE);
    // Walks the pages in order, looking for pdf-<userBookId>-<page> files.
    String baseStringForDir = pageDir.getPath() + File.separator + "pdf-" +userBookId + "-";
    OfflineStatus statusVal = OfflineStatus.NotDownloaded;
    boolean pageExists = false;
    boolean hasPage = false;
    boolean missingHasPage = false;
    
    // Example for range 1–4: files 1, 2 and 4 give partial, stopping at 3; files 3 and 4 give
    // partial; no files give not downloaded; all four give fully downloaded.
    for (int pageNumber = startPageOrder ; pageNumber <= endPageOrder; pageNumber++) {
      StringBuilder pathToFile = new StringBuilder();
      pathToFile.append(baseStringForDir);
      pathToFile.append(pageNumber);
      pageExists = new File(pathToFile.toString()).exists();
      if (pageExists) {
        Log.d("Pearson DataStore", "page exists offline  " + pageNumber);
        hasPage = true;
      } else {
        // A gap after a found page stops the scan, because the result is already partial.
        if (hasPage) {
          statusVal = OfflineStatus.PartiallyDownloaded;
          missingHasPage = true;
          break;
        } else {
          missingHasPage = true;
        }
      }
    }

    // all pages have been verified.
    if (hasPage) {
      // An empty range, with start after end, finds no page and stays not downloaded.
      if (missingHasPage) {
        statusVal = OfflineStatus.PartiallyDownloaded;
      } else {
        statusVal = OfflineStatus.FullyDownloaded;
      }
    }
    return statusVal; 
  }

  private HashSet<Integer> getChapterPagesNotDownloaded(int userBookId, int startPageOrder , int endPageOrder){
    File pageDir  = this.application.getDir("pages", Context.MODE_PRIVATE);
    String baseStringForDir = pageDir.getPath() + File.separator + "pdf-" +userBookId + "-";
    boolean pageExists = false;
    HashSet<Integer> chapterPagesNotDownloaded = new HashSet<Integer>();
    // Scans the whole inclusive range without stopping early and collects every page that has no
    // file.
    for (int pageNumber = startPageOrder ; pageNumber <= endPageOrder; pageNumber++) {
      StringBuilder pathToFile = new StringBuilder();
      pathToFile.append(baseStringForDir);
      pathToFile.append(pageNumber);
      pageExists = new File(pathToFile.toString()).exists();
      if (!pageExists) {
        Log.d("Pearson DataStore", "Page missed to downloaded for offline" + pageNumber);
        chapterPagesNotDownloaded.add(pageNumber);
      }
    }
    return chapterPagesNotDownloaded;
  }

  
  
  
  public boolean downloadPagesForChapter(ActiveBook activeBook, int chapterId, ProgressListener progressListener, int startPageOrder, int endPageOrder) throws PearsonException {
    boolean success = false;
    DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
    long bookId = dataStoreBook.getBookId();
    int bookEditionId = dataStoreBook.getBookEditionId();
    int courseId = activeBook.getActiveCourse().getCourseId();
    // The current book is saved so it can be restored afterwards.
    ActiveBook tempActiveBook = this.application.getCurrentBook();
    // The current book is switched because cachePagePdf, run by the PDF writer threads, names
    // files from it.
    this.application.setCurrentBook(activeBook);
    // A range of -1 means the chapter row was not found, and the page phase is skipped.
    if (startPageOrder > -1 && endPageOrder > -1) {

      // First delete all the pages for the chapter from the pagecache table.

      String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(chapterId)};
      // Clears the chapter's cached page rows for the course, so downloadPages writes fresh ones.
      this.userDatabase.delete("pagecache", "bookId" + "=? AND " 
          +"bookEditionId" + "=? AND " + "courseid" + "=? AND " 
          +   "chapterId" + "=?", whereArgs);
      
      int userBookId = activeBook.getUserBook().getUserBookId();
      // Marked partial before any page is fetched, so an interruption leaves that status.
      updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPageOrder, endPageOrder, OfflineStatus.PartiallyDownloaded);
      // Downloads the whole range in one request.
      success = downloadPages(activeBook, startPageOrder, endPageOrder, progressListener);
      // The status is read from the page files, which downloadPages has finished writing.
      OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
      Log.d("Pearson DataStore", "downloadStatus  " + downloadStatus);
      // Missing pages are retried only while online.
      if (downloadStatus == OfflineStatus.PartiallyDownloaded && isOffline() == false) {
        // attempt to fetch the missed pages again and update offline status
        HashSet<Integer> chapterPagesNotDownloaded = getChapterPagesNotDownloaded(userBookId, startPageOrder, endPageOrder);
        // Pages are retried one at a time in set order.
        if(chapterPagesNotDownloaded != null && chapterPagesNotDownloaded.isEmpty() == false){
          Iterator<Integer> iterator = chapterPagesNotDownloaded.iterator();
          while (iterator.hasNext()) {
              int missedPage = iterator.next();
              // downloadPages returns false only when the listener stops it, so the retry ends on
              // a user stop; offline failures throw instead.
              success = downloadPages(activeBook, missedPage, missedPage, progressListener);
              if(!success){
                // stop retrying after a failed download
                break;
              }
          }
          downloadStatus = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
          Log.d("Pearson DataStore", "Download Status after Re-download attempt:" + downloadStatus);
        }
      }
      // A not-downloaded result keeps the partial status written above.
      if (downloadStatus != OfflineStatus.NotDownloaded) {
        // update offlinechapter status
        updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPageOrder, endPageOrder, downloadStatus);
      }
    }
    PearsonWebService pearsonWebService = this.application.getWebService();
  
    // Refreshes the restored book's active course from the server's last accessed course.
    Course updatedCourse = null;
    // A null saved book skips the refresh.
    if(pearsonWebService != null && tempActiveBook != null && tempActiveBook.getUserBook() != null){
      updatedCourse = pearsonWebService.getCourse(tempActiveBook.getUserBook(), tempActiveBook.getUserBook().getLastAccessedCourseId());
    }
    
    if(updatedCourse != null ){
      Log.d("Pearson DataStore", "changing original activecourse in activebook on chapter download");
      tempActiveBook.getActiveCourse().setCourseId(updatedCourse.getCourseId());
      tempActiveBook.getActiveCourse().setCourseUserId(updatedCourse.getCourseUserId());
      tempActiveBook.getActiveCourse().setScenario(updatedCourse.getScenario());
      tempActiveBook.getActiveCourse().setPlatform(updatedCourse.getPlatform());
    }
    // Puts back the book that was current before the download, including when that was null.
    this.application.setCurrentBook(tempActiveBook);
    
    return success;
  }

    /**
     * Fetches the page records for startPage to endPage as one comma list, saves each to
     * pagecache, and for pages without a cached file fetches the PDF and writes it on a
     * low-priority SavePDFStreamThread. It then fetches and saves the range's links and waits for
     * all writer threads before returning true.
     */
    protected boolean downloadPages(ActiveBook activeBook, int startPage, int endPage,
            ProgressListener listener)
            throws PearsonException {
        long st = System.currentTimeMillis();
        PearsonWebService pws = application.getWebService();
        long bookid = activeBook.getUserBook().getBook().getBookId();
        int bookeditionid = activeBook.getUserBook().getBook().getBookEditionId();
        int userBookId = activeBook.getUserBook().getUserBookId();
        int courseId = activeBook.getActiveCourse().getCourseId();
        String cachedPdfDir =
                application.getDir("pages", Context.MODE_PRIVATE).getPath();
        // Must match getPathForPdf so the existence check finds files written by cachePagePdf.
        String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userBookId + "-";
        // Example: pages 5 to 8 give "5,6,7,8".
        StringBuffer pagesToDownload = new StringBuffer("" + startPage);
        for (int i = 1; i <= endPage - startPage; i++) {
            pagesToDownload.append(",");
            pagesToDownload.append(startPage + i);
        }
        long t1 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "pre processing time " + (t1 - st));
        // One request returns all page records; a null result offline throws.
        Page.PageList fetchResult =
                pws.fetchPages(activeBook, pagesToDownload.toString());
        Log.d("Pearson DataStore", "fetchPageForChapter " + (System.currentTimeMillis() - t1));
        long totalPDFDowloadTime = 0;
        // Writer threads are collected so they can be joined at the end.
        List<Thread> pdfSavers = new ArrayList<Thread>();
        if (fetchResult != null) {
            List<Page> pages = fetchResult.getPages();
            for (Page page : pages) {
                // The page row is saved even when its PDF already exists.
                savePageToDB(bookid, bookeditionid, courseId, page.getAbsolutePageNumber(), page);
                String cachedPdfPath = pdfFilePrefix + page.getAbsolutePageNumber();
                // Existing files are skipped, so a retry downloads only missing pages.
                if (!(new File(cachedPdfPath)).exists()) {
                    Log.d("Pearson DataStore", "Pdf caching start in for page " + page.getAbsolutePageNumber());
                    t1 = System.currentTimeMillis();
                    // The PDF is fetched on this thread; only writing it to disk happens in
                    // parallel.
                    PearsonWebService.StreamRequestResult pdfFetchResult =
                            pws.fetchPdfForPage(activeBook, page);
                    long t2 = System.currentTimeMillis() - t1;
                    totalPDFDowloadTime = totalPDFDowloadTime + t2;
                    Log.d("Pearson DataStore", "pdf download time " + t2);
                    // A failed PDF fetch is skipped while online, leaving the page without a file
                    // for the retry in downloadPagesForChapter; offline it throws.
                    if (pdfFetchResult == null || !pdfFetchResult.success) {
                        if (isOffline()) {
                            throw new PearsonException("Connectivity lost while chapter download");
                        }
                    } else {
                        // The writer thread calls cachePagePdf with the fetched stream, and the
                        // file name comes from the current book.
                        Thread cachePageStreamThread =
                                new SavePDFStreamThread(pdfFetchResult,
                                        page.getAbsolutePageNumber());
                        // Low priority so writing does not slow down the fetch loop.
                        cachePageStreamThread.setPriority(Thread.MIN_PRIORITY);
                        cachePageStreamThread.start();
                        pdfSavers.add(cachePageStreamThread);
                    }
                    if (listener != null) {
                        // Progress runs from 40 to 100: page p of n reports 40 + 60·p/n in integer
                        // arithmetic, so page 3 of 10 reports 58.
                        int numPages = endPage - startPage + 1;
                        int currentPage = page.getAbsolutePageNumber() - startPage + 1;
                        // Reported only for pages whose file was missing.
                        int percentageCompleted = 40 + (currentPage * 60) / numPages;
                        if (!listener.onProgress(percentageCompleted)) {
                            return false;
                        }
                    }
                }
            }
        } else {
            // A null page list while online still fetches links and returns true.
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
            totalPDFDowloadTime = 0;
        }
        t1 = System.currentTimeMillis();
        // Links are requested for the same page list.
        List<Region> listOfLinks =
                pws.fetchLinksForChapter(activeBook, pagesToDownload.toString());
        if (listOfLinks != null) {
            // The same scenario flag as getLinks, so the saved links land in the set that readers
            // query.
            boolean offlineTitle =
                    activeBook.getActiveCourse().getScenario() == 11 ||
                            activeBook.getActiveCourse().getScenario() == 88;
            // saveLinks skips pages that are already cached.
            saveLinks(listOfLinks, bookid, bookeditionid, startPage, endPage, offlineTitle);
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        Log.d("Pearson DataStore", "fetchLinksForChapter " + (System.currentTimeMillis() - t1));
        Log.d("Pearson DataStore", "downloadPages " + (System.currentTimeMillis() - st));
        Log.d("Pearson DataStore", "totalPDFdownloadTime " + totalPDFDowloadTime);
        // The chapter's offline status is read from the page files, so they must all be written.
        for (Thread saver : pdfSavers) {
            try {
                // Waits for each writer so the page files exist before the caller checks them.
                saver.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and moves on to the next join.
                Thread.currentThread().interrupt();
            }
        }
        Log.d("Pearson DataStore", "returning from downloadPages " + true);
        // Returns true whenever the method reaches its end; failures while online do not change
        // it.
        return true;
    }

    /**
     * Deletes the cached pdfs of a chapter and its row in the offlinechapter table.
     */
    public void deleteOfflineChapter(long bookid, int bookeditionid, int userbookid, long chapterid) {
        // The files are deleted first using the author chapter range, with userbookid naming the
        // files; the status row goes next.
        deletePdfsForChapter(bookid, bookeditionid, userbookid, chapterid);
        final String where = "bookid=? AND bookeditionid=? AND chapterid=?";
        final String[] whereArgs = {Long.toString(bookid), Integer.toString(bookeditionid),
                Long.toString(chapterid)};
        userDatabase.delete(
                "offlinechapter", where, whereArgs);
    }

    /**
     * Removes offlinemedia/<userbookid>/<chapterid> recursively, then the chapter's media row.
     */
    public void deleteOfflineMedia(long bookid, int bookeditionid, int userbookid, long chapterid) {
        deleteMediaForChapter(bookid, bookeditionid, userbookid, chapterid);
        final String where = "bookid=? AND bookeditionid=? AND chapterid=?";
        final String[] whereArgs = {Long.toString(bookid), Integer.toString(bookeditionid),
                Long.toString(chapterid)};
        userDatabase.delete(
                "offlinemedia", where, whereArgs);
    }

    protected void deletePdfsForChapter(long bookid, int bookeditionid, int userbookid,
            long chapterid) {
        final String selectColumns[] = {
                "_id", "name", "startpageorder", "endpageorder"
        };
        // Reads the chapter's page range from the author database; no row means no files are
        // deleted.
        Cursor chapterCursor =
                authorDatabase.query("chapter", selectColumns,
                        "bookid = ? AND bookeditionid = ? AND _id = ?",
                        new String[] {bookid + "", bookeditionid + "", chapterid + ""}, null, null,
                        null);
        if (chapterCursor.moveToFirst()) {
            int startPageOrderCol = chapterCursor.getColumnIndex("startpageorder");
            int endPageOrderCol = chapterCursor.getColumnIndex("endpageorder");
            int startPage = chapterCursor.getInt(startPageOrderCol);
            int endPage = chapterCursor.getInt(endPageOrderCol);
            String cachedPdfDir =
                    application.getDir("pages", Context.MODE_PRIVATE)
                            .getPath();
            String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userbookid + "-";
            // Every page in the inclusive range is checked and deleted when present.
            for (int index = startPage; index <= endPage; index++) {
                String cachedPdfPath = pdfFilePrefix + index;
                File deleteFile = new File(cachedPdfPath);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }
        }
        chapterCursor.close();
    }

    protected void deleteMediaForChapter(long bookid, int bookeditionid, int userbookid,
            long chapterid) {
        String cachedMediaDir =
                application.getDir("offlinemedia", Context.MODE_PRIVATE)
                        .getPath();
        // The directory layout matches the one downloadMediaAssets writes.
        String mediaFilePrefix =
                cachedMediaDir + File.separator + userbookid + File.separator + chapterid;
        // Any failure is ignored; the database row is still deleted by the caller.
        try {
            deleteDirRecursive(new File(mediaFilePrefix));
        } catch (Exception e) {
        }
    }

    public void deleteOfflineMediaForTitle(int bookid) {
        String cachedMediaDir =
                application.getDir("offlinemedia", Context.MODE_PRIVATE)
                        .getPath();
        // Removes the tree offlinemedia/<bookid>, ignoring errors.
        String mediaFilePrefix = cachedMediaDir + File.separator + bookid;
        try {
            deleteDirRecursive(new File(mediaFilePrefix));
        } catch (Exception e) {
        }
    }

    protected void deleteDirRecursive(File f) {
        if (f.isDirectory()) {
            // Children are deleted before the directory itself, because File.delete cannot remove
            // a non-empty directory.
            File[] children = f.listFiles();
            for (File child : children) {
                deleteDirRecursive(child);
            }
        }
        f.delete();
    }

    /**
     * returnes an MD5 hash from the string
     */
    public static String md5(String in) {
        // Returns the MD5 digest of the string's bytes in the default charset as 32 upper-case hex
        // characters, or null when MD5 is unavailable.
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Pearson DataStore", "Could not find MD5 digest algorithm", e);
            return null;
        }
        // Used for the offline auth hash and for file names in FetchDocumentProcess.
        return bytes2hex(digest.digest(in.getBytes()));
    }

    private static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two characters per byte, high nibble first. Masking with 0xF0 before the unsigned
            // shift keeps negative bytes in range: byte -1 (0xFF) becomes "FF".
            sb.append(hexChars[(b & 0xF0) >>> 4]).append(hexChars[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Loader creation is left to DSCursorLoader; this method only supplies the application
     * context.
     */
    public CursorLoader createCursorLoader(int id, Bundle args) {
        return DSCursorLoader.createCursorLoader(id, application, args);
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return int
     */
    protected int getInt(Cursor cursor, String columnName) {
        // A column missing from the cursor gives index -1, which is not a valid column, so the
        // projection must include columnName.
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return long
     */
    protected long getLong(Cursor cursor, String columnName) {
        // Same lookup as getInt, for long values such as ids and timestamps.
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return String
     */
    protected String getString(Cursor cursor, String columnName) {
        // NULL columns come back as null, which callers such as getActiveBook check.
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return float
     */
    protected float getFloat(Cursor cursor, String columnName) {
        // Used for highlight width and height.
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return boolean
     */
    protected boolean getBoolean(Cursor cursor, String columnName) {
        // Only 1 counts as true; 0, NULL read as 0, and any other integer are false.
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public boolean isOffline() {
        // The forced flag comes first; setOffline(true) makes this true whatever the network
        // state.
        if (offline) {
            return offline;
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) application
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Otherwise offline means there is no connectivity service, no active network, or
                // an active network that is not available.
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return !info.isAvailable();
                }
            }
            // With no service or no active network, the device counts as offline.
            return true;
        }
    }

    public void setOffline(boolean newOffline) {
        offline = newOffline;
    }

    /**
     * Sends a keep-alive to the web service while a network connection is up.
     **/
    public void keepAlive() {
        // Needs both the online test and a connected network before the web service is called.
        if (!isOffline()) {
            ConnectivityManager cm =
                    (ConnectivityManager) application.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // isConnected is a stricter test than the isAvailable check in isOffline.
                if (netInfo != null && netInfo.isConnected()) {
                    PearsonWebService ws = application.getWebService();
                    if (ws != null) {
                        ws.keepAlive();
                    }
                }
            }
        }
    }

    /**
     * Processes the given asset string in the background and reports to the result.
     */
    public void processUnknownAsset(String in, UnknownAssetResult result) {
        // UnknownAssetTask probes the URL with a HEAD request and then either downloads it or
        // passes it through.
        UnknownAssetTask task = new UnknownAssetTask(in, result);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background thread that caches a downloaded pdf stream
     */
    private class SavePDFStreamThread extends Thread {

        /**
         * Holds the fetched stream until run writes it out.
         */
        PearsonWebService.StreamRequestResult pdfFetchResult;

        int absolutePageNumber;

        SavePDFStreamThread(PearsonWebService.StreamRequestResult pdfFetchResult,
                int absolutePageNumber) {
            this.pdfFetchResult = pdfFetchResult;
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        public void run() {
            try {
                long starttime = System.currentTimeMillis();
                // Passes only the stream. cachePagePdf then writes the file for the application's
                // current book, which downloadPagesForChapter has set to the downloading book.
                cachePagePdf(absolutePageNumber, pdfFetchResult, null, null);
                Log.d("Pearson DataStore", "SavePDFStreamThread run " + (System.currentTimeMillis() - starttime));
                // Drops the references once the file is written.
                pdfFetchResult = null;
                absolutePageNumber = 0;
            } catch (Exception e) {
                Log.e("Pearson DataStore", "SavePDFStreamThread ::: " + e.getMessage());
            }
        }
    }

    /**
     * Background thread to cache pdf and save page and links in db in the background
     */
    private class PageDownloadBackgroundThread extends Thread {

        /**
         * Read on this thread; the caller should not change it while the thread runs.
         */
        ActiveBook activeBook;

        int noOfPagesToDownload;

        int startPage;

        /**
         * true walks backwards from the start page while page numbers stay above 0.
         */
        boolean previousTraversal;

        public PageDownloadBackgroundThread(ActiveBook activeBook, int startPage,
                int noOfPagesToDownload, boolean previousTraversal) {
            this.activeBook = activeBook;
            this.noOfPagesToDownload = noOfPagesToDownload;
            this.startPage = startPage;
            this.previousTraversal = previousTraversal;
        }

        @Override
        public void run() {
            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  " + (activeBook == null));
            // The ids are read before the null check below, so a null book throws here.
            int userbookid = activeBook.getUserBook().getUserBookId();
            long bookid = activeBook.getUserBook().getBook().getBookId();
            int bookeditionid = activeBook.getUserBook().getBook().getBookEditionId();
            int courseId = activeBook.getActiveCourse().getCourseId();
            PearsonWebService pws = application.getWebService();

            String cachedPdfDir =
                    application.getDir("pages", Context.MODE_PRIVATE)
                            .getPath();
            // Must match getPathForPdf so the existence check finds files written by cachePagePdf.
            String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userbookid + "-";

            if (activeBook != null) {
                // The list always starts with startPage.
                StringBuffer pagesToDownload = new StringBuffer("" + startPage);
                int i = 1;
                // last page appended to the request, used as the end of the links range
                int pageToFetch = 0;
                // Adds noOfPagesToDownload minus 1 pages after the start. Example: start 5, count
                // 3: forward gives "5,6,7", backward gives "5,4,3"; start 2 backward gives
                // "2,1,4", because once start minus i reaches 0 forward numbers are used.
                while (i < noOfPagesToDownload) {
                    pageToFetch = startPage + i;
                    // A backward step is used only while it stays above 0.
                    if (previousTraversal && startPage - i > 0) {
                        pageToFetch = startPage - i;
                    }
                    i++;
                    pagesToDownload.append(",");
                    pagesToDownload.append(pageToFetch);
                }

                // One request for every listed page.
                Page.PageList fetchResult = pws.fetchPages(activeBook, pagesToDownload.toString());
                if (fetchResult != null) {
                    List<Page> pages = fetchResult.getPages();
                    for (Page page : pages) {
                        if (page == null
                                || page.getPdfPath() == null
                                || (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase(
                                        "pdfPath"))) { // finally if PDF path id valid
                            // The audio flag needs its own request per page.
                            Page.PageList pl = DataStore.this.
                                    application.getWebService().hasAudioOnPage(
                                            activeBook.getUserBook(), page);
                            if (pl != null && pl.getPages() != null && pl.getPages().size() > 0) {
                                page.setHasAudio(pl.getPages().get(0).hasAudio());
                            }
                            // Marked as requested, so getNextPageToLoad skips it;
                            // CachePDFandCachePageInBookThread removes it once the page is cached.
                            activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
                            // Stores the book so the application's current book reflects the
                            // requested set.
                            application.setCurrentBook(activeBook);
                            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  savePageToDB started for page "
                                    + page.getAbsolutePageNumber());
                            // The row is saved before the PDF exists, so a cached page record can
                            // be found first.
                            savePageToDB(bookid, bookeditionid, courseId,
                                    page.getAbsolutePageNumber(), page);
                            Log.d("Pearson DataStore",
                                    "PageDownloadBackgroundThread  savePageToDB completed for page "
                                            + page.getAbsolutePageNumber());
                            String cachedPdfPath = pdfFilePrefix + page.getAbsolutePageNumber();
                            // Only pages without a file start a caching thread.
                            if (!(new File(cachedPdfPath)).exists()) {
                                ActivePage activePage =
                                        new ActivePage(page.getAbsolutePageNumber());
                                activePage.setPrintedPageNumber(page.getPrintedPageNumber());
                                activePage.setPage(page);
                                Thread cachePageStreamThread =
                                        new CachePDFandCachePageInBookThread(activeBook,
                                                activePage);
                                // Low priority, so caching does not slow down the page being
                                // viewed.
                                cachePageStreamThread.setPriority(Thread.MIN_PRIORITY);
                                cachePageStreamThread.start();
                            }
                        }
                    }
                } // fetch result is non null

                // Links for the same page list are fetched after the pages.
                List<Region> listOfLinks =
                        pws.fetchLinksForChapter(activeBook, pagesToDownload.toString());
                if (listOfLinks != null && listOfLinks.size() > 0) {
                    boolean offlineTitle =
                            activeBook.getActiveCourse().getScenario() == 11 ||
                                    activeBook.getActiveCourse().getScenario() == 88;
                    // The range ends at the last page added to the list, and is 0 when only one
                    // page was requested.
                    saveLinks(listOfLinks, bookid, bookeditionid, startPage,
                            pageToFetch, offlineTitle);
                }
            } // active book is active
            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  completed ");
        }
    }

    /**
     * Background thread to cache a page pdf and keep the page in the active book
     */
    private class CachePDFandCachePageInBookThread extends Thread {

        /**
         * The page is written for this book, which cachePagePdf makes current when no book is
         * open.
         */
        ActiveBook activeBook;

        ActivePage activePage;

        public CachePDFandCachePageInBookThread(ActiveBook activeBook, ActivePage activePage) {
            this.activeBook = activeBook;
            this.activePage = activePage;
        }

        @Override
        public void run() {
            Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  " + (activeBook == null));
            Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  cachePagePdf started for page "
                    + activePage.getAbsolutePageNumber());

            // No stream is passed, so cachePagePdf fetches the PDF for the page record itself.
            cachePagePdf(activePage.getAbsolutePageNumber(), null,
                    activePage.getPage(), activeBook);
            Log.d("Pearson DataStore", "Page saved in cache.." + activePage.getAbsolutePageNumber());

            /* Load the cached pdf and keep its first page */
            PDFDocument pdfDocument = getPdfForCachedPage(activePage.getPage());
            // Only when the file can be read back is the page cached on the book and removed from
            // the requested set; otherwise it stays requested and getNextPageToLoad keeps skipping
            // it.
            if (pdfDocument != null) {
                // Only the first PDF page is kept, because each cached file holds one book page.
                activePage.setPdfPage(pdfDocument.getPage(0));
                Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  cachePagePdf completed for page"
                        + activePage.getAbsolutePageNumber());
                // Makes the page available from the ActiveBook's page cache, which getHighlights
                // and deleteNote read.
                activeBook.cachePage(activePage);
                // remove from the requested so far list.
                activeBook.getPagesRequested().remove(activePage.getAbsolutePageNumber());
                // Stores the updated book back as the current book.
                application.setCurrentBook(activeBook);
                Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  completed ");
            }
        }
    }

    public void setNewCourseIdFromeCollege(int newCourseId) {
    }

    public void setNewNote(Note newNote) {
    }

    public void loadPageInBackground(ActiveBook activeBook, int startPage, int pageToDownload,
            boolean previousTraversal) {
        // pageToDownload is a count of pages, not a page number; FetchPageProcess passes 2.
        PageDownloadBackgroundThread pageLoadingBackgroundThread =
                new PageDownloadBackgroundThread(activeBook, startPage, pageToDownload,
                        previousTraversal);
        // Low priority so background loading gives way to work in the foreground.
        pageLoadingBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        pageLoadingBackgroundThread.start();
    }

    /**
     * Saves the search history xml of a user book, dropping the first stored entry once 20 are kept.
     **/
    public void saveUserSearchHistory(String inputXml, int userBookId) {
        // A null XML string is ignored.
        if (inputXml == null) {
            return;
        }
        Log.d("Pearson DataStore", "saving search history in the database");
        final String where = "userbookid=?";
        final String whereArgs[] = {
            Integer.toString(userBookId)
        };
        // Reads every stored entry of the user book to count them and find the oldest.
        Cursor cursor =
                userDatabase.query("SearchHistory", null, where, whereArgs, null, null,
                        null);
        // The count is read before the insert, so with 20 stored the oldest is deleted and the new
        // one added, keeping 20.
        int size = cursor.getCount();
        String existingUserBookId = null;
        // the first row is the oldest entry
        if (cursor.moveToFirst()) {
            // The first row's _id identifies the entry to drop.
            existingUserBookId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        }
        cursor.close();

        // The delete and insert commit together.
        userDatabase.beginTransaction();
        try {
            // Above 19 means 20 or more entries are stored.
            if (size > 19) {
                // remove the oldest item
                userDatabase.delete("SearchHistory", BaseColumns._ID + "=?",
                        new String[] {
                            existingUserBookId
                        });
            }
            ContentValues values = new ContentValues();
            values.put("userbookid", userBookId);
            values.put("SearchHistoryXml", inputXml);
            userDatabase.insert("SearchHistory", null, values);
            userDatabase.setTransactionSuccessful();
        } finally {
            userDatabase.endTransaction();
        }
    }

    /**
     * Newest first: the cursor is walked from its last row backwards. Unparsable entries are
     * skipped. Returns null for a null id or when nothing is stored.
     */
    public List<SearchTextResult.SearchTextResultList> getUserSearchHistory(String userBookId) {
        if (userBookId == null) {
            Log.d("Pearson DataStore", "userBookId is null");
            return null;
        }
        List<SearchTextResult.SearchTextResultList> textResultLists = null;
        final String where = "userbookid=?";
        final String[] whereArgs = {
            userBookId
        };
        // Rows come in insertion order as read, which the backwards walk reverses.
        Cursor cursor =
                userDatabase.query("SearchHistory", null, where, whereArgs, null, null,
                        null);
        // start from the last item in the cursor
        if (cursor.moveToLast()) {
            // The list is created only when a row exists.
            textResultLists = new ArrayList<SearchTextResult.SearchTextResultList>();
            do {
                // Each stored XML is wrapped in a response element and its searchTextResultList
                // tag renamed to searchtextresults before parsing.
                SearchTextResult.SearchTextResultList searchTextResultList =
                        XMLtoObject(SearchTextResult.SearchTextResultList.class, new StringReader(
                                "<response status=\"success\">" + cursor.getString(cursor
                                        .getColumnIndex("SearchHistoryXml")).replace(
                                                "searchTextResultList", "searchtextresults")
                                        + "</response>"));
                // A failed parse gives null and the entry is dropped.
                if (searchTextResultList != null) {
                    textResultLists.add(searchTextResultList);
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return textResultLists;
    }

    /**
     * Returns null on any parse error after logging it, so callers only need a null check.
     */
    public <T extends XmlDerivedObject> T XMLtoObject(Class<T> type, Reader reader) {
        try {
            return XmlDerivedObject.readFromXml(type, reader);
        } catch (Exception ex) {
            Log.e("Pearson DataStore", "XML to Object failed", ex);
            return null;
        }
    }

    /**
     * DES with a key from cryptoPass and Base64 output; Cipher.getInstance("DES") leaves mode and
     * padding to the provider. On any error the input is returned unchanged.
     */
    public String encryptIt(String spassword) {
        try {
            // DESKeySpec uses the first eight bytes of the key text.
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKey secKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            byte[] clearText = spassword.getBytes("UTF8");
            // Encryption and decryption must request the same transformation to read back each
            // other's output.
            Cipher encodeCipher = Cipher.getInstance("DES");
            encodeCipher.init(Cipher.ENCRYPT_MODE, secKey);
            byte[] cipherText = encodeCipher.doFinal(clearText);
            // Base64.DEFAULT adds line breaks in long output; decryptIt decodes with the same
            // flag.
            return (Base64.encodeToString(cipherText, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d("Pearson DataStore", "Error in encryption", e);
            // A failed encryption returns the plain input, which is then stored and compared as
            // is.
            return spassword;
        }
    }

    /**
     * Inverse of encryptIt. Text that is not valid ciphertext comes back unchanged, and
     * getUserCredentials then returns it as stored.
     */
    public String decryptIt(String string) {
        try {
            DESKeySpec keySpec1 = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec1);
            // Decodes with the same flag encryptIt used.
            byte[] cipherText1 = Base64.decode(string, Base64.DEFAULT);
            Cipher decodeCipher = Cipher.getInstance("DES");
            decodeCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] clearText1 = decodeCipher.doFinal(cipherText1);
            return new String(clearText1);
        } catch (Exception e) {
            Log.d("Pearson DataStore", "Error in decryption", e);
            // On failure the input is returned, not null.
            return string;
        }
    }

  /**
   * Logs in with a new web client on a background thread. onSuccess installs the client, copies
   * cookies, records credentials and the auth hash, and reports the result. A failure that carries
   * an exception falls back to loginOffline; a plain failure saves empty credentials and reports
   * false.
   */
  private class LoginProcess extends RoboAsyncTask<PearsonWebService.LoginResult> {

    private String username;
    private String password;
    private String appVersion;
    private LoginProcessCallback callback;
    private UserInfo userInfo;

    public LoginProcess(String username, String password, String appVersion, LoginProcessCallback callback,  UserInfo userInfo) {
      this.username = username;
      this.password = password;
      this.appVersion = appVersion;
      this.callback = callback;
      this.userInfo = userInfo;
    }

    @Override
    public PearsonWebService.LoginResult call() throws Exception {
        // A new client is created for each login and configured with the application's mode flags.
        PearsonWebClient client = new PearsonWebClient();
        client.setRumba(application.isRumba());
        client.setProduction(application.isProduction());

        Log.d("Pearson DataStore", "Started login");
        
        // In this one mode the login uses userInfo only, without the typed username and password.
        if (application.isRumba() && application.isPowerSchoolMode() == true && application.isPowerRumba()) {
          return client.login(appVersion, userInfo);
        } else {
          // Clear a stored PowerSchool app type
          SharedPreferences powerSchoolSharedPreferences= application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
          // A stored APPTYPE of "PowerSchool", compared ignoring letter case, is removed before
          // the other login kinds run.
          String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
          if (appType != null && appType.equalsIgnoreCase("PowerSchool")){
            SharedPreferences.Editor powerSchoolEditor = powerSchoolSharedPreferences.edit();
            powerSchoolEditor.remove("APPTYPE");
            powerSchoolEditor.commit();
          }
          // isEcollege selects the login overload that also passes userInfo.
          if (application.isEcollege()) {
            return client.login(username, password, appVersion, userInfo);
          } else {
            return client.login(username, password, appVersion);
          }
        }
    }

    @Override
    protected void onSuccess(PearsonWebService.LoginResult result) throws Exception {
        Log.d("Pearson DataStore", "Finished login");
    	// Runs on the main thread after call returns normally.
    	if (result.success) { 
          // A successful result without a client is handled like an offline login against saved
          // credentials.
          if (result.client == null) {
            loginOffline(username, password, callback);
          } else {
        	  // The new client becomes the application's web service for every later call.
        	  application.setWebService(result.client);
        	  // The image downloader receives the client's cookies too.
        	  SimpleImageDownloader.getInstance().setCookies(result.client.getCookies());
            
        	  // Read back from the application, which now returns the client just installed.
        	  BasicCookieStore cookieStore = application.getWebService().getCookies();
            
        	  if (cookieStore != null) {
                Iterator<Cookie> cookieIter = cookieStore.getCookies().iterator();
                Cookie ssoCookie = null;

                while (cookieIter.hasNext()) {
                  Cookie cookie = cookieIter.next();
                  String cookieDomain = cookie.getDomain();

                  // Looks for the cookie named ssosession, trimmed and ignoring letter case, set
                  // for one specific domain.
                  if (cookie.getName() != null && cookie.getName().trim().equalsIgnoreCase("ssosession") &&
                    cookieDomain != null && cookieDomain.trim().equalsIgnoreCase("host-e.example")) {
                      ssoCookie = cookie;
                      break;
                  } 
                }

                // Copy the SSO session cookie to each media server domain
                if (ssoCookie != null) {
                   // Name and value are trimmed before copying.
                   String ssoCookieName = ssoCookie.getName().trim();
                   String ssoCookieValue = ssoCookie.getValue().trim();

                   // One copy per listed host, so requests to those hosts carry the same session
                   // value.
                   for (int ii = 0; ii < smsMediaServerURLs.length; ii++) {
                      BasicClientCookie bc = new BasicClientCookie(ssoCookieName, ssoCookieValue);
                      bc.setDomain(smsMediaServerURLs[ii]);
                      cookieStore.addCookie(bc);
                   }
                }
              }
            
              //adding PowerSchool cookies
              BasicCookieStore eCollegeCookieStore = application.getPowerSchoolCookieStore(); 
              // Every cookie from the application's second cookie store is added to the client's
              // store.
              if(eCollegeCookieStore != null && cookieStore != null){
                for(Cookie cookie : eCollegeCookieStore.getCookies()){ 
                  cookieStore.addCookie(cookie);
                }
              }  
              // In these modes the first login only sets ISLOGINDATAAVAILABLE to 1, while later
              // logins clear the saved credentials.
              if((application.isRumba() && application.isPowerSchoolMode() == true) || application.isPowerRumba() == true) {
                SharedPreferences loginDataAvailable = application.getSharedPreferences("PREVIOUSLOGINDATA", 0);
                SharedPreferences.Editor loginDataEditor = loginDataAvailable.edit();
                // 0 means the flag was never set.
                int  isLoginDataAvailable = loginDataAvailable.getInt("ISLOGINDATAAVAILABLE", 0);
                if (isLoginDataAvailable == 1) {
                  SharedPreferences powerSchoolSharedPreferences= application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
                  String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
                  if(appType.equalsIgnoreCase("") && appType.equalsIgnoreCase("PowerSchool") == false){
                    SharedPreferences.Editor powerSchoolEditor = powerSchoolSharedPreferences.edit();
                    powerSchoolEditor.remove("APPTYPE");
                    powerSchoolEditor.commit();
                  }
                  // Clears preferences only; the saveCredentials call further down writes the
                  // current login again.
                  clearCredentials();
                } else {
                  // Marks that one login in these modes has happened.
                  loginDataEditor.putInt("ISLOGINDATAAVAILABLE", 1);
                  loginDataEditor.commit();
                }
              }  
              // The same mode test as in call, where the login used no typed name.
              if (application.isRumba() && application.isPowerSchoolMode() == true && application.isPowerRumba()) {
                // Empty username and password are replaced with the SMS user id, so
                // saveCredentials has non-empty values to store.
                if (username.isEmpty() == true)
                  username = application.getSMSUserId();      
                if (password.isEmpty() == true)
                  password = application.getSMSUserId();
                GAManager.sendEvent("PowerSchool Login",
                        "PowerSchool Login clicked",
                        result.client.getCurrentSession().getUser().getFirstName() + " "
                        + result.client.getCurrentSession().getUser().getLastName());
              } else {
                GAManager.sendEvent("Login", "Login clicked", username);
              }
              DataStore.this.setUserId(DataStore.this.application.getUserId());
              DataStore.this.saveCredentials(username, password, DataStore.this.application.getUserId(), 
                                             DataStore.this.application.getSMSUserId(), 
                                             DataStore.this.application.getContentUrl(),
                                             DataStore.this.application.getUserRoleId(), 
                                             result.client.getCurrentSession().getUser().getFirstName(),
                                             result.client.getCurrentSession().getUser().getLastName());
              callback.loginProcessCompleted(result.success);
          }
          saveLastLogin();
        } else if (result.exception != null) { 
    	  Log.e("Pearson DataStore", "Unable to login, trying offline mode");
          loginOffline(username, password, callback);
        } else {
          DataStore.this.saveCredentials("","",0,"","", 0, "","");
            Log.e("Pearson DataStore", "Login failed: " + result.error);
            callback.loginProcessCompleted(result.success);
        }
    }
  }


  private class FetchBasketCollectionProcess extends AsyncTask<Void, Void, Basket.BasketCollection> {
      
    private int courseId;
    private UserBook userBook;
    private MainCollectionFetchCallback callback;
    private boolean saveBasket;  
      
    public FetchBasketCollectionProcess(UserBook userBook, int courseId, boolean saveBasket, MainCollectionFetchCallback callback) {
      this.callback = callback;
      this.courseId = courseId;
      this.userBook = userBook;
      this.saveBasket = saveBasket;
    }

    @Override
    protected Basket.BasketCollection doInBackground(Void... params) {
      PearsonWebService webService = application.getWebService();

      Basket.BasketCollection basketCollection = null;
      if (!isOffline() && webService != null) {
    	  basketCollection = webService.fetchTopLevelBasketCollection(userBook, this.courseId);
      }

      if (basketCollection == null) {
        Log.e("Pearson DataStore", "Failed to fetch basket.");
      } else if (this.saveBasket) {
    	  saveBasket(getActiveBook(userBook.getUserBookId()), userBook, basketCollection, this.courseId);
      }

      return basketCollection;
    }

    @Override
    protected void onPostExecute(Basket.BasketCollection basketCollection) {
    	super.onPostExecute(basketCollection);

    	if (this.callback != null)
    		this.callback.mainCollectionFetchCompleted(basketCollection);
    }
  }

  private class FetchBasketEntriesProcess extends AsyncTask<Void, Void, Basket.BasketCollection> {

    private BasketEntriesFetchCallback callback;
    private long basketId;
    private String language;
    private UserBook userBook;

    public FetchBasketEntriesProcess(BasketEntriesFetchCallback callback, long basketId, String language, UserBook userBook) {
      this.basketId = basketId;
      this.callback = callback;
      this.language = language;
      this.userBook = userBook;
    }

    @Override
    protected Basket.BasketCollection doInBackground(Void... params) {
      Basket.BasketCollection basketCollection = null;

      if (!isOffline()) {
        basketCollection = application.getWebService().fetchBasketContents(application.getCurrentBook(), basketId, language);
      }

      if (basketCollection == null) {
        Log.e("Pearson DataStore", "Failed to fetch basket entries.");
      } else if (basketCollection != null && basketCollection.getBaskets() != null && basketCollection.getBaskets().get(0) != null) {
        saveBasket(null, userBook, basketCollection, 0);
        saveBasketEntries(userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), basketCollection, 0);
      }

      return basketCollection;
    }

    @Override
    protected void onPostExecute(Basket.BasketCollection basketCollection) {

      if (basketCollection != null && basketCollection.getBaskets() != null && basketCollection.getBaskets().get(0) != null) {
        application.getCurrentBook().setBasket(basketCollection.getBaskets().get(0));
      }

      callback.basketCollectionFetchCompleted(basketCollection);
    }
  }

  private class FetchGlossaryLanguagesProcess extends AsyncTask<Void, Void, Language.LanguageList> {

    private LanguagesFetchCallback callback;

    public FetchGlossaryLanguagesProcess(LanguagesFetchCallback callback) {
      this.callback = callback;
    }

    @Override
    protected Language.LanguageList doInBackground(Void... params) {
      Language.LanguageList languages = null;

      ActiveBook activeBook = application.getCurrentBook();

      if (activeBook == null || activeBook.getUserBook() == null || activeBook.getUserBook().getBook() == null ||
          activeBook.getBasketByType(2) == null || activeBook.getBasketByType(2).getLanguage() == null ||
          application.getWebService() == null) {
        return languages;
      }

      languages = application.getWebService().fetchGlossaryLanguage(activeBook.getUserBook(), activeBook.getBasketByType(2).getLanguage());

      if (languages == null) {
        Log.e("Pearson DataStore", "Failed to fetch glossary languages");
      }

      return languages;
    }

    @Override
    protected void onPostExecute(Language.LanguageList languages) {

      if (languages != null && languages.getLanguages() != null) {
        application.getCurrentBook().setLanguages(languages);
      }

      callback.glossaryLanguagesFetchCompleted(languages != null ? languages.getLanguages() : null);
    }
  }

  private class FetchSearchTextResultsProcess extends AsyncTask<Void, Void, SearchTextResult.SearchTextResultList> {

    private SearchControllerFragment.SearchTextResultCallback callback;
    private String query;

    public FetchSearchTextResultsProcess(SearchControllerFragment.SearchTextResultCallback callback, String query) {
      this.callback = callback;
      this.query = query;
    }

    @Override
    protected SearchTextResult.SearchTextResultList doInBackground(Void... params) {
      SearchTextResult.SearchTextResultList searchTextResults = application.getWebService().fetchSearchTextResults(application.getCurrentBook(), query);

      if (searchTextResults == null) {
        Log.e("Pearson DataStore", "Failed to fetch search text result, or there were no results for the given search term");
      }

      return searchTextResults;
    }

    @Override
    protected void onPostExecute(SearchTextResult.SearchTextResultList results) {

      if (results != null) {
        application.getCurrentBook().addSearchTextResult(results);
        saveUserSearchHistory(results.toXmlString(),application.getCurrentBook().getUserBook().getUserBookId());
      }

      callback.searchCompleted(results);
    }
  }

  private class ChapterDownloadBackgroundTasks extends AsyncTask<Void, Void, Void> {
    ActiveBook activeBook;
    boolean isBookPreLoaded;
    boolean bookAvailableOffline;
    int courseId;

    public ChapterDownloadBackgroundTasks(ActiveBook activeBook, boolean isBookPreLoaded, boolean bookAvailableOffline, int courseId, int activeTabPosition) {
      this.activeBook = activeBook;
      this.isBookPreLoaded = isBookPreLoaded;
      this.bookAvailableOffline = bookAvailableOffline;
      this.courseId = courseId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d("Pearson DataStore", "ChapterDownloadBackgroundTasks  " + (activeBook == null));
        int userBookId = activeBook.getUserBook().getUserBookId();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        PearsonWebService webService = application.getWebService();
        TabletFeatures tabletFeatures = null;
        BookFeatures bookFeatures = null;

        if (isBookPreLoaded && !bookAvailableOffline) {
          tabletFeatures = new TabletFeatures();
          tabletFeatures.setHasTwoPageView(activeBook.hasTwoPageView());
          tabletFeatures.setHasPortraitView(activeBook.hasPortraitView());
        } else if (!bookAvailableOffline) {
          bookFeatures = webService.getBookFeatures(activeBook.getUserBook());

          if (bookFeatures == null || bookFeatures.getTabletFeatures() == null) {
            tabletFeatures = null;
          } else {
            tabletFeatures = bookFeatures.getTabletFeatures();
          }
        }

        if (tabletFeatures != null) {
          updateTwoPageAndPortraitSettings(userBookId, tabletFeatures);
        }

        Basket.BasketCollection basketCollection = webService.fetchTopLevelBasketCollection(activeBook.getUserBook(), this.courseId);
        if (basketCollection != null) {
            Basket basket = basketCollection.getBasketOfType(1);
            long basketId = basket.getId();
            String basketLanguage = basket.getLanguage();
            Basket.BasketCollection basketEntriesCollection = webService.fetchBasketContents(activeBook, basketId, basketLanguage);

            if (basketEntriesCollection != null) {
              saveBasket(null,activeBook.getUserBook(), basketEntriesCollection, this.courseId);
              saveBasketEntries(bookId, bookEditionId, basketEntriesCollection, this.courseId);
            }
        }
        List<Bookmark> bookmarks = webService.fetchBookmarks(activeBook);

        if (bookmarks != null) {
          saveBookmarks(bookmarks, bookId, bookEditionId,this.courseId);
        }

        if (!bookAvailableOffline) {
          downloadBookIcons(activeBook);

          downloadCoverArt(activeBook);
        }
        Log.d("Pearson DataStore", "ChapterDownloadBackgroundTasks " + " complete");
        return null;
    }
  }

  private class UnknownAssetTask extends AsyncTask<Void, Void, Boolean> {

    String url;
    UnknownAssetResult uaar;

    public UnknownAssetTask(String url, UnknownAssetResult uaar) {
      this.url = url;
      this.uaar = uaar;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean redirected = false;
      HttpHead head = new HttpHead(url);
      HttpResponse response = application.getWebService().isolatedWebQuery(head).response;

      if (response != null) {
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES && statusCode <= HttpStatus.SC_USE_PROXY) {
          redirected = true;
        }
      }

      return redirected;
    }

    @Override
    protected void onPostExecute(Boolean redirected) {
      super.onPostExecute(redirected);
      String urlExtension = url.substring(url.lastIndexOf(".") + 1);
      String urlContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExtension);

      // Redirected URLs and images are fetched; anything else is passed on as is
      if (redirected || (urlContentType != null && urlContentType.contains("image"))) {
        AsyncTask<String, Void, DocumentFetchResult> docTask = new FetchDocumentProcess(new AssetDownloadCompletion() {
          @Override
          public void documentDownloaded(Uri relativesBaseUri, String data) {
            super.documentDownloaded(relativesBaseUri, data);
            uaar.processResult(data);
          }
        }, redirected);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          docTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
        } else {
          docTask.execute(new String[] { url });
        }
      } else {
        uaar.processResult(url);
      }
    }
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

            boolean isCreate = isCreateBookmark[0];

            //pending state kept in the db until the server has confirmed the change
            int pendingState = isCreate ? UserDataOpenHelper.PENDING_STATE_CREATING : UserDataOpenHelper.PENDING_STATE_DELETING;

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
            insertBookmark(bookmark, bookId, bookEditionId, courseId);

            setPageBookmark(isCreate, bookId, bookEditionId, page.getAbsolutePageNumber(), courseId);
            setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId,pendingState);

            if (!DataStore.this.isOffline()) {
                result.success = DataStore.this.application.getWebService().setBookmark(isCreate, this.activeBook, this.page);

                if (result.success) {
                    if(isCreate) {
                        setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, UserDataOpenHelper.PENDING_STATE_DEFAULT);
                    } else {
                        //the delete worked on the server, so remove the bookmark from the db
                        removeBookmark(page.getAbsolutePageNumber(), bookId, bookEditionId, courseId);
                    }
                }
            } else {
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

                    savePageToDB(bookId, bookEditionId, courseId, pageFetch.getAbsolutePageNumber(), pageFetch);
                    result.page = pageFetch;

                    //extract the pdf from the cached page
                    PDFDocument doc = getPdfForCachedPage(pageFetch);
                    if (doc != null) {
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
                        pageFetch = null;
                    }
                }

                if (DataStore.this.isOffline()) {
                    // offline and not in the cache
                    result.error = getString(R.string.page_does_not_exist);
                    return result;
                }

                Log.d("Pearson DataStore", "Page not found in cache; fetching from the web service...");

                //fetch the pdf from the server
                this.taskListener.taskStarted();

                boolean isPageMissing = true;
                Page page = null;
                if (this.activePage.getPrintedPageNumber() != null && pageFetch == null) {
                    page = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getPrintedPageNumber());
                } else {
                    page = DataStore.this.application.getWebService().fetchPage(this.activeBook, this.activePage.getAbsolutePageNumber());
                }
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
            if (this.taskListener != null) {
                this.taskListener.taskCompleted();
            }
            if (result.error == null && result.doc != null) {
                PDFPage pdfpg = result.doc.getPage(0);
                if (pdfpg != null) {
                    this.activePage.setPage(result.page);
                    this.activePage.getPage().setHasAudio(hasAudio);
                    this.activePage.setPdfPage(pdfpg);
                    this.callback.pdfFetchCompleted(this.activePage, "");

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

    public class CachePagePDF extends AsyncTask<Void, Void, Boolean> {
        ActiveBook activeBook;
        Page fetchedPage;

        public CachePagePDF(ActiveBook book, Page page, BookPagePdfFetchCompletion completion) {
            fetchedPage = page;
            activeBook = book;
        }


        @Override
        protected Boolean doInBackground(Void... arg0) {
            Log.d("Pearson DataStore","fetchedPage " + (fetchedPage == null));

            boolean cached = DataStore.this.cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);
            return cached;
        }

    }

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

            if (bookList != null) {
                List<UserBook> userBooks = bookList.getUserBooks();
                if ((userBooks != null) && (userBooks.size() > 0)) {
                    //update the db with the new data
                    UserBook updatedUserBook = userBooks.get(0);

                    String[] whereArgs = new String[]{Integer.toString(this.activeBook.getUserBook().getUserBookId())};

                    ContentValues values = new ContentValues();
                    values.put("bookserveruserbookid", updatedUserBook.getUserBookId());

                    DataStore.this.userDatabase.update("userbook", values,
                            "_id = ?", whereArgs);

                    //Compare editionIds
                    DataStoreBook book = updatedUserBook.getBook();
                    if ((book != null)) {
                        int updatedEditionId = book.getBookEditionId();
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
            if (bookList == null) return null;

            List<UserBook> userBooks = bookList.getUserBooks();

            ActiveBook ActiveBook = DataStore.this.getActiveBookByBookId(this.bookId);

            SQLiteDatabase db = DataStore.this.getUserDatabase();
            //store the lastmodified date of the matching book in the database
            for (UserBook updatedbk : userBooks) {
                if (ActiveBook.getUserBook().getBook().getBookId() != updatedbk.getBook().getBookId()
                        || ActiveBook.getUserBook().getBook().getBookEditionId() != updatedbk.getBook().getBookEditionId())
                    continue;

                String[] whereArgs = new String[]{Long.toString(updatedbk.getBook().getBookId()), Integer.toString(updatedbk.getBook().getBookEditionId())};

                ContentValues values = new ContentValues();
                values.put("userbookscenariolastmodifieddate", updatedbk.getUserBookScenarioLastModifiedDate());

                db.update("userbook", values, "bookid= ? AND bookeditionid= ?", whereArgs);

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
            if (pg != null)
            {
                page.setBookmarked(pg.isBookmark());
            }
            callback.pdfFetchCompleted(this.page, "");
        }
    }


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
                String folder = this.isProtectedAsset ? "protected_assets" : "files";
                File outputDir = DataStore.this.application.getDir(folder, 0);

                if (this.isProtectedAsset) {
                    DataStore.this.cleanUpProtectedAssets();
                }

                String extension = this.fileUrl.substring(this.fileUrl.lastIndexOf(".") + 1);

                String md5Path = md5(this.fileUrl) + "." + extension;
                String saveFilePath = outputDir.getPath() + File.separator + md5Path;
                File saveFile = new File(saveFilePath);

                try {

                    //store in temporary file
                    File outputFile = File.createTempFile("bnr", null, outputDir);

                    //finalize
                    if (this.isProtectedAsset && saveFile.exists()) {
                        Log.d("Pearson DataStore", "FetchDocumentProcess: File already exists.");
                    } else {
                        Log.d("Pearson DataStore", "FetchDocumentProcess: Saving file: " + saveFilePath);

                        FileOutputStream output = new FileOutputStream(outputFile);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = stream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.close();

                        Log.d("Pearson DataStore", "FetchDocumentProcess: file downloaded successfully. size: " + outputFile.length());
                        outputFile.renameTo(saveFile);
                    }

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

            saveBookmarks(bookmarks, bookId, bookEditionId, courseId);

            if(bookmarks == null)
                Log.d("Pearson DataStore","Fetching Bookmarks failed");

            return bookmarks;
        }

        @Override
        protected void onSuccess(List<Bookmark> bookmarks) throws Exception {
            super.onSuccess(bookmarks);
            this.activeBook.setBookmarks(bookmarks);
            this.callback.bookmarkFetchCompleted(this.activeBook.getBookmarks());
        }
    }

    private static class DocumentFetchResult {
        public String path;
        public BitmapDrawable drawable;
    }

}
