/*
 * Sends each eText web command as an HTTP GET and parses the UTF-8 XML reply into the requested
 * model type. Each public call builds its request through url(), which adds the current session's
 * arguments and, for book commands, the user book id; read() then sends it through webQuery and
 * execute and parses the reply in parse. A login must succeed first, because startSession sets the
 * session that url() reads for every later command. loadLocalSessionId then opens the book
 * server's session, whose cookies land in the shared store. Calls that return a stream, such as
 * fetchPdfForPage, leave that stream open for the caller to close.
 */
package com.melvivik.android.etext.webservice;

import android.text.TextUtils;

import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Annotation;
import com.melvivik.android.etext.model.ApplicationConfiguration;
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
import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The web service over HTTP. Every command is a GET built by PearsonUrl and every reply is read
 * by XmlDerivedObject; a failed request or an error reply gives null (false, 0 for the counts).
 * Book commands go to the user book's book server when it has one. All requests but the isolated
 * ones share one cookie store, which holds the session cookies.
 */
public class PearsonWebClient implements PearsonWebService {
    /**
     * Log tag for failed requests and for replies that could not be closed.
     */
    private static final String TAG = "Pearson PearsonWebClient";

    /**
     * Set on the client in the constructor and returned by getCookies, so other code that takes it
     * works with the same cookies the client sends and stores.
     */
    private final BasicCookieStore cookies = new BasicCookieStore();
    /**
     * Built once in the constructor and used by every request from any thread.
     */
    private final DefaultHttpClient httpClient;
    /**
     * Null until a login succeeds. url() passes it to addSessionArguments for every command, and
     * both local-session methods do nothing while it is null.
     */
    private Session session;
    /**
     * Cached by getConfiguration after the first successful fetch. It stays null after a failure,
     * so the next call tries the request again.
     */
    private ApplicationConfiguration configuration;
    private boolean rumba;
    private boolean production;

    public PearsonWebClient() {
        // The same params object goes to the connection manager and the client, so both use the
        // same connection limits.
        HttpParams params = new BasicHttpParams();
        // Page downloads run on several threads at once and hand their streams on to others.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        // The per-route limit equals the total, so all 20 connections may go to a single host,
        // such as one book server serving many pages.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));
        // Maps each URL scheme to its socket factory and default port: plain sockets on 80 for
        // http, the default SSL factory on 443 for https.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The pooled, thread-safe manager lets each thread hold its own connection while its reply
        // stream is still open.
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        // Every request sent with the default context now sends and stores cookies in the shared
        // store, including the session cookies set at login.
        httpClient.setCookieStore(cookies);
    }

    public void setRumba(boolean rumba) {
        this.rumba = rumba;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public LoginResult login(String user, String md5Password, String appVersion) {
        // The password is sent exactly as passed in. startSession parses the reply as the UserInfo
        // that feeds the session-info request.
        return startSession(url("login", null, "username", user, "password", md5Password, "appversion", appVersion), null);
    }

    public LoginResult login(String globalUser, String siteId, String appVersion, UserInfo userInfo) {
        // Logs in by global user and site id. As with the username login, the login reply, not the
        // caller, supplies the user info.
        return startSession(url("login", null, "globaluser", globalUser, "siteid", siteId, "appversion", appVersion), null);
    }

    /**
     * The single sign-on has already given the user's info, so no login request is made.
     */
    public LoginResult login(String appVersion, UserInfo userInfo) {
        return startSession(null, userInfo);
    }

    /**
     * A network failure is returned as the exception, so the caller may fall back to the offline
     * login; an error reply is returned as the error.
     */
    private LoginResult startSession(PearsonUrl loginUrl, UserInfo userInfo) {
        try {
            // With no login URL the caller's userInfo is used as given. A null userInfo then fails
            // on the next line and ends in the generic catch.
            if (loginUrl != null)
                userInfo = parse(UserInfo.class, loginUrl);
            // The session field still holds the earlier session, or null, at this point, so url()
            // adds that session's arguments. The user id and auth key come from the login info.
            UserSessionInfo info = parse(UserSessionInfo.class, url("getusersessioninfo", null,
                    "userid", userInfo.getUserId(), "authkey", userInfo.getAuthKey()));
            // The id and names come from the session info; the email and SMS user id come from the
            // login info.
            User user = new User();
            user.setId(info.getUserId());
            user.setFirstName(info.getFirstName());
            user.setLastName(info.getLastName());
            user.setEmail(userInfo.getEmail());
            user.setSMSUserId(userInfo.getSMSUserId());
            // The session is replaced only when both requests succeed; any failure leaves the
            // earlier session in place.
            session = new LiveSession(user, userInfo.getAuthKey(), info);
            return new LoginResult(true, null, null, this);
        } catch (IOException e) {
            // IOException covers network failures and, through parse, replies with a non-2xx
            // status. The exception is kept in the result so the caller can tell these apart from
            // other failures.
            return new LoginResult(false, e.getMessage(), e, null);
        } catch (Exception e) {
            // Any other failure, such as an unparsable reply or a missing user info, gives a
            // failed result with only the message.
            return new LoginResult(false, e.getMessage(), null, null);
        }
    }

    public ApplicationConfiguration getConfiguration() {
        // Only a successful fetch is cached. A null result is fetched again on the next call.
        if (configuration == null)
            configuration = read(ApplicationConfiguration.class, url("getappconfig", null));
        return configuration;
    }

    @Override
    public Session getCurrentSession() {
        return session;
    }

    @Override
    public LogoutResult logout() {
        // Logout is checked only by its status, with no parsing. Closing the contents gives the
        // pooled connection back.
        StreamRequestResult reply = webQuery(url("logout", null).getRequest());
        close(reply.contents);
        LogoutResult result = new LogoutResult();
        result.success = reply.success;
        if (!reply.success)
            result.error = reply.exception != null ? reply.exception.toString() : reply.response.getStatusLine().toString();
        return result;
    }

    /**
     * Asked of the main server, which knows the book server's session for the book.
     */
    @Override
    public UserBook.UserBookList getBookInfo(UserBook userbook) {
        DataStoreBook book = userbook.getBook();
        // No user book is passed to url(), so the request goes to the main server even when the
        // book has a book server.
        return read(UserBook.UserBookList.class, url("getbookinfo", null, "userbookid", userbook.getUserBookId(),
                "bookid", book.getBookId(), "bookeditionid", book.getBookEditionId()));
    }

    @Override
    public UserBook.UserBookList fetchBookshelf() {
        return read(UserBook.UserBookList.class, url("getbookshelf", null));
    }

    @Override
    public Chapter.ChapterList fetchChapters(UserBook userbook) {
        return read(Chapter.ChapterList.class, url("getchapters", userbook,
                "bookid", userbook.getBook().getBookId(), "bookeditionid", userbook.getBook().getBookEditionId()));
    }

    @Override
    public <T extends XmlDerivedObject> T fetchWhatever(Class<T> type, String suffix, UserBook userbook, Map<String, String> extraArguments) {
        // Extra arguments go in after the session arguments and the user book id. Unlike add(),
        // entries whose value is null are still passed to addArgument.
        PearsonUrl url = url(suffix, userbook);
        if (extraArguments != null) {
            for (Map.Entry<String, String> argument : extraArguments.entrySet())
                url.addArgument(argument.getKey(), argument.getValue());
        }
        return read(type, url);
    }

    @Override
    public List<Highlight> fetchHighlights(ActiveBook bookpage, int pageOrder) {
        // The course id is -1 when the book has no active course.
        Highlight.HighlightList list = read(Highlight.HighlightList.class, url("gethighlights", bookpage.getUserBook(),
                "pageorder", pageOrder, "courseid", courseId(bookpage)));
        // A failed request gives null rather than an empty list.
        return list == null ? null : list.highlights;
    }

    @Override
    public Highlight saveHighlight(UserBook userbook, Highlight highlight) {
        // The highlight's own fields come first, then addAnnotation appends its position and
        // sharing fields. Any null value among them is left out of the request.
        PearsonUrl url = url("savehighlight", userbook, "highlightid", highlight.getHighlightId(),
                "colorcode", highlight.getColorCode(), "colorname", highlight.getColorName(),
                "width", highlight.getWidth(), "height", highlight.getHeight());
        return read(Highlight.class, addAnnotation(url, highlight));
    }

    @Override
    public boolean deleteHighlight(UserBook userbook, Highlight highlight) {
        // Any reply that parses as a Highlight counts as a successful delete; the parsed object
        // itself is discarded.
        return read(Highlight.class, url("deletehighlight", userbook, "highlightid", highlight.getHighlightId())) != null;
    }

    @Override
    public Basket.BasketCollection fetchTopLevelBasketCollection(UserBook userbook, int courseId) {
        return read(Basket.BasketCollection.class, url("getbaskets", userbook, "courseid", courseId));
    }

    @Override
    public Basket.BasketCollection fetchBasketContents(ActiveBook bookpage, long basketId, String language) {
        return read(Basket.BasketCollection.class, url("getbasketcontents", bookpage.getUserBook(),
                "basketid", basketId, "language", language));
    }

    @Override
    public DataStoreBook fetchLaunchBook(UserBook userbook) {
        return read(DataStoreBook.class, url("launchbook", userbook,
                "bookid", userbook.getBook().getBookId(), "bookeditionid", userbook.getBook().getBookEditionId()));
    }

    @Override
    public List<Region> fetchLinks(ActiveBook bookpage, long pageOrder) {
        // A single page order; fetchLinksForChapter sends several in one string.
        return regions(url("getlinks", bookpage.getUserBook(), "pageorder", pageOrder));
    }

    @Override
    public List<Region> fetchLinksForChapter(ActiveBook bookpage, String pageOrders) {
        return regions(url("getlinksforchapter", bookpage.getUserBook(), "pageorders", pageOrders));
    }

    private List<Region> regions(PearsonUrl url) {
        Region.RegionList list = read(Region.RegionList.class, url);
        return list == null ? null : list.regions;
    }

    @Override
    public FlowContainer getTextToSpeechData(ActiveBook bookpage, String pageNumber) {
        // The text-to-speech reply is parsed as a Page and wrapped in a FlowContainer. A failed
        // request gives null, not an empty container.
        Page page = read(Page.class, url("gettexttospeech", bookpage.getUserBook(), "pagenumber", pageNumber));
        return page == null ? null : new FlowContainer(page);
    }

    @Override
    public List<Bookmark> fetchBookmarks(ActiveBook book) {
        DataStoreBook dataStoreBook = book.getUserBook().getBook();
        Bookmark.BookmarkList list = read(Bookmark.BookmarkList.class, url("getbookmarks", book.getUserBook(),
                "bookid", dataStoreBook.getBookId(), "bookeditionid", dataStoreBook.getBookEditionId(),
                "courseid", courseId(book)));
        return list == null ? null : list.getBookmarks();
    }

    @Override
    public boolean setBookmark(boolean bookmark, ActiveBook bookpage, Page page) {
        // The flag only chooses the command name; setting and removing a bookmark send the same
        // page and course arguments.
        return read(Bookmark.class, url(bookmark ? "setbookmark" : "removebookmark", bookpage.getUserBook(),
                "pageid", page.getPageId(), "pageorder", page.getAbsolutePageNumber(),
                "pagenumber", page.getPrintedPageNumber(), "courseid", courseId(bookpage))) != null;
    }

    @Override
    public Page fetchPage(ActiveBook bookpage, int pageOrder) {
        return read(Page.class, url("getpage", bookpage.getUserBook(), "pageorder", pageOrder));
    }

    @Override
    public Page fetchPage(ActiveBook bookpage, String pageNumber) {
        return read(Page.class, url("getpage", bookpage.getUserBook(), "pagenumber", pageNumber));
    }

    @Override
    public BookIconList fetchBookIconList(ActiveBook bookpage) {
        return read(BookIconList.class, url("getbookicons", bookpage.getUserBook(),
                "bookid", bookpage.getUserBook().getBook().getBookId()));
    }

    @Override
    public Language.LanguageList fetchGlossaryLanguage(UserBook userbook, String language) {
        return read(Language.LanguageList.class, url("getglossarylanguages", userbook,
                "bookid", userbook.getBook().getBookId(), "language", language));
    }

    @Override
    public Highlight.HighlightList getHighlightsByChapterId(UserBook userbook, int chapterId, int courseId) {
        return read(Highlight.HighlightList.class, url("gethighlights", userbook, "chapterid", chapterId, "courseid", courseId));
    }

    @Override
    public GlossaryTerm fetchGlossaryTerm(ActiveBook bookpage, String glossaryEntryId, String language) {
        return read(GlossaryTerm.class, url("getglossaryterm", bookpage.getUserBook(),
                "glossaryentryid", glossaryEntryId, "lang", language));
    }

    @Override
    public Note.NoteList searchNotesByChapterId(UserBook userbook, int chapterId, int courseId) {
        return read(Note.NoteList.class, url("getnotes", userbook, "chapterid", chapterId, "courseid", courseId));
    }

    @Override
    public Note.NoteList searchNotes(HashMap<String, String> params, ActiveBook book) {
        // withCourse copies the caller's map, so the map passed in is not changed.
        return fetchWhatever(Note.NoteList.class, "searchnotes", book.getUserBook(), withCourse(params, book));
    }

    @Override
    public Course.CourseList saveCourse(Course course, ActiveBook book) {
        // Both flags are sent as "Y" or "N", never as true or false.
        return read(Course.CourseList.class, url("savecourse", book.getUserBook(), "courseid", course.getCourseId(),
                "coursename", course.getCourseName(), "sectionname", course.getSectionName(),
                "isavailable", course.isAvailable() ? "Y" : "N", "passwordneeded", course.isPasswordNeeded() ? "Y" : "N",
                "password", course.getPassword()));
    }

    @Override
    public Note saveNote(UserBook userbook, Note note) {
        PearsonUrl url = url("savenote", userbook, "noteid", note.getNoteId(), "notetype", note.getNoteType(),
                "sharewithstudents", note.getShareWithStudents(), "desc", note.getDesc(),
                "markedupdescription", note.getMarkedUpDescription());
        return read(Note.class, addAnnotation(url, note));
    }

    @Override
    public boolean deleteNote(UserBook userbook, Note note) {
        return read(Note.class, url("deletenote", userbook, "noteid", note.getNoteId())) != null;
    }

    @Override
    public SearchTextResult.SearchTextResultList fetchSearchTextResults(ActiveBook book, String query) {
        return read(SearchTextResult.SearchTextResultList.class, url("searchtext", book.getUserBook(), "searchtext", query));
    }

    @Override
    public BookFeatures getBookFeatures(UserBook userbook) {
        return read(BookFeatures.class, url("getbookfeatures", userbook,
                "bookid", userbook.getBook().getBookId(), "bookeditionid", userbook.getBook().getBookEditionId()));
    }

    @Override
    public Course getCourse(UserBook userbook, int courseId) {
        return read(Course.class, url("getcourse", userbook, "courseid", courseId));
    }

    @Override
    public CourseRoster.CourseRosterList getCourseRoster(ActiveBook bookpage, Course course) {
        return read(CourseRoster.CourseRosterList.class, url("getebookcourseroster", bookpage.getUserBook(),
                "courseid", course.getCourseId()));
    }

    @Override
    public BookSettings getBookSettings(UserBook userbook) {
        return read(BookSettings.class, url("getbooksettings", userbook));
    }

    @Override
    public Boolean saveBookSettings(UserBook userbook, String defaultHighlightColor) {
        // The result is never null: true when the reply parsed, false otherwise.
        return read(BookSettings.class, url("savebooksettings", userbook, "defaulthighlightcolor", defaultHighlightColor)) != null;
    }

    @Override
    public Page.PageList hasAudioOnPage(UserBook userbook, Page page) {
        return read(Page.PageList.class, url("hasaudioonpage", userbook,
                "pageid", page.getPageId(), "pagenumber", page.getPrintedPageNumber()));
    }

    @Override
    public JoinCourseResponse joinCourse(ActiveBook bookpage, Course course) {
        return read(JoinCourseResponse.class, url("joincourse", bookpage.getUserBook(),
                "courseid", course.getCourseId(), "password", course.getPassword()));
    }

    @Override
    public Course.CourseList searchPublicCourses(UserBook userbook, int searchType, String searchTerm) {
        return read(Course.CourseList.class, url("searchpubliccourses", userbook,
                "searchtype", searchType, "searchterm", searchTerm));
    }

    /**
     * Returns how many students were removed: all of them when the server accepts, else 0.
     */
    @Override
    public Integer removeStudentsFromRoster(ActiveBook bookpage, Course course, ArrayList<CourseRoster> studentList) {
        List<String> userIds = new ArrayList<String>();
        // The ids are joined with commas, so students 5 and 9 are sent as "5,9".
        for (CourseRoster student : studentList)
            userIds.add(Integer.toString(student.getUserId()));
        CourseRoster.CourseRosterList reply = read(CourseRoster.CourseRosterList.class, url("removestudentsfromroster",
                bookpage.getUserBook(), "courseid", course.getCourseId(), "userids", TextUtils.join(",", userIds)));
        // The count is the size of the list sent, not a number read from the reply. For example, 3
        // students with an accepted reply give 3; an empty list gives 0 either way.
        return reply == null ? 0 : studentList.size();
    }

    @Override
    public Note.NoteList fetchNotesReport(ActiveBook bookpage) {
        return read(Note.NoteList.class, url("getnotesreport", bookpage.getUserBook(), "courseid", courseId(bookpage)));
    }

    @Override
    public Note.NoteList fetchNotes(ActiveBook bookpage, int pageOrder) {
        return read(Note.NoteList.class, url("getnotes", bookpage.getUserBook(),
                "pageorder", pageOrder, "courseid", courseId(bookpage)));
    }

    @Override
    public AudioTextSetting.AudioTextSettingsList getAudioTextSettings(ActiveBook bookpage) {
        return read(AudioTextSetting.AudioTextSettingsList.class, url("getaudiotextsettings", bookpage.getUserBook(),
                "bookid", bookpage.getUserBook().getBook().getBookId()));
    }

    @Override
    public Course.CourseList fetchMyCourses(UserBook userbook) {
        return read(Course.CourseList.class, url("getmycourses", userbook, "bookid", userbook.getBook().getBookId()));
    }

    @Override
    public Page.PageList fetchPages(ActiveBook bookpage, String pageOrders) {
        DataStoreBook book = bookpage.getUserBook().getBook();
        return read(Page.PageList.class, url("getpages", bookpage.getUserBook(), "bookid", book.getBookId(),
                "bookeditionid", book.getBookEditionId(), "pageorders", pageOrders));
    }

    @Override
    public StreamRequestResult fetchPdfForPage(ActiveBook bookpage, Page page) {
        // On success the result holds an open stream that the caller must close, or its pooled
        // connection stays taken.
        return get(assetUrl(bookpage.getUserBook(), page.getPdfPath()));
    }

    @Override
    public StreamRequestResult fetchCoverArt(ActiveBook bookpage) {
        UserBook userbook = bookpage.getUserBook();
        return get(assetUrl(userbook, userbook.getBook().getCoverArtRelativeURL()));
    }

    @Override
    public BasicCookieStore getCookies() {
        return cookies;
    }

    /**
     * The book server's session is opened once per server; its cookie then goes with every
     * request to that server.
     */
    @Override
    public void loadLocalSessionId(UserBook userbook) {
        // A book server whose local user id is already known is skipped, so calling this again
        // after a success sends no request.
        if (userbook != null && session != null && session.getLocalUserId(userbook.getBookServerUrl()) == null)
            loadLocalSessionIdAndReturnUserBook(userbook);
    }

    /**
     * Gets the book's local session id from the main server, opens that session on the book
     * server and returns the main server's user book, or null when the book has no book server
     * or a step fails.
     */
    @Override
    public UserBook loadLocalSessionIdAndReturnUserBook(UserBook userbook) {
        String server = userbook.getBookServerUrl();
        // With no session there are no arguments to send. An empty server URL means the book lives
        // on the main server, so there is no local session to open.
        if (session == null || TextUtils.isEmpty(server))
            return null;
        // Sent to the main server, because url() gets no user book inside getBookInfo.
        UserBook.UserBookList info = getBookInfo(userbook);
        if (info == null || info.getUserBooks() == null || info.getUserBooks().isEmpty())
            return null;
        // Only the first user book of the reply is used.
        UserBook serverBook = info.getUserBooks().get(0);
        // Sent to the book server with the local session id. Its response cookies go into the
        // shared store for later requests to that server.
        UserInfo localUser = read(UserInfo.class, url("getlocalsession", userbook, "localsessionid", serverBook.getLocalSessionId()));
        if (localUser == null)
            return null;
        // The session id is recorded by book id and the user by server URL; loadLocalSessionId
        // checks the server key to skip servers already opened.
        session.addLocalSessionId(userbook.getBook().getBookId(), serverBook.getLocalSessionId());
        session.addLocalUserId(server, localUser);
        return serverBook;
    }

    @Override
    public InputStream fetchFileAtUrl(String url) {
        // Gives null when the request failed or the status was not 2xx. A non-null stream must be
        // closed by the caller.
        return get(url).contents;
    }

    @Override
    public void keepAlive() {
        // The outcome is ignored; closing the contents only gives the connection back.
        close(webQuery(url("keepalive", null).getRequest()).contents);
    }

    @Override
    public StreamRequestResult webQuery(HttpUriRequest request) {
        // A null context makes the client use its own default context, which holds the shared
        // cookie store.
        return execute(request, null);
    }

    /**
     * Sent without the session cookies and without following redirects.
     */
    @Override
    public StreamRequestResult isolatedWebQuery(HttpUriRequest request) {
        // With redirects off, a 3xx reply comes back as the result itself and, not being 2xx,
        // counts as a failure.
        HttpClientParams.setRedirecting(request.getParams(), false);
        HttpContext context = new BasicHttpContext();
        // A fresh store per call means the session cookies are neither sent nor changed by this
        // request.
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        return execute(request, context);
    }

    /**
     * Only a 2xx reply hands on its contents, which the caller must read or close.
     */
    private StreamRequestResult execute(HttpUriRequest request, HttpContext context) {
        StreamRequestResult result = new StreamRequestResult();
        result.request = request;
        try {
            result.response = httpClient.execute(request, context);
            int status = result.response.getStatusLine().getStatusCode();
            // For example, 200 and 204 succeed, while 302 or 404 fail.
            result.success = status >= 200 && status < 300;
            HttpEntity entity = result.response.getEntity();
            if (entity != null) {
                if (result.success)
                    result.contents = entity.getContent();
                else
                    entity.consumeContent();
            }
        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + request.getURI().getPath(), e);
            result.exception = e;
        }
        return result;
    }

    /**
     * new HttpGet throws IllegalArgumentException for a malformed URL. That failure is returned
     * like a network failure: with an exception, no contents, and success false.
     */
    private StreamRequestResult get(String url) {
        try {
            return webQuery(new HttpGet(url));
        } catch (IllegalArgumentException e) {
            StreamRequestResult result = new StreamRequestResult();
            result.exception = e;
            return result;
        }
    }

    /**
     * A command on the user book's server (the main server when there is none or no user book),
     * with the session arguments, the user book id and the given name and value pairs.
     */
    private PearsonUrl url(String command, UserBook userbook, Object... arguments) {
        PearsonUrl url = PearsonUrl.newUrl(command, userbook == null ? null : userbook.getBookServerUrl());
        // Before any login the session is null, and the command goes out without session
        // arguments.
        url.addSessionArguments(session);
        // Only book commands carry the user book id. Commands built with a null user book, such as
        // logout and getbookshelf, go without it.
        if (userbook != null)
            url.addUserBookId(userbook);
        return add(url, arguments);
    }

    /**
     * A null value leaves its argument out.
     */
    private static PearsonUrl add(PearsonUrl url, Object... arguments) {
        // Arguments come in name and value pairs, so ("pageorder", 3, "courseid", -1) adds
        // pageorder "3" and courseid "-1". Names must be Strings and the count must be even, or
        // this loop throws.
        for (int i = 0; i < arguments.length; i += 2) {
            if (arguments[i + 1] != null)
                url.addArgument((String) arguments[i], arguments[i + 1].toString());
        }
        return url;
    }

    private static PearsonUrl addAnnotation(PearsonUrl url, Annotation annotation) {
        // Shared by saveHighlight and saveNote, so both send the same position, page and sharing
        // fields.
        return add(url, "bookid", annotation.getBookId(), "bookeditionid", annotation.getBookEditionId(),
                "pageid", annotation.getPageId(), "pagenumber", annotation.getPageNumber(),
                "pageorder", annotation.getPageOrder(), "x", annotation.getX(), "y", annotation.getY(),
                "sharewithcourses", annotation.getShareAcrossCourses(), "roletypeid", annotation.getRoleTypeId(),
                "courseid", annotation.getCourseId(), "courseuserid", annotation.getCourseUserId());
    }

    private static Map<String, String> withCourse(HashMap<String, String> params, ActiveBook book) {
        // The copy keeps the caller's map unchanged. The put replaces any courseid the caller gave
        // with the active course's id.
        Map<String, String> arguments = new HashMap<String, String>(params);
        arguments.put("courseid", Integer.toString(courseId(book)));
        return arguments;
    }

    private static int courseId(ActiveBook book) {
        Course course = book.getActiveCourse();
        // -1 stands for no active course in every command that sends a course id.
        return course != null ? course.getCourseId() : -1;
    }

    /**
     * Asset paths are relative to the book's ebookassets folder unless they are full URLs.
     */
    private static String assetUrl(UserBook userbook, String path) {
        // Any path starting with "http", including https, is used as is; other paths are appended
        // directly to the user book's assets URL.
        return path != null && path.startsWith("http") ? path : userbook.getEbookAssetsUrl() + path;
    }

    private <T extends XmlDerivedObject> T read(Class<T> type, PearsonUrl url) {
        try {
            // Every failure, from the network, the status or the parser, is logged and becomes
            // null, which is why callers test for null.
            return parse(type, url);
        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + url, e);
            return null;
        }
    }

    private <T extends XmlDerivedObject> T parse(Class<T> type, PearsonUrl url) throws Exception {
        StreamRequestResult reply = webQuery(url.getRequest());
        // The transport exception from execute is rethrown as is, so startSession can tell an
        // IOException apart from other failures.
        if (reply.exception != null)
            throw reply.exception;
        // A non-2xx status becomes an IOException carrying the status line; there is no body to
        // parse, since execute has already consumed it.
        if (!reply.success)
            throw new IOException("HTTP " + reply.response.getStatusLine());
        try {
            // The reply is always decoded as UTF-8, whatever charset the response declares.
            return XmlDerivedObject.readFromXml(type, new InputStreamReader(reply.contents, "UTF-8"));
        } finally {
            // Closing in finally frees the connection even when parsing throws.
            close(reply.contents);
        }
    }

    private static void close(InputStream stream) {
        try {
            // The stream is null when a request failed or had no body, so the same close serves
            // every case.
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close a reply", e);
        }
    }
}
