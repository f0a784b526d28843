package com.elrono.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import com.elrono.market.activity.CarActivity;
import com.elrono.market.activity.MainActivity;
import com.elrono.market.activity.MyLoginActivity;
import com.elrono.market.activity.SetActivity;
import com.elrono.util.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
	private static final int[] NEED_LOGIN = {R.id.wodeshoucang, R.id.quanbutitle, R.id.waittopay,
			R.id.waittorecive, R.id.waittocomm, R.id.waittoreturn};
	private ActivityController<MainActivity> main;
	private MainActivity a;

	@Before
	public void setUp() {
		main = Shop.launch();
		a = main.get();
		a.findViewById(R.id.main_tab_buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String started(int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loggedOutOffersLoginCartAndSettings() {
		assertEquals("点击登陆", text(R.id.zhuceyonghu));
		assertEquals(MyLoginActivity.class.getName(), started(R.id.useLoginLay));
		assertEquals(CarActivity.class.getName(), started(R.id.usergouwuche));
		assertEquals(SetActivity.class.getName(), started(R.id.setbtn));
		for (int id : NEED_LOGIN) {
			assertEquals("请先登陆！", LoginTest.toast(a.findViewById(id)));
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void loggedInOpensShopPagesAndLogsOut() {
		main.pause();
		LoginTest.login(new Intent());
		main.resume();
		assertEquals("demo", text(R.id.usernameTv));
		assertEquals("点击注销", text(R.id.zhuceyonghu));
		String token = MyApplication.getInstance().getToken();
		String base = "http://www.shop.example/api/login_q.php?token=" + token
				+ "&url='http://www.shop.example/index.php?app=";
		String[] pages = {"my_favorite'", "buyer_order$act=index'", "buyer_order$act=index$type=pending'",
				"buyer_order$act=index$type=shipped'", "buyer_order$act=index$type=finished'",
				"buyer_order$act=index$type="};
		for (int i = 0; i < NEED_LOGIN.length; i++) {
			a.findViewById(NEED_LOGIN[i]).performClick();
			String url = LoginTest.web(a);
			assertTrue(url, url.startsWith(base + pages[i]));
		}
		a.findViewById(R.id.zhuceyonghu).performClick();
		assertEquals("http://www.shop.example/api/login_out.php?token=" + token, LoginTest.web(a));
		assertFalse(MyApplication.getInstance().getLoginstate());
		assertTrue(a.getSharedPreferences("user", 0).getAll().isEmpty());
		assertEquals("点击登陆", text(R.id.zhuceyonghu));
		assertEquals(MyLoginActivity.class.getName(), started(R.id.zhuceyonghu));
	}

	@Test
	public void afterLogoutInSettingsTheLabelOpensLogin() {
		main.pause();
		LoginTest.login(new Intent());
		main.resume();
		main.pause();
		Robolectric.buildActivity(SetActivity.class).setup().get().findViewById(R.id.logoutbtn).performClick();
		assertTrue(LoginTest.web(a).contains("login_out.php"));
		main.resume();
		assertEquals("点击登陆", text(R.id.zhuceyonghu));
		View label = a.findViewById(R.id.zhuceyonghu);
		int[] at = new int[2];
		label.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void contactServiceNeedsQQ() throws Exception {
		assertEquals("请安装手机QQ", LoginTest.toast(a.findViewById(R.id.lianxikefu)));
		assertNull(shadowOf(a).getNextStartedActivity());
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.addActivityIfNotPresent(qq);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("mqqwpa");
		pm.addIntentFilterForActivity(qq, filter);
		a.findViewById(R.id.lianxikefu).performClick();
		assertEquals("mqqwpa", shadowOf(a).getNextStartedActivity().getScheme());
	}
}
