/*
 * Shows the store's activity page in a WebView with JavaScript turned off and page handling given
 * to FreeBuyWebViewClient; the back image starts MainActivity with an "action" extra of 0.
 */
package com.elrono.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.elrono.market.R;
import com.elrono.market.webviewclient.FreeBuyWebViewClient;

public class FreeBuyFragment extends Fragment {

	private WebView webView;
	private ImageView back_action;
	private WebViewClient webViewClient;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters from the XML are not applied
		// against the container.
		View view = inflater.inflate(R.layout.main_freebuy, null);
		init(view);
		return view;
	}

	private void init(View view) {
		webView = (WebView) view.findViewById(R.id.freebuywebview);
		webViewClient = new FreeBuyWebViewClient(getActivity());
		webView.getSettings().setJavaScriptEnabled(false);
		webView.setWebViewClient(webViewClient);
		webView.loadUrl("http://www.store.example/index.php?app=activity");
		back_action = (ImageView) view.findViewById(R.id.back_action);
		back_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This starts MainActivity with an Intent and does not pop the fragment back
				// stack.
				Intent intent = new Intent(getActivity(),MainActivity.class);
				intent.putExtra("action", 0);
				getActivity().startActivity(intent);
			}
		});
	}
}
