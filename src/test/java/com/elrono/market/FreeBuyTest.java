/*
 * Drives the free-buy tab of the main screen under Robolectric. It checks that the tab's web view
 * loads the activity page and that a link tapped inside it is started as a separate web view
 * screen. It then checks that the back button asks for the main screen with action 0, and that
 * once that intent is delivered, the home tab is shown again.
 */
package com.elrono.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.elrono.market.activity.MainActivity;
import com.elrono.market.activity.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class FreeBuyTest {
	@Test
	public void activityPageLinksOpenInWebViewAndBackGoesHome() {
		ActivityController<MainActivity> controller = MainActivityTest.launch();
		MainActivity main = controller.get();
		main.findViewById(R.id.main_tab_free).performClick();
		assertEquals(2, MainActivityTest.shown(main));
		WebView web = (WebView) main.findViewById(R.id.freebuywebview);
		assertEquals("http://www.store.example/index.php?app=activity", shadowOf(web).getLastLoadedUrl());
		String link = "http://www.shop.example/index.php?app=goods&id=6";
		// Returning true means the web view does not load the link itself. The page is started as
		// its own screen instead, which is why the last loaded URL below is still the activity
		// page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(link, page.getStringExtra("url"));
		assertEquals("http://www.store.example/index.php?app=activity", shadowOf(web).getLastLoadedUrl());
		((View) web.getParent()).findViewById(R.id.back_action).performClick();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(0, home.getIntExtra("action", -1));
		// The shadow only records the intent and does not deliver it, so newIntent hands it to the
		// running activity; action 0 must then select tab 0.
		controller.newIntent(home);
		assertEquals(0, MainActivityTest.shown(main));
	}
}
