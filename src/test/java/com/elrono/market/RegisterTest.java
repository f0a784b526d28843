/*
 * Tests registration on the login screen. setUp resets the server and taps the 注册 button to show
 * the register form. The helpers type into the form fields and tap either the code button or the
 * register button, returning the toast that the tap produced. The tests cover a full sign-up with
 * the SMS code the server stores, field checks, a wrong code, a number the server refuses, and the
 * countdown on the code button.
 */
package com.elrono.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.elrono.market.activity.MyLoginActivity;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private static final String TEL = "13912345678";
	private MyLoginActivity a;

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
		a = LoginTest.open(new Intent());
		// Shop.button searches the whole window for the 注册 label. The tap swaps the login panel
		// for the register panel, as the first test checks.
		Shop.button(a.getWindow().getDecorView(), "注册").performClick();
	}

	private void type(int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private String verify(String tel) {
		type(R.id.telreg_edit, tel);
		return LoginTest.toast(a.findViewById(R.id.verifyIV));
	}

	private String register(String name, String tel, String code, String password) {
		type(R.id.userreg_edit, name);
		type(R.id.telreg_edit, tel);
		type(R.id.verifyEt, code);
		type(R.id.passwordreg_edit, password);
		return LoginTest.toast(Shop.button(a.findViewById(R.id.registerspan), "注册"));
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	private String countdown() {
		return ((TextView) a.findViewById(R.id.verifyIV)).getText().toString();
	}

	@Test
	public void registersWithTheSmsCode() {
		assertEquals(View.VISIBLE, visibility(R.id.registerspan));
		assertEquals(View.INVISIBLE, visibility(R.id.loginspan));
		assertEquals("验证码已发送", verify(TEL));
		// The server keeps the code it issued for each number, so the test reads it back instead
		// of receiving a message.
		String code = ShopServer.smsCode(TEL);
		// One second after the code is sent, the button reads 59秒. Sixty more seconds bring back
		// its label.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("59秒", countdown());
		assertEquals("注册成功，请妥善保管帐号", register("newbie", TEL, code, "secret"));
		assertEquals(View.VISIBLE, visibility(R.id.loginspan));
		assertEquals(View.INVISIBLE, visibility(R.id.registerspan));
		assertTrue(ShopServer.checkPassword("newbie", "secret"));
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("获取验证码", countdown());
	}

	@Test
	public void checksFieldsAndShowsTheServersError() {
		// A number starting with 129 is refused before any code is issued, so the server holds
		// none for it.
		assertEquals("手机号格式不正确！", verify("12912345678"));
		assertNull(ShopServer.smsCode("12912345678"));
		assertEquals("用户名不能为空！", register("", TEL, "1234", "secret"));
		assertEquals("密码不能为空！", register("newbie", TEL, "1234", ""));
		assertEquals("验证码不能为空！", register("newbie", TEL, "", "secret"));
		assertEquals("手机号不能为空！", register("newbie", "", "1234", "secret"));
		assertEquals("手机号码不正确！", register("newbie", "12912345678", "1234", "secret"));
		verify(TEL);
		// Prefixing x makes the code wrong. The server's error is shown, no user is created and
		// the register form stays visible.
		assertEquals("验证码错误", register("newbie", TEL, "x" + ShopServer.smsCode(TEL), "secret"));
		assertFalse(ShopServer.userExists("newbie"));
		assertEquals(View.VISIBLE, visibility(R.id.registerspan));
	}

	@Test
	public void oneCountdownAndNoneWhenTheServerRefuses() {
		// When the server refuses the number, no countdown starts, so a second later the button
		// still shows its label.
		assertEquals("该手机号已注册", verify("13800138000"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("获取验证码", countdown());

		int shown = ShadowToast.shownToastCount();
		type(R.id.telreg_edit, TEL);
		a.findViewById(R.id.verifyIV).performClick();
		// Both taps must each produce a toast, and 61 seconds after the second tap the button must
		// show its label again.
		a.findViewById(R.id.verifyIV).performClick();
		Shop.waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals("获取验证码", countdown());
	}
}
