/*
 * Robolectric tests of CarActivity against ShopServer's cart data. They cover the empty layout
 * when logged out, per-store rows and totals, checkout to WebViewActivity, quantity buttons that
 * update the server, deleting a line, the popup menu and a cleared quantity field. Two helpers
 * read the list differently: store(i) asks the adapter for a fresh row view, while row(goods)
 * searches the rows currently attached to the ListView. Tests that need data log in first through
 * LoginTest.login, then open the screen.
 */
package com.elrono.market;

import static com.elrono.market.Shop.button;
import static com.elrono.market.ForgetPasswordTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrono.market.activity.CarActivity;
import com.elrono.market.activity.MainActivity;
import com.elrono.market.activity.SearchActivity;
import com.elrono.market.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
	/**
	 * Goods names used to find their lines inside store rows.
	 */
	private static final String KTV = "量贩KTV欢唱3小时套餐", CAKE = "生日蛋糕8寸";
	private CarActivity a;

	@Before
	public void setUp() {
		Shop.server();
		ShopServer.reset();
	}

	private void open() {
		a = Robolectric.buildActivity(CarActivity.class, new Intent()).setup().get();
	}

	private void logIn() {
		LoginTest.login(new Intent());
		open();
	}

	private View store(int i) {
		ListView list = a.findViewById(R.id.carListView);
		// A null convertView makes the adapter build a new row, so texts can be read for stores
		// not attached on screen.
		return list.getAdapter().getView(i, null, list);
	}

	private String shown() {
		ListView list = a.findViewById(R.id.carListView);
		String all = "";
		// Joins every store's texts in adapter order, so the whole cart can be matched against one
		// expected string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) all += Shop.texts(store(i));
		return all;
	}

	private View row(String goods) {
		ListView list = a.findViewById(R.id.carListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			// carkuangjia holds one child per goods line inside a store row.
			ViewGroup rows = list.getChildAt(i).findViewById(R.id.carkuangjia);
			// A line matches when its texts start with the name followed by a newline, so a name
			// that is only a prefix of another does not match.
			for (int j = 0; j < rows.getChildCount(); j++)
				if (Shop.texts(rows.getChildAt(j)).startsWith(goods + "\n")) return rows.getChildAt(j);
		}
		// Null means the goods line is not on screen; the delete test waits for this.
		return null;
	}

	private String qty(String goods) {
		return ((TextView) row(goods).findViewById(R.id.shulianget)).getText().toString();
	}

	@Test
	public void loggedOutShowsEmptyCart() {
		open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.emptylayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.carListView).getVisibility());
		// On the empty layout, 去逛逛 just finishes the cart screen.
		button(a.findViewById(R.id.emptylayout), "去逛逛").performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void showsStoresAndGoesToCheckout() {
		logIn();
		Shop.waitFor(() -> shown().contains("人民广场店"));
		assertEquals(View.GONE, a.findViewById(R.id.emptylayout).getVisibility());
		// Each store total is price times quantity summed: 88×2 + 168×1 = 344 and 158×3 = 474. The
		// pattern \.00? accepts prices shown with one or two decimals.
		assertTrue(shown(), shown().matches("南京东路旗舰店\n量贩KTV欢唱3小时套餐\n￥88\\.00?\n-\n2\n\\+\n"
				+ "生日蛋糕8寸\n￥168\\.00?\n-\n1\n\\+\n合计:344\\.00元\n结算\n"
				+ "人民广场店\n川味火锅双人套餐\n￥158\\.00?\n-\n3\n\\+\n合计:474\\.00元\n结算\n"));

		// store(1) is the second store, and its checkout passes store_id=2 in the order URL, with
		// & written as $.
		store(1).findViewById(R.id.jiezhangbtn).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.shop.example/api/login_q.php?token=" + a.getSharedPreferences("user", 0).getString("token", "")
				+ "&url='http://www.shop.example/index.php?app=order$goods=cart$store_id=2'", web.getStringExtra("url"));
	}

	@Test
	public void changesQuantitiesOnTheServerAndDeletes() {
		logIn();
		Shop.waitFor(() -> row(KTV) != null);
		// The + button changes the shown count at once, while the server catches up later, hence
		// the wait on cartQuantity.
		row(KTV).findViewById(R.id.zengjiabtn).performClick();
		assertEquals("3", qty(KTV));
		Shop.waitFor(() -> ShopServer.cartQuantity("1", "1") == 3);

		// Minus on a quantity of 1 keeps it at 1, so 1 is the lower bound.
		row(CAKE).findViewById(R.id.jianshaobtn).performClick();
		assertEquals("1", qty(CAKE));
		row(KTV).findViewById(R.id.jianshaobtn).performClick();
		assertEquals("2", qty(KTV));
		Shop.waitFor(() -> ShopServer.cartQuantity("1", "1") == 2);
		// The cake stays at 1 on the server as well.
		assertEquals(1, ShopServer.cartQuantity("1", "9"));

		// Deleting removes the line on the server at once; the row then disappears and the total
		// drops to 88×2 = 176.00.
		row(CAKE).findViewById(R.id.delbtn).performClick();
		toast("操作成功");
		assertEquals(0, ShopServer.cartQuantity("1", "9"));
		Shop.waitFor(() -> row(CAKE) == null && row(KTV) != null);
		assertEquals("2", qty(KTV));
		assertTrue(shown().contains("合计:176.00元"));
	}

	@Test
	public void popupMenuReloadsGoesHomeAndSearches() {
		logIn();
		Shop.waitFor(() -> row(KTV) != null);
		((TextView) row(KTV).findViewById(R.id.shulianget)).setText("7");
		a.findViewById(R.id.actionIV).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// After button1, three touch events press at y 300 and move to y 100 in two steps; the
		// wait then expects the server quantity back.
		menu.findViewById(R.id.button1).performClick();
		ListView list = a.findViewById(R.id.carListView);
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 100}})
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 50, touch[1], 0));
		Shop.waitFor(() -> row(KTV) != null && "2".equals(qty(KTV)));

		menu.findViewById(R.id.button2).performClick();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Going home sends action 0 to MainActivity and finishes the cart.
		assertEquals(0, home.getIntExtra("action", -1));
		assertTrue(a.isFinishing());
		// The popup's views stay clickable after the activity finishes, so button3 can still start
		// SearchActivity.
		menu.findViewById(R.id.button3).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearedQuantityCountsAsNone() {
		logIn();
		Shop.waitFor(() -> row(KTV) != null);
		((TextView) row(KTV).findViewById(R.id.shulianget)).setText("");
		row(KTV).findViewById(R.id.jianshaobtn).performClick();
		assertEquals("", qty(KTV));
		row(KTV).findViewById(R.id.zengjiabtn).performClick();
		assertEquals("1", qty(KTV));
		Shop.waitFor(() -> ShopServer.cartQuantity("1", "1") == 1);
	}
}
