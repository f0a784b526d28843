/*
 * Exercises the home tab of the main screen after a server reset. It covers the section titles
 * with their grids, the fixed captions, the countdown, pull-to-refresh, and taps that lead to
 * goods pages, searches, the banner and other tabs. Every test first runs start(), which launches
 * the main screen and waits until the first section title has text, the sign that the home data
 * has arrived. The last test uses reflection on private fields and a private method to feed the
 * page an empty navigation array.
 */
package com.elrono.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elrono.market.activity.HomeActivity;
import com.elrono.market.activity.MainActivity;
import com.elrono.market.activity.SearchActivity;
import com.elrono.market.activity.WebViewActivity;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private MainActivity main;

	@Before
	public void start() {
		ShopServer.reset();
		main = MainActivityTest.launch().get();
		Shop.waitFor(() -> text(R.id.xiuxianyuelTv).length() > 0);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next recorded start request and fails unless it targets the given screen. Each
	 * call consumes one intent, so calls must follow the order of the taps that caused them.
	 */
	private Intent started(Class<?> screen) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void tapGrid(int id, int position) {
		GridView grid = (GridView) main.findViewById(id);
		// getChildAt(position) is the row for that adapter position only while the grid is
		// unscrolled, because child indexes count from the first visible item.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void homePageFillsSectionsAndCountdown() {
		int[] titles = {R.id.xiuxianyuelTv, R.id.canyinTv, R.id.shenghuoTv, R.id.lvyouTv, R.id.youpinTv};
		int[] grids = {R.id.fourthgridview, R.id.fifthgridview, R.id.sevengridview, R.id.eightgridview, R.id.tenthgridview};
		String[] shown = {"休闲娱乐\nKTV\n电影\n足疗按摩\n", "美食\n火锅\n西餐\n甜点饮品\n",
				"生活服务\n洗衣\n家政\n摄影写真\n美发\n", "旅游度假\n周边游\n酒店\n", "优品购物\n服饰\n食品\n家居\n"};
		// Each expected string is the section title, a newline, then the grid labels, each
		// followed by a newline as Shop.texts must join them.
		for (int i = 0; i < 5; i++)
			assertEquals(shown[i], text(titles[i]) + "\n" + Shop.texts(main.findViewById(grids[i])));
		assertEquals("吃遍上海 大快朵颐", text(R.id.fifText));
		assertEquals("说走就走 周末去哪", text(R.id.eightText));
		assertEquals("精选好物 品质生活", text(R.id.tenText));
		assertEquals("推荐好店", text(R.id.eleventitle));
		assertEquals("IMAX电影双人票 ￥99.00", text(R.id.fourtitle1) + " " + text(R.id.fourprice1));
		// Advancing the main looper one second lets the countdown tick once before its two digit
		// views are read together as 47.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("47", text(R.id.xiaoshi1TV) + text(R.id.xiaoshi2TV));
		tapGrid(R.id.sevengridview, 0);
		assertEquals("31", started(SearchActivity.class).getStringExtra("cate_id"));
	}

	@Test
	public void pullToRefreshReloads() {
		// fifText is cleared first, so seeing it filled again proves that the refresh reloaded the
		// page. The drag goes from y 10 to y 410 at x 100, 400 pixels downward, ending with the
		// finger lifted.
		View pull = main.findViewById(R.id.pull_refresh_scrollview);
		((TextView) main.findViewById(R.id.fifText)).setText("");
		for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 410}, {MotionEvent.ACTION_UP, 410}})
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 100, touch[1], 0));
		// While the reload runs, the header text starts with the refreshing label; the wait ends
		// when that label is gone.
		assertTrue(Shop.texts(pull).startsWith("正在刷新\n"));
		Shop.waitFor(() -> !Shop.texts(pull).contains("正在刷新"));
		assertEquals("吃遍上海 大快朵颐", text(R.id.fifText));
	}

	@Test
	public void tapsOpenGoodsSearchBannerAndTabs() {
		main.findViewById(R.id.xiuxian1).performClick();
		String url = started(WebViewActivity.class).getStringExtra("url");
		// The goods page opens through the login_q API, with the goods address at the end of the
		// URL in the form the app writes it.
		assertTrue(url, url.contains("/api/login_q.php?") && url.endsWith("app=goods$id=3'"));
		tapGrid(R.id.fifthgridview, 2);
		assertEquals("23", started(SearchActivity.class).getStringExtra("cate_id"));
		main.findViewById(R.id.searchEditTExt).performClick();
		assertFalse(started(SearchActivity.class).hasExtra("cate_id"));
		// Only the banner page on screen, the child aligned with the scroll offset, is tapped.
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.firstviewpager);
		for (int c = 0; c < pager.getChildCount(); c++)
			if (pager.getChildAt(c).getLeft() == pager.getScrollX()) pager.getChildAt(c).performClick();
		assertEquals("http://www.shop.example/index.php?app=activity", started(WebViewActivity.class).getStringExtra("url"));
		// firstmore and freeIv switch tabs within the same activity, so shown() is checked instead
		// of a started intent.
		main.findViewById(R.id.firstmore).performClick();
		assertEquals(1, MainActivityTest.shown(main));
		main.findViewById(R.id.freeIv).performClick();
		assertEquals(2, MainActivityTest.shown(main));
	}

	@Test
	public void emptyNavigationDoesNotStopThePage() throws Exception {
		// The test depends on the exact private names homeActivity in MainActivity, second in
		// HomeActivity and the method updateHomePage; renaming any of them makes getDeclaredField
		// or getDeclaredMethod throw.
		Field home = MainActivity.class.getDeclaredField("homeActivity"), second = HomeActivity.class.getDeclaredField("second");
		home.setAccessible(true);
		second.setAccessible(true);
		HomeActivity page = (HomeActivity) home.get(main);
		// With an empty navigation array and fifText cleared, updateHomePage must still refill the
		// other sections instead of stopping at the missing entries.
		second.set(page, new JSONArray());
		((TextView) main.findViewById(R.id.fifText)).setText("");
		Method update = HomeActivity.class.getDeclaredMethod("updateHomePage");
		update.setAccessible(true);
		update.invoke(page);
		assertEquals("吃遍上海 大快朵颐", text(R.id.fifText));
	}
}
