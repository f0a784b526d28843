/*
 * Shows a two-pane category browser. The left list holds top-level categories fetched from
 * classify_m.php, and the right side shows the subcategories of the selected one, fetched from
 * classify.php. getLeftData fills categoryLeftDataList and then calls getGoodsList, which stores
 * the classify2 array in the shared field data. getGoodsList then shows either a grid panel (style
 * 0) or a list panel whose rows hold third-level grids. Every adapter reads categoryLeftDataList
 * or data directly, so those fields are filled before notifyDataSetChanged is called. Tapping a
 * subcategory opens SearchActivity with its cate_id.
 */
package com.elrono.market.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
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
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.MyApplication;
import com.elrono.util.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Fragment{

	/**
	 * One map per top-level category, with keys cate_id (its numeric id as a string), name, img1
	 * (selected icon) and img2 (unselected icon).
	 */
	private List<Map<String, String>> categoryLeftDataList;
	/**
	 * The classify2 array from the last getGoodsList response. Both right adapters and the grid
	 * click handler share it; while it is null they report zero items.
	 */
	private JSONArray data;

	/**
	 * Position of the highlighted left row. The left adapter's getView compares against it, and
	 * the click handler reads it to find the previous row's img2 before overwriting it.
	 */
	private int currentSelectViewID = 0;

	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	
	private CategoryLeftAdapter leftAdapter;
	private CategoryRightListViewAdapter rightListViewAdapter;
	private CategoryRightGridViewAdapter rightGridViewAdapter;

	private ScrollView main_category_right0;
	private ScrollView main_category_right1;
	private ListView categoryLeftListview;
	private MyListView categoryRightListview;
	private MyGridView categoryRightGridView;
	/**
	 * The row view currently drawn as selected, kept so a click can repaint it grey without
	 * rebinding the whole list.
	 */
	private View currentSelectView;

	private NetworkImageView class0adiv;
	private NetworkImageView class1adiv;

	private EditText searchText;
	private ImageView qiehuansp;

	private Dialog dialog;
	private MainActivity mainActivity;
	/**
	 * Stays false until the left adapter's getView first runs, so currentSelectView is non-null
	 * before any left click dereferences it.
	 */
	private boolean firstcurrentSelectView;

	/**
	 * Set true after the first classify_m response reaches the success listener, even if parsing
	 * failed. Until then, onHiddenChanged loads data and getLeftData ignores a passed cate_id.
	 */
	public boolean status;
	boolean backFlag = false;
	MyApplication myApplication = MyApplication.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_category, null);
		// Shown before any request is made; it stays up until a request listener dismisses it.
		dialog = MyProgressDialog.createLoadingDialog(getActivity(), "请稍等");
		dialog.show();
		init(view);
		// onHiddenChanged calls goodsCategoryStatusOk on this, so the host activity must be a
		// MainActivity or this cast throws.
		mainActivity = (MainActivity) this.getActivity();
		return view;
	}

	private void init(View view) {
		mQueue = MyApplication.getInstance().getmQueue();
		// One loader serves the left icons, both ad images and the right-side items.
		imageLoader = new ImageLoader(mQueue, new BitmapCache(getActivity()));
		
		main_category_right0 = (ScrollView) view.findViewById(R.id.main_category_right0);
		main_category_right1 = (ScrollView) view.findViewById(R.id.main_category_right1);
		
		categoryLeftListview = (ListView) view.findViewById(R.id.categoryListView);
		categoryRightListview = (MyListView) view.findViewById(R.id.class1listview);
		categoryRightGridView = (MyGridView) view.findViewById(R.id.class0gridview);

		categoryLeftDataList = new ArrayList<Map<String, String>>();
		qiehuansp = (ImageView) view.findViewById(R.id.qiehuansp);
		
		qiehuansp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads with a null cate_id, so the selection goes back to the first category.
				getLeftData(null);
			}
		});

		categoryLeftListview.setDividerHeight(0);
		leftAdapter = new CategoryLeftAdapter(getActivity());
		rightListViewAdapter = new CategoryRightListViewAdapter(getActivity());
		rightGridViewAdapter = new CategoryRightGridViewAdapter(getActivity());
		categoryLeftListview.setAdapter(leftAdapter);
		categoryRightListview.setAdapter(rightListViewAdapter);
		categoryRightGridView.setAdapter(rightGridViewAdapter);
		categoryRightGridView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							// The grid adapter counts data.length(), so a grid position indexes
							// data directly.
							JSONObject obj = data.getJSONObject(position);
							Intent intent = new Intent(getActivity(),
									SearchActivity.class);
							intent.putExtra("cate_id", obj.getString("cate_id"));
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

		class0adiv = (NetworkImageView) view.findViewById(R.id.class0adiv);
		class1adiv = (NetworkImageView) view.findViewById(R.id.class1adiv);

		searchText = (EditText) view.findViewById(R.id.searchEditTExt);
		// With focus disabled the keyboard never opens here; a tap opens SearchActivity with no
		// cate_id instead.
		searchText.setFocusable(false);
		searchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		categoryLeftListview.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unused")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// previousData is read before currentSelectViewID is overwritten so the old row
				// can get back its unselected img2 icon.
				Map<String, String> data = categoryLeftDataList.get(position);
				Map<String, String> previousData = categoryLeftDataList
						.get(currentSelectViewID);

				currentSelectViewID = position;

				// Reverts the old row to the unselected look: grey background, black text and the
				// img2 icon. Selected rows use red and img1.
				currentSelectView.setBackgroundResource(R.drawable.ic_left_grey);
				TextView curr_view  = (TextView) currentSelectView.findViewById(R.id.categoryListTV);
				ImageView iv = (ImageView) currentSelectView.findViewById(R.id.left_item_img);
				ImageListener listener = ImageLoader.getImageListener(iv,
						R.drawable.site_logo, R.drawable.ic_more_item_default);
				imageLoader.get("http://www.market.example/" + previousData.get("img2"),
						listener);
				curr_view.setTextColor(Color.BLACK);
				
				view.setBackgroundResource(R.drawable.ic_left_red);
				TextView title = (TextView) view.findViewById(R.id.categoryListTV);
				ImageView img = (ImageView) view.findViewById(R.id.left_item_img);
				
				title.setTextColor(Color.RED);
				ImageListener listener2 = ImageLoader.getImageListener(img, R.drawable.site_logo,
						R.drawable.ic_more_item_default);
				imageLoader.get("http://www.market.example/" + data.get("img1"), listener2);
				
				currentSelectView = view;

				// cate_id is stored as a string in the map, so it is parsed back to an int for the
				// request.
				getGoodsList(Integer.parseInt(categoryLeftDataList
						.get(position).get("cate_id")));
				// Scroll the left list so the selected item near the top stays visible
				if(position < 4){
					// Worked values: position 3 selects row 2, and positions 2 and 1 both select
					// row 1.
					int gundongposition;
					gundongposition=position-1;
					if(position==1){
						categoryLeftListview.setSelection(1);
					}else{
						categoryLeftListview.setSelection(gundongposition);
					}
				}
			}

		});

	}

	/**
	 * Reloads the left categories and then the right panel. If status is true, a non-null cate_id
	 * picks which category is selected, given as the string form of its numeric id.
	 */
	private void getLeftData(final String cate_id) {
		// Clearing and notifying first empties the left list while the request is in flight.
		dialog.show();
		categoryLeftDataList.clear();
		leftAdapter.notifyDataSetChanged();
		JsonObjectRequest request = new JsonObjectRequest(Method.GET,
				"http://www.market.example/api/classify_m.php", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray jsonArray = response.getJSONObject("result")
									.getJSONArray("classify1");
							for (int i = 0; i < jsonArray.length(); i++) {
								Map<String, String> data = new HashMap<String, String>();
								JSONObject obj = (JSONObject) jsonArray.get(i);
								String title = obj.getString("title");
								int cateId = obj.getInt("cate_id");
								String img1 = obj.getString("img1");
								String img2 = obj.getString("img2");
								// The string form matters: a later cate_id lookup compares with
								// equals, so id 12 is stored as "12" and only "12" matches it.
								data.put("cate_id", cateId + "");
								data.put("name", title);
								data.put("img1", img1);
								data.put("img2", img2);
								categoryLeftDataList.add(data);
							}
							leftAdapter.notifyDataSetChanged();
							// On the first load and on a refresh without cate_id, the first category
							// is selected and shown. If the response has no categories, get(0) throws
							// and the catch below handles it.
							if (!status || cate_id == null) {
								currentSelectViewID = 0;
								getGoodsList(Integer.parseInt(categoryLeftDataList
										.get(0).get("cate_id")));
							} else {
								// The loop keeps the last matching index. If nothing matches, row
								// 0 stays highlighted while getGoodsList still loads the requested
								// id.
								int index = 0;
								Map<String, String> data;
								for (int i = 0; i < categoryLeftDataList.size(); i++) {
									data = categoryLeftDataList.get(i);
									if (cate_id.equals(data.get("cate_id"))) {
										index = i;
									}
								}
								// This affects rows the left adapter draws after this point,
								// through the comparison in getView.
								currentSelectViewID = index;

								getGoodsList(Integer.parseInt(cate_id));
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// These run even when parsing threw, so status becomes true after any
						// successful HTTP response.
						dialog.dismiss();
						status = true;
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// status is left unchanged here, so the next time the fragment is shown it
						// tries the load again.
						Toast.makeText(getActivity(), "数据连接失败，请检查网络连接",
								Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				});
		mQueue.add(request);
	}

	/**
	 * Entry point for outside callers. Before the first load completes, the cate_id is ignored and
	 * the first category is selected.
	 */
	public void changeCate(String cate_id) {
		getLeftData(cate_id);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Loads once; after that, showing the fragment only notifies mainActivity.
			if (!status)
				getLeftData(null);
			mainActivity.goodsCategoryStatusOk();
		}
	}

	@SuppressWarnings("deprecation")
	public void getGoodsList(int id) {
		// The dialog may already be up from getLeftData, so it is shown only if hidden.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		String url = "http://www.market.example/api/classify.php?cate_id=" + id;
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject result = response.getJSONObject("result");
							// data is replaced before either adapter is notified. Style 0 shows
							// the grid panel and any other value shows the list panel. Only the
							// adapter of the visible panel is notified, and each panel has its own
							// ad image taken from "ad".
							data = result.getJSONArray("classify2");
							int style = result.getInt("style");
							if (style == 0) {
								class0adiv.setImageUrl("http://www.market.example/"
										+ result.getString("ad"), imageLoader);
								main_category_right0.setVisibility(View.VISIBLE);
								main_category_right1.setVisibility(View.GONE);
								rightGridViewAdapter.notifyDataSetChanged();
							} else {
								class1adiv.setImageUrl("http://www.market.example/"
										+ result.getString("ad"), imageLoader);
								main_category_right1.setVisibility(View.VISIBLE);
								main_category_right0.setVisibility(View.GONE);
								rightListViewAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), "数据连接失败，请检查网络连接",
								Toast.LENGTH_LONG).show();
						// Guarded because the dialog may already have been dismissed by
						// getLeftData's listener.
						if (dialog.isShowing())
							dialog.dismiss();
					}
				});
		mQueue.add(request);
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so the highlight comes only from
	 * currentSelectViewID and never from a recycled view.
	 */
	private class CategoryLeftAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public CategoryLeftAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return categoryLeftDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryLeftDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> data = categoryLeftDataList.get(position);
			View view = inflater.inflate(R.layout.main_category_left_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.left_item_img);
			TextView title = (TextView) view.findViewById(R.id.categoryListTV);
			
			// The first row ever drawn becomes the fallback currentSelectView.
			if (!firstcurrentSelectView) {
				currentSelectView = view;
				firstcurrentSelectView = true;
			}
			
			String url = "http://www.market.example/" + data.get("img2");
			ImageListener listener = ImageLoader.getImageListener(imageView,
					R.drawable.site_logo, R.drawable.ic_more_item_default);
			
			title.setText(data.get("name"));

			// The selected row gets a red background and title with its img1 icon; every other row
			// loads img2.
			if (position == currentSelectViewID) {
				view.setBackgroundResource(R.drawable.ic_left_red);
				title.setTextColor(Color.RED);
				imageLoader.get("http://www.market.example/" + data.get("img1"),
						listener);
				currentSelectView = view;
			} else {
				imageLoader.get(url, listener);
			}
			return view;
		}

	}

	/**
	 * Backs the style-nonzero panel. Each row is a second-level category with an image, a
	 * clickable title and a nested grid of its cate3 entries.
	 */
	private class CategoryRightListViewAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public CategoryRightListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Standard holder reuse: views are looked up only when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.main_category_right1_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.catename);
				holder.imageView = (NetworkImageView) convertView
						.findViewById(R.id.addcatimg);
				holder.myGridView = (MyGridView) convertView
						.findViewById(R.id.sanjifenlei);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// If parsing fails, these defaults apply: an empty title, an empty image path and a
			// null cate3, which gives an empty nested grid.
			String path = "";
			String name = "";
			JSONArray sanjifenlei = null;
			try {
				final JSONObject obj = data.getJSONObject(position);
				path = "http://www.market.example/" + obj.getString("img");
				name = obj.getString("cate_name");
				sanjifenlei = obj.getJSONArray("cate3");

				// The listener is replaced on every bind because recycled rows change position,
				// and it captures the obj for this position.
				holder.title.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(getActivity(),
									SearchActivity.class);
							intent.putExtra("cate_id", obj.getString("cate_id"));
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.title.setText(name);
			holder.imageView.setDefaultImageResId(R.drawable.site_logo);
			holder.imageView.setErrorImageResId(R.drawable.site_logo);
			holder.imageView.setImageUrl(path, imageLoader);
			// A new adapter and listener are created on each bind. Both wrap the same cate3 array,
			// so a cell position indexes the same entry in each.
			holder.myGridView.setAdapter(new SanjifenleiAdapter(sanjifenlei));
			holder.myGridView
					.setOnItemClickListener(new SanjifenleiListener(sanjifenlei));

			return convertView;
		}

	}

	/**
	 * Backs the style-0 panel. The item is parsed before the holder is set up, and clicks are
	 * handled by the grid listener set in init.
	 */
	private class CategoryRightGridViewAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public CategoryRightGridViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			JSONObject obj;
			String path = "";
			String name = "";
			try {
				obj = data.getJSONObject(position);
				path = "http://www.market.example/" + obj.getString("img");
				name = obj.getString("cate_name");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.main_category_right0_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.cate_item_text);
				holder.imageView = (NetworkImageView) convertView
						.findViewById(R.id.cate_item_img);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.title.setText(name);
			holder.imageView.setDefaultImageResId(R.drawable.site_logo);
			holder.imageView.setErrorImageResId(R.drawable.site_logo);
			holder.imageView.setImageUrl(path, imageLoader);

			return convertView;
		}
	}

	/**
	 * Builds a new grey TextView per cell showing cate_name. A null array counts as zero cells.
	 */
	class SanjifenleiAdapter extends BaseAdapter {
		JSONArray sanjifenlei;

		public SanjifenleiAdapter(JSONArray sanjifenlei) {
			this.sanjifenlei = sanjifenlei;
		}

		@Override
		public int getCount() {
			return sanjifenlei == null ? 0 : sanjifenlei.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(getActivity());
			textView.setTextColor(getResources().getColor(R.color.grey));
			try {
				textView.setText(((JSONObject) sanjifenlei.get(position))
						.getString("cate_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return textView;
		}

	}

	/**
	 * Opens SearchActivity for the tapped third-level category, indexing the same array its
	 * SanjifenleiAdapter was built from.
	 */
	class SanjifenleiListener implements OnItemClickListener {
		JSONArray sanjifenlei;

		public SanjifenleiListener(JSONArray sanjifenlei) {
			this.sanjifenlei = sanjifenlei;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				JSONObject obj = sanjifenlei.getJSONObject(position);
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra("cate_id", obj.getString("cate_id"));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by both right adapters; only the list adapter sets myGridView, so it stays null in
	 * grid holders.
	 */
	private class ViewHolder {
		public NetworkImageView imageView;
		public TextView title;
		public MyGridView myGridView;
	}

}
