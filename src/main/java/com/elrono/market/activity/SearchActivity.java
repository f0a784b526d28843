/*
 * Runs the product search screen: it loads hot search words into a grid, or, when opened with a
 * category id, fetches the matching goods at once. A search from the box, a hot word or a category
 * goes through getData, which calls the seek endpoint with the user's location and fills
 * goodslistData and the category filter list from the JSON reply. currentGoodList holds the rows
 * the goods list actually shows, taken from goodslistData. The category filter rebuilds it, and
 * the price and distance buttons sort it in place. getData and the search box click swap
 * searchLayout and goodslistlayout, so the hot-word panel and the result list take turns on
 * screen.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.StringRequest;
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.ExitManager;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyProgressDialog;
import com.elrono.util.MyToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	
	/**
	 * Shown when a reply holds an empty goods array; the loading dialog below is shown while
	 * getData waits and hidden in both of its callbacks.
	 */
	private Dialog confirmDialog;
	private Dialog dialog;

	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	
	private ListView goodslistView;
	private MyGridView remenGridView;
	
	/**
	 * Hot search words from updatadata, backing the grid adapter.
	 */
	private List<String> remenList = new ArrayList<String>();
	/**
	 * Full result of the last search, one map per goods entry keyed by the JSON field names;
	 * cleared and refilled on each reply.
	 */
	private List<Map<String,String>> goodslistData = new ArrayList<Map<String,String>>();
	/**
	 * Rows the goods list draws: all of goodslistData, or the subset for one category, possibly
	 * reordered by a sort.
	 */
	private List<Map<String,String>> currentGoodList = new ArrayList<Map<String,String>>();
	/**
	 * Category entries from the reply's cate array; entry 0 is treated as the "all goods" row by
	 * both the filter adapter and its click handler.
	 */
	private List<Map<String,String>> filterlistdata = new ArrayList<Map<String,String>>();
	
	/**
	 * Category id from the intent extras, used only by getData(1).
	 */
	private String cate_id;
	private EditText editText;
	private TextView qiehuansp;
	private Button searchBtn;
	
	private RelativeLayout searchLayout;
	private RelativeLayout goodslistlayout;
	
	private RelativeLayout filterlay;
	private Button allcatebtn;
	private Button pricebtn;
	private Button distancebtn;
	private ListView filterlist;
	
	private ImageView backaction;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_search_list);
		ExitManager.getInstance().addActivity(this);
		init();
	}
	
	public void init(){
		
		confirmDialog = MyProgressDialog.createDialog(SearchActivity.this, "暂无商品");
		dialog = MyProgressDialog.createLoadingDialog(SearchActivity.this, "请稍候");
		
		mQueue = MyApplication.getInstance().getmQueue();
		imageLoader = new ImageLoader(mQueue, new BitmapCache(getApplicationContext()));
		
		editText = (EditText) findViewById(R.id.searchEditTExt);
		// Tapping the box returns to the hot-word panel, clears the old query and refetches hot
		// words; goodslistlayout is assigned further down, but this listener only runs after init
		// has returned.
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goodslistlayout.setVisibility(View.INVISIBLE);
				searchLayout.setVisibility(View.VISIBLE);
				editText.setText("");
				updatadata();
			}
		});
		
		qiehuansp = (TextView) findViewById(R.id.qiehuansp);
		qiehuansp.setOnClickListener(new View.OnClickListener() {
			// Tap counter that flips the label between two texts; only the label changes, and
			// getData never reads it. Example: the first tap sees i=0, sets the first text, then i
			// becomes 1.
			int i;
			@Override
			public void onClick(View v) {
				if(i%2==0){
					qiehuansp.setText("店铺");
				}else{
					qiehuansp.setText("商品");
				}
				i++;
			}
		});
		
		searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
		goodslistlayout = (RelativeLayout) findViewById(R.id.goodslistlayout);
		goodslistlayout.setVisibility(View.INVISIBLE);
		

		
		remenGridView = (MyGridView) findViewById(R.id.remengridview);
		remenGridView.setAdapter(gridviewAdapter);
		// Picking a hot word puts it in the box and runs the same keyword search as the search
		// button.
		remenGridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String words = remenList.get(position);
				editText.setText(words);
				getData(0);
			}
		});
		
		
		
		
		goodslistView = (ListView ) findViewById(R.id.goodslist);
		goodslistView.setAdapter(goodsListviewAdapter);
		goodslistView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// position indexes currentGoodList, the same list the adapter draws from, so a tap
				// matches its row even after filtering or sorting.
				String goodsid = currentGoodList.get(position).get("goods_id");
				// Builds a login address carrying the current token and the goods page for this
				// goods_id, then hands it to GoBrowser.Go.
				String url = "http://www.market.example/api/login_q.php?token="+MyApplication.getInstance().getToken()+"&url='http://www.market.example/index.php?app=goods$id="+goodsid+"'";
				GoBrowser.Go(SearchActivity.this,url);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		
		//接受分类跳转传来的参数
		Bundle bundle = getIntent().getExtras();
		// With extras, a non-empty cate_id starts a category search, and extras without one load
		// nothing. With no extras, the hot words are loaded. getData(1) runs before filterlay is
		// assigned, which works because Volley delivers the reply on the main thread after init
		// has finished.
		if (bundle != null){
			cate_id = bundle.getString("cate_id");
			if(!(cate_id==null) && !"".equals(cate_id)){
				getData(1);
			}
		}else{
			updatadata();
		}
		
		
		//筛选条件
		filterlay = (RelativeLayout) findViewById(R.id.filterlay);
		// Tapping the overlay's background closes it.
		filterlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterlay.setVisibility(View.INVISIBLE);
			}
		});
		allcatebtn = (Button) findViewById(R.id.allcatebtn);
		pricebtn = (Button) findViewById(R.id.pricebtn);
		distancebtn = (Button) findViewById(R.id.distancebtn);
		allcatebtn.setTextColor(getResources().getColor(R.color.red));
		
		allcatebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The category button toggles the filter overlay and marks itself as the active
				// tab in red.
				if(filterlay.getVisibility() == View.INVISIBLE) {  
					filterlay.setVisibility(View.VISIBLE);
				}else{
					filterlay.setVisibility(View.INVISIBLE);
				}
				allcatebtn.setTextColor(getResources().getColor(R.color.red));
				pricebtn.setTextColor(getResources().getColor(R.color.black));
				distancebtn.setTextColor(getResources().getColor(R.color.black));
			}
		});
		pricebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterlay.setVisibility(View.INVISIBLE);
				allcatebtn.setTextColor(getResources().getColor(R.color.black));
				pricebtn.setTextColor(getResources().getColor(R.color.red));
				distancebtn.setTextColor(getResources().getColor(R.color.black));
				try{
					// sortClicks is bumped before sorting and read by the comparator, so an odd
					// count sorts descending and an even count ascending. Example: the first tap
					// makes it 1, highest price first; the second makes it 2, lowest first. If the
					// sort throws, for instance on a price Double.valueOf cannot parse, the
					// exception is caught and the adapter is not notified.
					sortClicks++;
					Collections.sort(currentGoodList,new SortByPrice());
					goodsListviewAdapter.notifyDataSetChanged();
				}catch(Exception e){
					
				}
			}
		});
		distancebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterlay.setVisibility(View.INVISIBLE);
				allcatebtn.setTextColor(getResources().getColor(R.color.black));
				pricebtn.setTextColor(getResources().getColor(R.color.black));
				distancebtn.setTextColor(getResources().getColor(R.color.red));
				try{
					// Shares sortClicks with the price button, so the direction depends on taps on
					// both. Example: price then distance gives a count of 2, nearest first.
					sortClicks++;
					Collections.sort(currentGoodList,new SortByDistance());
					goodsListviewAdapter.notifyDataSetChanged();
				}catch(Exception e){
					
				}
			}
		});
		
		
		filterlist = (ListView ) findViewById(R.id.filterlist);
		filterlist.setAdapter(filterlistadapter);
		filterlist.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The button takes the chosen title. Position 0 restores every goods entry. Any
				// other position keeps only goods whose cate_id_1 equals the entry's. Either way
				// the rows are copied in goodslistData order, so an earlier sort is dropped.
				Map<String, String> d = filterlistdata.get(position); 
				allcatebtn.setText(d.get("title"));
				currentGoodList.clear();
				if(position != 0){
					
					String currentid = filterlistdata.get(position).get("cate_id_1");
					
					for(int i =0;i<goodslistData.size();i++){
						Map<String, String> data = goodslistData.get(i); 
						if(currentid.equals(data.get("cate_id_1"))){
							currentGoodList.add(data);
						}
					}
					goodsListviewAdapter.notifyDataSetChanged();
					// Scrolls back to the top because the list length has just changed.
					goodslistView.setSelection(0);
					filterlay.setVisibility(View.INVISIBLE);
				}else{
					currentGoodList.addAll(goodslistData);
					goodsListviewAdapter.notifyDataSetChanged();
					goodslistView.setSelection(0);
					filterlay.setVisibility(View.INVISIBLE);
				}
			}
		});
		

		
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same extras handling as init, for when this instance is reused and handed a new intent.
		Bundle bundle = intent.getExtras();  
		if (bundle != null){
			cate_id = bundle.getString("cate_id");
			if(!(cate_id==null) && !"".equals(cate_id)){
				getData(1);
			}
		}else{
			updatadata();
		}
	}

	/**
	 * type 0 searches by the box text and type 1 by cate_id. The loading dialog is shown and the
	 * panels are swapped before the reply arrives, and the reply replaces both goodslistData and
	 * filterlistdata.
	 */
	public void getData(int type){
		if(dialog!= null )dialog.show();  
		//隐藏键盘
		InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        // The keyboard is hidden because the result list replaces the input panel.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        
		
		String url = "";
		switch(type){
			case 0:
				String searchStr = editText.getText().toString();
				// An empty query shows a prompt and dismisses the loading dialog before returning,
				// so no request is sent and the panels stay as they were.
				if("".equals(searchStr)){
					Dialog tipDialog = MyProgressDialog.createDialog(SearchActivity.this, "请输入搜索内容");
					tipDialog.show();
					dialog.dismiss();
					return;
				}
				url = "http://www.market.example/api/seek.php?seek="+URLEncoder.encode(searchStr);
				break;
			case 1:
				url = "http://www.market.example/api/seek.php?cate_id="+URLEncoder.encode(cate_id);
				break;
		}
		goodslistlayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.INVISIBLE);
		
		// Both cases already end in a query string, so the location is appended with &.
		StringRequest request = new StringRequest(url+"&lng_lat="+MyApplication.getInstance().getLocation(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// JSONObject.getString throws when a key is missing, so every goods entry must
					// carry all nine fields; otherwise the reply falls into the catch and only the
					// toast is shown.
					goodslistData.clear();
					JSONObject responData = new JSONObject(response).getJSONObject("result");
					JSONArray goods = responData.getJSONArray("goods");
					// An empty array shows the notice but processing goes on, so the lists are
					// cleared and the cate array is still read.
					if(goods.length() == 0){
						confirmDialog.show();
					}
					for(int i=0;i<goods.length();i++){
						JSONObject obj = goods.getJSONObject(i);
						Map<String, String> data = new HashMap<String, String>();
						data.put("goods_id", obj.getString("goods_id"));
						data.put("goods_name", obj.getString("goods_name"));
						data.put("image", obj.getString("image"));
						data.put("price", obj.getString("price"));
						data.put("views", obj.getString("views"));
						data.put("sales", obj.getString("sales"));
						data.put("older_price", obj.getString("older_price"));
						data.put("cate_id_1", obj.getString("cate_id_1"));
						data.put("distance", obj.getString("distance"));
						goodslistData.add(data);
					}
					// Resets the shown rows to the full result, discarding any category filter
					// chosen for the previous search.
					currentGoodList.clear();
					currentGoodList.addAll(goodslistData);
					goodsListviewAdapter.notifyDataSetChanged();
					filterlay.setVisibility(View.INVISIBLE);
					filterlistdata.clear();

					// The filter adapter counts goods against goodslistData when it draws, so it
					// is notified only after both lists are filled.
					JSONArray filterJson = responData.getJSONArray("cate");
					for(int i=0;i<filterJson.length();i++){
						JSONObject obj = filterJson.getJSONObject(i);
						Map<String, String> data = new HashMap<String, String>();
						data.put("title", obj.getString("title"));
						data.put("cate_id_1", obj.getString("cate_id_1"));
						data.put("img", obj.getString("img"));
						filterlistdata.add(data);
					}
					filterlistadapter.notifyDataSetChanged();
					// hide rather than dismiss, so the same dialog can be shown by the next
					// search; onDestroy dismisses it.
					dialog.hide();
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.hide();
					MyToast.show(getApplicationContext(), "数据异常");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
				dialog.hide();
			}
		});
		mQueue.add(request);
	}
	
	public void search(View v){
		getData(0);
	}
	
	/**
	 * Fetches the hot words. remenList is cleared at call time but the grid is only notified in
	 * the reply, and it is notified even after a parse error, so the grid shows whatever words
	 * were added.
	 */
	private void updatadata(){
		remenList.clear();
		final String url = "http://www.market.example/api/search.php";
		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject resresult = new JSONObject(response);
					JSONArray array = resresult.getJSONArray("result");
					for (int i=0;i<array.length();i++){
						remenList.add(array.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				gridviewAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToast.show(getApplicationContext(), "数据出错");
			}
		});
		mQueue.add(request);
	}
	
	
	/**
	 * One row per category, holding an icon, a title and a goods count; each row is inflated fresh
	 * with no view reuse.
	 */
	BaseAdapter filterlistadapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.goods_search_list_filterlist, null);
			Map<String, String> data = filterlistdata.get(position); 
			
			String currentID = data.get("cate_id_1");

			ImageListener listener = ImageLoader.getImageListener((ImageView) view.findViewById(R.id.filterbtn),R.drawable.site_logo,R.drawable.ic_more_item_default);
			imageLoader.get("http://www.market.example/"+ data.get("img"), listener);
			TextView title = (TextView) view.findViewById(R.id.filtertext);
			title.setText(data.get("title"));
			TextView count = (TextView) view.findViewById(R.id.filtercount);
			
			// Row 0 shows the total and other rows count goods with the same cate_id_1. Example: 5
			// goods, 2 of them with cate_id_1 "3", so the row for "3" shows 2 and row 0 shows 5.
			if(position == 0){
				count.setText(String.valueOf(goodslistData.size()));
			}else{
				int idcount = 0;
				for(int i = 0;i<goodslistData.size();i++){
					String cateid = goodslistData.get(i).get("cate_id_1");
					if(currentID.equals(cateid)){
						idcount++;
					}
				}
				count.setText(String.valueOf(idcount));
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
			return filterlistdata.size();
		}
	};
	
	/**
	 * Reuses row views through ViewHolder, so every field is set again on each bind, because a
	 * recycled view still shows another row's data.
	 */
	BaseAdapter goodsListviewAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			Map<String, String> data = currentGoodList.get(position); 
			if (convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.goods_search_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.title = (TextView) convertView.findViewById(R.id.Title);
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.oldprice = (TextView) convertView.findViewById(R.id.oldprice);
				holder.sellnum = (TextView) convertView.findViewById(R.id.sellnum);
				convertView.setTag(holder);
			}else{
				
				holder = (ViewHolder) convertView.getTag();
			};
			ImageListener listener = ImageLoader.getImageListener(holder.imageView,R.drawable.site_logo,R.drawable.ic_more_item_default);
			imageLoader.get("http://www.market.example/"+ data.get("image"), listener);
			holder.title.setText(data.get("goods_name"));
			
			holder.price.setText(data.get("price")+"元");
			holder.oldprice.setText(data.get("older_price")+"元");
			holder.sellnum.setText("销售"+data.get("sales"));
			// Distance comes in kilometres. Above 1 the raw string is shown with KM; otherwise it
			// is shown as whole metres, truncated. Example: 0.356 gives 356M, and exactly 1 gives
			// 1000M.
			double disDb = Double.valueOf(data.get("distance"));
			if(disDb>1){
				holder.distance.setText("距"+data.get("distance")+"KM");
			}else{
				holder.distance.setText("距"+(int)(disDb*1000)+"M");
			}
			
			// Set on every bind; setFlags replaces the paint's flags with strike-through plus
			// anti-aliasing.
			holder.oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			return convertView;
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
			return currentGoodList.size();
		}
	};
	
	/**
	 * One hot word per grid cell, inflated fresh each time; getItem returns the word itself.
	 */
	BaseAdapter gridviewAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.goods_search_list_textview, null);
			TextView textView = (TextView) view.findViewById(R.id.textview);
			textView.setText(remenList.get(position));
			textView.setBackgroundResource(R.drawable.bg_edittext);
			textView.setGravity(Gravity.CENTER);
			return view;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return remenList.get(position);
		}

		@Override
		public int getCount() {
			return remenList.size();
		}
	};
	
	
	/**
	 * Caches each inflated row's child views so findViewById runs only when a row is first
	 * created.
	 */
	class ViewHolder{
		public ImageView imageView;
		public TextView title;
		public TextView subtitle;
		public TextView distance;
		public TextView descript;
		public TextView price;
		public TextView oldprice;
		public TextView sellnum;
	}
	
	
	@SuppressWarnings("unchecked")
	class SortByDistance implements Comparator {  
       
        public int compare(Object o1, Object o2) {
        	Map<String, String> s1 = (Map<String, String>) o1;  
        	Map<String, String> s2 = (Map<String, String>) o2;  
        	  
            Double no1= Double.valueOf(s1.get("distance"));  
            Double no2= Double.valueOf(s2.get("distance")); 
        	//sortClicks 为偶数时升序，奇数时降序
            if(sortClicks%2==0){
	            if(no1>no2){  
	                return  1;  
	            }  
	            else if(no1<no2){  
	                return -1;  
	            }
            }else{
            	if(no1<no2){  
                    return  1;  
                }  
                else if(no1>no2){  
                    return -1;  
                }
            }
            return 0;  
        }
	}
	
	/**
	 * Counts taps on the price and distance buttons together; only its parity is used.
	 */
	private int sortClicks;
	@SuppressWarnings("unchecked")
	class SortByPrice implements Comparator {  
        public int compare(Object o1, Object o2) {
        	Map<String, String> s1 = (Map<String, String>) o1;  
        	Map<String, String> s2 = (Map<String, String>) o2;  
        	Double no1= Double.valueOf(s1.get("price"));  
            Double no2= Double.valueOf(s2.get("price"));
        	//sortClicks 为偶数时升序，奇数时降序
            if(sortClicks%2==0){
	            if(no1>no2){  
	                return  1;  
	            }else if(no2>no1){  
	                return -1;  
	            }
            }else{
            	if(no2>no1){  
                    return  1;  
                }else if(no1>no2){  
                    return -1;  
                }
            }
            return 0;  
        }

	}  
	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog before the activity goes away, so its window is not left
		// attached to a destroyed activity.
		dialog.dismiss();
		super.onDestroy();
	}
}
