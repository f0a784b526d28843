package com.elrono.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elrono.market.activity.SetActivity;
import com.elrono.util.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		Shop.server();
	}

	private static SetActivity open() {
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	/**
	 * Taps the row and returns the URL of the web view it started.
	 */
	private static String web(SetActivity a, int id) {
		a.findViewById(id).performClick();
		return LoginTest.web(a);
	}

	private static String title() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void opensMemberPageAndLogsOut() {
		// Logging in first, through the shared helper, gives the application a token and makes the
		// logout button visible.
		LoginTest.login(new Intent());
		String token = MyApplication.getInstance().getToken();
		SetActivity a = open();
		View logout = a.findViewById(R.id.logoutbtn);
		assertEquals(View.VISIBLE, logout.getVisibility());
		assertEquals("http://www.shop.example/api/login_q.php?token=" + token
				+ "&url='http://www.shop.example/index.php?app=member'", web(a, R.id.userlay));
		logout.performClick();
		// Logout opens login_out with the old token, clears the login state and empties the user
		// preferences.
		assertEquals("http://www.shop.example/api/login_out.php?token=" + token, LoginTest.web(a));
		assertFalse(MyApplication.getInstance().getLoginstate());
		assertTrue(a.getSharedPreferences("user", 0).getAll().isEmpty());
	}

	@Test
	public void helpCopyrightAndUpdate() {
		SetActivity a = open();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.logoutbtn).getVisibility());
		assertEquals("http://www.shop.example/index.php?app=article&act=view&article_id=6", web(a, R.id.helplay));
		a.findViewById(R.id.rightlay).performClick();
		assertEquals("版权信息", title());
		a.findViewById(R.id.updatelay).performClick();
		// The update dialog appears only after the server replies, so the test waits for its
		// title.
		Shop.waitFor(() -> "软件更新".equals(title()));
		Button download = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("下载", download.getText().toString());
		download.performClick();
		// Idling the main looper runs anything the download tap queued before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.shop.example/download/elrono-market-1.1.0.apk", i.getDataString());
	}

	@Test
	public void newerInstalledVersionNeedsNoUpdate() {
		// Sets the installed package's version code to 2 before the screen opens, so the update
		// check finds nothing newer.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.elrono.market").versionCode = 2;
		SetActivity a = open();
		assertEquals("已经是最新版本", LoginTest.toast(a.findViewById(R.id.updatelay)));
		// The test has shown no alert dialog at all, not even the update prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
