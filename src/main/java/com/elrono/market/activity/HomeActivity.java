/*
 * Builds a shop home screen as a Fragment. onCreateView shows a loading dialog, wires the static
 * views in initView, then loadData sends one Volley GET for the home-page JSON. The response is
 * split into per-section fields, and updateHomePage hands each field to its own update method,
 * which fills a banner pager, a paged grid of navigation icons, a free-buy block with a countdown
 * and paged goods, several category blocks with goods tiles and grids, and two ad images. A
 * Handler loop advances the banner every 5 seconds and a second loop ticks the countdown every
 * second; both keep going only while the shared `play` flag is true. onHiddenChanged toggles that
 * flag, and onDestroy clears any pending callbacks. Pulling down on the scroll view reruns
 * loadData, which replaces the section data and rebinds the views.
 */
package com.elrono.market.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.elrono.market.R;
import com.elrono.market.adapter.MyArrayAdapter;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyProgressDialog;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fragment's own page-change and scroll callbacks below are empty; each pager gets its own
 * anonymous OnPageChangeListener instead.
 */
public class HomeActivity extends Fragment implements
		ViewPager.OnPageChangeListener, OnScrollListener {

	/**
	 * Three pagers: the first rotates banners, the second pages navigation icons eight at a time,
	 * and the third pages free-buy goods four at a time.
	 */
	private ViewPager viewPager_first, viewPager_second, viewPager_third;
	// 页面上的数据
	private ScrollView mScrollView;
	/**
	 * Pull-to-refresh wrapper around the page's scroll view; mScrollView is the ScrollView it
	 * wraps.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Five banner ImageViews that HeadAdapter reuses across its very large virtual page range by
	 * taking position % 5.
	 */
	private ImageView[] mImageViews;
	/**
	 * Only the length of this array is read, to size mImageViews; its int entries stay zero.
	 */
	private int[] imgIdArray;
	/**
	 * Dot indicators under the banner: the one for the current page uses play_display and the
	 * others use play_hide.
	 */
	private ImageView[] bottonImageViews;
	/**
	 * Dots for the navigation pager, rebuilt each time updateSecondView runs so their count
	 * matches the page count.
	 */
	private ImageView[] secondbottonImageViews;
	/**
	 * Dots for the free-buy goods pager, rebuilt by updateThirdView.
	 */
	private ImageView[] thirdbottonImageViews;
	// 搜索框
	private EditText searchText;
	// 猜你喜欢的title
	private TextView firstMore, secondMore, thirdMore, fourthMore, fifthMore;
	// 第二、三个界面viewpager下面的小圆点布局
	private LinearLayout secondfootLayout, thirdfootLayout;

	// 第二、三个界面viewpager的页面
	private View[] secondView, thirdView;
	// 首页的spinner
	private Spinner mSpinner;
	/**
	 * Spinner adapter built from the category string array; selecting an item has no effect,
	 * because ItemSelectedListenerImpl is empty.
	 */
	private ArrayAdapter mAdapter;
	/**
	 * Category labels loaded from resources in initView.
	 */
	private String[] mStringArray;
	// 加载dialog
	private Dialog myDialog;
	// 各分类区的gridview
	private GridView fourthgridview, fifgridview, sevengridview, eightgridview,
			tenthgridview;
	// 用来显示时间及倒计时
	private TextView xiaoshi1, xiaoshi2, fenzhong1, fenzhong2, miaoshu1,
			miaoshu2;
	// volley框架加载网路图片
	private RequestQueue mQueue;
	/**
	 * Rebuilt on every loadData call over the app-wide request queue. Every image request in this
	 * class reads this field, so it must be set before any update method or adapter runs.
	 */
	private ImageLoader imageLoader;
	// mainactivity
	MainActivity mActivity;

	/**
	 * Free-buy banner image; updateThirdView picks img1 or img2 for it depending on the activity
	 * type.
	 */
	private NetworkImageView freeBuyIv;
	// 首页各区块数据
	private JSONArray first;
	/**
	 * Banner entries from the "shuffling" key; updateFirstView reads indexes 0 through 4.
	 */
	private JSONArray second;
	/**
	 * Navigation icons from the "navigation" key, laid out eight per page by updateSecondView.
	 */
	private JSONObject third;
	/**
	 * Free-buy block from the "buy" key: image names, an "actives" object with times, a type flag
	 * and a goods array.
	 */
	private JSONObject fourth;
	/**
	 * Category block from the "meeting" key, shown by updateFourthView; its "more" link is
	 * firstMore.
	 */
	private JSONObject fifth;
	/**
	 * Ad array from the "ad" key; updateSisthView uses entry 0 and updateNighthView uses entry 1.
	 */
	private JSONArray sixth;
	/**
	 * Category block from the "services" key, shown by updateSeventhView; its "more" link is
	 * thirdMore.
	 */
	private JSONObject seventh;
	/**
	 * Category block from the "resort" key, shown by updateEighthView; its "more" link is
	 * fourthMore.
	 */
	private JSONObject eighth;
	/**
	 * Assigned from the same "ad" key as sixth.
	 */
	private JSONArray nighth;
	/**
	 * Category block from the "shopping" key, shown by updateTenthView; its "more" link is
	 * fifthMore.
	 */
	private JSONObject tenth;
	/**
	 * Store block from the "store" key, shown by updateEleventhView as four image tiles.
	 */
	private JSONObject eleventh;

	/**
	 * Free-buy goods kept as a field because ThirdAdapter binds them lazily when a page is
	 * instantiated, at index page * 4 + slot.
	 */
	private JSONArray thirdgoodsArray;
	/**
	 * Stays false until the first updateHomePage finishes. It keeps later refreshes from
	 * restarting the loops and lets onHiddenChanged restart them only after data exists.
	 */
	private boolean isfinish;

	/**
	 * Runs in a fixed order: show the dialog, wire the views, start the request, then cache the
	 * host. Volley posts its callbacks to the main thread, so they cannot run before this method
	 * returns and mActivity is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 创建dialog
		myDialog = MyProgressDialog.createLoadingDialog(getActivity(), "请稍等");
		myDialog.show();
		// Inflated with no parent; the returned view becomes the fragment's root.
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.main_home, null);
		initView(view);
		loadData();
		// The cast requires the host to be MainActivity; the "more" links and the free-buy image
		// call goCategory and goFreebuy on it.
		mActivity = (MainActivity) getActivity();
		return view;
	}

	// 使用内部类实现监听器，进行监听各种事件的触发

	class ItemSelectedListenerImpl implements OnItemSelectedListener {

		/**
		 * Empty, so choosing a spinner entry changes nothing on this screen.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		/**
		 * Empty; no state to reset when the selection clears.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Sets up only the parts that do not depend on server data: the refresh behaviour, the
	 * spinner, search, the banner views and dots, and references to the containers that the update
	 * methods fill later.
	 */
	protected void initView(View view) {
		mPullRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		// Labels for the pull, refreshing and release states of the indicator.
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
				"放开刷新");
		// Only a pull down from the top triggers refresh; the response and error handlers set this
		// mode again when they finish.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A refresh reruns the whole load. The spinner stops only when onResponse
						// or onErrorResponse calls onRefreshComplete.
						loadData();
					}
				});
		// Inner ScrollView of the pull-to-refresh wrapper.
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		/******
		 * 猜你喜欢的更多TextView
		 *****/
		firstMore = (TextView) view.findViewById(R.id.firstmore);
		secondMore = (TextView) view.findViewById(R.id.secondmore);
		thirdMore = (TextView) view.findViewById(R.id.thirdmore);
		fourthMore = (TextView) view.findViewById(R.id.fourthmore);
		fifthMore = (TextView) view.findViewById(R.id.fifthmore);

		// 首页spinner
		mSpinner = (Spinner) view.findViewById(R.id.qiehuansp);
		// Labels come from R.array.catagory and are rendered by MyArrayAdapter.
		mStringArray = getResources().getStringArray(R.array.catagory);
		mAdapter = new MyArrayAdapter(getActivity(), mStringArray);
		// 绑定 Adapter到控件
		mSpinner.setAdapter(mAdapter);
		mSpinner.setOnItemSelectedListener(new ItemSelectedListenerImpl());

		// 搜索按钮，首页第一个界面搜索框
		searchText = (EditText) view.findViewById(R.id.searchEditTExt);
		// Not focusable, so tapping it does not open the keyboard here; the click opens
		// SearchActivity with a fade transition instead.
		searchText.setFocusable(false);
		searchText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
		});

		// The image is set later, in updateThirdView.
		freeBuyIv = (NetworkImageView) view.findViewById(R.id.freeIv);
		// 首页滚动图片显示
		viewPager_first = (ViewPager) view.findViewById(R.id.firstviewpager);
		// This length 5 sets the number of banner slots. The dot loop and onPageSelected below use
		// a literal 5, and updateFirstView reads one "shuffling" entry per slot, so all of these
		// must change together.
		imgIdArray = new int[5];
		mImageViews = new ImageView[imgIdArray.length];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(view.getContext());
			mImageViews[i] = imageView;
			// FIT_XY stretches each banner to fill its page.
			mImageViews[i].setScaleType(ScaleType.FIT_XY);
		}

		// 首页第一个界面上面滚动条的小圆点实现
		LinearLayout footLayout = (LinearLayout) view
				.findViewById(R.id.firstfootyuandian);
		// 为底部小圆点动态创建布局参数
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(10,
				10);
		// All dots share one 10x10 pixel LayoutParams with 10 pixels of margin on the left, right
		// and bottom.
		lparams.setMargins(10, 0, 10, 10);
		// One dot per banner slot.
		bottonImageViews = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			ImageView imageView = new ImageView(view.getContext());
			imageView.setBackgroundResource(R.drawable.play_hide);
			imageView.setLayoutParams(lparams);
			footLayout.addView(imageView);
			bottonImageViews[i] = imageView;
		}
		// The first dot starts lit; the pager opens on item 500, and 500 % 5 = 0.
		bottonImageViews[0].setBackgroundResource(R.drawable.play_display);
		viewPager_first
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					private int currentitem;

					@Override
					public void onPageSelected(int position) {
						currentitem++;
						// Clears every dot, then lights the one for position % 5; for example,
						// item 503 lights dot 3.
						for (int i = 0; i < bottonImageViews.length; i++) {
							bottonImageViews[i].setBackgroundResource(R.drawable.play_hide);
						}
						bottonImageViews[position % 5]
								.setBackgroundResource(R.drawable.play_display);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});

		// 首页第一个界面的轮播viewpager设置adapter
		HeadAdapter adapter = new HeadAdapter();
		// The adapter reports Integer.MAX_VALUE pages, which map onto the five image views.
		viewPager_first.setAdapter(adapter);
		// 给viewpager设置被选中页，首页第一个界面viewpager界面无限个页面实现方法：
		viewPager_first.setCurrentItem((mImageViews.length) * 100);

		// The adapters and dots for this pager are set only when navigation data arrives.
		viewPager_second = (ViewPager) view.findViewById(R.id.secondviewpager);
		secondfootLayout = (LinearLayout) view
				.findViewById(R.id.secondfootyuandian);

		// Same for the free-buy pager; updateThirdView supplies its pages and dots.
		viewPager_third = (ViewPager) view.findViewById(R.id.thirdviewpager);
		thirdfootLayout = (LinearLayout) view
				.findViewById(R.id.thirdfootyuandian);

		// 首页第4个界面
		fourthgridview = (GridView) view.findViewById(R.id.fourthgridview);
		// Each category grid is made non-focusable; the grids sit inside the pull-to-refresh
		// scroll view. Their contents and adapters come from the matching update methods.
		fourthgridview.setFocusable(false);

		// 首页第5个界面
		fifgridview = (GridView) view.findViewById(R.id.fifthgridview);
		fifgridview.setFocusable(false);

		// 首页第7个界面
		sevengridview = (GridView) view.findViewById(R.id.sevengridview);
		sevengridview.setFocusable(false);

		// 首页第8个界面
		eightgridview = (GridView) view.findViewById(R.id.eightgridview);
		eightgridview.setFocusable(false);

		// 首页第10个界面
		tenthgridview = (GridView) view.findViewById(R.id.tenthgridview);
		tenthgridview.setFocusable(false);

		// Six single-digit fields: tens and units of hours, minutes and seconds, written by
		// countdownRunnable.
		xiaoshi1 = (TextView) view.findViewById(R.id.xiaoshi1TV);
		xiaoshi2 = (TextView) view.findViewById(R.id.xiaoshi2TV);
		fenzhong1 = (TextView) view.findViewById(R.id.fenzhong1TV);
		fenzhong2 = (TextView) view.findViewById(R.id.fenzhong2TV);
		miaoshu1 = (TextView) view.findViewById(R.id.miaoshu1TV);
		miaoshu2 = (TextView) view.findViewById(R.id.miaoshu2TV);
	}

	/**
	 * Empty; this Fragment is not registered as a listener on any pager in this class.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Empty callback.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Empty callback; dot updates happen in each pager's own listener.
	 */
	@Override
	public void onPageSelected(int position) {
	}

	/**
	 * Starts both loops: the banner advances after 5000 ms and the countdown ticks after 1000 ms.
	 * Removing pending work first keeps one chain of each, so calling this twice does not double
	 * the speed.
	 */
	public void startPlay() {
		if (handler != null) {
			play = true;
			// 重新显示时先去掉还在等待的轮播和倒计时，只保留一条
			handler.removeCallbacksAndMessages(null);
			countdownHandler.removeCallbacks(countdownRunnable);
			// The first banner advance comes 5 seconds after start; the handler schedules each
			// later one.
			handler.postDelayed(runnable, 5000);
			// The first countdown tick comes after one second; countdownRunnable reposts itself.
			countdownHandler.postDelayed(countdownRunnable, 1000);
		}
	}

	// 用于综合页面自动滚动播放，下面为实际对应的操作
	boolean play;

	/**
	 * Moves the banner one page forward with animation. Starting from item 500, ticks go to 501,
	 * 502 and so on; the reset to 0 happens only when the current item is exactly 4.
	 */
	public void ShowPlay() {
		int i = viewPager_first.getCurrentItem();
		if (i == 4) {
			i = 0;
		} else {
			i++;
		}
		// Passing true animates the scroll.
		viewPager_first.setCurrentItem(i, true);
	}

	/**
	 * 处理轮播的handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Message 0 advances the banner and, while play is true, queues the runnable again for 5
		// seconds later. Runnable and message together form the loop. Clearing play stops the loop
		// after the step already queued.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HomeActivity.this.ShowPlay();
				if (play) {
					// Reposting here, rather than in the runnable, means that a false play stops
					// the chain at this point.
					handler.postDelayed(runnable, 5000);
				}
				break;
			}
		};
	};
	private Runnable runnable = new Runnable() {
		public void run() {
			// Sends the advance message only while the banner pager reference is set.
			if (HomeActivity.this.viewPager_first != null) {
				handler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Empty; no list scrolling is tracked.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Empty callback.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	// 用于存放轮播图片路径
	String[] bannerImagesPath = new String[5];
	// 用于存放轮播图URL
	String[] bannerImagesUrl = new String[5];

	// 拉取首页数据的方法

	private void loadData() {

		// Request queue shared through the application singleton.
		mQueue = MyApplication.getInstance().getmQueue();
		// A new loader with a BitmapCache is built on every load, before the request is queued,
		// because the update methods and adapters read this field.
		imageLoader = new ImageLoader(mQueue, new BitmapCache(getActivity()));
		// 获取Json数据地址
		String url = "http://www.shop.example/api/home_page.php?homePage=yes";
		// 获取json数据

		JsonObjectRequest request = new JsonObjectRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					// Reads the keys in order. A missing or mistyped key throws at that point, so
					// the fields after it keep their values from the previous load, or null on the
					// first load. Rendering, closing the dialog and ending the refresh still
					// follow.
					@Override
					public void onResponse(JSONObject response) {
						try {
							// All sections sit under the top-level "result" object.
							JSONObject resultJsonObject = response
									.getJSONObject("result");
							first = resultJsonObject.getJSONArray("shuffling");
							second = resultJsonObject
									.getJSONArray("navigation");
							third = resultJsonObject.getJSONObject("buy");
							fourth = resultJsonObject.getJSONObject("meeting");
							fifth = resultJsonObject.getJSONObject("fun");
							sixth = resultJsonObject.getJSONArray("ad");
							seventh = resultJsonObject
									.getJSONObject("services");
							eighth = resultJsonObject.getJSONObject("resort");
							nighth = resultJsonObject.getJSONArray("ad");
							tenth = resultJsonObject.getJSONObject("shopping");
							eleventh = resultJsonObject.getJSONObject("store");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs even when parsing stopped partway; updateHomePage isolates each
						// section so that one failure does not block the rest.
						updateHomePage();
						// The loading dialog from onCreateView closes only after the first render
						// attempt.
						myDialog.dismiss();
						// Restores pull-from-start mode and ends the refresh indicator, just as
						// the error path does.
						mPullRefreshScrollView
								.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						mPullRefreshScrollView.onRefreshComplete();
					}
				}, new Response.ErrorListener() {
					// On a failed request no field is touched and no view is redrawn, so the
					// screen keeps the previous load's content. A long toast reports the failure
					// and the dialog closes if it exists.
					@Override
					public void onErrorResponse(VolleyError error) {
						mPullRefreshScrollView
								.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						mPullRefreshScrollView.onRefreshComplete();
						Toast.makeText(getActivity(), "数据连接失败，请检查网络连接",
								Toast.LENGTH_LONG).show();
						// Checked before dismissing, unlike the success path.
						if (myDialog != null) {
							myDialog.dismiss();
						}
					}

				});
		// 将请求加入队列中
		mQueue.add(request);

	}

	// 首页第一个界面：轮播图及其链接
	private void updateFirstView() throws JSONException {
		// Needs at least five "shuffling" entries; getJSONObject throws at the first missing
		// index, and the remaining banners keep their earlier images and clicks.
		for (int i = 0; i < mImageViews.length; i++) {
			JSONObject obj = first.getJSONObject(i);
			// The image path is the site's base address followed by the entry's "image" value, so
			// "a.jpg" becomes the base address plus "a.jpg".
			bannerImagesPath[i] = "http://www.shop.example/" + obj.getString("image");
			bannerImagesUrl[i] = obj.getString("url");
			// The listener shows site_logo while loading and ic_more_item_default if the load
			// fails; the other image loads in this class use the same pair.
			ImageListener listener = ImageLoader.getImageListener(mImageViews[i],
					R.drawable.site_logo, R.drawable.ic_more_item_default);
			imageLoader.get(bannerImagesPath[i], listener);
			// Each refresh replaces the click listener, so a tap opens the newest "url" for that
			// slot.
			mImageViews[i].setOnClickListener(new BannerClickListener(
					bannerImagesUrl[i]));
		}
	}

	/**
	 * Each section runs in its own try block so that a JSON error in one section does not stop the
	 * sections after it. The first block catches any Exception; the others catch JSONException.
	 */
	private void updateHomePage() {
		try {
			updateFirstView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			updateSecondView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Must run before startPlay below: it sets the countdown target, and countdownRunnable
			// stops for good on its first tick if time is still null.
			updateThirdView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateFourthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updatefifthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateSisthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateSeventhView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateEighthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateNighthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateTenthView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			updateEleventhView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starts the loops only after the first render. Later refreshes leave the running loops
		// alone, so banner timing does not reset.
		if (!isfinish) {
			startPlay();
		}
		// Set even if some sections failed, so that onHiddenChanged may restart the loops from now
		// on.
		isfinish = true;
	}

	@Override
	public void onResume() {
		// Nothing beyond the default; the loops restart from onHiddenChanged and from the first
		// load.
		super.onResume();
	}

	/**
	 * Fills the store block: a title and four image tiles. It needs at least four entries in
	 * "stores". Views are looked up through the activity, so like the other updaters it works only
	 * while this fragment's layout is attached to the activity.
	 */
	private void updateEleventhView() throws JSONException {
		TextView eleventv = (TextView) getActivity().findViewById(
				R.id.eleventitle);
		eleventv.setText(eleventh.getString("title"));
		// Tile ids in display order, matched one-to-one with store indexes 0 to 3.
		final int[] elevenRes = { R.id.eleven1, R.id.eleven2, R.id.eleven3,
				R.id.eleven4 };
		final JSONArray haodian = eleventh.getJSONArray("stores");
		for (int i = 0; i < 4; i++) {
			// JSONArray.get throws JSONException beyond the array's end, which ends this method
			// and is caught in updateHomePage.
			JSONObject obj = (JSONObject) haodian.get(i);
			ImageView imageView = (ImageView) getActivity().findViewById(
					elevenRes[i]);
			ImageListener listener = ImageLoader.getImageListener(imageView,
					R.drawable.site_logo, R.drawable.ic_more_item_default);
			String urlpath = "http://www.shop.example/" + obj.getString("image");
			imageLoader.get(urlpath, listener);
			// Each "&" in the store link becomes "$" before the link is embedded in the outer
			// query string, so "a?x=1&y=2" becomes "a?x=1$y=2" and adds no parameter of its own to
			// the outer URL.
			final String newurl = obj.getString("link_url").replace("&", "$");
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The token is read when the tile is tapped, so the tap uses the token current
					// at that moment. The target link is wrapped in single quotes inside the url
					// parameter.
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='" + newurl + "'";
					GoBrowser.Go(getActivity(), url);
				}
			});
		}
	}

	/**
	 * Fills the shopping block: an icon, a title, a subhead, a "more" link, three goods tiles and
	 * a category grid of up to eight cells. The goods array must hold at least three entries.
	 */
	private void updateTenthView() throws JSONException {
		ImageView teniv = (ImageView) getActivity().findViewById(
				R.id.youpinicoiv);
		ImageListener listener = ImageLoader.getImageListener(teniv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String urlpath = "http://www.shop.example/" + tenth.getString("ico");
		imageLoader.get(urlpath, listener);

		TextView tenTitle = (TextView) getActivity().findViewById(
				R.id.youpinTv);
		tenTitle.setText(tenth.getString("title"));
		TextView tenText = (TextView) getActivity().findViewById(R.id.tenText);
		tenText.setText(tenth.getString("subhead"));
		// fifthMore belongs to this block. The pairing is firstMore to fourth, secondMore to
		// fifth, thirdMore to seventh, fourthMore to eighth, and fifthMore to tenth.
		fifthMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// cate_id is read from the tenth field at click time, so after a refresh the
					// link follows the newest data.
					mActivity.goCategory(tenth.getString("cate_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Kept final so the tile click handlers can read goods 0 to 2 later.
		final JSONArray tenGoods = tenth.getJSONArray("goods");
		TextView tentitle1 = (TextView) getActivity().findViewById(
				R.id.tentitle1);
		tentitle1.setText(((JSONObject) tenGoods.get(0)).getString("goods_name"));
		TextView tentitle2 = (TextView) getActivity().findViewById(
				R.id.tentitle2);
		tentitle2.setText(((JSONObject) tenGoods.get(1)).getString("goods_name"));
		TextView tentitle3 = (TextView) getActivity().findViewById(
				R.id.tentitle3);
		tentitle3.setText(((JSONObject) tenGoods.get(2)).getString("goods_name"));
		TextView tenprice1 = (TextView) getActivity().findViewById(
				R.id.tenprice1);
		// Shows the price string as sent, with a yuan sign in front.
		tenprice1.setText("￥"
				+ ((JSONObject) tenGoods.get(0)).getString("price"));
		TextView tenprice2 = (TextView) getActivity().findViewById(
				R.id.tenprice2);
		tenprice2.setText("￥"
				+ ((JSONObject) tenGoods.get(1)).getString("price"));
		TextView tenprice3 = (TextView) getActivity().findViewById(
				R.id.tenprice3);
		tenprice3.setText("￥"
				+ ((JSONObject) tenGoods.get(2)).getString("price"));
		ImageView tentv1 = (ImageView) getActivity().findViewById(R.id.tentv1);
		ImageListener listener1 = ImageLoader.getImageListener(tentv1,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String tenurlpath1 = "http://www.shop.example/"
				+ ((JSONObject) tenGoods.get(0)).getString("default_image");
		imageLoader.get(tenurlpath1, listener1);

		ImageView tentv2 = (ImageView) getActivity().findViewById(R.id.tentv2);
		ImageListener listener2 = ImageLoader.getImageListener(tentv2,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String tenurlpath2 = "http://www.shop.example/"
				+ ((JSONObject) tenGoods.get(1)).getString("default_image");
		imageLoader.get(tenurlpath2, listener2);
		ImageView tentv3 = (ImageView) getActivity().findViewById(R.id.tentv3);
		ImageListener listener3 = ImageLoader.getImageListener(tentv3,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String tenurlpath3 = "http://www.shop.example/"
				+ ((JSONObject) tenGoods.get(2)).getString("default_image");
		imageLoader.get(tenurlpath3, listener3);
		LinearLayout youpin1 = (LinearLayout) getActivity().findViewById(
				R.id.youpin1);
		// A tap opens the goods page through the login endpoint. "$id=" stands in for "&id="
		// inside the quoted link, and the token is read at tap time.
		youpin1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) tenGoods.get(0))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout youpin2 = (LinearLayout) getActivity().findViewById(
				R.id.youpin2);
		youpin2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) tenGoods.get(1))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout youpin3 = (LinearLayout) getActivity().findViewById(
				R.id.youpin3);
		youpin3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) tenGoods.get(2))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Rows are the ceiling of the category count divided by 4: 4 gives 1 row, 5 gives 2 rows,
		// 0 gives 0 rows.
		final JSONArray tenthcate = tenth.getJSONArray("cate");
		int tenthhang = 0;
		if (tenthcate.length() % 4 == 0) {
			tenthhang = tenthcate.length() / 4;
		} else {
			tenthhang = tenthcate.length() / 4 + 1;
		}
		// A block with a single row gets the half-height background littbod_half.
		if (tenthhang == 1) {
			tenthgridview.setBackgroundResource(R.drawable.littbod_half);
		}
		// A tap opens SearchActivity filtered by the tapped entry's cate_id. The eighth cell, even
		// when labelled "more", opens entry 7's category.
		tenthgridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) tenthcate.get(position);
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("cate_id", obj.getString("cate_id"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Shows at most eight cells. getView inflates a fresh cell on each call and does not reuse
		// convertView.
		tenthgridview.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.main_home_gridview_item, null);
				TextView tv = (TextView) view.findViewById(R.id.gridText);
				ImageListener inner = ImageLoader.getImageListener(
						(ImageView) view.findViewById(R.id.gridImg),
						R.drawable.site_logo, R.drawable.ic_more_item_default);
				try {
					JSONObject obj = (JSONObject) tenthcate.get(position);
					String urlpath = "http://www.shop.example/"
							+ obj.getString("img");
					imageLoader.get(urlpath, inner);
					tv.setText(obj.getString("cate_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// When there are more than eight categories, the last shown cell's text becomes
				// the "more" label while the image stays that of entry 7. For example, ten entries
				// give eight cells, and cell 7 reads "更多". With exactly eight entries, cell 7
				// keeps its own name.
				if (position == 7 && tenthcate.length() != 8) {
					tv.setText("更多");
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				// Ids are plain positions.
				return position;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position, not the JSON entry; click handlers read the array
				// directly.
				return position;
			}

			@Override
			public int getCount() {
				// min(length, 8): three categories give three cells, twelve give eight.
				return tenthcate.length() <= 8 ? tenthcate.length() : 8;
			}
		});
	}

	/**
	 * Binds the second ad, entry 1 of the "ad" array held in sixth, to adiv2; a tap opens its
	 * "url" with a fade transition.
	 */
	private void updateNighthView() throws JSONException {
		final JSONObject ad2json = (JSONObject) sixth.get(1);
		ImageView ad2Iv = (ImageView) getActivity().findViewById(R.id.adiv2);
		ImageListener listener = ImageLoader.getImageListener(ad2Iv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		imageLoader.get("http://www.shop.example/" + ad2json.getString("image"),
				listener);
		ad2Iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					GoBrowser.Go(getActivity(), ad2json.getString("url"));
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the resort block: an icon, a title, a subhead, the fourthMore link, two goods tiles
	 * and a category grid. The goods array needs at least two entries.
	 */
	private void updateEighthView() throws JSONException {
		ImageView eightthiv = (ImageView) getActivity().findViewById(
				R.id.lvyouiv);
		ImageListener listener = ImageLoader.getImageListener(eightthiv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String urlpath = "http://www.shop.example/" + eighth.getString("ico");
		imageLoader.get(urlpath, listener);

		TextView eightTitle = (TextView) getActivity().findViewById(
				R.id.lvyouTv);
		eightTitle.setText(eighth.getString("title"));
		TextView eightText = (TextView) getActivity().findViewById(
				R.id.eightText);
		eightText.setText(eighth.getString("subhead"));
		fourthMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Reads cate_id from the eighth field at click time.
					mActivity.goCategory(eighth.getString("cate_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Final so the two tile handlers can read goods 0 and 1 when tapped.
		final JSONArray eightGoods = eighth.getJSONArray("goods");
		TextView eighttitle1 = (TextView) getActivity().findViewById(
				R.id.eighttitle1);
		eighttitle1.setText(((JSONObject) eightGoods.get(0))
				.getString("goods_name"));
		TextView eighttitle2 = (TextView) getActivity().findViewById(
				R.id.eighttitle2);
		eighttitle2.setText(((JSONObject) eightGoods.get(1))
				.getString("goods_name"));
		TextView eightprice1 = (TextView) getActivity().findViewById(
				R.id.eightprice1);
		eightprice1.setText("￥"
				+ ((JSONObject) eightGoods.get(0)).getString("price"));
		TextView eightprice2 = (TextView) getActivity().findViewById(
				R.id.eightprice2);
		eightprice2.setText("￥"
				+ ((JSONObject) eightGoods.get(1)).getString("price"));
		ImageView eightiv1 = (ImageView) getActivity().findViewById(
				R.id.eightiv1);
		ImageListener listener1 = ImageLoader.getImageListener(eightiv1,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String eighturlpath1 = "http://www.shop.example/"
				+ ((JSONObject) eightGoods.get(0))
						.getString("default_image");
		imageLoader.get(eighturlpath1, listener1);

		ImageView eightiv2 = (ImageView) getActivity().findViewById(
				R.id.eightiv2);
		ImageListener listener2 = ImageLoader.getImageListener(eightiv2,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String eighturlpath2 = "http://www.shop.example/"
				+ ((JSONObject) eightGoods.get(1))
						.getString("default_image");
		imageLoader.get(eighturlpath2, listener2);
		LinearLayout lvyou1 = (LinearLayout) getActivity().findViewById(
				R.id.lvyou1);
		// Same login-endpoint link as the other goods tiles, built from goods 0's goods_id at tap
		// time.
		lvyou1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) eightGoods.get(0))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout lvyou2 = (LinearLayout) getActivity().findViewById(
				R.id.lvyou2);
		lvyou2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) eightGoods.get(1))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Rows are the ceiling of the category count divided by 4; exactly one row selects the
		// half-height background.
		final JSONArray eightthcate = eighth.getJSONArray("cate");
		int eightthhang = 0;
		if (eightthcate.length() % 4 == 0) {
			eightthhang = eightthcate.length() / 4;
		} else {
			eightthhang = eightthcate.length() / 4 + 1;
		}
		if (eightthhang == 1) {
			eightgridview.setBackgroundResource(R.drawable.littbod_half);
		}
		// A grid tap starts SearchActivity with that entry's cate_id.
		eightgridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) eightthcate.get(position);
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("cate_id", obj.getString("cate_id"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Shows up to eight cells and labels cell 7 "更多" unless there are exactly eight
		// categories, as in the other category grids.
		eightgridview.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.main_home_gridview_item, null);
				TextView tv = (TextView) view.findViewById(R.id.gridText);
				ImageListener inner = ImageLoader.getImageListener(
						(ImageView) view.findViewById(R.id.gridImg),
						R.drawable.site_logo, R.drawable.ic_more_item_default);
				try {
					JSONObject obj = (JSONObject) eightthcate.get(position);
					String urlpath = "http://www.shop.example/"
							+ obj.getString("img");
					imageLoader.get(urlpath, inner);
					tv.setText(obj.getString("cate_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (position == 7 && eightthcate.length() != 8) {
					tv.setText("更多");
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// Caps the cell count at eight.
				return eightthcate.length() <= 8 ? eightthcate.length() : 8;
			}
		});
	}

	/**
	 * Fills the services block: an icon, a title, a subhead, the thirdMore link, four goods tiles
	 * and a category grid. The goods array needs at least four entries.
	 */
	private void updateSeventhView() throws JSONException {
		ImageView seveniv = (ImageView) getActivity().findViewById(
				R.id.shenghuoiv);
		ImageListener listener = ImageLoader.getImageListener(seveniv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String urlpath = "http://www.shop.example/" + seventh.getString("ico");
		imageLoader.get(urlpath, listener);

		TextView sevenTitle = (TextView) getActivity().findViewById(
				R.id.shenghuoTv);
		sevenTitle.setText(seventh.getString("title"));
		TextView sevenText = (TextView) getActivity().findViewById(
				R.id.fourText);
		sevenText.setText(seventh.getString("subhead"));
		thirdMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// cate_id from the seventh field, read at click time.
					mActivity.goCategory(seventh.getString("cate_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Final so the four tile handlers can index goods 0 to 3 later.
		final JSONArray sevenGoods = seventh.getJSONArray("goods");
		TextView seventitle1 = (TextView) getActivity().findViewById(
				R.id.seventitle1);
		seventitle1.setText(((JSONObject) sevenGoods.get(0))
				.getString("goods_name"));
		TextView seventitle2 = (TextView) getActivity().findViewById(
				R.id.seventitle2);
		seventitle2.setText(((JSONObject) sevenGoods.get(1))
				.getString("goods_name"));
		TextView seventitle3 = (TextView) getActivity().findViewById(
				R.id.seventitle3);
		seventitle3.setText(((JSONObject) sevenGoods.get(2))
				.getString("goods_name"));
		TextView seventitle4 = (TextView) getActivity().findViewById(
				R.id.seventitle4);
		seventitle4.setText(((JSONObject) sevenGoods.get(3))
				.getString("goods_name"));
		TextView sevenprice1 = (TextView) getActivity().findViewById(
				R.id.sevenprice1);
		sevenprice1.setText("￥"
				+ ((JSONObject) sevenGoods.get(0)).getString("price"));
		TextView sevenprice2 = (TextView) getActivity().findViewById(
				R.id.sevenprice2);
		sevenprice2.setText("￥"
				+ ((JSONObject) sevenGoods.get(1)).getString("price"));
		TextView sevenprice3 = (TextView) getActivity().findViewById(
				R.id.sevenprice3);
		sevenprice3.setText("￥"
				+ ((JSONObject) sevenGoods.get(2)).getString("price"));
		TextView sevenprice4 = (TextView) getActivity().findViewById(
				R.id.sevenprice4);
		sevenprice4.setText("￥"
				+ ((JSONObject) sevenGoods.get(3)).getString("price"));
		ImageView seventv1 = (ImageView) getActivity().findViewById(
				R.id.seventv1);
		ImageListener listener1 = ImageLoader.getImageListener(seventv1,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String sevenurlpath1 = "http://www.shop.example/"
				+ ((JSONObject) sevenGoods.get(0))
						.getString("default_image");
		imageLoader.get(sevenurlpath1, listener1);

		ImageView seventv2 = (ImageView) getActivity().findViewById(
				R.id.seventv2);
		ImageListener listener2 = ImageLoader.getImageListener(seventv2,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String sevenurlpath2 = "http://www.shop.example/"
				+ ((JSONObject) sevenGoods.get(1))
						.getString("default_image");
		imageLoader.get(sevenurlpath2, listener2);
		ImageView seventv3 = (ImageView) getActivity().findViewById(
				R.id.seventv3);
		ImageListener listener3 = ImageLoader.getImageListener(seventv3,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String sevenurlpath3 = "http://www.shop.example/"
				+ ((JSONObject) sevenGoods.get(2))
						.getString("default_image");
		imageLoader.get(sevenurlpath3, listener3);

		ImageView seventv4 = (ImageView) getActivity().findViewById(
				R.id.seventv4);
		ImageListener listener4 = ImageLoader.getImageListener(seventv4,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String sevenurlpath4 = "http://www.shop.example/"
				+ ((JSONObject) sevenGoods.get(3))
						.getString("default_image");
		imageLoader.get(sevenurlpath4, listener4);
		LinearLayout shenghuo1 = (LinearLayout) getActivity().findViewById(
				R.id.shenghuo1);
		// Each of the four tiles builds its login-endpoint link from its own goods index when
		// tapped.
		shenghuo1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) sevenGoods.get(0))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout shenghuo2 = (LinearLayout) getActivity().findViewById(
				R.id.shenghuo2);
		shenghuo2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) sevenGoods.get(1))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout shenghuo3 = (LinearLayout) getActivity().findViewById(
				R.id.shenghuo3);
		shenghuo3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) sevenGoods.get(2))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout shenghuo4 = (LinearLayout) getActivity().findViewById(
				R.id.shenghuo4);
		shenghuo4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) sevenGoods.get(3))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Rows are the ceiling of the category count divided by 4; seven entries give two rows and
		// keep the default background.
		final JSONArray sevencate = seventh.getJSONArray("cate");
		int sevenhang = 0;
		if (sevencate.length() % 4 == 0) {
			sevenhang = sevencate.length() / 4;
		} else {
			sevenhang = sevencate.length() / 4 + 1;
		}
		if (sevenhang == 1) {
			sevengridview.setBackgroundResource(R.drawable.littbod_half);
		}
		// Opens SearchActivity with the tapped category's cate_id.
		sevengridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) sevencate.get(position);
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("cate_id", obj.getString("cate_id"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Same eight-cell adapter pattern, with a fresh inflate per getView call.
		sevengridview.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.main_home_gridview_item, null);
				TextView tv = (TextView) view.findViewById(R.id.gridText);
				ImageListener inner = ImageLoader.getImageListener(
						(ImageView) view.findViewById(R.id.gridImg),
						R.drawable.site_logo, R.drawable.ic_more_item_default);
				try {
					JSONObject obj = (JSONObject) sevencate.get(position);
					String urlpath = "http://www.shop.example/"
							+ obj.getString("img");
					imageLoader.get(urlpath, inner);
					tv.setText(obj.getString("cate_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (position == 7 && sevencate.length() != 8) {
					tv.setText("更多");
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// Caps the cell count at eight.
				return sevencate.length() <= 8 ? sevencate.length() : 8;
			}
		});
	}

	/**
	 * Binds the first ad, entry 0 of the "ad" array, to adiv1; a tap opens its "url".
	 */
	private void updateSisthView() throws JSONException {
		final JSONObject ad1json = (JSONObject) sixth.get(0);
		ImageView ad1Iv = (ImageView) getActivity().findViewById(R.id.adiv1);
		ImageListener listener = ImageLoader.getImageListener(ad1Iv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		imageLoader.get("http://www.shop.example/" + ad1json.getString("image"),
				listener);
		ad1Iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					GoBrowser.Go(getActivity(), ad1json.getString("url"));
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the fun block: an icon, a title, a subhead, the secondMore link, two goods tiles and a
	 * category grid. The goods array needs at least two entries.
	 */
	private void updatefifthView() throws JSONException {
		ImageView fifthiv = (ImageView) getActivity().findViewById(
				R.id.canyiniv);
		ImageListener listener = ImageLoader.getImageListener(fifthiv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String urlpath = "http://www.shop.example/" + fifth.getString("ico");
		imageLoader.get(urlpath, listener);

		TextView fifTitle = (TextView) getActivity().findViewById(
				R.id.canyinTv);
		fifTitle.setText(fifth.getString("title"));
		TextView fifText = (TextView) getActivity()
				.findViewById(R.id.fifText);
		fifText.setText(fifth.getString("subhead"));
		secondMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// cate_id from the fifth field at click time.
					mActivity.goCategory(fifth.getString("cate_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Final so the two tile handlers can read goods 0 and 1 when tapped.
		final JSONArray fifGoods = fifth.getJSONArray("goods");
		TextView fiftitle1 = (TextView) getActivity().findViewById(
				R.id.fiftitle1);
		fiftitle1.setText(((JSONObject) fifGoods.get(0)).getString("goods_name"));
		TextView fiftitle2 = (TextView) getActivity().findViewById(
				R.id.fiftitle2);
		fiftitle2.setText(((JSONObject) fifGoods.get(1)).getString("goods_name"));
		TextView fifprice1 = (TextView) getActivity().findViewById(
				R.id.fifprice1);
		fifprice1.setText("￥"
				+ ((JSONObject) fifGoods.get(0)).getString("price"));
		TextView fifprice2 = (TextView) getActivity().findViewById(
				R.id.fifprice2);
		fifprice2.setText("￥"
				+ ((JSONObject) fifGoods.get(1)).getString("price"));
		ImageView fifiv1 = (ImageView) getActivity().findViewById(R.id.fifiv1);
		ImageListener listener1 = ImageLoader.getImageListener(fifiv1,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String fifurlpath1 = "http://www.shop.example/"
				+ ((JSONObject) fifGoods.get(0))
						.getString("default_image");
		imageLoader.get(fifurlpath1, listener1);

		ImageView fifiv2 = (ImageView) getActivity().findViewById(R.id.fifiv2);
		ImageListener listener2 = ImageLoader.getImageListener(fifiv2,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String fifurlpath2 = "http://www.shop.example/"
				+ ((JSONObject) fifGoods.get(1))
						.getString("default_image");
		imageLoader.get(fifurlpath2, listener2);
		LinearLayout canyin1 = (LinearLayout) getActivity().findViewById(
				R.id.canyin1);
		canyin1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) fifGoods.get(0))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout canyin2 = (LinearLayout) getActivity().findViewById(
				R.id.canyin2);
		canyin2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) fifGoods.get(1))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Rows are the ceiling of the category count divided by 4; one row gets the half-height
		// background.
		final JSONArray fifthcate = fifth.getJSONArray("cate");
		int fifthhang = 0;
		if (fifthcate.length() % 4 == 0) {
			fifthhang = fifthcate.length() / 4;
		} else {
			fifthhang = fifthcate.length() / 4 + 1;
		}
		if (fifthhang == 1) {
			fifgridview.setBackgroundResource(R.drawable.littbod_half);
		}
		// Opens SearchActivity with the tapped entry's cate_id.
		fifgridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) fifthcate.get(position);
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("cate_id", obj.getString("cate_id"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Shows up to eight cells; cell 7 gets the "more" label when the count is not exactly
		// eight.
		fifgridview.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.main_home_gridview_item, null);
				TextView tv = (TextView) view.findViewById(R.id.gridText);
				ImageListener inner = ImageLoader
						.getImageListener((ImageView) view
								.findViewById(R.id.gridImg),
								R.drawable.site_logo,
								R.drawable.ic_more_item_default);
				try {
					JSONObject obj = (JSONObject) fifthcate.get(position);
					String urlpath = "http://www.shop.example/"
							+ obj.getString("img");
					imageLoader.get(urlpath, inner);
					tv.setText(obj.getString("cate_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (position == 7 && fifthcate.length() != 8) {
					tv.setText("更多");
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// Caps the cell count at eight.
				return fifthcate.length() <= 8 ? fifthcate.length() : 8;
			}
		});
	}

	/**
	 * 轮播图的点击监听，打开对应的链接
	 */
	class BannerClickListener implements OnClickListener {
		/**
		 * Link captured when the banner is bound; a refresh creates a new listener with the new
		 * link.
		 */
		String url;

		/**
		 * Stores the link to open when this banner is tapped.
		 */
		public BannerClickListener(String url) {
			this.url = url;
		}

		/**
		 * Passes the stored link to GoBrowser.Go, then applies the fade transition.
		 */
		public void onClick(View v) {
			GoBrowser.Go(getActivity(), url);
			getActivity().overridePendingTransition(R.anim.fade_in,
					R.anim.fade_out);
		}

	}

	/**
	 * 定制viewpager
	 */
	private class HeadAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A near-endless page count makes swiping feel unbounded in both directions from the
			// starting item 500.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page keys are the views themselves, as returned by instantiateItem.
			return view == object;
		}

		/**
		 * Removes the shared view for this slot. Under ViewPager's default limit of one offscreen
		 * page, at most three consecutive pages are alive, and consecutive positions have
		 * different values mod 5. Keeping more than five pages alive would try to add one view
		 * twice.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position
					% mImageViews.length]);
		}

		/**
		 * Adds the slot's view at index 0 and returns that same view as the page key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mImageViews[position
					% mImageViews.length], 0);
			return mImageViews[position % mImageViews.length];
		}
	}

	/**
	 * Drops pending banner messages and countdown ticks so that neither fires after the fragment
	 * is gone.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		countdownHandler.removeCallbacks(countdownRunnable);
		super.onDestroy();
	}

	/**
	 * Hiding clears play, so each loop ends after its next run without reposting. Showing sets
	 * play and restarts both loops once the first load is done.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			play = false;
		} else {
			play = true;
			if (isfinish) {
				startPlay();
			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * Pages over the prebuilt secondView array, one view per group of eight icons.
	 */
	private class SecondAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count equals the number of pages built in updateSecondView.
			return secondView.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page keys are the page views.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container)
					.removeView(secondView[position % secondView.length]);
		}

		/**
		 * Positions run from 0 to getCount() - 1, so they index secondView directly.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(secondView[position], 0);
			return secondView[position];
		}
	}

	// 首页第二个界面填充
	private void updateSecondView() throws JSONException {
		// With no navigation entries, the pager, dots and adapter stay as they were.
		if (second.length() == 0) {
			return;
		}
		// Pages are the ceiling of the icon count divided by 8: 8 gives 1 page, 10 gives 2, 16
		// gives 2, 17 gives 3.
		int secondPageSize = 0;
		if ((second.length()) % 8 == 0) {
			secondPageSize = (second.length()) / 8;
		} else {
			secondPageSize = (second.length()) / 8 + 1;
		}
		secondView = new View[secondPageSize];
		// Every icon view is built first and then placed onto pages in the next loop.
		View[] LittleIcoView = new View[second.length()];

		for (int j = 0; j < second.length(); j++) {
			// Captured final so the icon's click can read cate_id later; if cate_id is missing,
			// SearchActivity starts without that extra.
			final JSONObject object = (JSONObject) second.get(j);
			View little = getActivity().getLayoutInflater().inflate(
					R.layout.main_home_secondview_item_little, null);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					try {
						intent.putExtra("cate_id", object.getString("cate_id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				}
			};
			little.setOnClickListener(listener);
			NetworkImageView littleImg = (NetworkImageView) little
					.findViewById(R.id.nav_ico_img);
			String urlpath = "http://www.shop.example/" + object.getString("img");
			// NetworkImageView shows site_logo while loading and on error, then loads through the
			// shared loader.
			littleImg.setDefaultImageResId(R.drawable.site_logo);
			littleImg.setErrorImageResId(R.drawable.site_logo);
			littleImg.setImageUrl(urlpath, imageLoader);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 with wrap_content spreads the four icons of a row evenly.
			layoutParams.weight = 1;
			little.setLayoutParams(layoutParams);
			TextView littleText = (TextView) little.findViewById(R.id.nav_ico_tv);
			littleText.setText(object.getString("title") + "");
			LittleIcoView[j] = little;
		}
		// Page i takes icons i*8 to i*8+3 in the top row and i*8+4 to i*8+7 in the bottom row.
		// Past the end, empty placeholder views with weight 1 fill the slots so the remaining
		// icons keep their width. With 10 icons, page 1's top row holds icons 8 and 9 plus two
		// placeholders, and its bottom row holds four placeholders.
		for (int i = 0; i < secondPageSize; i++) {
			View seview = getActivity().getLayoutInflater().inflate(
					R.layout.main_home_secondview_item, null);
			LinearLayout diyipai = (LinearLayout) seview
					.findViewById(R.id.diyipai);
			LinearLayout dierpai = (LinearLayout) seview
					.findViewById(R.id.dierpai);
			for (int j = 0; j < 4; j++) {
				// Top-row slot j maps to icon i*8 + j.
				if (i * 8 + j >= LittleIcoView.length) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					View little = getActivity().getLayoutInflater().inflate(
							R.layout.main_home_secondview_item_null, null);
					layoutParams.weight = 1;
					little.setLayoutParams(layoutParams);
					diyipai.addView(little);
				} else
					diyipai.addView(LittleIcoView[i * 8 + j]);
				// Bottom-row slot j maps to icon i*8 + 4 + j.
				if (j + 4 + i * 8 >= LittleIcoView.length) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					View little = getActivity().getLayoutInflater().inflate(
							R.layout.main_home_secondview_item_null, null);
					layoutParams.weight = 1;
					little.setLayoutParams(layoutParams);
					dierpai.addView(little);
				} else
					dierpai.addView(LittleIcoView[j + 4 + i * 8]);
			}
			secondView[i] = seview;
		}

		// Clears the old dots so that a refresh does not stack a second set.
		secondfootLayout.removeAllViews();
		// 第二个界面的小圆点
		LinearLayout.LayoutParams secondlparams = new LinearLayout.LayoutParams(
				10, 10);
		secondlparams.setMargins(10, 0, 10, 10);
		// Final copy of the page count for use inside the listener below.
		final int secondViewPageSize = secondPageSize;
		secondbottonImageViews = new ImageView[secondViewPageSize];
		for (int i = 0; i < secondViewPageSize; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(R.drawable.play_hide);
			imageView.setLayoutParams(secondlparams);
			secondfootLayout.addView(imageView);
			secondbottonImageViews[i] = imageView;
		}
		// At least one page exists here because empty data returned early.
		secondbottonImageViews[0].setBackgroundResource(R.drawable.play_display);
		viewPager_second
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					private int currentitem;

					@Override
					public void onPageSelected(int position) {
						currentitem++;
						for (int i = 0; i < secondbottonImageViews.length; i++) {
							secondbottonImageViews[i]
									.setBackgroundResource(R.drawable.play_hide);
						}
						// Positions stay below the page count, so the modulo leaves them
						// unchanged; page 2 lights dot 2.
						secondbottonImageViews[position % secondViewPageSize]
								.setBackgroundResource(R.drawable.play_display);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		// A new adapter makes the pager drop its old pages and show the rebuilt array.
		SecondAdapter secondAdapter = new SecondAdapter();
		viewPager_second.setAdapter(secondAdapter);
	}

	/**
	 * Pages over thirdView and binds four goods per page when each page is instantiated.
	 */
	private class ThirdAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The page count equals the number of pages from updateThirdView.
			return thirdView.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Page keys are the page views.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container)
					.removeView(thirdView[position % thirdView.length]);
		}

		/**
		 * Adds the page and binds slots 1 to 4 to goods page*4+0 to page*4+3. Each slot has its
		 * own try block: on a short last page, JSONArray.get throws for the missing indexes and
		 * those slots stay unbound while the others still bind. With 6 goods, page 1 binds goods 4
		 * and 5 only. Binding runs again whenever the page is recreated.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(thirdView[position], 0);
			ImageView mianfeiIv1 = (ImageView) thirdView[position]
					.findViewById(R.id.mianfeiIV1);
			try {
				final JSONObject obj1 = (JSONObject) thirdgoodsArray.get(position * 4 + 0);
				ImageListener listener = ImageLoader.getImageListener(
						mianfeiIv1, R.drawable.site_logo,
						R.drawable.ic_more_item_default);
				imageLoader.get(
						"http://www.shop.example/"
								+ obj1.getString("default_image"), listener);
				mianfeiIv1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Link to the goods page through the login endpoint, with the token
							// read at tap time.
							String url = "http://www.shop.example/api/login_q.php?token="
									+ MyApplication.getInstance().getToken()
									+ "&url='http://www.shop.example/index.php?app=goods$id="
									+ obj1.getString("goods_id") + "'";
							GoBrowser.Go(getActivity(), url);
							getActivity().overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ImageView mianfeiIv2 = (ImageView) thirdView[position]
					.findViewById(R.id.mianfeiIV2);
			try {
				final JSONObject obj2 = (JSONObject) thirdgoodsArray.get(position * 4 + 1);
				ImageListener listener = ImageLoader.getImageListener(
						mianfeiIv2, R.drawable.site_logo,
						R.drawable.ic_more_item_default);
				imageLoader.get(
						"http://www.shop.example/"
								+ obj2.getString("default_image"), listener);
				mianfeiIv2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String url = "http://www.shop.example/api/login_q.php?token="
									+ MyApplication.getInstance().getToken()
									+ "&url='http://www.shop.example/index.php?app=goods$id="
									+ obj2.getString("goods_id") + "'";
							GoBrowser.Go(getActivity(), url);
							getActivity().overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ImageView mianfeiIv3 = (ImageView) thirdView[position]
					.findViewById(R.id.mianfeiIV3);
			try {
				final JSONObject obj3 = (JSONObject) thirdgoodsArray.get(position * 4 + 2);
				ImageListener listener = ImageLoader.getImageListener(
						mianfeiIv3, R.drawable.site_logo,
						R.drawable.ic_more_item_default);
				imageLoader.get(
						"http://www.shop.example/"
								+ obj3.getString("default_image"), listener);
				mianfeiIv3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String url = "http://www.shop.example/api/login_q.php?token="
									+ MyApplication.getInstance().getToken()
									+ "&url='http://www.shop.example/index.php?app=goods$id="
									+ obj3.getString("goods_id") + "'";
							GoBrowser.Go(getActivity(), url);
							getActivity().overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ImageView mianfeiIv4 = (ImageView) thirdView[position]
					.findViewById(R.id.mianfeiIV4);
			try {
				final JSONObject obj4 = (JSONObject) thirdgoodsArray.get(position * 4 + 3);
				ImageListener listener = ImageLoader.getImageListener(
						mianfeiIv4, R.drawable.site_logo,
						R.drawable.ic_more_item_default);
				imageLoader.get(
						"http://www.shop.example/"
								+ obj4.getString("default_image"), listener);
				mianfeiIv4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String url = "http://www.shop.example/api/login_q.php?token="
									+ MyApplication.getInstance().getToken()
									+ "&url='http://www.shop.example/index.php?app=goods$id="
									+ obj4.getString("goods_id") + "'";
							GoBrowser.Go(getActivity(), url);
							getActivity().overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return thirdView[position];
		}
	}

	// 首页第三个界面填充
	private void updateThirdView() throws JSONException {
		// site_logo shows while the banner loads and if it fails.
		freeBuyIv.setDefaultImageResId(R.drawable.site_logo);
		freeBuyIv.setErrorImageResId(R.drawable.site_logo);
		JSONObject active;
		try {
			// Type 1 shows img1 and counts down to active_etime; any other type shows img2 and
			// counts down to active_stime.
			active = third.getJSONObject("actives");
			if (third.getInt("type") == 1) {
				freeBuyIv.setImageUrl(
						"http://www.shop.example/" + third.getString("img1"),
						imageLoader);
				// The server sends seconds; multiplying by 1000 gives milliseconds to compare with
				// Date.getTime(). For example, 3600 becomes 3600000.
				time = active.getLong("active_etime") * 1000;
			} else {
				freeBuyIv.setImageUrl(
						"http://www.shop.example/" + third.getString("img2"),
						imageLoader);
				// Start time used as the countdown target when the type is not 1.
				time = active.getLong("active_stime") * 1000;
			}
		} catch (Exception e) {
			// 取不到活动信息时显示img2
			freeBuyIv.setImageUrl(
					"http://www.shop.example/" + third.getString("img2"),
					imageLoader);
			// A missing "actives", "type" or time shows img2 and leaves time as it was, which is
			// null on the first load, so the countdown shows nothing. If img2 is also missing, the
			// exception leaves this method.
			e.printStackTrace();
		}

		// A tap hands off to the host's goFreebuy.
		freeBuyIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.goFreebuy();
			}
		});

		// Stored in a field so ThirdAdapter can bind pages later. With an empty array the method
		// returns after the banner setup, and the pager keeps its earlier pages.
		thirdgoodsArray = third.getJSONArray("goods");
		if (thirdgoodsArray.length() == 0) {
			return;
		}
		// Pages are the ceiling of the goods count divided by 4: 6 gives 2 pages, 8 gives 2, 9
		// gives 3.
		int thirdVierPageSize = 0;
		if ((thirdgoodsArray.length()) % 4 == 0) {
			thirdVierPageSize = (thirdgoodsArray.length()) / 4;
		} else {
			thirdVierPageSize = (thirdgoodsArray.length()) / 4 + 1;
		}
		thirdView = new View[thirdVierPageSize];
		// Pages are inflated empty here; ThirdAdapter fills them when the pager instantiates each
		// one.
		for (int i = 0; i < thirdVierPageSize; i++) {
			View seview = getActivity().getLayoutInflater().inflate(
					R.layout.main_home_thirdview_item, null);
			thirdView[i] = seview;
		}
		// Clears the previous dots before rebuilding them for the new page count.
		thirdfootLayout.removeAllViews();
		// 第三个界面的小圆点
		LinearLayout.LayoutParams thirdlparams = new LinearLayout.LayoutParams(
				10, 10);
		thirdlparams.setMargins(10, 0, 10, 10);
		// Final copy of the page count for the dot array.
		final int viewPageSize = thirdVierPageSize;
		thirdbottonImageViews = new ImageView[viewPageSize];
		for (int i = 0; i < viewPageSize; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(R.drawable.play_hide);
			imageView.setLayoutParams(thirdlparams);
			thirdfootLayout.addView(imageView);
			thirdbottonImageViews[i] = imageView;
		}
		// Lights the first dot; at least one page exists because the empty case returned earlier.
		thirdbottonImageViews[0].setBackgroundResource(R.drawable.play_display);
		viewPager_third
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						for (int i = 0; i < thirdbottonImageViews.length; i++) {
							thirdbottonImageViews[i]
									.setBackgroundResource(R.drawable.play_hide);
						}
						// Indexes the dots directly by position, which is valid because the dot
						// count equals the page count.
						thirdbottonImageViews[position]
								.setBackgroundResource(R.drawable.play_display);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		// A new adapter makes the pager rebuild its pages from the new thirdView array.
		ThirdAdapter thirdAdapter = new ThirdAdapter();
		viewPager_third.setAdapter(thirdAdapter);
	}

	// 首页第四个界面的填充
	private void updateFourthView() throws JSONException {

		// Fills the meeting block: an icon, a title, a subhead, the firstMore link, three goods
		// tiles and a category grid. The goods array needs at least three entries.
		ImageView fouriv = (ImageView) getActivity().findViewById(
				R.id.xiuxianicoiv);
		ImageListener listener = ImageLoader.getImageListener(fouriv,
				R.drawable.site_logo, R.drawable.ic_more_item_default);
		String urlpath = "http://www.shop.example/" + fourth.getString("ico");
		imageLoader.get(urlpath, listener);

		TextView fourTitle = (TextView) getActivity().findViewById(
				R.id.xiuxianyuelTv);
		fourTitle.setText(fourth.getString("title"));
		TextView fourText = (TextView) getActivity()
				.findViewById(R.id.fourText);
		fourText.setText(fourth.getString("subhead"));
		firstMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// cate_id from the fourth field, read at click time.
					mActivity.goCategory(fourth.getString("cate_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Final so the three tile handlers can read goods 0 to 2 later.
		final JSONArray fourGoods = fourth.getJSONArray("goods");
		TextView fourtitle1 = (TextView) getActivity().findViewById(
				R.id.fourtitle1);
		fourtitle1.setText(((JSONObject) fourGoods.get(0))
				.getString("goods_name"));
		TextView fourtitle2 = (TextView) getActivity().findViewById(
				R.id.fourtitle2);
		fourtitle2.setText(((JSONObject) fourGoods.get(1))
				.getString("goods_name"));
		TextView fourtitle3 = (TextView) getActivity().findViewById(
				R.id.fourtitle3);
		fourtitle3.setText(((JSONObject) fourGoods.get(2))
				.getString("goods_name"));
		TextView fourprice1 = (TextView) getActivity().findViewById(
				R.id.fourprice1);
		fourprice1.setText("￥"
				+ ((JSONObject) fourGoods.get(0)).getString("price"));
		TextView fourprice2 = (TextView) getActivity().findViewById(
				R.id.fourprice2);
		fourprice2.setText("￥"
				+ ((JSONObject) fourGoods.get(1)).getString("price"));
		TextView fourprice3 = (TextView) getActivity().findViewById(
				R.id.fourprice3);
		fourprice3.setText("￥"
				+ ((JSONObject) fourGoods.get(2)).getString("price"));
		ImageView fourtv1 = (ImageView) getActivity().findViewById(
				R.id.fourtv1);
		// Reuses the variable; each getImageListener call returns a new listener bound to its own
		// view.
		listener = ImageLoader.getImageListener(fourtv1, R.drawable.site_logo,
				R.drawable.ic_more_item_default);
		String foururlpath1 = "http://www.shop.example/"
				+ ((JSONObject) fourGoods.get(0))
						.getString("default_image");
		imageLoader.get(foururlpath1, listener);

		ImageView fourtv2 = (ImageView) getActivity().findViewById(
				R.id.fourtv2);
		listener = ImageLoader.getImageListener(fourtv2, R.drawable.site_logo,
				R.drawable.ic_more_item_default);
		String foururlpath2 = "http://www.shop.example/"
				+ ((JSONObject) fourGoods.get(1))
						.getString("default_image");
		imageLoader.get(foururlpath2, listener);
		ImageView fourtv3 = (ImageView) getActivity().findViewById(
				R.id.fourtv3);
		listener = ImageLoader.getImageListener(fourtv3, R.drawable.site_logo,
				R.drawable.ic_more_item_default);
		String foururlpath3 = "http://www.shop.example/"
				+ ((JSONObject) fourGoods.get(2))
						.getString("default_image");
		imageLoader.get(foururlpath3, listener);

		LinearLayout xiuxian1 = (LinearLayout) getActivity().findViewById(
				R.id.xiuxian1);
		// Each tile builds its login-endpoint goods link from its own index when tapped.
		xiuxian1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) fourGoods.get(0))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout xiuxian2 = (LinearLayout) getActivity().findViewById(
				R.id.xiuxian2);
		xiuxian2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) fourGoods.get(1))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		LinearLayout xiuxian3 = (LinearLayout) getActivity().findViewById(
				R.id.xiuxian3);
		xiuxian3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String goods_id = ((JSONObject) fourGoods.get(2))
							.getString("goods_id");
					String url = "http://www.shop.example/api/login_q.php?token="
							+ MyApplication.getInstance().getToken()
							+ "&url='http://www.shop.example/index.php?app=goods$id="
							+ goods_id + "'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Rows are the ceiling of the category count divided by 4; exactly one row gets the
		// half-height background.
		final JSONArray fourthcate = fourth.getJSONArray("cate");
		int fourthhang = 0;
		if (fourthcate.length() % 4 == 0) {
			fourthhang = fourthcate.length() / 4;
		} else {
			fourthhang = fourthcate.length() / 4 + 1;
		}
		if (fourthhang == 1) {
			fourthgridview.setBackgroundResource(R.drawable.littbod_half);
		}
		// A grid tap starts SearchActivity with that entry's cate_id.
		fourthgridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					JSONObject obj = (JSONObject) fourthcate.get(position);
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					intent.putExtra("cate_id", obj.getString("cate_id"));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fade_in,
							R.anim.fade_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Eight-cell adapter: a fresh inflate per cell, and the "more" label on cell 7 unless
		// there are exactly eight categories.
		fourthgridview.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.main_home_gridview_item, null);
				TextView tv = (TextView) view.findViewById(R.id.gridText);
				ImageListener inner = ImageLoader
						.getImageListener((ImageView) view
								.findViewById(R.id.gridImg),
								R.drawable.site_logo,
								R.drawable.ic_more_item_default);
				try {
					JSONObject obj = (JSONObject) fourthcate.get(position);
					String urlpath = "http://www.shop.example/"
							+ obj.getString("img");
					imageLoader.get(urlpath, inner);
					tv.setText(obj.getString("cate_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (position == 7 && fourthcate.length() != 8) {
					tv.setText("更多");
				}
				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				// Caps the cell count at eight.
				return fourthcate.length() <= 8 ? fourthcate.length() : 8;
			}
		});
	}

	/**
	 * Separate Handler for the countdown ticks, so removing banner messages does not cancel the
	 * countdown, and the other way round.
	 */
	Handler countdownHandler = new Handler();

	/**
	 * Countdown target in epoch milliseconds, set by updateThirdView; it stays null until that
	 * method succeeds.
	 */
	private Long time;
	/**
	 * Last computed hours, minutes and seconds remaining.
	 */
	private int xiaoshi = 0;
	private int fenzhong = 0;
	private int miaoshu = 0;
	// 倒计时规则
	Runnable countdownRunnable = new Runnable() {
		// Stops without reposting when there is no target, when the target is 0 or when it has
		// passed, so the digits keep their last values. Only startPlay starts the loop again.
		public void run() {
			Date date = new Date();
			long current = date.getTime();
			if (time == null) {
				return;
			}
			if (time == 0) {
				return;
			}
			// Remaining milliseconds; a negative value means the target has passed.
			long daojitshi = (time - current);
			if (daojitshi < 0) {
				return;
			}
			// Integer division splits the remaining time. For 7,384,000 ms: hours = 2, minutes =
			// 123 - 2*60 = 3, seconds = 184,000 % 60,000 / 1000 = 4, so the digits read 0 2 : 0 3
			// : 0 4.
			xiaoshi = (int) ((time - current) / (1000 * 60 * 60));
			fenzhong = (int) ((time - current) / (1000 * 60) - (time - current)
					/ (1000 * 60 * 60) * 60);
			miaoshu = (int) ((time - current) % (1000 * 60) / 1000);
			// Each field is split into a tens digit and a units digit for the two text views.
			xiaoshi1.setText((xiaoshi / 10) + "");
			xiaoshi2.setText((xiaoshi % 10) + "");
			fenzhong1.setText((fenzhong / 10) + "");
			fenzhong2.setText((fenzhong % 10) + "");
			miaoshu1.setText((miaoshu / 10) + "");
			miaoshu2.setText((miaoshu % 10) + "");
			// Ticks again after one second only while play is true; hiding the fragment stops the
			// countdown.
			if (play) {
				countdownHandler.postDelayed(this, 1000);
			}
		}
	};


}
