/*
 * Tests the nearby tab, which lists goods around the device's location. openNearby launches the
 * main screen, waits for the home page, switches tabs and waits for the goods list. With a
 * location set, the list shows 20 rows with distances and can be filtered by category and sorted
 * by price and distance. Without one, a tip dialog reports that there are no goods nearby.
 */
package com.elrono.market;

import static com.elrono.market.SearchTest.col;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elrono.market.activity.MainActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	@Before
	public void setUp() {
		Shop.server();
	}

	private static MainActivity openNearby() {
		MainActivity main = Shop.launch().get();
		Shop.waitFor(() -> ((TextView) main.findViewById(R.id.xiuxianyuelTv)).length() > 0);
		main.findViewById(R.id.main_tab_zhoubian).performClick();
		Shop.waitFor(() -> main.findViewById(R.id.goodslist) != null);
		return main;
	}

	@Test
	public void nearbyGoodsWithDistancesFilterSortAndBack() {
		// The location must be set before launch so that the nearby list can use it; the second
		// test sets none.
		Shop.fix(Shop.LNG, Shop.LAT);
		MainActivity main = openNearby();
		ListView list = main.findViewById(R.id.goodslist);
		SearchTest.waitRows(list, 20);
		List<String> names = col(list, R.id.Title);
		assertEquals(asList("量贩KTV欢唱3小时套餐", "全身足疗按摩90分钟"), names.subList(0, 2));
		// These goods appear in search results elsewhere but must not appear in the nearby list.
		assertFalse(names.contains("港式火锅四人餐") || names.contains("北京故宫一日游") || names.contains("轻薄笔记本电脑"));
		List<String> dist = col(list, R.id.distance);
		// Distances under a kilometre are shown in metres and larger ones in kilometres with two
		// decimals; rows 0, 6, 11 and 19 are sampled.
		assertEquals(asList("距500M", "距1.98KM", "距3.96KM", "距5.28KM"),
				asList(dist.get(0), dist.get(6), dist.get(11), dist.get(19)));

		main.findViewById(R.id.allcatebtn).performClick();
		ListView cates = main.findViewById(R.id.filterlist);
		assertEquals(asList("全部分类", "休闲娱乐", "美食", "生活服务", "旅游度假", "优品购物", "数码家电"),
				col(cates, R.id.filtertext));
		// The first count, all categories, is the full 20. The six other counts, 5+4+4+2+4+1, also
		// add up to 20.
		assertEquals(asList("20", "5", "4", "4", "2", "4", "1"), col(cates, R.id.filtercount));
		SearchTest.tap(cates, 1);
		assertEquals("休闲娱乐", ((TextView) main.findViewById(R.id.allcatebtn)).getText().toString());
		assertEquals(5, list.getAdapter().getCount());

		main.findViewById(R.id.pricebtn).performClick();
		// The first price tap sorts descending and the second ascending; the distance button
		// toggles the same way, including the two rows at 500M.
		assertEquals(asList("198.00元", "128.00元", "99.00元", "88.00元", "39.90元"), col(list, R.id.price));
		main.findViewById(R.id.pricebtn).performClick();
		assertEquals(asList("39.90元", "88.00元", "99.00元", "128.00元", "198.00元"), col(list, R.id.price));
		main.findViewById(R.id.distancebtn).performClick();
		assertEquals(asList("距5.28KM", "距3.96KM", "距1.98KM", "距500M", "距500M"), col(list, R.id.distance));
		main.findViewById(R.id.distancebtn).performClick();
		assertEquals(asList("距500M", "距500M", "距1.98KM", "距3.96KM", "距5.28KM"), col(list, R.id.distance));

		// Back from the nearby tab requests the main screen with action 0, the home tab.
		main.findViewById(R.id.back_action).performClick();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(0, home.getIntExtra("action", -1));
	}

	@Test
	public void withoutFixShowsEmptyDialog() {
		openNearby();
		Shop.waitFor(() -> SearchTest.dialogText().equals("周边暂无商品"));
	}
}
