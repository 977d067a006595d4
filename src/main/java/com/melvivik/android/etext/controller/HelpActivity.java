package com.melvivik.android.etext.controller;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvivik.android.etext.R;

import roboguice.activity.RoboActivity;

/**
 * Shows the help pages shipped with the app (res/raw), with back and forward buttons for the
 * pages visited.
 */
public class HelpActivity extends RoboActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        webView = (WebView) findViewById(R.id.help_fragment);
        // Links between the help pages open here rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_res/raw/" + getString(R.string.help_file_name));

        findViewById(R.id.help_toolbar_back).setOnClickListener((view) -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        findViewById(R.id.help_toolbar_forward).setOnClickListener((view) -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
    }
}
