/*
 * Checks the goods detail screen against the shop server that Shop.server prepares. For a known
 * goods id, the screen fills in the name, prices and area, shows one indicator dot per picture,
 * and opens the picture on screen at full size. For an unknown id, it shows an error toast and
 * leaves the name blank. Reads are preceded by Shop.waitFor, because the fields are filled only
 * after the screen's requests are answered.
 */
package com.elrono.market;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.elrono.market.activity.GoodsDetail;
import com.elrono.market.activity.SingleTouchImageViewActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {
	@Before
	public void setUp() {
		Shop.server();
	}

	private static String text(GoodsDetail a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The pager keeps neighbouring pages laid out side by side. The page on screen is the child
	 * whose left edge equals the pager's scroll offset, so only that child is clicked. Returns the
	 * next recorded start request, or null if the click started nothing.
	 */
	private static Intent tapShownPicture(GoodsDetail a, ViewPager pager) {
		Shop.waitFor(() -> pager.getChildCount() > 0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void goodsPageShowsDetailsAndOpensFullPicture() {
		GoodsDetail a = Robolectric.buildActivity(GoodsDetail.class, new Intent().putExtra("goodsid", 1)).setup().get();
		Shop.waitFor(() -> text(a, R.id.goods_name).length() > 0);
		assertEquals(asList("量贩KTV欢唱3小时套餐", "￥88.0", "168.0", "区 南京东路"), asList(text(a, R.id.goods_name),
				text(a, R.id.price), text(a, R.id.oldprice), text(a, R.id.area)));

		ViewGroup dots = a.findViewById(R.id.footyuandian);
		assertEquals(3, dots.getChildCount());
		// The dot's background resource marks the current picture: play_display for the picture
		// shown, play_hide for the others.
		assertEquals(R.drawable.play_display, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.play_hide, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		ViewPager pager = a.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());

		Intent full = tapShownPicture(a, pager);
		assertEquals(SingleTouchImageViewActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("http://www.store.example/data/files/goods/1_1.jpg", full.getStringExtra("src"));
		SingleTouchImageViewActivity big = Robolectric.buildActivity(SingleTouchImageViewActivity.class, full).setup().get();
		assertEquals(full.getStringExtra("src"), ((NetworkImageView) big.findViewById(R.id.img)).getImageURL());

		// Jumping without animation to the last picture, index 2, moves the highlight from dot 0
		// to dot 2 and makes 1_3.jpg the picture that the next tap opens.
		pager.setCurrentItem(2, false);
		assertEquals(R.drawable.play_hide, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.play_display, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals("http://www.store.example/data/files/goods/1_3.jpg", tapShownPicture(a, pager).getStringExtra("src"));
	}

	@Test
	public void unknownGoodsIsToldNotShown() {
		GoodsDetail a = Robolectric.buildActivity(GoodsDetail.class, new Intent().putExtra("goodsid", 999)).setup().get();
		// Goods id 999 is unknown to the server, so the error appears as a toast and the name
		// field stays empty.
		ForgetPasswordTest.toast("数据异常");
		assertEquals("", text(a, R.id.goods_name));
	}
}
