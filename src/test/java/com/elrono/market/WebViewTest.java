package com.elrono.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.elrono.market.activity.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String URL = "http://www.shop.example/index.php?app=activity";
	private WebViewActivity a;
	private WebView web;

	@Before
	public void setUp() {
		Shop.server();
		a = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", URL)).setup().get();
		web = a.findViewById(R.id.webView);
	}

	private String started() {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loadsUrlAndHeadButtons() {
		ShadowWebView shadow = shadowOf(web);
		assertEquals(URL, shadow.getLastLoadedUrl());

		a.findViewById(R.id.car_action).performClick();
		assertEquals(CarActivity.class.getName(), started());
		a.findViewById(R.id.home_action).performClick();
		assertEquals(MainActivity.class.getName(), started());

		shadow.pushEntryToHistory(URL);
		shadow.pushEntryToHistory("http://www.shop.example/index.php?app=goods&id=3");
		a.findViewById(R.id.back_action).performClick();
		assertEquals(URL, web.getOriginalUrl());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.back_action).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void webLoginPageGoesToLoginAndLinksStayInPage() {
		String login = "http://www.shop.example/index.php?app=member&act=login&ret_url=%2Findex.php%3Fapp%3Dcart";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, login));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(MyLoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(login, intent.getStringExtra("url"));
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());

		String link = "http://www.shop.example/index.php?app=goods&id=3";
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
