/*
 * Shows the signed-in user's shopping cart grouped by store, and lets the user change item
 * quantities, remove goods and go to checkout for one store. On creation it copies login details
 * from the "user" preferences into the shared application object, then either fetches the cart or
 * shows the empty layout. getdata clears the store list, requests the cart JSON through the shared
 * Volley queue, and builds Store and Goods objects. CartListViewAdapter draws these as one row per
 * store, with a nested row per item. The loading dialog is shown once in initView and is dismissed
 * by whichever response or error handler runs first.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.elrono.market.R;
import com.elrono.market.bean.Goods;
import com.elrono.market.bean.Store;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.ExitManager;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyLog;
import com.elrono.util.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains a list of product , to buy the shopping Activity.
 */

public class CarActivity extends Activity implements AbsListView.OnScrollListener{
	/**
	 * Backing list for the adapter: getCount and getView read it, and getdata clears and refills
	 * it, calling notifyDataSetChanged after each change.
	 */
	private List<Store> stores;
	private CartListViewAdapter carAdapter;
	private RequestQueue mQueue;
	/**
	 * Holds the login state, token and user id that every request URL in this activity reads.
	 */
	MyApplication myApplication = MyApplication.getInstance();
	/**
	 * One loading dialog shared by every request; each handler dismisses it only if it is still
	 * showing, so later responses find it already closed.
	 */
	private Dialog dialog;
	private ImageView actionIV;
	private ImageView backaction;
	private ListView cartListView;
	private RelativeLayout emptyLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_car);
		// Created before initView because initView shows it and the request callbacks dismiss it.
		dialog=MyProgressDialog.createLoadingDialog(this, "请稍等");
		emptyLayout=(RelativeLayout)findViewById(R.id.emptylayout);//空视图
		//application生命周期管理实例，当点击退出程序的时候将所有的activity销毁
		ExitManager.getInstance().addActivity(this);
		// Runs after setContentView because it looks up views by id.
		initView();
	}

	/**
	 * Its single View argument matches the layout onClick handler signature; it closes the cart
	 * and returns to the previous screen.
	 */
	public void gotobuyBtn(View v){
		finish();
	}

	private void initView() {
		backaction=(ImageView)findViewById(R.id.back_action);
		backaction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must be set before the adapter is built just below, because the adapter's ImageLoader
		// field is created from mQueue when the adapter is constructed.
		mQueue = MyApplication.getInstance().getmQueue();

		cartListView = (ListView) findViewById(R.id.carListView);
		cartListView.setDividerHeight(0);

		stores = new ArrayList<Store>();
		carAdapter = new CartListViewAdapter();
		cartListView.setAdapter(carAdapter);
		actionIV=(ImageView)findViewById(R.id.actionIV);
		actionIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupWindow(v,getApplicationContext());
			}
		});
		// Shown before the login check because both branches close it: getdata's callbacks do, or
		// the else branch does directly.
		dialog.show();
		SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
		// A stored "name" marks a saved login; name, token and user id are copied into the
		// application object, and a missing token or user id becomes an empty string.
		if(share.contains("name")){
			myApplication.changeLoginState(share.getString("name", null));
			myApplication.setToken(share.getString("token", ""));
			myApplication.setUser_id(share.getString("userid", ""));
		}
		// A logged-in user gets a network fetch; otherwise no request is made, and the list is
		// hidden behind the empty layout.
		if(myApplication.getLoginstate()){
		getdata();
		}else{
			if(dialog.isShowing()){
			    dialog.dismiss();
			    }
			cartListView.setVisibility(View.GONE);
			//显示没有商品时候显示数据
			emptyLayout.setVisibility(View.VISIBLE);
		}
		}

	/**
	 * Inflates a three-button menu and anchors it below the given view. button1 reloads the cart
	 * using the same login check as initView. button2 opens MainActivity with action 0, and
	 * button3 opens SearchActivity. Both navigation buttons finish this activity after a fade
	 * transition.
	 */
	public void showPopupWindow(View parent,Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.pop_window, null);
		final Button button=(Button)view.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is not shown again here, so a reload from the menu runs without the
				// loading indicator.
				if(myApplication.getLoginstate()){
					getdata();
					}else{
						if(dialog.isShowing()){
						    dialog.dismiss();
						    }
						cartListView.setVisibility(View.GONE);
						//显示没有商品时候显示数据
						emptyLayout.setVisibility(View.VISIBLE);
					}
			}
		});
		Button button2=(Button)view.findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarActivity.this, MainActivity.class);
				intent.putExtra("action", 0);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				finish();
			}
		});
		Button button3=(Button)view.findViewById(R.id.button3);
		button3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarActivity.this, SearchActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				finish();				
			}
		});

		// The fourth argument makes the popup focusable, so it takes input focus while open.
		final PopupWindow popupWindow = new PopupWindow(view,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

		popupWindow.setTouchable(true);

		// Returning false passes every touch on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.edit_text));

		// Drops the menu down below the anchor, which is actionIV when opened from initView.
		popupWindow.showAsDropDown(parent);

	}


	/**
	 * Clears the list and refreshes the adapter straight away, so old rows vanish while the
	 * request is in flight. The response's "result" array holds stores, each with store_id,
	 * store_name, goods_amount and a "goods" array. For example, two stores with 3 and 1 goods
	 * give two store rows holding 3 and 1 item rows.
	 */
	public void getdata(){
		stores.clear();
		carAdapter.notifyDataSetChanged();
		final String url = "http://www.shop.example/api/cart.php?user_id="+myApplication.getUser_id();
		final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if(dialog.isShowing()){
				    dialog.dismiss();
				    }

				try {
					JSONArray arr = response.getJSONArray("result");
					// An empty array shows the empty layout and returns early; no second notify is
					// needed because the list was already cleared and notified before the request.
					if(arr.length()>0){
						cartListView.setVisibility(View.VISIBLE);
						//显示没有商品时候显示数据
						emptyLayout.setVisibility(View.GONE);
					for(int i = 0;i<arr.length();i++){
						JSONObject dianpu=(JSONObject)arr.get(i);
						Store store = new Store();
						store.setId(dianpu.getString("store_id"));
						store.setName(dianpu.getString("store_name"));
						store.setPrice(dianpu.getString("goods_amount"));
						JSONArray model = dianpu.getJSONArray("goods");
						List<Goods> dataList = new ArrayList<Goods>();
						for(int j =0;j < model.length();j++){
							JSONObject obj = (JSONObject) model.get(j);
							Goods goods=new Goods();
							// Goods keeps image paths as an array; the single path from the
							// response is wrapped in a one-element array, which getView reads back
							// at index 0.
							String[] path = {obj.getString("goods_image")};
							goods.setImagePath(path);
							goods.setId(obj.getInt("goods_id"));
							goods.setName(obj.getString("goods_name"));
							goods.setPrice(obj.getDouble("price"));
							// The cart quantity goes into the saleNum field, which getView shows
							// in the quantity box.
							goods.setSaleNum(obj.getInt("quantity"));
							goods.setDianpuId(obj.getString("store_id"));//判断多购物车的ID
							dataList.add(goods);
						}
						store.setGoodsList(dataList);
						// A store is added only after all of its goods parse, so a store that
						// fails partway is left out.
						stores.add(store);
					}
					}else{
						cartListView.setVisibility(View.GONE);
						//显示没有商品时候显示数据
						emptyLayout.setVisibility(View.VISIBLE);
						return;
					}
				} catch (JSONException e) {
					// After a parse error, stores added before the failing element stay in the
					// list, and the notify below still runs, so part of the cart can show.
					e.printStackTrace();
				}
				carAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The Volley error message is appended to the connection-failure text.
				Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接"+error.getMessage(), Toast.LENGTH_LONG).show();
				if(dialog.isShowing()){
				    dialog.dismiss();
				    }
			}
		});
		mQueue.add(request);
	}

	//购物车的ADAPTER
	class CartListViewAdapter extends BaseAdapter {
		/**
		 * One ImageLoader per adapter, combining the shared queue with a BitmapCache for the item
		 * thumbnails.
		 */
		ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache(getApplicationContext()));

		@Override
		public int getCount() {
			return stores.size();
		}
		@Override
		public Object getItem(int position) {
			return stores.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, because stores carry no numeric id here.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Store store=stores.get(position);
			final List<Goods> data = store.getGoodsList();
		    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			convertView = inflater.inflate(R.layout.main_car_item, null);
		    final ViewHolder holder = new ViewHolder();
		    holder.dianpuTV = (TextView) convertView.findViewById(R.id.dianpuTV);
		    holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.carkuangjia);
		    TextView goods_amount = (TextView) convertView.findViewById(R.id.goods_amount);
		    // The total comes from the server's goods_amount string, not from summing the items.
		    goods_amount.setText("合计:" + store.getPrice() + "元");
		    holder.items = new ArrayList<CarActivity.ViewItemHolder>();
		    for (int i = 0; i < data.size(); i++) {
		    	View itemView = inflater.inflate(R.layout.main_car_item_item, null);
		    	final ViewItemHolder itemHolder = new ViewItemHolder();
		    	itemHolder.imageView = (NetworkImageView) itemView.findViewById(R.id.car_image);
				itemHolder.titleTV = (TextView) itemView.findViewById(R.id.car_text);
				itemHolder.priceTV = (TextView) itemView.findViewById(R.id.pricetv);
				itemHolder.shuliangEt=(EditText) itemView.findViewById(R.id.shulianget);
				itemHolder.jianshaobtn=(Button)itemView.findViewById(R.id.jianshaobtn);
				itemHolder.zengjiabtn=(Button)itemView.findViewById(R.id.zengjiabtn);
				itemHolder.delbtn=(ImageView)itemView.findViewById(R.id.delbtn);
				final Goods goods = data.get(i);
				//删除商品
				itemHolder.delbtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Removes one goods by user id and goods id. On success it shows a toast
						// and calls getdata to rebuild the whole cart, since the rows and totals
						// change.
						String url = "http://www.shop.example/api/cart_cancel.php?user_id="+myApplication.getUser_id()+"&goods_id="+goods.getId();
						final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
								new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								if(dialog.isShowing()){
								    dialog.dismiss();
								    }
								Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
								//重新设置
								getdata();
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
								if(dialog.isShowing()){
								    dialog.dismiss();
								    }
							}
						});
						mQueue.add(request);
					}
				});
				// The stored relative image path is joined to the site root; site_logo shows while
				// the image loads and also when it fails.
				String imgUrl = "http://www.shop.example/"+goods.getImagePath()[0];
				itemHolder.imageView.setDefaultImageResId(R.drawable.site_logo);
	         	itemHolder.imageView.setErrorImageResId(R.drawable.site_logo);
	         	itemHolder.imageView.setImageUrl(imgUrl, imageLoader);
				itemHolder.titleTV.setText(goods.getName()+"");
				itemHolder.priceTV.setText("￥"+goods.getPrice());
				// goodsNum only seeds the box; the minus and plus handlers read the box's current
				// text, so repeated clicks build on each other.
				final int goodsNum = goods.getSaleNum();
				itemHolder.shuliangEt.setText(goodsNum+"");
				//点击减少按钮响应事件
				itemHolder.jianshaobtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int num=quantity(itemHolder.shuliangEt);
						// The minus button only acts above 1. For example, with 2 in the box, a
						// click shows 1 and sends number=1, and a second click sends nothing. The
						// box is updated before the request and is not reverted if the request
						// fails.
						if(num>1){
							itemHolder.shuliangEt.setText((num-1)+"");
							//将数据修改至服务器端
							String url = "http://www.shop.example/api/cart_update.php?user_id="+myApplication.getUser_id()+"&goods_id="+goods.getId()+"&number="+(num-1);
							final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
									new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									if(dialog.isShowing()){
									    dialog.dismiss();
									    }
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接"+error.getMessage(), Toast.LENGTH_LONG).show();
									if(dialog.isShowing()){
									    dialog.dismiss();
									    }
								}
							});
							mQueue.add(request);
						}
					}
				});
				//点击增加按钮响应事件
				itemHolder.zengjiabtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int num=quantity(itemHolder.shuliangEt);
						// There is no upper bound; an empty box counts as 0, so a click shows 1
						// and sends number=1.
						itemHolder.shuliangEt.setText((num+1)+"");
						//将数据修改至服务器端
						String url = "http://www.shop.example/api/cart_update.php?user_id="+myApplication.getUser_id()+"&goods_id="+goods.getId()+"&number="+(num+1);
						final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
								new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								if(dialog.isShowing()){
								    dialog.dismiss();
								    }
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接"+error.getMessage(), Toast.LENGTH_LONG).show();
								if(dialog.isShowing()){
								    dialog.dismiss();
								    }
							}
						});
						mQueue.add(request);
					}
				});
				holder.items.add(itemHolder);
			    holder.linearLayout.addView(itemView);
		    }
		    holder.jiezhangBtn = (Button) convertView.findViewById(R.id.jiezhangbtn);
		    convertView.setTag(holder);
			holder.dianpuTV.setText(store.getName()+"");
		    // Each store's checkout button gets its own listener, which carries that store's id.
		    holder.jiezhangBtn.setOnClickListener(new ItemBuyButtonListener(store.getId()));
		    return convertView;
		}

	}

	// 数量框清空时按0件算
	private int quantity(EditText shuliangEt) {
		// Non-empty text is parsed with Integer.valueOf, so "3" gives 3.
		String numText = shuliangEt.getText().toString();
		return "".equals(numText) ? 0 : Integer.valueOf(numText);
	}

	/**
	 * Views of one store row: its name, the container for item rows, their holders and the
	 * checkout button.
	 */
	final class ViewHolder {
		public TextView dianpuTV;
		public LinearLayout linearLayout;
		public List<ViewItemHolder> items;
		public Button jiezhangBtn;
	}

	/**
	 * Views of one goods row inside a store row: thumbnail, title, price, quantity box and the
	 * minus, plus and delete buttons.
	 */
	final class ViewItemHolder {
		public NetworkImageView imageView;
		public TextView titleTV;
		public TextView priceTV;
		public EditText shuliangEt;
		public Button jianshaobtn;
		public Button zengjiabtn;
		public ImageView delbtn;
	}

	/**
	 * Keeps the store id from when the row was bound. A click builds a login_q URL carrying the
	 * token and a quoted order URL for that store, then passes it to GoBrowser.Go with a fade
	 * transition.
	 */
	class ItemBuyButtonListener implements View.OnClickListener {
		private String dianpuId;
		public ItemBuyButtonListener(String dianpuId) {
			this.dianpuId = dianpuId;
		}
		@Override
		public void onClick(View v) {
			String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='"
					+"http://www.shop.example/index.php?app=order$goods=cart$store_id=" + dianpuId
					+"'";
			GoBrowser.Go(CarActivity.this, url);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		}
	}

	/**
	 * Only logs the view and the new scroll state through MyLog.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		MyLog.i("onScrollStateChanged!AbsListView:"+view+";scrollState:"+scrollState);
	}

	/**
	 * Only logs the visible range and total item count through MyLog.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		MyLog.i("onScroll!AbsListView:"+view+";firstVisibleItem:"+firstVisibleItem+";visibleItemCount:"+visibleItemCount+";totalItemCount:"+totalItemCount);
	}

}
