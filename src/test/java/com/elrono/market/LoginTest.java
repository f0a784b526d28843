/*
 * Tests the login screen against the shop server, which setUp resets so that no user or token from
 * an earlier test is left behind. The static helpers toast, web, open, attempt and login are
 * shared with the register and settings tests. They tap a view and wait for its toast, read the
 * URL of the next web view start, open the login screen, and log in as demo. The tests cover a
 * good login that stores the user and token, refused input, and the hand-off through login_q when
 * a return URL is passed.
 */
package com.elrono.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.elrono.market.activity.MainActivity;
import com.elrono.market.activity.MyLoginActivity;
import com.elrono.market.activity.WebViewActivity;
import com.elrono.util.MyApplication;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The return URL carries a percent-encoded path to the cart of store 1.
	 */
	private static final String URL = "http://www.shop.example/index.php?app=member&act=login"
			+ "&ret_url=%2Findex.php%3Fapp%3Dcart%26store_id%3D1";

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
	}

	/**
	 * Records the toast count before clicking and waits until it grows, so the text returned is
	 * the toast this click caused, not an earlier one.
	 */
	static String toast(View v) {
		int shown = ShadowToast.shownToastCount();
		v.performClick();
		Shop.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	static String web(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("url");
	}

	static MyLoginActivity open(Intent i) {
		return Robolectric.buildActivity(MyLoginActivity.class, i).setup().get();
	}

	static String attempt(Activity a, String name, String password) {
		((EditText) a.findViewById(R.id.username_edit)).setText(name);
		((EditText) a.findViewById(R.id.password_edit)).setText(password);
		// Shop.button finds the login button inside loginspan by its label.
		return toast(Shop.button(a.findViewById(R.id.loginspan), "登录"));
	}

	static MyLoginActivity login(Intent i) {
		MyLoginActivity a = open(i);
		assertEquals("登陆成功", attempt(a, "demo", "123456"));
		return a;
	}

	@Test
	public void logsInAndSavesTheUser() {
		MyLoginActivity a = login(new Intent());
		assertTrue(a.isFinishing());
		MyApplication app = MyApplication.getInstance();
		assertTrue(app.getLoginstate());
		assertEquals("demo", app.getUserName());
		assertEquals("1", app.getUser_id());
		// The token must be exactly 32 lowercase hexadecimal digits.
		assertTrue(app.getToken().matches("[0-9a-f]{32}"));
		SharedPreferences user = a.getSharedPreferences("user", 0);
		assertEquals("demo", user.getString("name", null));
		assertEquals("1", user.getString("userid", null));
		assertEquals(app.getToken(), user.getString("token", null));
	}

	@Test
	public void refusesEmptyFieldsAndWrongPassword() {
		MyLoginActivity a = open(new Intent());
		assertEquals("用户名不能为空", attempt(a, "", "123456"));
		assertEquals("密码不能为空", attempt(a, "demo", ""));
		assertEquals("用户名或密码错误", attempt(a, "demo", "654321"));
		assertFalse(a.isFinishing());
		assertFalse(MyApplication.getInstance().getLoginstate());
		assertFalse(a.getSharedPreferences("user", 0).contains("token"));
	}

	@Test
	public void goesOnThroughLoginQWhenLoggedIn() {
		// After a login with a return URL, the screen starts login_q with the new token and the
		// decoded return address in single quotes, with & written as $, and then finishes.
		MyLoginActivity a = login(new Intent().putExtra("url", URL));
		String dest = "http://www.shop.example/api/login_q.php?token=" + MyApplication.getInstance().getToken()
				+ "&url='http://www.shop.example/index.php?app=cart$store_id=1'";
		assertEquals(dest, web(a));
		assertTrue(a.isFinishing());
		// While logged in, opening the screen again skips the form. With a URL it goes straight to
		// the same address; without one it starts the main screen.
		a = open(new Intent().putExtra("url", URL));
		assertEquals(dest, web(a));
		assertTrue(a.isFinishing());
		a = open(new Intent());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
