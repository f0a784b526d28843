/*
 * Robolectric tests of the category tab in MainActivity. The tab has a left list of top categories
 * and two right panels, a grid (style 0) and a list (style 1), with one visible at a time. Taps on
 * right-hand items start an activity whose "cate_id" extra the tests read. Each test launches
 * through MainActivityTest.launch() and detects a loaded panel by its visibility and row count.
 */
package com.elrono.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elrono.market.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	private MainActivity main;

	@Before
	public void start() {
		main = MainActivityTest.launch().get();
	}

	private AbsListView list(int id) {
		return (AbsListView) main.findViewById(id);
	}

	/** Waits until the right panel of that style shows n rows, the other panel gone. */
	private void waitForPanel(int style, int rows) {
		// The style decides which panel must be visible, which must be gone, and whose child count
		// is compared.
		int shown = style == 0 ? R.id.main_category_right0 : R.id.main_category_right1;
		int gone = style == 0 ? R.id.main_category_right1 : R.id.main_category_right0;
		int items = style == 0 ? R.id.class0gridview : R.id.class1listview;
		Shop.waitFor(() -> main.findViewById(shown).getVisibility() == View.VISIBLE
				&& main.findViewById(gone).getVisibility() == View.GONE && list(items).getChildCount() == rows);
	}

	private View row(AbsListView list, int position) {
		// Children are only the attached rows, so the adapter position is shifted by the first
		// visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void tap(AbsListView list, int position) {
		// The position is passed as the item id too.
		list.performItemClick(row(list, position), position, position);
	}

	private String searchedCate() {
		// getNextStartedActivity removes the intent it returns, so each tap is read once.
		return shadowOf(main).getNextStartedActivity().getStringExtra("cate_id");
	}

	private int leftColor(int position) {
		// The selected left row's text turns red; the tests read each row's current text color to
		// see the selection.
		return ((TextView) row(list(R.id.categoryListView), position).findViewById(R.id.categoryListTV)).getCurrentTextColor();
	}

	@Test
	public void leftListRightPanelsAndTaps() {
		main.findViewById(R.id.main_tab_catagory).performClick();
		waitForPanel(1, 3);
		assertEquals("休闲娱乐\n美食\n生活服务\n旅游度假\n优品购物\n数码家电\n", Shop.texts(list(R.id.categoryListView)));
		// Each class1listview row holds a name and its sub items, flattened by texts: KTV with two
		// children, then 电影 with two, then 足疗按摩.
		assertEquals("KTV\n量贩KTV\n主题KTV\n电影\nIMAX\n3D电影\n足疗按摩\n", Shop.texts(list(R.id.class1listview)));
		View movies = row(list(R.id.class1listview), 1);
		movies.findViewById(R.id.catename).performClick();
		// Tapping a row's own name searches its id 12, and a sub item inside sanjifenlei gives
		// 121.
		assertEquals("12", searchedCate());
		tap((AbsListView) movies.findViewById(R.id.sanjifenlei), 0);
		assertEquals("121", searchedCate());
		// Selecting left row 2 switches to the grid panel with four items and colors that row red.
		tap(list(R.id.categoryListView), 2);
		waitForPanel(0, 4);
		assertEquals("洗衣\n家政\n摄影写真\n美发\n", Shop.texts(list(R.id.class0gridview)));
		assertEquals(Color.RED, leftColor(2));
		assertEquals(Color.BLACK, leftColor(0));
		tap(list(R.id.class0gridview), 0);
		assertEquals("31", searchedCate());
	}

	@Test
	public void homeMoreSelectsItsCategory() {
		Shop.waitFor(() -> ((TextView) main.findViewById(R.id.youpinTv)).length() > 0);
		// fifthmore on the home tab switches to tab 1 with left row 4 selected; thirdmore later
		// does the same with row 2.
		main.findViewById(R.id.fifthmore).performClick();
		assertEquals(1, MainActivityTest.shown(main));
		waitForPanel(1, 3);
		assertEquals("服饰\n男装\n女装\n食品\n家居\n床品\n", Shop.texts(list(R.id.class1listview)));
		assertEquals(Color.RED, leftColor(4));
		main.findViewById(R.id.main_tab_home).performClick();
		assertEquals(0, MainActivityTest.shown(main));
		main.findViewById(R.id.thirdmore).performClick();
		assertEquals(1, MainActivityTest.shown(main));
		waitForPanel(0, 4);
		assertEquals("洗衣\n家政\n摄影写真\n美发\n", Shop.texts(list(R.id.class0gridview)));
		assertEquals(Color.RED, leftColor(2));
		assertNotEquals(Color.RED, leftColor(4));
	}

	@Test
	public void refreshIgnoresTapsUntilTheLeftListReloads() {
		main.findViewById(R.id.main_tab_catagory).performClick();
		waitForPanel(1, 3);
		View page = list(R.id.categoryListView);
		while (page.findViewById(R.id.qiehuansp) == null) page = (View) page.getParent();
		// A tap on left row 1 during the reload started here must not stop the list from coming
		// back with all six rows.
		page.findViewById(R.id.qiehuansp).performClick();
		View row = row(list(R.id.categoryListView), 1);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			list(R.id.categoryListView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20, row.getTop() + 5, 0));
		Shop.waitFor(() -> list(R.id.categoryListView).getChildCount() == 6);
	}
}
