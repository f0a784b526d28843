/*
 * Shows one product chosen by the "goodsid" int extra. getGoods fetches its JSON on the app-wide
 * queue, fills a Goods bean and keeps the "shuffling" array in bigPic. On success it sends message
 * 0 to handler, whose handleMessage calls init, which builds one pager page and one indicator dot
 * per thumbnail and fills the text views. Tapping a page opens SingleTouchImageViewActivity with
 * the "image_url" at the same index of bigPic. The fields declared below init are all set by
 * getGoods or init.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.elrono.market.R;
import com.elrono.market.adapter.GoodsImageAdapter;
import com.elrono.market.bean.Goods;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.ExitManager;
import com.elrono.util.MyApplication;
import com.elrono.util.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetail extends Activity {

	private ViewPager goodsImagesViewPager;// 页卡内容
	/**
	 * One ImageView per thumbnail, added in init in the same order as the "shuffling" array.
	 */
	private List<View> guides = new ArrayList<View>();
	private RequestQueue mQueue;
	private ImageView backaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);
		// getInt returns 0 when the key is absent, and getGoods then sends no goods_id parameter.
		goodsid = getIntent().getExtras().getInt("goodsid");
		goodsImagesViewPager = (ViewPager) findViewById(R.id.viewpager);
		mQueue = MyApplication.getInstance().getmQueue();
		ExitManager.getInstance().addActivity(this);
		getGoods(goodsid);
	}

	/**
	 * Created during field initialisation on the main thread, so init runs there. Message 0 is the
	 * only case that does anything.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				init();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void init() {
		for (int i = 0; i < goods.getImagePath().length; i++) {
			ImageView iv = new ImageView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			iv.setLayoutParams(params);
			// A new ImageLoader over a new BitmapCache is built for each image.
			ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache(getApplicationContext()));
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.site_logo,
					R.drawable.ic_more_item_default);
			// Thumbnail paths are relative to the site root.
			String imgUrl = "http://www.store.example/" + goods.getImagePath()[i];
			imageLoader.get(imgUrl, listener);
			guides.add(iv);
			// The index ties a tap to the same position in bigPic; both come from the "shuffling"
			// array, so the indexes line up.
			iv.setOnClickListener(new ViewPageOnclickListener(i));
		}
		LinearLayout footLayout = (LinearLayout) findViewById(R.id.footyuandian);
		// Each dot is 20 by 20 pixels with 10-pixel side and bottom margins.
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(20, 20);
		lparams.setMargins(10, 0, 10, 10);
		bottonImageViews = new ImageView[goods.getImagePath().length];
		for (int i = 0; i < goods.getImagePath().length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundResource(R.drawable.play_hide);
			imageView.setLayoutParams(lparams);
			footLayout.addView(imageView);
			bottonImageViews[i] = imageView;
		}
		GoodsImageAdapter adapter = new GoodsImageAdapter(guides);
		goodsImagesViewPager.setAdapter(adapter);
		// Marks dot 0, matching the pager's initial page.
		bottonImageViews[0].setBackgroundResource(R.drawable.play_display);
		goodsImagesViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int id) {
				for (int i = 0; i < bottonImageViews.length; i++) {
					bottonImageViews[i].setBackgroundResource(R.drawable.play_hide);
				}
				bottonImageViews[id].setBackgroundResource(R.drawable.play_display);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		backaction = (ImageView) findViewById(R.id.back_action);
		backaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		goodsName = (TextView) findViewById(R.id.goods_name);
		goodsName.setText(goods.getName());
		price = (TextView) findViewById(R.id.price);
		price.setText("￥" + goods.getPrice());
		oldPrice = (TextView) findViewById(R.id.oldprice);
		oldPrice.setText(String.valueOf(goods.getOldPrice()));
		// Adds the strike-through flag so the old price is drawn crossed out.
		oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		express = (TextView) findViewById(R.id.express);
		express.setText("快递：10元");
		saleCount = (TextView) findViewById(R.id.saleCount);
		area = (TextView) findViewById(R.id.area);
		// Keeps only the last six characters of the region string; a 10-character region shows
		// characters 4 to 9.
		area.setText(goods.getArea().substring(goods.getArea().length() - 6));
		firstUserName = (TextView) findViewById(R.id.firstUserName);
		firstpinglun = (TextView) findViewById(R.id.firstpinglun);
		firstdate = (TextView) findViewById(R.id.firstdate);
	}

	private class ViewPageOnclickListener implements View.OnClickListener {
		int id;

		public ViewPageOnclickListener(int id) {
			this.id = id;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(), SingleTouchImageViewActivity.class);
			try {
				// JSONArray.get returns Object, so the element is cast to JSONObject before
				// reading "image_url".
				String path = ((JSONObject) bigPic.get(id)).getString("image_url");
				intent.putExtra("src", path);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private int goodsid;
	private TextView goodsName;
	private TextView price;
	private TextView oldPrice;
	private TextView express;
	private TextView saleCount;
	private TextView area;
	private TextView firstUserName;
	private TextView firstpinglun;
	private TextView firstdate;
	private Goods goods;
	private JSONArray bigPic;
	private ImageView[] bottonImageViews;

	public void getGoods(int goodsId) {
		// When goodsId is 0 the URL ends at "?" and carries no parameter.
		String paraStr = "";
		if (goodsId != 0) {
			paraStr += "goods_id=" + goodsId;
		}
		String url = "http://www.store.example/api/goods.php?" + paraStr;
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					goods = new Goods();
					JSONObject result = response.getJSONObject("result");
					bigPic = result.getJSONArray("shuffling");
					JSONObject details = result.getJSONObject("details");
					goods.setId(goodsid);
					goods.setName(details.getString("goods_name"));
					goods.setArea(details.getString("region"));
					goods.setPrice(details.getDouble("shop_price"));
					goods.setOldPrice(details.getDouble("market_price"));
					goods.setSaleNum(details.getInt("sales"));
					// Always set to 1, whatever the reply contains.
					goods.setPingjiarenshuCount(1);
					JSONArray images = result.getJSONArray("shuffling");
					String[] imagesPath = new String[images.length()];
					for (int i = 0; i < images.length(); i++) {
						imagesPath[i] = ((JSONObject) images.get(i)).getString("thumbnail");
					}
					goods.setImagePath(imagesPath);
				} catch (Exception e) {
					e.printStackTrace();
					MyToast.show(getApplicationContext(), "数据异常");
					return;
				}
				// Reached only when every field above was parsed.
				handler.sendEmptyMessage(0);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
			}
		});
		mQueue.add(request);
	}
}
