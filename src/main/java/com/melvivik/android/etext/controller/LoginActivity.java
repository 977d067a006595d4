/*
 * Runs the sign-in screen along three paths: a username/password form, an automatic sign-in from a
 * view link carrying user and site parameters when the ecollege flag is set, and, in school-portal
 * mode, a web single-sign-on page shown in a WebView. In the web path, onPageFinished pulls a
 * ticket out of the final URL and hands it to redirectToOKUrl on a background thread. That thread
 * exchanges the ticket for session XML and copies WebView cookies into the application. Every path
 * ends in the data store's loginUser, whose LoginActivityLoginCallback starts HomeActivity on
 * success or shows an alert on failure. onStart may skip the screen entirely using a saved app
 * type or stored credentials.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.user.LeaveApplicationAlertDialog;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.network.ConnectionManager;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Holds the view references and flags shared by the three sign-in paths; the web fields stay null
 * until the portal image is tapped.
 */
public class LoginActivity extends Activity {
    private EditText userField;
	private EditText passwordField;
    private Intent bookshelfLaunchIntent;
    private Button loginButton;
    private Button customerSupportButton;
    /**
     * Read once from the application in onCreate; when true the form is hidden and sign-in comes
     * only from the launch link.
     */
    private boolean ecollege;
    private boolean shouldAutoLogin;
    /**
     * Set when a link-driven sign-in is sent and cleared in the callback, so onStart and
     * interstitialLaunch do not send a second one while the first is pending.
     */
    private boolean iSeCollegeLoginStarted = false;
    /**
     * Static and reassigned from preferences on each onStart; holds whatever redirectToOKUrl last
     * stored under APPTYPE.
     */
    public static String appType;
    
    /**
     * Query key searched for in each finished page URL; its presence marks the end of the web
     * sign-on.
     */
    String matchString="ticket";
	/**
	 * Becomes true after the first ticket URL is handled, so later page loads in the same activity
	 * never start another exchange.
	 */
	boolean onlyonce=false;
	 CharSequence loginTokenUrl;
     /**
      * Created only when the portal image is tapped; onBackPressed uses its non-null state to tell
      * the web screen from the form.
      */
     private WebView wbRumb;
     
     /**
      * Service URL for the login endpoint, built in onCreate in portal mode; it is both the
      * sign-on return target and the prefix stripped from the ticket URL.
      */
     String serviceUrl;
     String startUrl;
     /**
      * Written by the background thread in redirectToOKUrl and read on the UI thread by
      * dogetbookshelf, which runs only after the write.
      */
     String content="";
     
     String loginTicket;
     private boolean eCollegeMessageShowing;
     
     private ProgressBar pbbRumb;
    /**
     * Builds the form, wires the portal entry point when the application is in school-portal mode,
     * and finishes by reading any view-link launch intent.
     */
    @Override
    public void onCreate(final Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.login);
		String applicationName = getString(R.string.app_name);
		
		TextView loinWelcomeMessage = (TextView) findViewById(R.id.login_welcome_message);
		loinWelcomeMessage.setText(getString(R.string.login_welcome, applicationName));
		
        PearsonApplication app = (PearsonApplication) getApplication();
        ecollege = app.isEcollege();
        // Cleared on every creation; only the portal click and the saved-app-type path in onStart
        // set it back to true.
        app.setPowerRumba(false);
        
        final DataStore dp = app.getDataStore();
        
        // Reset here so interstitialLaunch below decides again, from the current intent, whether
        // this is a link launch.
        app.getDataStore().setInterstitialLaunch(false);
        
        // Reused by every success path; interstitialLaunch fills its book, course and page extras
        // before any sign-in finishes.
        bookshelfLaunchIntent = new Intent(this, HomeActivity.class);
        
        // xml references
        userField = (EditText) findViewById(R.id.login_usernameField);
        passwordField = (EditText) findViewById(R.id.login_passwordField);
        loginButton = (Button) findViewById(R.id.login_submitButton);
        customerSupportButton = (Button) findViewById(R.id.login_supportButton);
        
        // Portal mode adds a second entry point to the form instead of replacing it; both can
        // coexist unless the ecollege flag hides the form.
        if(app.isPowerSchoolMode()){
        	PearsonUrl pUrl =PearsonUrl.newUrl("login");
        	
        	
        	serviceUrl=pUrl.getOkUrlForLogin(true);
        	if( getResources() != null){
 		        // The gateway receives the service URL as its return target, so after sign-on the
 		        // browser comes back to a URL beginning with serviceUrl.
 		        startUrl="https://sso-gateway.example/wayf?service="+serviceUrl;
        	}
        	
		     ImageView view = (ImageView) findViewById(R.id.pearson_connect);
             if(view!=null){
		         view.setVisibility(View.VISIBLE);
		         view.setOnClickListener(new View.OnClickListener() {
		             @Override
		             public void onClick(View v) {
		            	 // Offline taps only show a message; the web layout is never loaded
		            	 // without a connection.
		            	 if(dp.isOffline()){
		            		 showPowerSchoolOfflineMessage();
		            	 }
		            	 else{
		 		        ((PearsonApplication)getApplication()).setPowerRumba(true);
		 		        // Replaces the whole form layout, so userField and the other form views
		 		        // are no longer on screen after this point.
		 		        setContentView(R.layout.web_school_login_layout);
		 		        wbRumb = (WebView) findViewById(R.id.webView_school_login);
		 		        pbbRumb = (ProgressBar) findViewById(R.id.pb_loading);
		 		        
		 		        
		 				// Every stored WebView cookie is removed before the gateway loads, so the
		 				// sign-on starts with no cookies from an earlier session.
		 				CookieSyncManager.createInstance(wbRumb.getContext());
		 				CookieSyncManager.getInstance().sync();
		 				CookieManager.getInstance().removeAllCookie();
		 				wbRumb.getSettings().setJavaScriptEnabled(true);
		 				
		 				wbRumb.getSettings().setLoadWithOverviewMode(true);
		 				wbRumb.getSettings().setUseWideViewPort(true);
		 				
		 				// Clear the WebView cache, including disk files
		 				wbRumb.clearCache(true);
		 		
		 				
		 				// Both clients must be set before loadUrl so the first redirects and
		 				// progress updates go through them.
		 				wbRumb.setWebViewClient(new RumbWebClient());
		 				wbRumb.setWebChromeClient(new RumbChromeClient());
		 				
		 				pbbRumb.setVisibility(View.VISIBLE);
		 				
		 				wbRumb.loadUrl(startUrl);
		 				
		 				CookieManager.getInstance().setAcceptCookie(true);
		            	 }
		             }
		         });
             }
        }
        // In link mode all manual-entry views are hidden; sign-in can only come from
        // interstitialLaunch or the auto-login in onStart.
        if (ecollege) {
            findViewById(R.id.login_signinLabel).setVisibility(View.GONE);
            findViewById(R.id.login_usernameLabel).setVisibility(View.GONE);
            findViewById(R.id.login_instructionsLabel).setVisibility(View.GONE);
            findViewById(R.id.login_passwordLabel).setVisibility(View.GONE);
            userField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            customerSupportButton.setVisibility(View.GONE);
        } else {
            passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int i,
                            KeyEvent event) {
                        // Only the keyboard's Go action signs in, always with hashing; offline it
                        // shows a message and returns false so the editor handles the key as
                        // usual.
                        if (i == EditorInfo.IME_ACTION_GO) {
                        	if( !dp.isOffline() ) {
                        		doLogin(true);
                        		return true;
                        	}
                        	showOfflineLoginMessage();
                        }
                        return false;
                    }
                });
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Empty fields get an info dialog here, because doLogin silently does nothing
                	// when either field is empty.
                	if(TextUtils.isEmpty(userField.getText()) || TextUtils.isEmpty(passwordField.getText())){
                		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                		alertDialog.setTitle(R.string.info).setMessage(R.string.login_empty)
                		.setPositiveButton(android.R.string.ok, null)
                		.create().show();
                	}else if( dp.isOffline() )
                		showOfflineLoginMessage();
                	else
                		doLogin(true);
                }
            });
            // Opens the support URL in an external viewer only after the user confirms leaving the
            // application.
            customerSupportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    LeaveApplicationAlertDialog dialog = new LeaveApplicationAlertDialog(LoginActivity.this);
                    dialog.setOnPositiveClick(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                    Intent intent = new Intent(Intent.ACTION_VIEW);
		                    intent.setData(Uri.parse(LoginActivity.this.getResources().getString(R.string.support_url)));
		                    startActivity(intent);
						}
					});
                    dialog.show();
                }
            });
        }
        
        // Runs on every creation; for a view-link intent it fills the launch extras and may start
        // the link-driven sign-in.
        interstitialLaunch();
        Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> interstitial done");
    }
    
    
    /**
     * Runs on the background thread started by onPageFinished: it sends the ticket to the service
     * URL, copies WebView cookies into the application, and on non-empty content saves the app
     * type and posts XML parsing to the UI thread.
     */
    void redirectToOKUrl(String serTicket){
 	   
        
       // Appends a fixed, already URL-encoded service-response parameter with serTicket inserted
       // unencoded into its middle, so the ticket must already be safe inside a query string.
       String serviceRes="&SERVICE_RESPONSE=%3C%3Fxml+version%3D%221.0%22+encoding%3D%22UTF-8%22%3F%3E++%3Csso%3AServiceResponse+xmlns%3Asso%3D%22http%3A%2F%2Fwww.melvivik.com%2Fauthn%2Fsso%22%3E++++%3Csso%3Acode%3ESUCCESS%3C%2Fsso%3Acode%3E+++%3Csso%3Amessage%3ELogin+successful%3C%2Fsso%3Amessage%3E+%3Csso%3AserviceTicket%3E"+ serTicket +"%3C%2Fsso%3AserviceTicket%3E+%3C%2Fsso%3AServiceResponse%3E+";
   	String url =serviceUrl+serviceRes;
   	
	try {
		// A blocking network call, which is why this method is only called off the UI thread; any
		// exception jumps to the failure alert below.
		content = ConnectionManager.connect(url, "GET", createHeaders(""), null).getContent();
		CookieManager cookieManager = CookieManager.getInstance();
		
		// The cookie string is semicolon-separated name=value pairs, for example "a=1; b=2", and
		// null when there are none, in which case no store is set.
		String cookie = cookieManager.getCookie(serviceUrl);
		BasicCookieStore  cookieStore = new BasicCookieStore();
		if(cookie!=null){
		    String[] cookies = cookie.split("[;]");

		    for (String cook:cookies) {
		    	Pattern pattern = Pattern.compile(".*?://(.*?)/(.*)");
		    	Matcher matcher = pattern.matcher(serviceUrl);
		    	
		    	String finalDomain = serviceUrl;
		    	
		    	if(matcher.find()){
		    		finalDomain = matcher.group(1);
		    	}
		    	
		    	// The limit of 2 keeps later equals signs in the value: "k=a=b" gives name "k" and
		    	// value "a=b", while a bare "flag" gives value "".
		    	String[] NameValue = cook.trim().split("[=]", 2);
		    	
		    	
		    	String cookieToLog = cook +";    domain="+ finalDomain ;
		    	
		    	  BasicClientCookie localBasicClientCookie = new BasicClientCookie(NameValue[0],NameValue.length > 1 ? NameValue[1] : "");
		            localBasicClientCookie.setDomain(finalDomain);
		            cookieStore.addCookie(localBasicClientCookie);
		            
		    }
		    
		    // Placed on the application so later HTTP calls can present the web session cookies.
		    PearsonApplication app= (PearsonApplication) getApplication();
		    app.setPowerSchoolCookieStore(cookieStore);
		    
		}
		
		
		// Repeats the same conversion for the login base URL and replaces the application's cookie
		// store with the result when that URL has cookies.
		PearsonUrl pUrl =PearsonUrl.newUrl("login");
		String baseLoginUrl = pUrl.getBaseLoginUrl();
		
		String cook1 = cookieManager.getCookie(baseLoginUrl);
		cookieStore = new BasicCookieStore();
		if(cook1!=null){
		    String[] cookies = cook1.split("[;]");

		    for (String cook:cookies) {
		    	Pattern pattern = Pattern.compile(".*?://(.*?)/(.*)");
		    	Matcher matcher = pattern.matcher(baseLoginUrl);
		    	
		    	String finalDomain = baseLoginUrl;
		    	
		    	if(matcher.find()){
		    		finalDomain = matcher.group(1);
		    	}
		    	
		    	String[] NameValue = cook.trim().split("[=]", 2);
		    	
		    	
		    	String cookieToLog = cook +";    domain="+ finalDomain ;
		    	
		    	  BasicClientCookie localBasicClientCookie = new BasicClientCookie(NameValue[0],NameValue.length > 1 ? NameValue[1] : "");
		            localBasicClientCookie.setDomain(finalDomain);
		            cookieStore.addCookie(localBasicClientCookie);
		            
		    }
		    
		    PearsonApplication app= (PearsonApplication) getApplication();
		    app.setPowerSchoolCookieStore(cookieStore);
		    
		}
	} catch (Exception e) {
		e.printStackTrace();
		// UI changes are posted to the main thread because this method runs on a worker thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if(pbbRumb!=null)
					pbbRumb.setVisibility(View.GONE);
				showLoginFailedAlert();
			}
		});
		return;
	}
		
		   
		// The saved APPTYPE is what onStart later reads to skip this screen; it is written only
		// when the service returned content.
		if(!TextUtils.isEmpty(content)){
			SharedPreferences settings = getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("APPTYPE", "PowerSchool");
			editor.commit();
			// Posted to the UI thread because parseOKUrlResponse touches views and shows a toast.
			runOnUiThread(dogetbookshelf);
		 }
    }
    
    /**
     * Reads the content field written just before it was posted.
     */
    Runnable dogetbookshelf=new Runnable() {             
		public void run() 
		{
				parseOKUrlResponse(content);
				
		}};   
		
		/**
		 * Builds the headers for the ticket exchange; redirectToOKUrl passes an empty token.
		 */
		protected HashMap<String, String> createHeaders(String authHash) {
			final HashMap<String, String> headers = new HashMap<String, String>();

			headers.put("Content-Type",
					"application/json");
			headers.put("authToken", authHash);
			
			return headers;
		}
		
		/**
		 * Parses the service XML into a UserInfo and signs in with empty credentials plus that
		 * object; a parse or login failure shows the failed alert.
		 */
		private void parseOKUrlResponse(String responseContent){
	    	UserInfo ui;
			try {
				pbbRumb.setVisibility(View.GONE);
				 Toast.makeText(LoginActivity.this, "Login in.. Please wait", Toast.LENGTH_SHORT).show();
				BufferedReader r = new BufferedReader(new StringReader(responseContent));
				ui = XmlDerivedObject.readFromXml(UserInfo.class, r);
				
				Log.d(LoginActivity.class.getSimpleName(), "User session information retrieved:\n" + ui.toString());
				
				PearsonApplication app  = (PearsonApplication) getApplication();
		        DataStore dp = app.getDataStore();
				
				// The results come back through LoginActivityLoginCallback like any other sign-in.
				dp.loginUser("", "", new LoginActivityLoginCallback(),ui);
			} catch (Exception e) {
				e.printStackTrace();
				showLoginFailedAlert();
			}  
	    }
    /**
     * Restores a stored launch link, then picks between skipping to the bookshelf, link sign-in
     * and stored-credential auto-login.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PearsonApplication app = (PearsonApplication) getApplication();
        
        // A link saved by interstitialLaunch is set as this activity's intent so the launch
        // parameters are read again.
        Uri launchUri = app.getDataStore().loadLaunchURI();
        if (launchUri != null) {
            Intent uriIntent = new Intent();
            uriIntent.setAction(Intent.ACTION_VIEW);
            uriIntent.setData(launchUri);
            setIntent(uriIntent);
            
            interstitialLaunch();
        }
        SharedPreferences settings = getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
        appType = settings.getString("APPTYPE","");
        // A saved portal app type means an earlier web sign-on succeeded; the case-insensitive
        // match on the stored string decides this branch.
        if(appType!=null && appType.equalsIgnoreCase("PowerSchool"))
        
        {
            app.getDataStore().setUserId(app.getUserId());
        	// Online, the bookshelf opens only when the stored auth hash is still valid, otherwise
        	// the screen stays for a new sign-in; offline it opens without checking.
        	if(!app.getDataStore().isOffline())
        	{
	        	if( app.getDataStore().isLastAuthHashValid() ){
	        		app.setPowerRumba(true);
	        		startActivity(bookshelfLaunchIntent);
		            finish();
	        	}
        	}else{
        		app.setPowerRumba(true);
        		startActivity(bookshelfLaunchIntent);
	            finish();
        	}
        }else if (app.isEcollege()) {
            shouldAutoLogin = loadCredentials(); 
            Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials done");
            // The started flag stops a second request when interstitialLaunch in onCreate already
            // sent one.
            if ( shouldAutoLogin && !iSeCollegeLoginStarted ) {
                // Posted so doLogin runs after onStart returns, on the UI thread's queue.
                loginButton.post(new Runnable() {
                    public void run() {
                    	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> postDelayed done");
                    	doLogin(false);
                    }
                });
            }
        } else {
            // Auto-login starts only when a stored username was found; the stored password is sent
            // without hashing.
            shouldAutoLogin = loadCredentials();
            Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials done");
            if (shouldAutoLogin) {
                loginButton.post(new Runnable() {
                    public void run() {
                    	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> postDelayed done");
                        doLogin(false);
                    }
                });
            }
        }
    }

    /**
     * Signs in with the text in the two fields; does nothing if either is empty.
     */
    private void doLogin(boolean hashPassword) {
    	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> doLogin start");
        if (!TextUtils.isEmpty(userField.getText())
                && !TextUtils.isEmpty(passwordField.getText())) {
        	boolean powerRumba = ((PearsonApplication)getApplication()).isRumba();
        	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials not empty done");
        	hideKeyboard();
            
            loginProccessActive(true);
          
            String password = passwordField.getText().toString();
            
            // Outside rumba mode the password is lower-cased before use, so "Secret" and "secret"
            // both send the hash of "secret".
            if(!powerRumba){
            	 password = password.toLowerCase();
            }
            
            String pwdToSend = password;
            
            // Hashing applies only when the caller asks and rumba mode is off; rumba mode always
            // sends the typed password unchanged.
            if (hashPassword && !powerRumba) {
                pwdToSend = MD5(password);
            }
            
            ((PearsonApplication) getApplication()).getDataStore().loginUser(
                    userField.getText().toString(), pwdToSend, new LoginActivityLoginCallback(),null);
        }
    }
    
    /**
     * Disables the button and shows the shared progress dialog while true; passing false restores
     * both.
     */
    public void loginProccessActive(boolean active){

        loginButton.setEnabled(!active);
        
        if( active )
        	DialogHelper.showDialog(getFragmentManager());
        else
        	DialogHelper.hideDialog(getFragmentManager());
    }

    /**
     * Handles every login result for this screen; in portal mode it posts its UI work with
     * runOnUiThread.
     */
    public class LoginActivityLoginCallback extends LoginProcessCallback {
        /**
         * success chooses between opening the bookshelf and a failure path picked by the ecollege
         * flag and the portal flags.
         */
        @Override
        public void loginProcessCompleted(final boolean success) {
        	
            PearsonApplication app = (PearsonApplication) getApplication();
            
            if( success ) {
            	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> login success");
                Log.d("LoginActivity", "Login successful, starting activity");
                Log.d("LoginActivity", "book id: "+bookshelfLaunchIntent.getLongExtra("bookid", 0));
                
                // Portal sign-ins show only the web progress bar, so no progress dialog is hidden
                // here.
                if(app.isPowerSchoolMode())
                	runOnUiThread(new Runnable(){
	                    public void run() {
                		if(pbbRumb!=null)
                		    pbbRumb.setVisibility(View.GONE);
                		
                		startActivity(bookshelfLaunchIntent);
	 		       		finish();
                	 }
                	 });
                else{
                    // Close out keyboard and leave progress spinner visible for a smooth transition. 
                	hideKeyboard();
                    iSeCollegeLoginStarted = false;
                    // The 500 ms delay keeps the spinner visible before the bookshelf opens; the
                    // dialog is hidden just before the switch.
                    loginButton.postDelayed(new Runnable() {
                    	public void run() {
                    		loginProccessActive(false);
                    		startActivity(bookshelfLaunchIntent);
               	            finish();
                    	}
                    }, 500);
                }
                 
            } 
            else if( !ecollege ) {
            	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> login failure");
            	// Failure on the web sign-on screen only hides its progress bar and shows the
            	// alert, because the form fields are not on screen there.
            	if(app.isRumba() && app.isPowerSchoolMode() && app.isPowerRumba() ){
            		
            		runOnUiThread(new Runnable(){
	                    public void run() {
	                    	
	                    	if(pbbRumb!=null)
	                    	    pbbRumb.setVisibility(View.GONE);
	                    	
	                    	 showLoginFailedAlert();
	                    }
                    });
            	}else {
                    // On a form failure, fields disabled by hideKeyboard are re-enabled and stored
                    // credentials are cleared, so auto-login will not retry them.
                    loginButton.postDelayed(new Runnable() {
                    	public void run() {
                    		loginProccessActive(false);
                    		 userField.setEnabled(true);
                             passwordField.setEnabled(true);
                             clearCredentials();
                             showLoginFailedAlert();
                    	}
                    }, 500);
            	}
            }
            else if( ecollege ) {
            	// Clearing the flag allows a later link launch to try again.
            	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> eCollege login failure");
                iSeCollegeLoginStarted = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        loginProccessActive(false);
                        clearCredentials();
                        showLoginFailedAlertForEcollegeUser();
                    }
                });
            }
        }
    }

	/**
	 * Disabling both fields before hiding the keyboard keeps a focused field from reopening it;
	 * only the form failure path re-enables them.
	 */
	private void hideKeyboard() {
		//Make text fields disabled to keep the keyboard from reappearing by accident.
		userField.setEnabled(false);
		passwordField.setEnabled(false);
					
		
		// Nothing is hidden when no view has focus.
		InputMethodManager mgr = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
		if( mgr != null && getCurrentFocus() != null )
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

    /**
     * Returns the lower-case hex MD5 of the string's default-charset bytes, 32 characters long, or
     * null if MD5 is unavailable.
     */
    public String MD5(final String md5) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] array = md.digest(md5.getBytes());
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Setting bit 0x100 forces three hex digits and the substring keeps the last two,
                // so byte 0x0A becomes "10a" then "0a", keeping a leading zero.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
        }
        return null;
    }
    /**
     * Fills the fields from stored credentials and reports whether auto-login should run.
     */
    private boolean loadCredentials() {
        boolean result = false;
        String[] c = ((PearsonApplication) getApplication()).getDataStore()
                .getUserCredentials();
        // Requires exactly two entries and a non-empty username; an empty stored password still
        // counts and fills an empty field.
        if (c.length == 2 && !TextUtils.isEmpty(c[0])) {
            userField.setText(c[0]);
            passwordField.setText(c[1]);
            result = true;
        }
        return result;
    }
    /**
     * Empties the password field, reopens the keyboard when something has focus, and deletes the
     * stored credentials.
     */
    private void clearCredentials() {
        passwordField.setText("");
        InputMethodManager mgr = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        if( mgr != null && getCurrentFocus() != null)
        	mgr.showSoftInput(passwordField, 0);
        ((PearsonApplication) getApplication()).getDataStore()
                .clearCredentials();
    }
    /**
     * For a view intent, copies link parameters into the launch intent and data store, may start
     * link sign-in, and returns true when link sign-in handled it or the link's user matches the
     * saved user.
     */
    private boolean interstitialLaunch() {
        final Intent intent = this.getIntent();
        // Any other intent action leaves launch state as set in onCreate and returns false.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
        	Log.d("LoginActivity", ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> interstitial attempt");
            final Uri data = intent.getData();
            final PearsonApplication app = (PearsonApplication) getApplication();
            app.getDataStore().saveLaunchURI(data);
            
            String globalUser = data.getQueryParameter("globaluser");
            
            // A missing or non-numeric book parameter becomes 0, for example "book=12a" gives 0.
            String bookId = data.getQueryParameter("book");
            long bookIdLong = 0;
            
            if(!TextUtils.isEmpty(bookId)){
            	try {
            		bookIdLong = Long.parseLong(bookId);
            	} catch (NumberFormatException e) {
            		bookIdLong = 0;
            	}
            }
            
            bookshelfLaunchIntent.removeExtra("bookid");
            bookshelfLaunchIntent.putExtra("bookid", bookIdLong);
            
            String courseId = data.getQueryParameter("course");
            // The course falls back to -1 in the same way when missing or not an integer.
            int courseIdInt = -1;
            
            if(!TextUtils.isEmpty(courseId)){
            	try {
            		courseIdInt = Integer.parseInt(courseId);
            	} catch (NumberFormatException e) {
            		courseIdInt = -1;
            	}
            }
            
            bookshelfLaunchIntent.removeExtra("lastaccessedcourseid");
            bookshelfLaunchIntent.putExtra("lastaccessedcourseid", courseIdInt);
            
            // Page parameters stay strings and may be null when absent.
            app.getDataStore().setInterstitialCourseId(courseIdInt);
            
            String absolutePageNumber = data.getQueryParameter("pageid");
            bookshelfLaunchIntent.removeExtra("absolutePageNumber");
            bookshelfLaunchIntent.putExtra("absolutePageNumber", absolutePageNumber);
            app.getDataStore().setInterstitialAbsolutePage(absolutePageNumber);
            
            String printedPageNumber = data.getQueryParameter("pagenum");
            bookshelfLaunchIntent.removeExtra("printedPageNumber");
            bookshelfLaunchIntent.putExtra("printedPageNumber", printedPageNumber);
            app.getDataStore().setInterstitialPrintedPage(printedPageNumber);
            
            // The SSO key is written to the log only as "***" or null, never in clear.
            String ssoKey = data.getQueryParameter("ssokey");
            String siteId = data.getQueryParameter("siteid");
            
            Log.d("LoginActivity", String.format(
                "SMS user ID = %s\n"
                + "course # = %d\n"
                + "book ID = %d\n"
                + "printedpage = %s\n"
                + "absolutepage = %s\n"
                + "ssokey = %s\n"
                + "siteid = %s", globalUser, courseIdInt, bookIdLong, printedPageNumber, absolutePageNumber,
                ssoKey != null ? "***" : null, siteId));
            
            
            app.getDataStore().setInterstitialBookId(bookIdLong);
            
            app.getDataStore().setInterstitialLaunch(true);
            
            // A book whose active course differs from the link's course gets the new course
            // recorded; any lookup failure is ignored and the launch continues.
            try{
                ActiveBook activeBook = app.getDataStore().getActiveBookByBookId(bookIdLong);
                if( activeBook != null && activeBook.getActiveCourse() != null && activeBook.getActiveCourse().getCourseId() != courseIdInt ) {
                    app.getDataStore().setNewCourseIdFromeCollege(courseIdInt);
                }
            }
            catch( Exception e ){
                ;
            }
            
            // The link path always returns true; offline it shows a single message, and online it
            // signs in with the globaluser and siteid parameters as username and password.
            if (app.isEcollege()) {
                boolean isOffline = app.getDataStore().isOffline();
                if( isOffline ) {
                    showEcollegeOfflineMessage();
                }
                // Otherwise attempt to auto login the user.
                else if (!iSeCollegeLoginStarted && globalUser != null && siteId != null) {
                	loginProccessActive(true);
                    app.getDataStore().loginUser(globalUser, siteId, new LoginActivityLoginCallback(),null);
                    iSeCollegeLoginStarted = true;
                }
                
                return true;
            }
            
            // The remaining link path compares the link's user with the saved user, ignoring case.
            String user = app.getDataStore().getSavedSMSUserId();
            
            if(!TextUtils.isEmpty(globalUser)){
                //Keep the saved credentials only when the launch is for the saved user
                if(globalUser.equalsIgnoreCase(user)) {
                    return true;
                }
                else{
                    // A link for a different user removes the stored credentials, so onStart finds
                    // none and does not auto-login.
                    app.getDataStore().clearCredentials();
                }
            }
        }
        
        return false;
    }
    
    /**
     * The flag lets only one of these dialogs show at a time; it is cleared when OK is tapped.
     */
    private void showEcollegeOfflineMessage() {
        
        if ( eCollegeMessageShowing == false ) {
        
            eCollegeMessageShowing = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    
            alertDialog.setTitle(R.string.error_generic_title);
            alertDialog.setMessage(getResources().getString(R.string.login_ecollege_offline));
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    eCollegeMessageShowing = false;
                }
            });
    
            alertDialog.create().show();
        }
        
    }

    /**
     * Shown when a form sign-in is attempted offline.
     */
    private void showOfflineLoginMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.offline);
        alertDialog.setMessage(R.string.no_internet_connection_while_login);
        alertDialog.setPositiveButton(android.R.string.ok, null);

        alertDialog.create().show();
    }
    /**
     * Shown when the portal entry is tapped offline.
     */
    private void showPowerSchoolOfflineMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.could_not_connect_title);
        alertDialog.setMessage(R.string.could_not_connect_message);
        alertDialog.setPositiveButton(android.R.string.ok, null);

        alertDialog.create().show();
    }
    /**
     * Shared failure alert for the form and web paths.
     */
    public void showLoginFailedAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.login_failed);
        alertDialog.setMessage(getResources().getString(R.string.login_failure));
        alertDialog.setPositiveButton(android.R.string.ok, null);

        alertDialog.create().show();
    }
    

    
    /**
     * Failure alert for the link path, with its own message.
     */
    public void showLoginFailedAlertForEcollegeUser() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.login_failed);
        alertDialog.setMessage(R.string.timestamp_error_message_for_eCollege_user);
        alertDialog.setPositiveButton(android.R.string.ok, null);

        alertDialog.create().show();
    }
    
    /**
     * On the web sign-on screen, back closes this activity and starts a fresh login screen with
     * the form; on the form, back just finishes.
     */
    @Override
	public void onBackPressed() {
		try {
			try {
				if (wbRumb != null) {
					super.onBackPressed();
					startActivity(new Intent(LoginActivity.this, LoginActivity.class));
				} else {
					finish();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} finally {
		}
	}
    /**
     * Shows page script alerts as native dialogs and drives the web progress bar.
     */
    private class RumbChromeClient extends WebChromeClient {
    	 /**
    	  * Confirming right away lets the page's script continue while the dialog is still
    	  * visible.
    	  */
    	 @Override
    	 public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    	 {
    	     new AlertDialog.Builder(view.getContext())
    	     .setMessage(message)
    	     .setCancelable(true)
    	     .show();
    	    result.confirm();
    	            return true;
    	 }
    	 
    	 /**
    	  * The bar reappears when a new load starts below 100 and hides at exactly 100.
    	  */
    	 @Override  
    	  public void onProgressChanged(WebView view, int newProgress) 
    	  {  
    	   super.onProgressChanged(view, newProgress);  
    	    
    	   if ((pbbRumb.getVisibility() == View.GONE) && (newProgress < 100) )
    	   {
    		   pbbRumb.setVisibility(View.VISIBLE); 
    	  }  
    	   pbbRumb.setProgress(newProgress); 
    	  if(newProgress == 100) 
    	   {  
    		   pbbRumb.setVisibility(View.GONE); 
    	   }  
    	 }  
    	}
    
    
    /**
     * Follows sign-on redirects inside the WebView and spots the ticket URL when a page finishes.
     */
    public class RumbWebClient extends WebViewClient {
		
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Pattern pattern = Pattern.compile(".*?samlTarget=(.*)");
				Matcher matcher = pattern.matcher(url);
				
				if(matcher.find()){
					url = matcher.group(1);
				}
            // Returning true after loading here keeps every navigation inside this WebView.
            view.loadUrl(url);
            
		    CookieManager.getInstance().setAcceptCookie(true);
		    
            return true;
        }
		
		/**
		 * Checks each finished URL for the ticket key and starts the exchange once.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url.contains(matchString)){
				if(!onlyonce)
				{
					onlyonce=true;
					// Stripping serviceUrl plus "&ticket=" leaves the ticket, so a finished URL of
					// serviceUrl followed by "&ticket=abc" yields "abc".
					loginTokenUrl=serviceUrl+"&"+matchString+"=";
					loginTicket=url.replace(loginTokenUrl, "");
					wbRumb.setVisibility(View.GONE);
					// The exchange does blocking network I/O, so it runs on a new thread instead
					// of the UI thread.
					Thread t = new Thread()
			        {
			            public void run()
			            {
			            	redirectToOKUrl(loginTicket);
			            	
			            }
			        };
			        t.start();
				}
			}
			// Hides the bar on every finished page, whether or not it held a ticket.
			pbbRumb.setVisibility(View.GONE);
		}
		
		/**
		 * Cancelling stops the load of a page whose certificate failed, and onBackPressed then
		 * returns to a fresh login screen.
		 */
		public void onReceivedSslError(WebView view, final SslErrorHandler handler,
			       SslError error) {
			       Log.v("TAG", " Error..."+error);
			       // Pages whose certificate fails validation are never loaded
			       handler.cancel();
			       onBackPressed();
			   }
		
	}
}
