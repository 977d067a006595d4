/*
 * Defines the per-user SQLite database: every user gets a separate file named after their numeric
 * id, and this helper opens it and holds the string names of its tables and columns. Callers build
 * a helper through newInstance, or use isDatabaseForUser to check whether an open database already
 * belongs to a given user. The schema itself is not written here. The parent MigratingOpenHelper
 * receives the ordered migrationClasses array through getMigrationClasses, and the schema version
 * it is given is simply that array's length. The nested column classes are plain string holders
 * that the rest of the program uses to build queries and ContentValues.
 */
package com.melvivik.android.etext.database.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.MigratingOpenHelper;
import com.melvivik.android.etext.database.Migration;

import java.io.File;

/**
 * Only the constructor and getMigrationClasses tie this class to its parent; everything else is
 * static, so the column constants can be used without opening a database.
 */
public class UserDataOpenHelper extends MigratingOpenHelper {

	/**
	 * Builds a helper whose file name comes only from the user id, so two calls with the same id
	 * point at the same database file. The file is opened only when the parent class is later
	 * asked for a database.
	 */
	public static UserDataOpenHelper newInstance(Context context, int userId) {
		// For example, userId 42 gives "42.db" and userId -5 gives "-5.db"; the id is converted to
		// decimal text with no padding.
		String fileName = userId + ".db";
		return new UserDataOpenHelper(context, fileName);
	}

	/**
	 * Returns false for a null database or a null path instead of throwing, so a caller can pass
	 * in whatever database it currently holds.
	 */
	public static boolean isDatabaseForUser(SQLiteDatabase db, int userId) {
		// The separator prefix makes this an exact file-name match. With userId 42, a path ending
		// in "/42.db" matches, but one ending in "/142.db" does not, because the text before
		// "42.db" there is "1" and not the separator.
		return db != null && db.getPath() != null && db.getPath().endsWith(File.separator + userId + ".db");
	}

	/**
	 * Values written to the pendingstate column of the bookmark, note and highlight tables. A row
	 * in the default state (0) has no pending change recorded.
	 */
	public static final int PENDING_STATE_DEFAULT = 0;
	public static final int PENDING_STATE_CREATING = 1;
	public static final int PENDING_STATE_UPDATING = 3;
	public static final int PENDING_STATE_DELETING = 4;

	/**
	 * Table names for the book, bookmark, note, highlight, link and search-history tables. The
	 * other tables keep their names as TABLE_NAME inside their own column classes.
	 */
	public static final String TABLE_BOOK = "userbook";
	public static final String TABLE_BOOKMARK = "bookmark";
	public static final String TABLE_NOTE = "note";
	public static final String TABLE_HIGHLIGHT = "highlight";
	public static final String TABLE_LINK = "link";
	/**
	 * Holds the same string as SearchHistoryColumns.TABLE_NAME, so either constant names the same
	 * table.
	 */
	public static final String TABLE_SEARCHHISTORY = "SearchHistory";

	/**
	 * Like every column class here, it implements BaseColumns and so inherits the standard _ID and
	 * _COUNT names along with the table-specific columns below.
	 */
	public static final class BookColumns implements BaseColumns {
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String BOOK_ID = "bookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String AUTHOR_LONG = "authorlong";
		public static final String AUTHOR_SHORT = "authorshort";
		public static final String TITLE = "title";
		public static final String BOOK_NUMBER_OF_PAGES = "numberofpages";
		public static final String SUBSCRIPTION_STATUS = "subscriptionstatus";
		public static final String SUBSCRIPTION_URL = "subscriptionurl";
		public static final String IS_DOWNLOADABLE = "isdownloadable";
		public static final String IS_ASSET_DOWNLOADABLE = "isAssetsDownloadable";
		public static final String ENABLE_AUDIO = "enableaudio";
		public static final String THUMBNAIL_PATH = "thumbnailpath";
		public static final String COVER_ART_RELATIVE_URL = "coverarturl";
		public static final String IMAGE_PATH = "imagepath";
		public static final String URL_PATH = "urlpath";
		public static final String H264_PATH = "h264path";
		public static final String FLV_PATH = "flvpath";
		public static final String MP3_PATH = "mp3path";
		public static final String AUDIO_TEXT_PATH = "audiotextpath";
		public static final String CHROMELESS_URL_PATH = "chromelessurlpath";
		public static final String SWFASSET_PATH = "swfassetpath";
		public static final String VIRTUAL_LEARNING_ASSET_PATH = "virtuallearningassetpath";
		public static final String LAUNCHBOOK_XML = "launchbook_xml";
		public static final String BOOK_SETTINGS_XML = "booksettings_xml";
		public static final String GETBOOKINFO_XML = "getbookinfo_xml";
		public static final String LAST_MODIFIED_DATE = "lastmodifieddate";
		public static final String USER_BOOK_LAST_MODIFIED_DATE = "userbooklastmodifieddate";
		public static final String USER_BOOK_SCENARIO_LAST_MODIFIED_DATE = "userbookscenariolastmodifieddate";
		public static final String LAST_ACCESSED_COURSE_ID = "lastaccessedcourseid";
		public static final String GLOBAL_BOOK_ID = "globalbookid";
		public static final String LAUNCH_TIME_FIELDS_AVAILABLE = "launchtimefieldsavailable";
		public static final String BOOK_EDITION_NUMBER = "bookeditionnumber";
		public static final String VERSION = "version";
		public static final String STATUS_ID = "statusid";
		public static final String UNDERLINE_HOTSPOT = "underlinehotspot";
		public static final String HOTSPOT_COLOR = "hotspotcolor";
		public static final String UNDERLINE_HOTSPOT_COLOR = "underlinehotspotcolor";
		public static final String REGION_HOTSPOT_ALPHA = "regionhospotalpha";
		public static final String UNDERLINE_HOTSPOT_THICKNESS = "underlinehotspotthickness";
		public static final String DEFAULT_HIGHLIGHT_COLOR = "highlightcolor";
		public static final String HAS_AUDIO = "hasaudio";
		public static final String BOOK_SERVER_USER_BOOK_ID = "bookserveruserbookid";
		public static final String BOOK_SERVER_URL = "bookserverurl";
		public static final String HAS_TWO_PAGE_VIEW = "hastwopageview";
		public static final String HAS_PORTRAIT_VIEW = "hasportraitview";
		public static final String IS_EXPIRING_WITHIN_WARNING_PERIOD = "isexpiringwithinwarningperiod";
		public static final String NUM_OF_DOWNLOADABLE_CHAPTERS = "numdownloadablechapters";
		public static final String SHOW_HIDE_LINK = "showhidelink";
		public static final String EXPIRATION_DATE = "expirationdate";
	}

	/**
	 * Columns of the bookmark table. Its pendingstate column takes one of the PENDING_STATE_
	 * constants above, and pendingid sits next to it.
	 */
	public static final class BookmarkColumns implements BaseColumns {
		public static final String USER_BOOK_ID = "userbookid";
		public static final String COURSE_ID = "courseid";
		public static final String COURSE_USER_ID = "courseuserid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String BOOK_ID = "bookid";
		public static final String PAGE_ORDER = "pageorder";
		public static final String PAGE_NUMBER = "pagenumber";
		public static final String LAST_MODIFIED_DATE = "lastmodifieddate";
		/**
		 * Stores one of PENDING_STATE_DEFAULT, _CREATING, _UPDATING or _DELETING as an integer.
		 */
		public static final String PENDING_STATE = "pendingstate";
		public static final String PENDING_ID = "pendingid";
	}

	/**
	 * Columns of the note table. Like bookmarks and highlights, it carries the book, edition,
	 * course and page keys together with the pendingstate and pendingid pair.
	 */
	public static final class NoteColumns implements BaseColumns {
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String USER_BOOK_ID = "userbookid";
		public static final String COURSE_ID = "courseid";
		public static final String COURSE_USER_ID = "courseuserid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String BOOK_ID = "bookid";
		public static final String PAGE_ID = "pageid";
		public static final String PAGE_ORDER = "pageorder";
		public static final String PAGE_NUMBER = "pagenumber";
		public static final String LAST_MODIFIED_DATE = "lastmodifieddate";
		public static final String NOTE_TYPE = "notetype";
		public static final String DESC = "desc";
		public static final String X_COORD = "xcoord";
		public static final String Y_COORD = "ycoord";
		public static final String NOTE_ID = "noteid";
		public static final String SHARED_ACROSS_COURSES = "sharedacrosscourses";
		public static final String SHARED_WITH_STUDENTS = "sharedwithstudents";
		public static final String PENDING_STATE = "pendingstate";
		public static final String PENDING_ID = "pendingid";
	}

	/**
	 * Columns of the highlight table. It shares most of its names with NoteColumns and adds colour
	 * and size fields.
	 */
	public static final class HighlightColumns implements BaseColumns {
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String USER_BOOK_ID = "userbookid";
		/**
		 * The stored column name here is "coursid", not the "courseid" used by the other column
		 * classes. Code that touches the highlight table must use this constant rather than
		 * another class's COURSE_ID.
		 */
		public static final String COURSE_ID = "coursid";
		public static final String COURSE_USER_ID = "courseuserid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String BOOK_ID = "bookid";
		public static final String PAGE_ID = "pageid";
		public static final String PAGE_ORDER = "pageorder";
		public static final String PAGE_NUMBER = "pagenumber";
		public static final String LAST_MODIFIED_DATE = "lastmodifieddate";
		public static final String COLOR_NAME = "colorname";
		public static final String COLOR_CODE = "colorcode";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String X_COORD = "xcoord";
		public static final String Y_COORD = "ycoord";
		public static final String HIGHLIGHT_ID = "highlightid";
		public static final String PENDING_STATE = "pendingstate";
		public static final String PENDING_ID = "pendingid";
		public static final String SHARED_ACROSS_COURSES = "sharedacrosscourses";
	}

	/**
	 * Columns of the link table. Its x, y, width and height names are separate from the linkx,
	 * linky, linkwidth and linkeheight columns, so the region and the link geometry are stored
	 * side by side.
	 */
	public static final class LinkColumns implements BaseColumns {
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String GLOBAL_BOOK_ID = "globalbookid";
		public static final String PAGE_NUMBER = "pagenumber";
		public static final String REGION_ID = "regionid";
		public static final String LINK_TYPE_ID = "linktypeid";
		public static final String LINK_TYPE_LOCATION = "linktypelocation";
		public static final String NAME = "name";
		public static final String GUID = "guid";
		public static final String REGION_TYPE_ID = "regiontypeid";
		public static final String IS_ICON = "isicon";
		public static final String REGION_X = "x";
		public static final String REGION_Y = "y";
		public static final String REGION_WIDTH = "width";
		public static final String REGION_HEIGHT = "height";
		public static final String MEDIA_WIDTH = "mediawidth";
		public static final String MEDIA_HEIGHT = "mediaheight";
		// link value is actually the url path.
		public static final String LINK_RELATIVE_URL = "linkvalue";
		public static final String DOWNLOADURL = "downloadUrl";
		public static final String LINK_HEIGHT = "linkeheight";
		public static final String LINK_WIDTH = "linkwidth";
		public static final String LINK_X = "linkx";
		public static final String LINK_Y = "linky";
		public static final String GLOSSARY_ENTRY_ID = "glossaryentryid";
		public static final String PLATFORM_ID = "platformid";
		public static final String IS_S11COURSE = "iss11course";
		public static final String ICON_TYPE_ID = "icontypeid";
		public static final String TRANSPARENT = "transparent";
		public static final String DOWNLOADABLE = "downloadable";
		public static final String IS_BROWSER_VIEW = "isBrowserView";
	}

	/**
	 * Columns of the basket table, whose name is kept in TABLE_NAME instead of a TABLE_ constant
	 * on the outer class.
	 */
	public static final class BasketColumns implements BaseColumns {
		// basket
		public static final String TABLE_NAME = "basket";
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String BASKET_ID = "basketid";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String S = "s";
		public static final String W = "w";
		public static final String A = "a";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String COURSE_ID = "courseid";
		public static final String LANGUAGE = "language";
		public static final String IPAD = "ipad";
		public static final String LMDT = "lmdt";
		public static final String PAGE_ORDER = "pageorder";
		public static final String CUSTOM = "custom";
		public static final String BOOK_ID = "bookid";
	}

	/**
	 * Columns of the basketentry table. Each entry records a basketid and may record a
	 * parentbasketentryid, childindex and level alongside it.
	 */
	public static final class BasketEntryColumns implements BaseColumns {
		public static final String TABLE_NAME = "basketentry";
		public static final String ROLE_TYPE_ID = "roletypeid";
		public static final String BASKET_ENTRY_ID = "basketentryid";
		public static final String BOOK_ID = "bookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String PRINTED_PAGE_NUMBER = "printedpagenumber";
		public static final String COURSE_ID = "courseid";
		public static final String BASKET_ID = "basketid";
		public static final String PARENT_BASKET_ENTRY_ID = "parentbasketentryid";
		public static final String CHILD_INDEX = "childindex";
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String LEVEL = "level";
		public static final String LANGUAGE = "language";
		public static final String IPAD = "ipad";
		public static final String GUID = "guid";
	}

	/**
	 * Columns of the offlinechapter table. Each row covers the page-order range from
	 * startpageorder to endpageorder together with an offline status.
	 */
	public static final class OfflineChapterColumns implements BaseColumns {
		public static final String TABLE_NAME = "offlinechapter";
		public static final String BOOK_ID = "bookid";
		public static final String GLOBAL_BOOK_ID = "globalbookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String CHAPTER_ID = "chapterid";
		public static final String START_PAGE_ORDER = "startpageorder";
		public static final String END_PAGE_ORDER = "endpageorder";
		public static final String OFFLINE_STATUS = "offlinestatus";
	}

	/**
	 * Uses exactly the same column names as OfflineChapterColumns, but for the separate
	 * offlinemedia table.
	 */
	public static final class OfflineMediaColumns implements BaseColumns {
		public static final String TABLE_NAME = "offlinemedia";
		public static final String BOOK_ID = "bookid";
		public static final String GLOBAL_BOOK_ID = "globalbookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String CHAPTER_ID = "chapterid";
		public static final String START_PAGE_ORDER = "startpageorder";
		public static final String END_PAGE_ORDER = "endpageorder";
		public static final String OFFLINE_STATUS = "offlinestatus";
	}

	/**
	 * Columns of the course table, keyed by book, edition and course identifiers.
	 */
	public static final class CourseColumns implements BaseColumns {
		public static final String TABLE_NAME = "course";
		public static final String BOOK_ID = "bookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String COURSE_SCENARIO_ID = "coursescenarioid";
		public static final String DISPLAY_COURSE_ID = "displaycourseid";
		public static final String COURSE_ID = "courseid";
		public static final String NAME = "name";
		public static final String SECTION_NAME = "sectionname";
		public static final String INSTRUCTOR_NAME_FIRST = "instructornamefirst";
		public static final String INSTRUCTOR_NAME_LAST = "instructornamelast";
		public static final String COURSE_USER_ID = "courseuserid";
	}

	/**
	 * Unlike the other tables, these column names are camelCase. SQLite matches column identifiers
	 * without regard to case, so "bookId" and "bookid" refer to the same column.
	 */
	public static final class PageCacheColumns implements BaseColumns {
		public static final String BOOK_ID = "bookId";
		public static final String BOOK_EDITION_ID = "bookEditionId";
		public static final String PAGE_ID = "pageId";
		public static final String PRINTED_PAGE_NUMBER = "printedPageNumber";
		public static final String LOGICAL_PAGE_NUMBER = "logicalPageNumber";
		public static final String ABSOLUTE_PAGE_NUMBER = "absolutePageNumber";
		public static final String TIMESTAMP = "timestamp";
		public static final String PDF_PATH = "pdfPath";
		public static final String THUMBNAIL_PATH = "thumbnailPath";
		public static final String CHAPTER_NAME = "chapterName";
		public static final String CHAPTER_ID = "chapterId";
		public static final String HAS_AUDIO = "hasAudio";
		public static final String IS_BOOKMARK = "isBookmark";
		public static final String TABLE_NAME = "pagecache";
		public static final String COURSE_ID = "courseid";
	}

	/**
	 * Column definitions for the book icon table
	 */
	public static final class BookIconColumns implements BaseColumns {
		public static final String TABLE_NAME = "bookicon";
		public static final String BOOK_ID = "bookid";
		public static final String IMAGE_TYPE_ID = "imagetypeid";
		public static final String IMAGE_PATH = "imagepath";
	}

	/**
	 * Column definitions for the notes report table
	 */
	public static final class NotesReportColumns implements BaseColumns {
		public static final String TABLE_NAME = "notesreport";
		public static final String BOOK_ID = "bookid";
		public static final String BOOK_EDITION_ID = "bookeditionid";
		public static final String COURSE_ID = "courseid";
		public static final String ABSOLUTE_PAGE = "absolutepage";
		public static final String PRINTED_PAGE = "printedpage";
	}

	/**
	 * Column definitions for the search history table
	 */
	public static final class SearchHistoryColumns implements BaseColumns {
		public static final String TABLE_NAME = "SearchHistory";
		public static final String USER_BOOK_ID = "userbookid";
		public static final String SEARCH_HISTORY_XML = "SearchHistoryXml";
	}

	/**
	 * Can also be called directly with any file name, which bypasses the userId + ".db" naming
	 * that isDatabaseForUser relies on.
	 */
	public UserDataOpenHelper(Context context, String fileName) {
		// The schema version handed to the parent is the number of migration classes, currently
		// 34. Adding an entry raises the version by one, and removing one lowers it. The static
		// array is already initialized when this runs, because Java completes static
		// initialization before any instance is created, even though the field is declared later
		// in the file.
		super(context, fileName, null, migrationClasses.length);
	}

	/**
	 * Returns the shared static array itself, so every helper instance sees the same instance and
	 * callers must not modify it.
	 */
	@Override
	protected Class<? extends Migration>[] getMigrationClasses() {
		return migrationClasses;
	}

	/**
	 * An ordered list of the migrations handed to MigratingOpenHelper, whose length is also the
	 * schema version. It is declared with the raw type Class[], so returning it as Class<? extends
	 * Migration>[] is an unchecked conversion that the compiler does not verify for each element.
	 */
	private static Class[] migrationClasses = {
			CreateUserBookTableMigration.class,
			AddAudioTextPathMigration.class,
			AddMediaBasePathUrlsMigration.class,
			AddBookVersionMigration.class,
			AddBookEditionNumberMigration.class,
			AddOfflineChapterAndBookSettingsMigration.class,
			AddBookCoverArtUrlMigration.class,
			AddPageCacheMigration.class,
			AddBookSubscriptionStatusMigration.class,
			AddBookSubscriptionUrlMigration.class,
			AddBasketsMigration.class,
			AddBookDownloadableAndOtherFlagsMigration.class,
			AddCourseTableMigration.class,
			AddTwoPageAndPortraitViewMigration.class,
			AddBookHasAudioMigration.class,
			AddBasketEntryLanguageMigration.class,
			AddPersonalizationsCourseUserIdMigration.class,
			AddCourseTableCourseUserIdMigration.class,
			AddNoteCourseIdMigration.class,
			AddStatusIdToBookMigration.class,
			AddCourseIdsToCachedDataMigration.class,
			AddBookIconTableMigration.class,
			AddNotesReportTableMigration.class,
			AddBookRoleTypeIdMigration.class,
			AddBookServerSupportMigration.class,
			AddBookHotspotFieldMigration.class,
			AddBookServerUserBookIdMigration.class,
			AddLmdtBasketColumnMigration.class,
			AddCourseIdBasketColumnMigration.class,
            CreateSearchHistoryTableMigration.class,
			AddShowHideLinkMigration.class,
			AddIsBrowserViewMigration.class,
			AddExpirationDateMigration.class,
			CreateOfflineMediaTableMigration.class };

}
