package com.melvivik.android.etext.datastore;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.google.inject.Singleton;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.AssetDownloadCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DataStore {

  private PearsonApplication application;
  private static String[] smsMediaServerURLs = { "host-a.example", 
                                                 "host-b.example", 
                                                 "host-c.example", 
                                                 "host-d.example"}; 
  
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
        PearsonWebClient client = new PearsonWebClient();
        client.setRumba(application.isRumba());
        client.setProduction(application.isProduction());

        Log.d("Pearson DataStore", "Started login");
        
        if (application.isRumba() && application.isPowerSchoolMode() == true && application.isPowerRumba()) {
          return client.login(appVersion, userInfo);
        } else {
          // Clear a stored PowerSchool app type
          SharedPreferences powerSchoolSharedPreferences= application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
          String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
          if (appType != null && appType.equalsIgnoreCase("PowerSchool")){
            SharedPreferences.Editor powerSchoolEditor = powerSchoolSharedPreferences.edit();
            powerSchoolEditor.remove("APPTYPE");
            powerSchoolEditor.commit();
          }
          if (application.isEcollege()) {
            PearsonWebService.LoginResult loginResult =  client.login(username, password, appVersion, userInfo);
            return loginResult;
          } else {
            PearsonWebService.LoginResult loginResult =  client.login(username, password, appVersion);
            return loginResult;
          }
        }
    }

    @Override
    protected void onSuccess(PearsonWebService.LoginResult result) throws Exception {
        Log.d("Pearson DataStore", "Finished login");
    	if (result.success) { 
          if (result.client == null) {
            loginOffline(username, password, callback);
          } else {
        	  application.setWebService(result.client);
            
        	  BasicCookieStore cookieStore = application.getWebService().getCookies();
            
        	  if (cookieStore != null) {
                Iterator<Cookie> cookieIter = cookieStore.getCookies().iterator();
                Cookie ssoCookie = null;

                while (cookieIter.hasNext()) {
                  Cookie cookie = cookieIter.next();
                  String cookieDomain = cookie.getDomain();

                  if (cookie.getName() != null && cookie.getName().trim().equalsIgnoreCase("ssosession") &&
                    cookieDomain != null && cookieDomain.trim().equalsIgnoreCase("host-e.example")) {
                      ssoCookie = cookie;
                      break;
                  } 
                }

                // Copy the SSO session cookie to each media server domain
                if (ssoCookie != null) {
                   String ssoCookieName = ssoCookie.getName().trim();
                   String ssoCookieValue = ssoCookie.getValue().trim();

                   for (int ii = 0; ii < smsMediaServerURLs.length; ii++) {
                      BasicClientCookie bc = new BasicClientCookie(ssoCookieName, ssoCookieValue);
                      bc.setDomain(smsMediaServerURLs[ii]);
                      cookieStore.addCookie(bc);
                   }
                }
              }
            
              //adding PowerSchool cookies
              BasicCookieStore eCollegeCookieStore = application.getPowerSchoolCookieStore(); 
              if(eCollegeCookieStore != null && cookieStore != null){
                for(Cookie cookie : eCollegeCookieStore.getCookies()){ 
                  cookieStore.addCookie(cookie);
                }
              }  
              if((application.isRumba() && application.isPowerSchoolMode() == true) || application.isPowerRumba() == true) {
                SharedPreferences loginDataAvailable = application.getSharedPreferences("PREVIOUSLOGINDATA", 0);
                SharedPreferences.Editor loginDataEditor = loginDataAvailable.edit();
                int  isLoginDataAvailable = loginDataAvailable.getInt("ISLOGINDATAAVAILABLE", 0);
                if (isLoginDataAvailable == 1) {
                  SharedPreferences powerSchoolSharedPreferences= application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
                  String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
                  if(appType.equalsIgnoreCase("") && appType.equalsIgnoreCase("PowerSchool") == false){
                    SharedPreferences.Editor powerSchoolEditor = powerSchoolSharedPreferences.edit();
                    powerSchoolEditor.remove("APPTYPE");
                    powerSchoolEditor.commit();
                  }
                  clearCredentials();
                } else {
                  loginDataEditor.putInt("ISLOGINDATAAVAILABLE", 1);
                  loginDataEditor.commit();
                }
              }  
              if (application.isRumba() && application.isPowerSchoolMode() == true && application.isPowerRumba()) {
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


  private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {

    private ChapterFetchCallback callback;

    public FetchBookChaptersProcess(ChapterFetchCallback callback) {
      this.callback = callback;
    }

    @Override
    public Chapter.ChapterList call() throws Exception {
      ActiveBook activeBook = application.getCurrentBook();
      Chapter.ChapterList chapters = getChapterList(application.getCurrentBook().getUserBook());

      activeBook.setChapters(chapters);

      if (chapters == null) {
        Log.e("Pearson DataStore", "Unable to fetch book chapters");
      }

      return chapters;
    }

    @Override
    protected void onSuccess(Chapter.ChapterList chapters) throws Exception {
      callback.chaptersFetched(chapters);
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
    protected GlossaryTerm doInBackground(Void... params) {
      GlossaryTerm glossaryTerm = application.getWebService().fetchGlossaryTerm(application.getCurrentBook(), this.glossaryEntryId, this.language);
      if (glossaryTerm == null) {
        Log.e("Pearson DataStore", "Failed to fetch glossary Term");
      }
      return glossaryTerm;
    }

    @Override
    protected void onPostExecute(GlossaryTerm term) {
      callback.glossaryTermFetchCompleted(term);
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

  public enum OfflineStatus {
    NotDownloaded,
    PartiallyDownloaded,
    FullyDownloaded
  }

  public interface ProgressListener {
    public boolean onProgress(int progress);
  }

  public interface RunningTaskChecker {
    public boolean IsTaskCancelled();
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

}
