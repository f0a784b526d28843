/*
 * Pages through a fixed list of ready-made views, using each view as its own page key. Pages are
 * added to the pager when shown and removed when destroyed.
 */
package com.elrono.market.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/** 商品详情图片的ViewPager适配器 */
public class GoodsImageAdapter extends PagerAdapter {
	private final List<View> views;

	public GoodsImageAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	/**
	 * A view can have only one parent, so a page must be destroyed before the same position is
	 * instantiated again.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}
}
