/*
 * Opens the "url" extra in a WebView under the "title" extra.
 */
package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsazo.talktvgame.R;

/**
 * 网页，extras: url, title
 */
public class WebBrowserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webbrowser);
		setTitle(getIntent().getStringExtra("title"));
		WebView webView = (WebView) findViewById(R.id.webview);
		// With a WebViewClient set, pages the user follows load inside this WebView and are not
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
