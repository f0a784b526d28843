/*
 * Keeps navigation inside the same WebView, except for URLs containing "ret_url". Those open
 * MyLoginActivity with the full URL in the "url" extra.
 */
package com.elrono.market.webviewclient;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elrono.market.activity.MyLoginActivity;

/**
 * 网页中的链接在同一个WebView中打开；商城的网页登陆页(带ret_url)交给MyLoginActivity
 */
public class MyWebViewClient extends WebViewClient {
	private final Activity activity;

	public MyWebViewClient(Activity activity, RelativeLayout head) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// This is a plain substring test, so "ret_url" anywhere in the URL, even inside a query
		// value, counts.
		if (url.indexOf("ret_url") != -1) {
			Intent intent = new Intent(activity, MyLoginActivity.class);
			intent.putExtra("url", url);
			activity.startActivity(intent);
		} else {
			view.loadUrl(url);
		}
		// True in both branches: the WebView never navigates on its own, and the else branch loads
		// the URL explicitly.
		return true;
	}
}
