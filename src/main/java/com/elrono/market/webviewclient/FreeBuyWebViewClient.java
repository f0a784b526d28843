/*
 * Sends every link tapped in the page to GoBrowser, so it opens in a new web screen rather than
 * this WebView.
 */
package com.elrono.market.webviewclient;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrono.util.GoBrowser;

/** 免费购页面：点击的链接在WebViewActivity中打开 */
public class FreeBuyWebViewClient extends WebViewClient {
	private final Activity activity;

	public FreeBuyWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		GoBrowser.Go(activity, url);
		// True tells the WebView not to load the URL itself.
		return true;
	}
}
