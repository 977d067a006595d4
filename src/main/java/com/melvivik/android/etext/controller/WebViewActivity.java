/*
 * Copies the web service's cookies into the shared WebView CookieManager, then loads the "Asset
 * Location" URL into a zoomable web view with JavaScript enabled. The WebViewClient routes every
 * URL containing the media_host string by the MIME type of its file extension. HTML is loaded in
 * place and images go straight to ImageViewActivity. Everything else first goes through the data
 * store's processUnknownAsset, whose callback supplies the location to open, or an empty result on
 * failure. The progress bar tracks page and asset loads, and docLoadFailure hides it and shows a
 * toast.
 */
package com.melvivik.android.etext.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import roboguice.activity.RoboActivity;

/**
 * Shows web content in a web view, using the web service's cookies. Links to media assets are opened in a
 * matching viewer: images, video and audio in their own activities, other files through a view intent.
 */
public class WebViewActivity extends RoboActivity {


    /**
     * Looked up after both clients are installed but before the first loadUrl, so the client
     * callbacks can reach it.
     */
    private ProgressBar progressBar;
    private WebView webView;
    private String url;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
		
		PearsonApplication application = (PearsonApplication)getApplication();
		PearsonWebService webService = application.getWebService();
		if(webService != null){
			BasicCookieStore cookieStore = webService.getCookies();
			if (cookieStore != null) {
				// createInstance has to precede CookieSyncManager.getInstance, which throws
				// IllegalStateException if no instance was created.
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager=CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);

				List<Cookie> cookies = cookieStore.getCookies();
				for (Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext();) {
					Cookie cookie = iterator.next();

					// Each cookie is set against its own domain as the URL, with the value
					// "name=value;    domain=<domain>".
					cookieManager.setCookie(cookie.getDomain(), cookie.getName()
							+ "=" + cookie.getValue() + ";    domain="
							+ cookie.getDomain());

					// sync runs once per cookie, inside the loop.
					CookieSyncManager.getInstance().sync();
				}
			}
		}
		
		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A wide viewport with overview mode lays the page out at its own width and zooms out to
		// fit. Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The extension is the text after the last dot, cut at the first "?":
				// ".../clip.mp4?x=1" gives "mp4?x=1", then "mp4", then "video/mp4". A URL with no
				// dot yields the whole URL, which usually maps to a null type.
				String extension = url.substring(url.lastIndexOf(".") + 1);
				if (extension.indexOf("?") != -1)
					extension = extension.substring(0, extension.indexOf("?"));
				final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				// Only media-host URLs are handled here, and returning true consumes them; any
				// other URL is loaded into this view below.
				if (url.contains(getString(R.string.media_host))) {

					progressBar.setVisibility(View.VISIBLE);
					PearsonApplication app = (PearsonApplication) getApplication();

					// HTML is loaded in place; the bar is hidden at once, and onPageStarted shows
					// it again for the new page.
					if (type != null && type.startsWith("text/html")) {
						progressBar.setVisibility(View.GONE);
						view.loadUrl(url);
					} else if (type != null && type.startsWith("image")) {
						progressBar.setVisibility(View.GONE);
						Intent intent = new Intent(WebViewActivity.this, ImageViewActivity.class);
						intent.putExtra("Asset Location", url);
						startActivity(intent);
					} else {
						// Every other type, including a null type, goes through
						// processUnknownAsset. The type stays the one taken from the original URL,
						// not from the location the callback returns.
						app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
							@Override
							public void processResult(String url) {
								// This url is the callback's result and shadows the outer one;
								// null or empty counts as failure.
								if (url == null || url.isEmpty()) {
									docLoadFailure();
								} else {
									progressBar.setVisibility(View.GONE);
									if (type != null && type.startsWith("video")) {
										Intent intent = new Intent(WebViewActivity.this, VideoViewActivity.class);
										intent.putExtra("Asset Location", url);
										startActivity(intent);
									} else if (type != null && type.startsWith("audio")) {
										Intent intent = new Intent(WebViewActivity.this, AudioPlayerDialog.class);
										intent.putExtra("Asset Location", url);
										startActivity(intent);
									} else {
										// Files other than video and audio go to any app that
										// handles ACTION_VIEW for the type. If none exists,
										// startActivity throws ActivityNotFoundException, which
										// ends in docLoadFailure.
										Intent intent = new Intent();
										Uri doc = Uri.withAppendedPath(Uri.parse("content://" +
												getResources().getString(R.string.file_content_provider_authorities)), url);

										// For API levels > 19 (KitKat), we need to change the Uri and add a permission flag to the intent
										// for the FileProvider accordingly.
										if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
											doc = Uri.withAppendedPath(Uri.parse("content://" +
													getResources().getString(R.string.file_content_provider_authorities1)), url);
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
										intent.setAction(Intent.ACTION_VIEW);
										intent.setDataAndType(doc, type);
										try {
											startActivity(intent);
										} catch (android.content.ActivityNotFoundException e) {
											docLoadFailure();											}
									}
								}
							}
						});
					}
					return true;
				}
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// onPageStarted and onPageFinished bracket each page load, so the bar is visible
				// only while a page is loading.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Each reported error shows a generic alert; hiding the bar is left to
				// onPageFinished.
				SimpleAlertDialogFragment.newInstance(R.string.error_generic_title, R.string.error_could_not_load_url)
						.show(getFragmentManager(), null);
			}
			
		});
		
		if (webView != null) {
			webView.setWebChromeClient(new WebChromeClient(){
				
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// The activity title follows the title of the loaded page.
					setTitle(title);
				}
				
			});
			progressBar = (ProgressBar)findViewById(R.id.progress);
			progressBar.setVisibility(View.GONE);
			
			url = this.getIntent().getStringExtra("Asset Location");

			// Locally stored files are loaded through a file URL.
			if(url != null && url.contains("/data/data/com.melvivik.android")) {
				File file = new File(url);
				webView.loadUrl("file:///" + file);
			} else {
                // Common code path.
				webView.loadUrl(url);
			}
		}
	}

	/**
	 * Runs from the asset callback when no location came back or no viewer app exists.
	 */
	void docLoadFailure()
    {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.error_could_not_view_text_html, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history. At its start, the view loads a local asset URL
        // before the normal back handling closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.loadUrl("file:///android_asset/nonexistent.html");
            super.onBackPressed();
        }
    }
    
}
