/*
 * Checks the main screen's five tabs: which page shows after a tab click or an action extra, and
 * the double back press that exits. launch and shown are reused by the home, free-buy, nearby-free
 * and search tests. shown finds the single visible child of show_layout, matches it to a page view
 * from PAGES, and asserts that the matching tab in TABS is checked.
 */
package com.elrono.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.elrono.market.activity.MainActivity;
import com.elrono.util.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * TABS and PAGES are parallel arrays, where index i holds a tab button and a view found only
	 * inside its page. The index that shown returns is therefore the same tab number used in the
	 * action extra.
	 */
	static final int[] TABS = {R.id.main_tab_home, R.id.main_tab_catagory, R.id.main_tab_free, R.id.main_tab_zhoubian, R.id.main_tab_buy};
	static final int[] PAGES = {R.id.pull_refresh_scrollview, R.id.categoryListView, R.id.freebuywebview, R.id.goodslist, R.id.usernameTv};
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	static ActivityController<MainActivity> launch() {
		Shop.fix(Shop.LNG, Shop.LAT);
		return Shop.launch();
	}

	/** The one tab whose page is shown, checking that its tab is the checked one. */
	static int shown(MainActivity main) {
		// Running the queued main-looper tasks first lets a tab switch posted by a click or a new
		// intent take effect.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) main.findViewById(R.id.show_layout);
		int tab = -1;
		for (int c = 0; c < pages.getChildCount(); c++) {
			View page = pages.getChildAt(c);
			if (page.getVisibility() != View.VISIBLE) continue;
			// A second visible child fails here. With no visible child, tab stays -1 and the TABS
			// lookup below throws.
			assertEquals(-1, tab);
			for (int i = 0; i < PAGES.length; i++)
				if (page.findViewById(PAGES[i]) != null) tab = i;
		}
		assertTrue(((RadioButton) main.findViewById(TABS[tab])).isChecked());
		return tab;
	}

	@Before
	public void start() {
		controller = launch();
		main = controller.get();
	}

	@Test
	public void opensOnHomeWithTheFixAndTabsSwitch() {
		assertEquals(0, shown(main));
		// The location set in launch appears in the application later, written as
		// longitude,latitude.
		Shop.waitFor(() -> "121.47,31.23".equals(MyApplication.getInstance().getLocation()));
		for (int tab : new int[] {1, 2, 3, 4, 0, 1}) {
			main.findViewById(TABS[tab]).performClick();
			assertEquals(tab, shown(main));
		}
	}

	@Test
	public void actionExtraPicksTheTabAndOtherValuesAreIgnored() {
		for (int action : new int[] {1, 2, 3, 4, 0, 7}) {
			controller.newIntent(new Intent(main, MainActivity.class).putExtra("action", action));
			// Action 7 matches no tab, and tab 0 is expected; tab 0 was also the page shown just
			// before, after action 0.
			assertEquals(action == 7 ? 0 : action, shown(main));
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		// The first full press only shows the toast. The next key-down, with no clock advance in
		// between, finishes the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
