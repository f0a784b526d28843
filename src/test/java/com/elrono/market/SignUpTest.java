package com.elrono.market;

import static com.elrono.market.Shop.button;
import static com.elrono.market.ForgetPasswordTest.toast;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.pelvanor.login.activity.SignActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	private static final String TEL = "13912345678";
	private SignActivity a;

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
		a = Robolectric.buildActivity(SignActivity.class).setup().get();
	}

	private void fill(String name, String password, String repeat, String code) {
		((TextView) a.findViewById(R.id.username_edit)).setText(name);
		((TextView) a.findViewById(R.id.password_edit)).setText(password);
		((TextView) a.findViewById(R.id.password_edit_repeat)).setText(repeat);
		((TextView) a.findViewById(R.id.verifyEt)).setText(code);
	}

	private void tap(String text) {
		button(a.getWindow().getDecorView(), text).performClick();
	}

	private void askCode() {
		fill(TEL, "", "", "");
		tap("获取验证码");
		Shop.waitFor(() -> ShopServer.smsCode(TEL) != null);
	}

	@Test
	public void registersThePhoneWithItsSmsCode() {
		askCode();
		fill(TEL, "pa55word", "pa55word", ShopServer.smsCode(TEL));
		tap("注册");
		toast("注册成功，请妥善保管帐号");
		assertTrue(a.isFinishing());
		assertTrue(ShopServer.userExists(TEL));
		assertTrue(ShopServer.checkPassword(TEL, "pa55word"));
	}

	@Test
	public void checksFieldsInOrderAndShowsTheServerError() {
		fill("", "", "", "");
		tap("注册");
		toast("大爷，用户名不能为空！");
		fill("12345", "", "", "");
		tap("注册");
		toast("大爷，密码不能为空！");
		fill("12345", "pa55word", "", "");
		tap("注册");
		toast("大爷，验证码不能为空！");
		fill("12345", "pa55word", "other", "123456");
		tap("注册");
		toast("大爷，两次输入密码不相同！");
		fill("12345", "pa55word", "pa55word", "123456");
		tap("注册");
		toast("大爷，手机号码不正确！");

		askCode();
		fill(TEL, "pa55word", "pa55word", "0");
		tap("注册");
		toast("验证码错误");
		assertFalse(a.isFinishing());
		assertFalse(ShopServer.userExists(TEL));
	}
}
