/*
 * Shows the page whose address arrives in the "url" extra in a JavaScript-enabled WebView, with
 * header buttons for back, the cart and the main screen. A later intent delivered to the same
 * instance loads its url into the existing WebView. Both the header back button and the hardware
 * back key step back through the WebView history first. They close the activity only when no
 * history is left. The MyWebViewClient, which receives the header layout, is detached in onPause,
 * and a new one is attached in onResume.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrono.market.R;
import com.elrono.market.webviewclient.MyWebViewClient;
import com.elrono.util.ExitManager;

/**
 * 加载web界面
 */
public class WebViewActivity extends Activity {

	/** 获取传过来的url*/
	private String url;
	
	private WebView webView;
	
	private ImageView back_action;
	
	private ImageView car_action;
	
	private ImageView home_action;
	
	private WebViewClient webViewClient;
	
	private RelativeLayout head;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webviewlayout);
		
		// Callers must put a "url" string extra on the intent; with no extras at all, getExtras()
		// returns null and this line throws.
		url = getIntent().getExtras().getString("url");
		
		head = (RelativeLayout) findViewById(R.id.head);
		
		ExitManager.getInstance().addActivity(this);
		
		// Created before init so the WebView has a client for its first load; onResume attaches a
		// fresh one afterwards anyway.
		webViewClient = new MyWebViewClient(this,head);
		
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// webView already exists here because onCreate ran on this instance before any new intent
		// could be delivered.
		url = intent.getExtras().getString("url");
		
		webView.loadUrl(url);
	}

	private void init() {
		
		back_action = (ImageView) findViewById(R.id.back_action);
		back_action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same rule as the back key in onKeyDown: go back in history if possible,
				// otherwise close with a slide transition.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					WebViewActivity.this.finish();
					WebViewActivity.this.overridePendingTransition(R.anim.cu_push_left_in, R.anim.cu_push_right_out);
				}
			}
		});
		
		car_action = (ImageView) findViewById(R.id.car_action);
		car_action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebViewActivity.this,CarActivity.class);
				startActivity(intent);
				WebViewActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		home_action =  (ImageView) findViewById(R.id.home_action);
		home_action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(WebViewActivity.this,MainActivity.class);
				startActivity(in);
				WebViewActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The client is set before loadUrl so the very first navigation already goes through it.
		webView.setWebViewClient(webViewClient); 
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(webView.canGoBack()){
				webView.goBack();
				// Returning true consumes the key, so the default back handling does not also
				// close the activity.
				return true;
			}else{
				WebViewActivity.this.finish();
				WebViewActivity.this.overridePendingTransition(R.anim.cu_push_left_in, R.anim.cu_push_right_out);
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// A new client is attached on each resume because onPause set the previous one to null.
		webViewClient = new MyWebViewClient(this, head);
		webView.setWebViewClient(webViewClient);
		super.onResume();
	}

	@Override
	protected void onPause() {
		webViewClient = null;
		// Detaching the client and stopping the load keeps page callbacks from reaching this
		// activity while it is paused.
		webView.setWebViewClient(null);
		webView.stopLoading();
		super.onPause();
	}
	
}
