/*
 * Shows one goods image on its own screen, taking the URL from the "src" extra and loading it
 * through the shared request queue.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.os.Bundle;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.MyApplication;

/**
 * 显示商品大图，图片地址由extra "src"传入
 */
public class SingleTouchImageViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_touchimageview);
		NetworkImageView img = (NetworkImageView) findViewById(R.id.img);
		// The default image shows while the request is pending, and the error image shows if it
		// fails.
		img.setDefaultImageResId(R.drawable.site_logo);
		img.setErrorImageResId(R.drawable.ic_more_item_default);
		// A fresh ImageLoader and BitmapCache are made on each create, so this cache is not shared
		// with other screens.
		img.setImageUrl(getIntent().getStringExtra("src"), new ImageLoader(
				MyApplication.getInstance().getmQueue(), new BitmapCache(this)));
	}
}
