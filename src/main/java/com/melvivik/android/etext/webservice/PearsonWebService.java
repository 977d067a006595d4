/*
 * Declares the client contract for the backend: the current Session, logout, fetching and saving
 * book content, annotations, settings and courses, streamed downloads and raw request execution,
 * plus three plain result holders. Results come back as model objects or their nested list
 * wrappers, and webQuery and isolatedWebQuery take a ready HttpUriRequest, such as those that
 * PearsonUrl.getRequest returns.
 */
package com.melvivik.android.etext.webservice;

import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.AudioTextSetting;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;

public interface PearsonWebService {
    public Session getCurrentSession(); 
    
    public LogoutResult logout();
    
    public UserBook.UserBookList getBookInfo(UserBook userbook);
    
    public UserBook.UserBookList fetchBookshelf();
    
    public Chapter.ChapterList fetchChapters( UserBook userbook );
    
    /**
     * The Class token fixes the return type, so one method can return any XmlDerivedObject subtype
     * for the given suffix, user book and extra arguments.
     */
    public <T extends XmlDerivedObject> T fetchWhatever(Class<T> type, String suffix, UserBook userbook, Map<String, String> extraArguments);
    
    public List<Highlight> fetchHighlights( ActiveBook bookpage, int chapterid );
    
    public Highlight saveHighlight( UserBook userbook, Highlight highlight );
    
    public boolean deleteHighlight ( UserBook userbook, Highlight highlight );
    
    public Basket.BasketCollection fetchTopLevelBasketCollection( UserBook userbook, int param2 );
    
    public Basket.BasketCollection fetchBasketContents( ActiveBook bookpage, long param2, String param3 );
    
    public DataStoreBook fetchLaunchBook( UserBook userbook );
  
    public List<Region> fetchLinks( ActiveBook bookpage, long pageid );
    
    public List<Region> fetchLinksForChapter( ActiveBook bookpage, String chapterid );
    
    public FlowContainer getTextToSpeechData( ActiveBook bookpage, String pageid );
    
    public List<Bookmark> fetchBookmarks( ActiveBook userbook );
    
    public boolean setBookmark( boolean bookmark, ActiveBook bookpage, Page page );
    
    /**
     * Overloaded on the page argument: an int call binds to this one and a String call to the
     * next.
     */
    public Page fetchPage( ActiveBook bookpage, int page );
    
    public Page fetchPage( ActiveBook bookpage, String pageid );
    
    public BookIconList fetchBookIconList( ActiveBook bookpage );
    
    public Language.LanguageList fetchGlossaryLanguage( UserBook userbook, String bookid );
    
    public Highlight.HighlightList getHighlightsByChapterId( UserBook userbook, int chapterid, int pageNumber );
    
    public GlossaryTerm fetchGlossaryTerm( ActiveBook bookpage, String arg2, String arg3 );
    
    public Note.NoteList searchNotesByChapterId( UserBook userbook, int chapterId, int pageNumber );
    
    /**
     * Unlike searchNotesByChapterId, the query values come as a HashMap of strings.
     */
    public Note.NoteList searchNotes (HashMap<String, String> params, ActiveBook userbook );
    
    public Course.CourseList saveCourse( Course course, ActiveBook userbook );
    
    public Note saveNote( UserBook userbook, Note param2 );
    
    public boolean deleteNote( UserBook userbook, Note param2 );
    
    public SearchTextResult.SearchTextResultList fetchSearchTextResults( ActiveBook userbook, String searchqueryField );
    
    public BookFeatures getBookFeatures( UserBook userbook );
 
    public Course getCourse( UserBook userbook, int param2 );
    
    public CourseRoster.CourseRosterList getCourseRoster( ActiveBook bookpage, Course course );
    
    public BookSettings getBookSettings( UserBook userbook );
    
    /**
     * Boolean here, like the Integer of removeStudentsFromRoster, can be null, so unboxing it
     * directly can throw.
     */
    public Boolean saveBookSettings( UserBook userbook, String param2 );
    
    public Page.PageList hasAudioOnPage( UserBook userbook, Page param2 );
    
    public JoinCourseResponse joinCourse( ActiveBook bookpage, Course course );
    
    public Course.CourseList searchPublicCourses( UserBook userbook, int param2, String param3 );
    
    public Integer removeStudentsFromRoster( ActiveBook bookpage, Course course, ArrayList<CourseRoster> studentList );
    
    public Note.NoteList fetchNotesReport( ActiveBook bookpage );
    
    public Note.NoteList fetchNotes( ActiveBook bookpage, int chapterid );
    
    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings( ActiveBook bookpage );
    
    public Course.CourseList fetchMyCourses( UserBook userbook);
  
    public Page.PageList fetchPages(ActiveBook bookpage, String userbookid);
    
    /**
     * fetchPdfForPage and fetchCoverArt use the same StreamRequestResult holder as webQuery and
     * isolatedWebQuery.
     */
    public StreamRequestResult fetchPdfForPage(ActiveBook bookpage, Page page);
    
    public StreamRequestResult fetchCoverArt(ActiveBook bookpage);
    
    /**
     * BasicCookieStore is the in-memory cookie store of Apache HttpClient.
     */
    public BasicCookieStore getCookies();
    
    public void loadLocalSessionId( UserBook userbook );
    
    public UserBook loadLocalSessionIdAndReturnUserBook( UserBook userbook );
    
    public InputStream fetchFileAtUrl(String url);
    
    public void keepAlive();
    
	public StreamRequestResult webQuery(HttpUriRequest request);
	
	public StreamRequestResult isolatedWebQuery(HttpUriRequest request);
    
    /**
     * The public mutable fields start as false and null, so a result left unfilled reads as a
     * failure with no response, request, contents or exception.
     */
    public static class StreamRequestResult {
    	public boolean success = false;
    	public HttpResponse response;
    	public HttpRequest request;
    	public InputStream contents;
    	public Exception exception;
    }
    
    /**
     * success starts false, and error stays null until it is set.
     */
    public static class LogoutResult {
    	public boolean success = false;
    	public String error;
    }
    
    public static class LoginResult {
    	public boolean success;
    	public String error;
    	public Exception exception;
    	public PearsonWebService client;
    	
    	/**
    	 * Leaves success false and error, exception and client null.
    	 */
    	public LoginResult() {
    		success = false;
    	}
    	
    	/**
    	 * Copies all four values into the fields without checks.
    	 */
    	public LoginResult(boolean success, String error, Exception exception, PearsonWebService client) {
    		this.success = success;
    		this.error = error;
    		this.exception = exception;
    		this.client = client;
    	}
   }
}
