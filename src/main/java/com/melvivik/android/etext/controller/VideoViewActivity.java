/*
 * Plays one video named by the "Asset Location" intent extra, full screen with no title bar and
 * with a media controller attached. onCreate chooses the source. A path starting with "/data"
 * becomes a content URI under a string-resource authority. Any other string is parsed as a URI; on
 * Lollipop and later it is sent with a Cookie header built from the web service's cookie store.
 * Playback starts at the end of onCreate and stops in onPause and on the dismiss button; onResume
 * asks the same view to resume.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class VideoViewActivity extends Activity {

	private VideoView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, because the window rejects feature
		// requests once content has been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_view_activity);

		// onRetainNonConfigurationInstance hands no view over, so the view from the current
		// layout is used.
		videoView = (VideoView) getLastNonConfigurationInstance();
		if (videoView == null) {
			videoView = (VideoView) findViewById(R.id.video_view_activity_video);
		}
		// The dismiss button stops playback before finishing, so the player is not left running
		// while the activity closes.
		findViewById(R.id.video_view_activity_dismiss).setOnClickListener(
				view -> {
					videoView.stopPlayback();
					finish();
				});

		Intent intent = getIntent();
		String assetUrl = intent.getStringExtra("Asset Location");
		// With no extra, no source is set, but the view is still shown and start is still called
		// below.
		if (assetUrl != null) {
			if (assetUrl.startsWith("/data")) {
				Uri uri = Uri.withAppendedPath(Uri.parse("content://" +
						getResources().getString(R.string.file_content_provider_authorities)), assetUrl);

				// For API levels > 19 (KitKat), we need to change the Uri for the FileProvider
				// accordingly.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					uri = Uri.withAppendedPath(Uri.parse("content://" +
							getResources().getString(R.string.file_content_provider_authorities1)), assetUrl);
				}
				videoView.setVideoURI(uri);
			} else {
				Uri uri = Uri.parse(assetUrl);
				// Before Lollipop the URI is set with no request headers, so no cookies go with
				// it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					videoView.setVideoURI(uri);
				} else {

					Map<String, String> headers = new HashMap<String, String>();
					// Each cookie adds "name=value;    domain=<domain>;". Two cookies a=1 and b=2
					// on host h give "a=1;    domain=h;b=2;    domain=h;". With no service or no
					// store, the header is sent with an empty value.
					String cookies = "";

					PearsonWebService webService = ((PearsonApplication)getApplication()).getWebService();
					if (webService != null) {
						BasicCookieStore cookieStore = webService.getCookies();
						if (cookieStore != null) {
							// The CookieManager is only told to accept cookies here; the cookies
							// reach the player through the header map.
							CookieSyncManager.createInstance(this);
							CookieManager cookieManager=CookieManager.getInstance();
							cookieManager.setAcceptCookie(true);
							List<Cookie> cookies2 = cookieStore.getCookies();
							for (Cookie cookie : cookies2) {
								String domain = cookie.getDomain();
								String cookieString = cookie.getName() + "=" + cookie.getValue() + ";    domain=" + cookie.getDomain();
								cookies += cookieString + ";";
							}
						}
					}

					headers.put("Cookie", cookies);

					videoView.setVideoURI(uri, headers);
				}

			}
		}
		// Focus, visibility and top z-order are set so that the surface shows above the rest of
		// the layout.
		videoView.requestFocus();
		videoView.setVisibility(View.VISIBLE);
		videoView.setZOrderOnTop(true);
		
		// Anchoring the controller to the video view places its play, pause and seek bar over the
		// video, and VideoView serves as the player it controls.
		MediaController mediaController = new MediaController(videoView.getContext());
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback is stopped each time the activity leaves the foreground.
		videoView.stopPlayback();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (videoView != null) {
			videoView.resume();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the superclass state is saved; the playback position is not stored.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands no view to the next instance, which takes its view from its own layout.
		return null;
	}
	
}
