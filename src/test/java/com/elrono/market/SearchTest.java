/*
 * Tests the search screen and supplies list helpers that the nearby test reuses. col reads one
 * text view from every adapter row, tap clicks a row, waitRows waits for a row count and
 * dialogText reads the latest showing tip dialog. Searches start from hot words, typed keywords, a
 * cate_id extra, and a search opened from the home screen with a location set. The home-screen
 * results are then filtered by category and sorted by distance and price.
 */
package com.elrono.market;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.elrono.market.activity.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Before
	public void setUp() {
		Shop.server();
	}

	static List<String> col(AdapterView<?> v, int id) {
		List<String> out = new ArrayList<>();
		Adapter a = v.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows are built fresh through getView with a null convert view, so every adapter row
			// is read, not only those laid out on screen.
			out.add(((TextView) a.getView(i, null, v).findViewById(id)).getText().toString());
		}
		return out;
	}

	static void tap(AdapterView<?> v, int pos) {
		// The row view comes from the adapter rather than from the list's children, so any
		// position can be tapped.
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
	}

	static void waitRows(ListView list, int n) {
		Shop.waitFor(() -> list.getAdapter().getCount() == n);
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns an empty string when no dialog has been shown or the latest one is closed, so
		// waits can compare it with the expected text.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tipTextView)).getText().toString() : "";
	}

	private static void search(Activity a, String word) {
		((EditText) a.findViewById(R.id.searchEditTExt)).setText(word);
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view whose text contains 搜索, ignoring case; only Buttons
		// among them are clicked.
		a.getWindow().getDecorView().findViewsWithText(found, "搜索", View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
			}
		}
	}

	@Test
	public void hotWordSearchListsGoodsAndOpensGoodsPage() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		MyGridView hot = a.findViewById(R.id.remengridview);
		// The hot words arrive from the server, so the grid is empty until the reply is handled.
		Shop.waitFor(() -> hot.getAdapter().getCount() > 0);
		assertEquals(asList("奶茶", "火锅", "电影", "KTV", "蛋糕", "手机", "牛排", "一日游", "足疗", "酒店"),
				col(hot, R.id.textview));

		// Tapping the second hot word, 火锅, searches for it and shows the results layout with two
		// goods.
		tap(hot, 1);
		ListView list = a.findViewById(R.id.goodslist);
		waitRows(list, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.goodslistlayout).getVisibility());
		assertEquals(asList("川味火锅双人套餐", "港式火锅四人餐"), col(list, R.id.Title));
		assertEquals(asList("158.00元", "268.00元"), col(list, R.id.price));

		tap(list, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The goods page opens through the login_q API, with the goods id at the end of the quoted
		// address.
		assertTrue(web.getStringExtra("url").startsWith("http://www.market.example/api/login_q.php?"));
		assertTrue(web.getStringExtra("url").endsWith("id=6'"));
	}

	@Test
	public void emptyKeywordAndNoMatchShowDialogs() {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		// The empty-keyword tip is asserted without a wait. The no-match tip is waited for,
		// because it follows the server's reply.
		search(a, "");
		assertEquals("请输入搜索内容", dialogText());

		search(a, "钢琴");
		Shop.waitFor(() -> dialogText().equals("暂无商品"));
		assertEquals(0, ((ListView) a.findViewById(R.id.goodslist)).getAdapter().getCount());
	}

	@Test
	public void cateIdExtraListsThatCategory() {
		// Category 1, passed as a string extra, lists its five goods in server order.
		Intent intent = new Intent().putExtra("cate_id", "1");
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.goodslist);
		waitRows(list, 5);
		assertEquals(asList("量贩KTV欢唱3小时套餐", "主题KTV豪华包厢夜场", "IMAX电影双人票", "3D电影单人票", "全身足疗按摩90分钟"),
				col(list, R.id.Title));
	}

	@Test
	public void searchFromHomeWithFixFiltersAndSorts() {
		Shop.fix(Shop.LNG, Shop.LAT);
		MainActivity main = Shop.launch().get();
		Shop.waitFor(() -> main.findViewById(R.id.searchEditTExt) != null);
		main.findViewById(R.id.searchEditTExt).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The screen is built from the intent that the home search box recorded, so it receives
		// whatever extras the home screen set.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, open).setup().get();

		search(a, "餐");
		ListView list = a.findViewById(R.id.goodslist);
		waitRows(list, 5);
		// Each row shows its distance, but the rows stay in server order: 1067.68KM comes before
		// 3.96KM.
		assertEquals(asList("距500M", "距1.98KM", "距1067.68KM", "距3.96KM", "距3.96KM"), col(list, R.id.distance));

		Button all = a.findViewById(R.id.allcatebtn);
		all.performClick();
		View filter = a.findViewById(R.id.filterlay);
		assertEquals(View.VISIBLE, filter.getVisibility());
		ListView cates = a.findViewById(R.id.filterlist);
		assertEquals(asList("全部分类", "休闲娱乐", "美食", "生活服务"), col(cates, R.id.filtertext));
		// The counts cover only the current five results: 1 + 3 + 1 for the three categories
		// equals the 5 for all categories.
		assertEquals(asList("5", "1", "3", "1"), col(cates, R.id.filtercount));

		tap(cates, 2);
		assertEquals("美食", all.getText().toString());
		// Choosing a category renames the button, hides the filter panel and narrows the list to
		// that category's three rows.
		assertEquals(View.INVISIBLE, filter.getVisibility());
		assertEquals(asList("川味火锅双人套餐", "港式火锅四人餐", "西餐牛排双人餐"), col(list, R.id.Title));

		Button distance = a.findViewById(R.id.distancebtn);
		distance.performClick();
		// The first distance tap sorts descending and the next tap flips the order.
		assertEquals(asList("距1067.68KM", "距3.96KM", "距1.98KM"), col(list, R.id.distance));
		distance.performClick();
		assertEquals(asList("距1.98KM", "距3.96KM", "距1067.68KM"), col(list, R.id.distance));

		// Choosing all categories again restores the five rows before the price sort is checked,
		// descending and then ascending.
		tap(cates, 0);
		assertEquals("全部分类", all.getText().toString());
		Button price = a.findViewById(R.id.pricebtn);
		price.performClick();
		assertEquals(asList("399.00元", "268.00元", "198.00元", "158.00元", "88.00元"), col(list, R.id.price));
		price.performClick();
		assertEquals(asList("88.00元", "158.00元", "198.00元", "268.00元", "399.00元"), col(list, R.id.price));
	}
}
