/*
 * Robolectric tests of LoginActivity's captcha login against ShopServer. Each test calls
 * Shop.server() and ShopServer.reset(), opens the activity, waits for the captcha image, fills
 * name, password and code, then clicks 登录. The tests check three things: a successful login that
 * sets MyApplication and the "user" preferences, field checks with their toasts, and forwarding to
 * a web page when the login was opened with a "url" extra.
 */
package com.elrono.market;

import static com.elrono.market.Shop.button;
import static com.elrono.market.ForgetPasswordTest.captchaLoaded;
import static com.elrono.market.ForgetPasswordTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.elrono.market.activity.WebViewActivity;
import com.elrono.util.MyApplication;
import com.pelvanor.login.activity.LoginActivity;
import com.pelvanor.login.activity.SignActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CaptchaLoginTest {
	private LoginActivity a;

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
	}

	private void open(Intent intent) {
		a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// captchaLoaded returns once the verify image holds a 100-pixel-wide bitmap, so the code
		// typed later belongs to the picture on screen.
		captchaLoaded(a.findViewById(R.id.verifyIV));
	}

	private void submit(String name, String password, String code) {
		((TextView) a.findViewById(R.id.username_edit)).setText(name);
		((TextView) a.findViewById(R.id.password_edit)).setText(password);
		((TextView) a.findViewById(R.id.verifyEt)).setText(code);
		// The button is selected by its label text, so the label 登录 must stay as it is for these
		// tests.
		button(a.getWindow().getDecorView(), "登录").performClick();
	}

	private SharedPreferences user() {
		// Reads the same "user" preferences that a successful login fills; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	@Test
	public void logsInWithTheCaptchaOfThePicture() {
		open(new Intent());
		submit("demo", "123456", ShopServer.lastCaptcha());
		toast("登陆成功");
		assertTrue(a.isFinishing());
		assertTrue(MyApplication.getInstance().getLoginstate());
		assertEquals("demo", MyApplication.getInstance().getUserName());
		assertEquals("demo", user().getString("name", null));
		assertEquals("1", user().getString("userid", null));
		// The token value is not known ahead, so only its presence is checked.
		assertFalse(user().getString("token", "").isEmpty());
		// With no "url" extra, login just finishes and starts no other screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void checksFieldsRejectsAWrongCaptchaAndOpensSignUp() {
		open(new Intent());
		// Each submit leaves one field bad, in the order name, password, captcha; "0" must come
		// back as a wrong captcha.
		submit("", "123456", "X");
		toast("用户名不能为空");
		submit("demo", "", "X");
		toast("密码不能为空");
		submit("demo", "123456", "");
		toast("验证码不能为空");
		submit("demo", "123456", "0");
		toast("验证码错误");
		// Failed attempts keep the screen open and store no login.
		assertFalse(a.isFinishing());
		assertFalse(MyApplication.getInstance().getLoginstate());
		assertFalse(user().contains("name"));

		a.findViewById(R.id.sign_tv).performClick();
		assertEquals(SignActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goesOnToTheWebPageThatAskedForLogin() {
		// The ret_url is percent-encoded: %2F is /, %3F is ?, %3D is = and %26 is &.
		open(new Intent().putExtra("url", "http://www.shop.example/index.php?app=member&act=login"
				+ "&ret_url=%2Findex.php%3Fapp%3Dbuyer_order%26type%3Dpending"));
		submit("demo", "123456", ShopServer.lastCaptcha());
		toast("登陆成功");
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The expected target is the decoded ret_url on the site root, with & written as $ and
		// wrapped in single quotes, passed with the new token.
		assertEquals("http://www.shop.example/api/login_q.php?token=" + user().getString("token", "")
				+ "&url='http://www.shop.example/index.php?app=buyer_order$type=pending'", web.getStringExtra("url"));
		assertTrue(a.isFinishing());
	}
}
