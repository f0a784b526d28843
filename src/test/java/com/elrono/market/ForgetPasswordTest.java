/*
 * Robolectric tests of ForgetPasswordActivity's three-step reset: phone plus image captcha, then
 * an SMS code, then a new password. Each step lives in its own span, made visible when the step
 * before it succeeds. Codes come from ShopServer.lastCaptcha and smsCode, and the result is
 * checked with checkPassword. The static helpers toast and captchaLoaded are also used by the
 * other test classes.
 */
package com.elrono.market;

import static com.elrono.market.Shop.button;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.elrono.market.activity.ForgetPasswordActivity;
import com.elrono.market.activity.MyLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
	private static final String TEL = "13800138000";
	private Activity a;

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
	}

	static void toast(String text) {
		// Waits for the latest toast to have exactly this text, then resets, so the next call
		// cannot match an old toast.
		Shop.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	static void captchaLoaded(ImageView iv) {
		Shop.waitFor(() -> {
			// Each check advances the main looper by 100 ms before looking at the image.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return iv.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 100;
		});
	}

	private void set(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private void tap(int span, String text) {
		button(a.findViewById(span), text).performClick();
	}

	private void open() {
		a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		captchaLoaded((ImageView) a.findViewById(R.id.verifyIV));
	}

	private void toSecond() {
		set(R.id.username_edit, TEL);
		set(R.id.verifyEt, ShopServer.lastCaptcha());
		tap(R.id.firstspan, "下一步");
		// secondspan turning visible marks that step two has opened.
		Shop.waitFor(() -> a.findViewById(R.id.secondspan).getVisibility() == View.VISIBLE);
	}

	private void toThird() {
		set(R.id.duanxinyanzheng, ShopServer.smsCode(TEL));
		tap(R.id.secondspan, "下一步");
		Shop.waitFor(() -> a.findViewById(R.id.thirdspan).getVisibility() == View.VISIBLE);
	}

	@Test
	public void resetsPasswordInThreeSteps() {
		MyLoginActivity login = Robolectric.buildActivity(MyLoginActivity.class).setup().get();
		// The login screen's 忘记密码？ link opens this activity.
		button(login.findViewById(R.id.loginspan), "忘记密码？").performClick();
		assertEquals(ForgetPasswordActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		open();
		toSecond();
		assertEquals("验证码已发送到" + TEL, ((TextView) a.findViewById(R.id.yanzhengmayifasong)).getText().toString());
		assertNotNull(ShopServer.smsCode(TEL));

		toThird();
		// Step three shows the account that owns the phone, here demo.
		assertEquals("帐号demo", ((TextView) a.findViewById(R.id.zhanghao)).getText().toString());

		set(R.id.newpassword, "n3wpass");
		tap(R.id.thirdspan, "提交");
		toast("修改成功");
		assertTrue(a.isFinishing());
		assertTrue(ShopServer.checkPassword("demo", "n3wpass"));
	}

	@Test
	public void checksFieldsAndShowsServerErrors() {
		open();
		tap(R.id.firstspan, "下一步");
		// Checks run in this order: empty phone, bad format (12345), empty captcha, wrong captcha.
		// Each one keeps step two hidden.
		toast("手机号不能为空");
		set(R.id.username_edit, "12345");
		tap(R.id.firstspan, "下一步");
		toast("手机号格式不正确");
		set(R.id.username_edit, TEL);
		tap(R.id.firstspan, "下一步");
		toast("验证码不能为空");
		set(R.id.verifyEt, "0");
		tap(R.id.firstspan, "下一步");
		toast("验证码错误");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.secondspan).getVisibility());
		// No SMS code exists for the phone, so a failed step one sends nothing.
		assertNull(ShopServer.smsCode(TEL));

		toSecond();
		set(R.id.duanxinyanzheng, "0");
		tap(R.id.secondspan, "下一步");
		toast("验证码错误");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.thirdspan).getVisibility());

		toThird();
		tap(R.id.thirdspan, "提交");
		toast("密码不能为空");
		assertFalse(a.isFinishing());
		// The old password still works, so nothing was changed.
		assertTrue(ShopServer.checkPassword("demo", "123456"));
	}

	@Test
	public void resentCodeKeepsTheSecondStep() {
		open();
		toSecond();
		TextView sent = a.findViewById(R.id.yanzhengmayifasong), countdown = a.findViewById(R.id.daojishi);
		// 61 seconds of main looper time run the resend countdown down to 0秒.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals("0秒", countdown.getText().toString());
		// Clearing the text lets the wait below see a fresh send message.
		sent.setText("");
		countdown.performClick();
		// The wait also stops if step three appears, so a wrong jump fails the asserts below
		// instead of hanging.
		Shop.waitFor(() -> sent.length() > 0 || a.findViewById(R.id.thirdspan).getVisibility() == View.VISIBLE);
		assertEquals("验证码已发送到" + TEL, sent.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.secondspan).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.thirdspan).getVisibility());

		toThird();
		assertEquals("帐号demo", ((TextView) a.findViewById(R.id.zhanghao)).getText().toString());
	}
}
