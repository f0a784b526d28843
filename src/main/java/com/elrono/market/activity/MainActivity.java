/*
 * Hosts five tab fragments in one container and switches among them, while starting a one-shot
 * location lookup. Each tab's fragment is built the first time it is needed and added to
 * R.id.show_layout. From then on it is shown by showFragment, which hides every other fragment
 * that exists. Tab clicks, goCategory, goFreebuy and onNewIntent all follow this same
 * create-or-show pattern. Each then records a tab code in currentFragment, which removeFragment
 * reads back. Location results arrive through MyLocationListenner and are stored in MyApplication.
 */
package com.elrono.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elrono.market.R;
import com.elrono.util.ExitManager;
import com.elrono.util.MyApplication;
import com.elrono.util.MyLog;

public class MainActivity extends FragmentActivity {
	private HomeActivity homeActivity;
	private CategoryActivity categoryActivity;
	private LocationFragment locationFragment;
	private FreeBuyFragment freeBuyFragment;

	private UserActivity userActivity;
	/**
	 * Tab code set after each switch by tab clicks, goCategory and goFreebuy: 1 home, 2 category,
	 * 3 free buy, 4 location, 5 user; 0 until a tab is picked, since the startup path in initView
	 * never sets it; onNewIntent does not update it.
	 */
	private int currentFragment = 0;
	/**
	 * Category id waiting to be applied; set by goCategory and consumed once by
	 * goodsCategoryStatusOk.
	 */
	private String cate_id;
	private RadioButton main_tab_home;
	private RadioButton main_tab_catagory;
	private RadioButton main_tab_buy;
	private RadioButton main_tab_zhoubian;
	private RadioButton main_tab_free;
	/**
	 * Written by showFragment before callers update currentFragment, so it holds the previous tab
	 * code; e.g. going from category to home copies 2, then the click sets currentFragment to 1.
	 */
	private int currentFragmenttemp = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		initView();
		init();
		// Registers this activity so that ExitManager.exit(), called on the second back press, can
		// reach it.
		ExitManager.getInstance().addActivity(this);

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 设置是否使用gps
		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
		option.setIsNeedAddress(true);// 设置是否需要地址信息
		// The 10000 ms interval only matters until the first non-null fix, because the listener
		// stops the client on that fix.
		option.setScanSpan(10000);// 设置发起定位请求的间隔

		mLocClient.setLocOption(option);
		mLocClient.start();

	}

	public void init() {
		main_tab_home = (RadioButton) findViewById(R.id.main_tab_home);
		main_tab_catagory = (RadioButton) findViewById(R.id.main_tab_catagory);
		main_tab_buy = (RadioButton) findViewById(R.id.main_tab_buy);
		main_tab_zhoubian = (RadioButton) findViewById(R.id.main_tab_zhoubian);
		main_tab_free = (RadioButton) findViewById(R.id.main_tab_free);
		main_tab_home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the other tabs, an existing home fragment is passed to showFragment even
				// when it is already visible.
				if (homeActivity == null) {
					homeActivity = new HomeActivity();
					addFragment(homeActivity);
					showFragment(homeActivity);
				} else
					showFragment(homeActivity);
				currentFragment = 1;
			}
		});

		main_tab_catagory.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (categoryActivity == null) {
					categoryActivity = new CategoryActivity();
					// A freshly constructed fragment is not hidden, so this branch always adds and
					// shows it; on later clicks a fragment that is already visible is left
					// untouched.
					if (!categoryActivity.isHidden()) {
						addFragment(categoryActivity);
						showFragment(categoryActivity);
					}
				} else if (categoryActivity.isHidden())
					showFragment(categoryActivity);
				currentFragment = 2;
			}
		});

		main_tab_buy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (userActivity == null) {
					userActivity = new UserActivity();
					if (!userActivity.isHidden()) {
						addFragment(userActivity);
						showFragment(userActivity);
					}
				} else if (userActivity.isHidden())
					showFragment(userActivity);
				currentFragment = 5;
			}
		});
		main_tab_zhoubian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locationFragment == null) {
					locationFragment = new LocationFragment();
					if (!locationFragment.isHidden()) {
						addFragment(locationFragment);
						showFragment(locationFragment);
					}
				} else if (locationFragment.isHidden())
					showFragment(locationFragment);
				currentFragment = 4;
			}
		});
		main_tab_free.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (freeBuyFragment == null) {
					freeBuyFragment = new FreeBuyFragment();
					if (!freeBuyFragment.isHidden()) {
						addFragment(freeBuyFragment);
						showFragment(freeBuyFragment);
					}
				} else if (freeBuyFragment.isHidden())
					showFragment(freeBuyFragment);
				currentFragment = 3;
			}
		});

	}

	/**
	 * Runs before init in onCreate, so the home fragment is in the container and visible before
	 * any tab listener exists.
	 */
	public void initView() {
		if (homeActivity == null) {
			homeActivity = new HomeActivity();
			addFragment(homeActivity);
			showFragment(homeActivity);
		} else {
			showFragment(homeActivity);
		}
	}

	private long exitTime = 0;

	// Back must be pressed twice within two seconds to exit
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back ACTION_DOWN is always consumed here; e.g. presses at t and t+1500 ms exit,
		// while t and t+2500 ms only show the toast again.
		boolean ret = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// exitTime starts at 0, so the first press is always outside the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ExitManager.getInstance().exit();
			}
		} else {
			// Other keys, and back ACTION_UP, go through normal dispatch.
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	public void addFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.show_layout, fragment);
		// Allows the commit even after the activity state has been saved, at the cost of the
		// change possibly being lost on restore.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Uses the same tab codes as currentFragment to pick which fragment to remove.
	 */
	public void removeFragment(int currfragment) {
		Fragment fragment = null;
		switch (currfragment) {
		case 1:
			fragment = homeActivity;
			break;
		case 2:
			fragment = categoryActivity;
			break;
		case 3:
			fragment = freeBuyFragment;
			break;
		case 4:
			fragment = locationFragment;
			break;
		case 5:
			fragment = userActivity;
			break;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(fragment);
		ft.commitAllowingStateLoss();
	}

	public void showFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		// Callers assign currentFragment only after this returns, so the copy taken here is the
		// tab being left.
		currentFragmenttemp = currentFragment;
		// Each fragment that exists is hidden first; the target is then shown in the same
		// transaction, leaving exactly one visible.
		if (homeActivity != null) {
			ft.hide(homeActivity);
		}
		if (categoryActivity != null) {
			ft.hide(categoryActivity);
		}
		if (freeBuyFragment != null) {
			ft.hide(freeBuyFragment);
		}
		if (locationFragment != null) {
			ft.hide(locationFragment);
		}
		if (userActivity != null) {
			ft.hide(userActivity);
		}
		ft.show(fragment);
		ft.commitAllowingStateLoss();

	}

	/**
	 * Switches to the category tab and keeps the id until the category fragment reports readiness
	 * through goodsCategoryStatusOk. The status flag is set before showing, whether the fragment
	 * is new or was hidden.
	 */
	public void goCategory(String cate_id) {
		main_tab_catagory.setChecked(true);
		if (categoryActivity == null) {
			categoryActivity = new CategoryActivity();
			if (!categoryActivity.isHidden()) {
				addFragment(categoryActivity);
				categoryActivity.status = true;
				showFragment(categoryActivity);
			}

		} else if (categoryActivity.isHidden()) {
			categoryActivity.status = true;
			showFragment(categoryActivity);
		}
		currentFragment = 2;
		this.cate_id = cate_id;
	}

	/**
	 * Applies the pending id at most once: it is cleared whether or not it was set, so repeated
	 * calls after one goCategory do nothing.
	 */
	public void goodsCategoryStatusOk() {
		if (cate_id != null) {
			categoryActivity.changeCate(cate_id);
		}
		cate_id = null;
	}

	/**
	 * Selects the free-buy radio button and shows its fragment, creating it on first use, then
	 * records tab code 3.
	 */
	public void goFreebuy() {
		main_tab_free.setChecked(true);
		if (freeBuyFragment == null) {
			freeBuyFragment = new FreeBuyFragment();
			if (!freeBuyFragment.isHidden()) {
				addFragment(freeBuyFragment);
				showFragment(freeBuyFragment);
			}

		} else if (freeBuyFragment.isHidden()) {
			showFragment(freeBuyFragment);
		}
		currentFragment = 3;
		this.cate_id = cate_id;
	}

	/**
	 * Opens SearchActivity with the same fade used for fragment switches.
	 */
	public void searchBtn(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the fade again when this activity comes back to the front.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// 还没有定位结果时也停止定位
		mLocClient.stop();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The "action" extra uses its own numbering, different from currentFragment: 0 home, 1
		// category, 2 free buy, 3 location, 4 user. Bundle.getInt returns 0 when the key is
		// absent, which selects home.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int action = bundle.getInt("action");
			switch (action) {
			case 0:
				main_tab_home.setChecked(true);
				if (homeActivity == null) {
					homeActivity = new HomeActivity();
					if (!homeActivity.isHidden()) {
						addFragment(homeActivity);
						showFragment(homeActivity);
					}
				} else if (homeActivity.isHidden()) {
					showFragment(homeActivity);
				}	
				break;
			case 1:
				main_tab_catagory.setChecked(true);
				if (categoryActivity == null) {
					categoryActivity = new CategoryActivity();
					if (!categoryActivity.isHidden()) {
						addFragment(categoryActivity);
						showFragment(categoryActivity);
					}
				} else if (categoryActivity.isHidden()) {
					showFragment(categoryActivity);
				}
				break;
			case 2:
				main_tab_free.setChecked(true);
				if (freeBuyFragment == null) {
					freeBuyFragment = new FreeBuyFragment();
					if (!freeBuyFragment.isHidden()) {
						addFragment(freeBuyFragment);
						showFragment(freeBuyFragment);
					}
				} else if (freeBuyFragment.isHidden()) {
					showFragment(freeBuyFragment);
				}
				break;
			case 3:		
				main_tab_zhoubian.setChecked(true);
				if (locationFragment == null) {
					locationFragment = new LocationFragment();
					if (!locationFragment.isHidden()) {
						addFragment(locationFragment);
						showFragment(locationFragment);
					}
				} else if (locationFragment.isHidden()) {
					showFragment(locationFragment);
				}
				break;
			case 4:
				main_tab_buy.setChecked(true);
				if (userActivity == null) {
					userActivity = new UserActivity();

					if (!userActivity.isHidden()) {
						addFragment(userActivity);
						showFragment(userActivity);
					}
				} else if (userActivity.isHidden()) {
					showFragment(userActivity);
				}
				break;
			}
		}
	}

	/******************* 百度地图 ********************/
	LocationClient mLocClient;
	/**
	 * Created with the activity and registered with the location client in onCreate.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null results are ignored and the client keeps polling. The first non-null fix stops
			// the client, then saves the coordinates and the address string.
			if (location != null) {

				MyLog.i(location.getLongitude() + ";" + location.getLatitude());
				mLocClient.stop();
				// Stored as "longitude,latitude" in bd09ll.
				MyApplication.getInstance().setLocation(
						location.getLongitude() + "," + location.getLatitude());
				MyApplication.getInstance().setLocationName(
						location.getAddrStr());

			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
