/*
 * Shows goods near the user's stored location, which the user can narrow by category and sort by
 * price or distance. Each time the fragment is shown, getData fetches the goods and categories
 * from the server and fills goodslistData and filterlistdata. currentGoodList is what the goods
 * adapter displays: each load resets it to every fetched item, a category pick replaces it with a
 * subset, and the sort buttons reorder it in place. getData uses the queue, dialogs and views set
 * up in init, so it must run only after onCreateView.
 */
package com.elrono.market.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends Fragment
{

	private ImageLoader imageLoader;
	private RequestQueue mQueue;

	private RelativeLayout searchLayout;

	private RelativeLayout goodslistlayout;

	private MyGridView remenGridView;

	/**
	 * Not read or written anywhere in this class.
	 */
	private List<String> remenList = new ArrayList<String>();

	private ListView goodslistView;

	/**
	 * Full result of the last load, kept so that category filters and per-category counts can be
	 * rebuilt without another request.
	 */
	private List<Map<String, String>> goodslistData = new ArrayList<Map<String, String>>();
	/**
	 * Rows the goods adapter shows. Clicks and getView index into this list, so it must change
	 * only together with notifyDataSetChanged.
	 */
	private List<Map<String, String>> currentGoodList = new ArrayList<Map<String, String>>();

	// 获取分类列表
	private List<Map<String, String>> filterlistdata = new ArrayList<Map<String, String>>();

	private Button allcatebtn;
	private Button pricebtn;
	private Button distancebtn;
	/**
	 * Shared by both sort buttons and raised before each sort, so its parity picks the direction.
	 * The first sort after creation sees 1 (odd) and sorts descending. A later click on either
	 * button sees 2 and sorts ascending.
	 */
	private int sortClicks;
	private ListView filterlist;
	private RelativeLayout filterlay;
	private String cate_id;
	private SharedPreferences share;
	private Dialog dialog;
	private Dialog confirmDialog;
	MainActivity mainActivity;

	private ImageView back_action;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.main_zhoubian, null);
		init(view);

		return view;
	}

	private void init(View view)
	{
		// 初始化数据
		mainActivity = (MainActivity) getActivity();

		back_action = (ImageView) view.findViewById(R.id.back_action);
		back_action.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Restarts MainActivity with an "action" extra of 0 instead of popping this
				// fragment.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("action", 0);
				getActivity().startActivity(intent);
			}
		});

		// Shown by getData only when the server returns an empty goods array.
		confirmDialog = MyProgressDialog.createDialog(getActivity(), "周边暂无商品");
		dialog = MyProgressDialog.createLoadingDialog(getActivity(), "请稍候");

		mQueue = MyApplication.getInstance().getmQueue();
		// Images are requested as paths relative to the shop host, through the app's shared Volley
		// queue and a BitmapCache.
		imageLoader = new ImageLoader(mQueue, new BitmapCache(getActivity()));

		// 加载首页搜索
		searchLayout = (RelativeLayout) view.findViewById(R.id.searchLayout);

		// 显示商品列表
		goodslistlayout = (RelativeLayout) view
				.findViewById(R.id.goodslistlayout);

		goodslistView = (ListView) view.findViewById(R.id.goodslist);
		goodslistView.setAdapter(goodsListviewAdapter);
		goodslistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// position comes from currentGoodList, matching the adapter, so it stays right
				// after filtering or sorting.
				String goodsid = currentGoodList.get(position).get("goods_id");
				String token = MyApplication.getInstance().getToken();
				// The login token and goods id travel in the query string, and GoBrowser opens the
				// resulting page.
				String url = "http://www.shop.example/api/login_q.php?token=" + token
						+ "&url='http://www.shop.example/index.php?app=goods$id=" + goodsid
						+ "'";
				GoBrowser.Go(getActivity(), url);
				getActivity().overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
		});

		filterlay = (RelativeLayout) view.findViewById(R.id.filterlay);
		filterlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterlay.setVisibility(View.INVISIBLE);
			}
		});

		allcatebtn = (Button) view.findViewById(R.id.allcatebtn);
		pricebtn = (Button) view.findViewById(R.id.pricebtn);
		distancebtn = (Button) view.findViewById(R.id.distancebtn);

		allcatebtn.setTextColor(getResources().getColor(R.color.red));
		allcatebtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles the category panel. Its rows are only rebuilt by getData, so opening it
				// shows the categories from the last load.
				if (filterlay.getVisibility() == View.INVISIBLE)
				{
					filterlay.setVisibility(View.VISIBLE);
				} else
				{
					filterlay.setVisibility(View.INVISIBLE);
				}

				allcatebtn.setTextColor(getResources().getColor(R.color.red));
				pricebtn.setTextColor(getResources().getColor(R.color.black));
				distancebtn
						.setTextColor(getResources().getColor(R.color.black));
			}
		});

		pricebtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				filterlay.setVisibility(View.INVISIBLE);
				allcatebtn.setTextColor(getResources().getColor(R.color.black));
				pricebtn.setTextColor(getResources().getColor(R.color.red));
				distancebtn
						.setTextColor(getResources().getColor(R.color.black));

				// Any exception from parsing a price, such as a NumberFormatException, is
				// swallowed here, and no adapter refresh is requested.
				try
				{
					sortClicks++;
					Collections.sort(currentGoodList, new SortByPrice());
					goodsListviewAdapter.notifyDataSetChanged();
				} catch (Exception e)
				{
				}
			}
		});

		distancebtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				filterlay.setVisibility(View.INVISIBLE);
				allcatebtn.setTextColor(getResources().getColor(R.color.black));
				pricebtn.setTextColor(getResources().getColor(R.color.black));
				distancebtn.setTextColor(getResources().getColor(R.color.red));

				try
				{
					sortClicks++;
					Collections.sort(currentGoodList, new SortByDistance());
					goodsListviewAdapter.notifyDataSetChanged();
				} catch (Exception e)
				{
				}

			}

		});

		// 分类过滤栏目
		filterlist = (ListView) view.findViewById(R.id.filterlist);
		filterlist.setAdapter(filterlistadapter);
		filterlist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Map<String, String> d = filterlistdata.get(position);
				allcatebtn.setText(d.get("title"));

				currentGoodList.clear();
				if (position != 0)
				{
					// Rows whose cate_id_1 matches exactly are kept, in their order in
					// goodslistData. Earlier sorting of currentGoodList is dropped.
					String currentid = filterlistdata.get(position).get("cate_id_1");
					for (int i = 0; i < goodslistData.size(); i++)
					{
						Map<String, String> data = goodslistData.get(i);
						if (currentid.equals(data.get("cate_id_1")))
						{
							currentGoodList.add(data);
						}
					}
					goodsListviewAdapter.notifyDataSetChanged();
					// Scrolls back to the top, since the previous scroll offset means nothing in
					// the new subset.
					goodslistView.setSelection(0);
					filterlay.setVisibility(View.INVISIBLE);
				} else
				{
					// 第一项为全部分类：显示全部商品
					currentGoodList.addAll(goodslistData);
					goodsListviewAdapter.notifyDataSetChanged();
					goodslistView.setSelection(0);
					filterlay.setVisibility(View.INVISIBLE);
				}
			}

		});

	}

	/**
	 * Builds each category row with its image, title and number of matching goods. It inflates a
	 * fresh view on every call and never reuses convertView.
	 */
	BaseAdapter filterlistadapter = new BaseAdapter()
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.goods_search_list_filterlist, null);
			Map<String, String> data = filterlistdata.get(position);
			String currentID = data.get("cate_id_1");
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					(ImageView) view.findViewById(R.id.filterbtn),
					R.drawable.site_logo, R.drawable.ic_more_item_default);
			imageLoader.get("http://www.shop.example/" + data.get("img"), listener);
			TextView title = (TextView) view.findViewById(R.id.filtertext);
			title.setText(data.get("title"));
			TextView count = (TextView) view.findViewById(R.id.filtercount);
			// Counts are recomputed from goodslistData each time a row is drawn. For example, with
			// goods in categories 3, 3 and 5, the row for 3 shows 2 and row 0 shows 3.
			if (position != 0)
			{
				int idcount = 0;
				for (int i = 0; i < goodslistData.size(); i++)
				{
					String cateid = goodslistData.get(i).get("cate_id_1");
					if (currentID.equals(cateid))
					{
						idcount++;
					}
				}
				count.setText(idcount + "");
			} else
			{
				count.setText(goodslistData.size() + "");
			}
			return view;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return filterlistdata.size();
		}

	};

	/**
	 * Reuses convertView through a ViewHolder, so findViewById runs only when a row is first
	 * inflated.
	 */
	BaseAdapter goodsListviewAdapter = new BaseAdapter()
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			Map<String, String> data = currentGoodList.get(position);

			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.goods_search_list_item, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.title = (TextView) convertView.findViewById(R.id.Title);
				holder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.oldprice = (TextView) convertView
						.findViewById(R.id.oldprice);
				holder.sellnum = (TextView) convertView
						.findViewById(R.id.sellnum);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					holder.imageView, R.drawable.site_logo,
					R.drawable.ic_more_item_default);

			imageLoader.get("http://www.shop.example/" + data.get("image"), listener);

			holder.title.setText(data.get("goods_name"));
			holder.price.setText(data.get("price") + "元");
			holder.oldprice.setText(data.get("older_price") + "元");
			holder.sellnum.setText("销售" + data.get("sales"));

			// The distance string must parse as a double, or getView throws. Judging by the
			// labels, the value is in kilometres.
			double disDb = Double.valueOf(data.get("distance"));
			// Values above 1 are shown as the raw string with KM. Values up to and including 1 are
			// converted to whole metres, truncated: 0.3456 becomes 345M, and 1 becomes 1000M.
			if (disDb > 1)
			{
				holder.distance.setText("距" + data.get("distance") + "KM");
			} else
			{
				holder.distance.setText("距" + (int) (disDb * 1000) + "M");
			}

			// setFlags replaces every paint flag, so only strike-through and anti-aliasing stay
			// on. It runs on each bind because rows are recycled.
			holder.oldprice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 删除线

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return currentGoodList.size();
		}

	};

	/**
	 * Caches a row's child views and is stored as the row's tag. subtitle and descript are never
	 * assigned here.
	 */
	class ViewHolder
	{
		public ImageView imageView;
		public TextView title;// 商品名称
		public TextView price;// 价格
		public TextView oldprice;// 原价
		public TextView distance;// 距离
		public TextView subtitle;// 副标题
		public TextView descript;// 描述
		public TextView sellnum;// 销量
	}

	/**
	 * The raw Comparator casts each element to a map of strings and compares the parsed "price"
	 * values.
	 */
	class SortByPrice implements Comparator
	{

		public int compare(Object o1, Object o2)
		{
			// 按价格比较两件商品，排序方向由点击次数 sortClicks 决定
			Map<String, String> s1 = (Map<String, String>) o1;
			Map<String, String> s2 = (Map<String, String>) o2;

			// 获取需要排序的数值
			String strPrice1 = s1.get("price");
			String strPrice2 = s2.get("price");

			// 转换
			Double no1 = Double.valueOf(strPrice1);
			Double no2 = Double.valueOf(strPrice2);
			// 偶数的时候升序 奇数的时候降序
			// 偶数的时候
			if (sortClicks % 2 == 0)
			{
				if (no1 > no2)
					return 1;
				else if (no2 > no1)
					return -1;
			} else
			// 奇数的时候
			{
				if (no2 > no1)
					return 1;
				else if (no1 > no2)
					return -1;
			}
			return 0;
		}
	}

	/**
	 * Works the same way as SortByPrice, but on the parsed "distance" values, and shares the same
	 * sortClicks parity.
	 */
	class SortByDistance implements Comparator
	{

		@Override
		public int compare(Object o1, Object o2)
		{
			// 按距离比较两件商品，排序方向由点击次数 sortClicks 决定
			Map<String, String> s1 = (Map<String, String>) o1;
			Map<String, String> s2 = (Map<String, String>) o2;

			// 获取需要排序的数值
			String strDistance1 = s1.get("distance");
			String strDistance2 = s2.get("distance");

			// 转换
			Double no1 = Double.valueOf(strDistance1);
			Double no2 = Double.valueOf(strDistance2);
			// 偶数的时候升序 奇数的时候降序
			// 偶数的时候
			if (sortClicks % 2 == 0)
			{
				if (no1 > no2)
					return 1;
				else if (no2 > no1)
					return -1;
			} else
			// 奇数的时候
			{
				if (no2 > no1)
					return 1;
				else if (no1 > no2)
					return -1;
			}
			return 0;
		}
	}

	/**
	 * Fetches goods and categories for MyApplication's current location and rebuilds every list
	 * and adapter. Each success, JSON error or network failure ends by hiding the loading dialog.
	 */
	public void getData()
	{

		if (dialog != null)
		{
			dialog.show();
		}

		String url = "http://www.shop.example/api/distance.php";

		StringRequest request = new StringRequest(url + "?lng_lat="
				+ MyApplication.getInstance().getLocation(),

		new Response.Listener<String>()
		{

			@Override
			public void onResponse(String response)
			{
				try
				{

					// The old data is cleared before parsing, so a JSONException partway through
					// leaves only the goods parsed so far.
					goodslistData.clear();
					// 读取对应的数据到goodslistData
					JSONObject obj = new JSONObject(response);
					// 获取result
					obj = obj.getJSONObject("result");
					JSONArray goodsArray = obj.getJSONArray("goods");// 获取result中的goods

					// An empty array shows the notice but does not return. The lists are still
					// cleared and refreshed, so the view ends up empty.
					if (goodsArray.length() == 0)
					{
						confirmDialog.show();
					}

					for (int i = 0; i < goodsArray.length(); i++)
					{
						JSONObject goodsObj = goodsArray.getJSONObject(i);
						Map<String, String> data = new HashMap<String, String>();

						// 添加商品数据
						data.put("goods_id", goodsObj.getString("goods_id"));
						data.put("goods_name", goodsObj.getString("goods_name"));
						data.put("image", goodsObj.getString("image"));
						data.put("price", goodsObj.getString("price"));
						data.put("views", goodsObj.getString("views"));
						data.put("sales", goodsObj.getString("sales"));
						data.put("older_price", goodsObj.getString("older_price"));
						data.put("cate_id_1", goodsObj.getString("cate_id_1"));
						data.put("distance", goodsObj.getString("distance"));

						goodslistData.add(data);

					}
					// Resets the shown list to every loaded item in server order, which drops any
					// category filter or sort. The allcatebtn label is not reset.
					currentGoodList.clear();
					currentGoodList.addAll(goodslistData);
					goodsListviewAdapter.notifyDataSetChanged();
					filterlay.setVisibility(View.INVISIBLE);

					// 获取指定栏目数据
					filterlistdata.clear();
					// Categories are parsed only after the goods list has been shown. If "cate" is
					// missing, the goods stay visible but the error toast still appears.
					JSONArray cateArray = obj.getJSONArray("cate");// 获取result中的cate
					for (int i = 0; i < cateArray.length(); i++)
					{
						JSONObject cateObj = cateArray.getJSONObject(i);
						Map<String, String> data = new HashMap<String, String>();
						data.put("title", cateObj.getString("title"));
						data.put("cate_id_1", cateObj.getString("cate_id_1"));
						data.put("img", cateObj.getString("img"));
						filterlistdata.add(data);
					}
					filterlistadapter.notifyDataSetChanged();
					// hide rather than dismiss keeps the dialog object for the next load.
					dialog.hide();

				} catch (JSONException e)
				{
					e.printStackTrace();
					dialog.hide();
					Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_LONG).show();
				}
			}

		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// On a network failure the previous lists and adapters are left untouched.
				Toast.makeText(getActivity(), "数据连接失败，请检查网络连接",
						Toast.LENGTH_LONG).show();
				dialog.hide();

			}
		});

		mQueue.add(request);

	}

	/**
	 * The fragment reloads every time it goes from hidden to shown. Nothing here loads it on first
	 * creation.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			getData();
		}
	}

}
