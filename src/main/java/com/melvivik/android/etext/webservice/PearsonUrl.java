/*
 * Builds HTTP requests for backend commands from URL settings held in static fields, so every
 * instance created after a setter call sees the new value. newUrl picks a base URL for the
 * command, and addArgument calls append query parameters to two builders at once: the request URL
 * and a parallel URL used only as hsid input. getRequest then adds the hsid and returns a GET, or
 * a POST whose body is the encoded query.
 */
package com.melvivik.android.etext.webservice;

import android.net.Uri;

import com.melvivik.android.etext.Encrypter;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Builds requests for the Pearson backend commands.
 * First instantiate PearsonUrl via PearsonUrl.newUrl, add the arguments, then use the result of
 * calling PearsonUrl.getRequest()
 * 
 * Instances are created through factoryClass
 */
public class PearsonUrl {
	
	private static String LOGIN_URL;
	private static String LOGOUT_URL;
	private static String PROXY_LOGIN_URL;
	private static String PROXY_LOGOUT_URL;
	private static String BASE_URL;
	private static String PROXY_BASE_URL;
	private static boolean useProxy = false;
	private static int ROLE_ID = 0;
	
	private static Class<? extends PearsonUrl> factoryClass = null;
	private Encrypter encrypter;
	private Uri.Builder uriBuilder = new Uri.Builder();
	private boolean useHttpGet = true;
	private String base;
	private String bookServerUrl = null;
	 /**
	  * Same path and query as uriBuilder, except that its base can differ when the book server URL
	  * is in the CanadianProxy mapping; its text is the hsid input.
	  */
	 private Uri.Builder hsidUriBuilder; 
	
	private static String encryptionAlgorithm;
	
	static {
		factoryClass = PearsonUrl.class;
		setEncryption("MD5");
	}
	
	public static void setEncryption(String encryption) {
		encryptionAlgorithm = encryption;
	}
	
	public static final PearsonUrl newUrl(String command) {
		return newUrl(command, null);
	}
	
	/**
	 * Any exception from looking up or calling the (String, String) constructor of factoryClass
	 * falls back to constructing a PearsonUrl directly, so a result is always returned.
	 */
	public static final PearsonUrl newUrl(String command, String bookServerUrl) {
		PearsonUrl result;
		try{
			Constructor<? extends PearsonUrl> constructor = factoryClass.getConstructor(String.class, String.class);
			result = constructor.newInstance(command, bookServerUrl);
		}catch (Exception e) {
			result = new PearsonUrl(command, bookServerUrl);
		}
		return result;
	}
	
	private PearsonUrl(String command, String bookServerUrl) {
		this.bookServerUrl = bookServerUrl;	
		setCommand(command);
		
		// If the Encrypter rejects encryptionAlgorithm, the error is logged and a no-argument
		// Encrypter is used instead.
		try {
			encrypter = new Encrypter(encryptionAlgorithm);
		} catch (Exception e) {
			Log.e("PearsonUrl", "Could not create an encrypter with algorithm " + encryptionAlgorithm, e);
			encrypter = new Encrypter();
		}
	}
	
	/**
	 * Set the backend web service command to query.  resets all previous parameters
	 */
	private void setCommand(String command) {
		String hsidUrl;
		
		// Login and logout use their configured URLs unchanged. Other commands become base plus
		// ebook/ipad/ plus the command: getbookshelf gives BASE_URL + "ebook/ipad/getbookshelf",
		// or S + "/ebook/ipad/getbookshelf" with a book server S.
		if(command.equals("login")) {
			base = getBaseLoginUrl();
			hsidUrl = LOGIN_URL;
		} else if(command.equals("logout")) {
			base = getBaseLogoutUrl();
			hsidUrl = LOGOUT_URL;
		} else {
			base = getBaseCommandUrl(command);
			hsidUrl = getBaseCommandUrl();
			// For a book server URL listed in the CanadianProxy mapping, the hsid URL uses the
			// reverse-mapped URL, so the hsid and request URLs then differ.
			if (CanadianProxy.MappedUrls().contains(bookServerUrl))
				hsidUrl = CanadianProxy.ReverseUrlMapping.get(bookServerUrl) + "/ebook/ipad/"; 
		}
		
		if(command.equals("login") || command.equals("getusersessioninfo"))
			useHttpGet = true;
		
		if(!command.equals("login") && !command.equals("logout")) {
			base += command;
			hsidUrl += command;
		}

		uriBuilder = Uri.parse(base).buildUpon();
		hsidUriBuilder = Uri.parse(hsidUrl).buildUpon();	
	}
	
	public void addArgument(String key, String value) {
		// Each argument goes into both builders, so the hsid input carries the same query as the
		// request.
		uriBuilder.appendQueryParameter(key, value);
		hsidUriBuilder.appendQueryParameter(key, value);
	}
	
	public void addArgument(String key, boolean value) {
		addArgument(key, value ? "Y" : "N");
	}
	
	public void addArgument(String key, int value) {
		addArgument(key, Integer.toString(value));
	}
	
	public void addArgument(String key, long value) {
		addArgument(key, Long.toString(value));
	}
	
	public void addSessionArguments(Session session) {
		// A null session adds nothing. With a book server URL set, userid and authkey are left
		// out, and userid is also skipped when the session has no user; userroleid is added only
		// for a nonzero static role id.
		if (session != null) {
			if (bookServerUrl == null) {
				if(session.getUser() != null)
					addArgument("userid", Integer.toString(session.getUser().getId()));
				
				addArgument("authkey", session.getId());
			}
			
			addArgument("languageid", session.getLanguageId());
			addArgument("scenario", session.getScenario());
			
			int roleId = ROLE_ID;
			if (roleId != 0)
				addArgument("userroleid", roleId);
		}
	}
	
    public void addUserBookId(UserBook userbook) {
    	// The book server's user book id is used only when a book server URL is set and that id is
    	// nonzero; for example, an id of 0 falls back to getUserBookId.
    	if ( bookServerUrl != null && userbook.getBookServerUserBookId() != 0)
    	    addArgument("userbookid", userbook.getBookServerUserBookId() );
    	else
    	    addArgument("userbookid", userbook.getUserBookId() );
    }
	 
	@Override
	public String toString() {
		return uriBuilder.toString().replace("%40", "@");
		}
	public String toString(boolean at) {
		if (at==true){
			return uriBuilder.toString().replace("%40", "@");}
		else{
			return uriBuilder.toString();
		}
	}
	
	public HttpUriRequest getRequest() {
		return getRequest(true);
	}
	
	/**
	 * Add all arguments before this call; with addHsid, each call appends another hsid parameter
	 * to both builders.
	 */
	public HttpUriRequest getRequest(boolean addHsid) {
		if(useHttpGet) {
			String hsidUrl = hsidUriBuilder.toString();
			//The hsid is computed from the url built before the hsid argument is added
			if(addHsid) {
				// The input is a fixed prefix joined to the hsid URL text, and the Encrypter's hex
				// result is sent under the key hsid.
				addArgument("hsid", encrypter.encryptToHexString("ipadsecuretext" + hsidUrl));
			}
			//The @ sign is sent unescaped, except for searchpubliccourses and savecourse requests
			String searchTermWithoutAtSign = hsidUrl == null ? null : hsidUrl;
			String url = toString(searchTermWithoutAtSign == null || (searchTermWithoutAtSign.indexOf("searchpubliccourses") == -1 && searchTermWithoutAtSign.indexOf("savecourse") == -1 ) );
			return new HttpGet(url);
		} else {
			// This branch adds no hsid; the query goes in the UTF-8 body, posted to the base URL
			// without a query string.
			Uri uri = uriBuilder.build();
			HttpPost post = new HttpPost(base);
			
			try {
				StringEntity entity = new StringEntity(uri.getEncodedQuery(), "UTF-8");
				post.setEntity(entity);
			} catch(java.nio.charset.UnsupportedCharsetException e) {
				Log.e("PearsonUrl", "Could not encode string entity", e);
			}
			
			return post;
		}
	}
	
	public String getBaseLoginUrl() {
		String result = LOGIN_URL;
		
		if (useProxy)
			result = PROXY_LOGIN_URL;
		
		return result;
	}
	
	public String getBaseLogoutUrl() {
		String result = LOGOUT_URL;
		
		if (useProxy)
			result = PROXY_LOGOUT_URL;
		
		return result;
	}
	
	private String getBaseCommandUrl(String command) {
		return (bookServerUrl == null ? getBaseUrl(command) : (bookServerUrl + "/")) + "ebook/ipad/";
	}
	
	private String getBaseCommandUrl() {
		return getBaseCommandUrl("");
	}
	
	private String getBaseUrl(String command) {
		String baseUrl = BASE_URL;
		
		// With useProxy set, only the listed commands switch to PROXY_BASE_URL; other commands,
		// and the empty command used for the hsid URL, keep BASE_URL.
		if (useProxy) {
			if(command.equals("getbookshelf")) {
				baseUrl = PROXY_BASE_URL;
			} else if(command.equals("getusersessioninfo")) {
				baseUrl = PROXY_BASE_URL;
			} else if(command.equals("getebookcourseroster") || command.equals("getmycourses") || command.equals("searchpubliccourses")) {
				baseUrl = PROXY_BASE_URL;
			} else if(command.equals("okUrl")||command.equals("errorUrl")) {
				baseUrl = PROXY_BASE_URL;
			}
		} 
		
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		BASE_URL = baseUrl;
	}
	
	public static void setLoginUrl(String loginUrl) {
		LOGIN_URL = loginUrl;
	}
	
	public static void setLogoutUrl(String logoutUrl) {
		LOGOUT_URL = logoutUrl;
	}
	
	public String getErrorUrlForLogin() {
		return getBaseCommandUrl("errorUrl") + "errorurl";
	}

	/**
	 * Returns the okUrl base plus okurl?authservice= followed by "sso", or by "rumbasso" when
	 * useSSO is true.
	 */
	public String getOkUrlForLogin(boolean useSSO) {
		String url = "sso";
		
		if(useSSO)
			url = "rumba" + "sso";
		
		return getBaseCommandUrl("okUrl") + "okurl" + "?authservice=" + url;
	}
	
	public String getOkUrlForLogout() {
		return getBaseCommandUrl("errorUrl") + "logout" + "?";
	}
	
	public static void setRoleId( int roleId ) {
		ROLE_ID = roleId;
	}
	
	public static int getRoleId() {
		return ROLE_ID;
	}
}
