/*
 * In-memory image cache for Volley's ImageLoader. It is keyed by URL and evicts least recently
 * used bitmaps once their byte total passes an eighth of the heap limit.
 */
package com.elrono.market.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley图片的内存缓存
 */
public class BitmapCache implements ImageCache {
	private final LruCache<String, Bitmap> mCache;

	public BitmapCache(Context context) {
		// The budget is in bytes. For example, a 256 MB heap limit gives a 32 MB cache.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Row bytes times height gives each bitmap's size in bytes, which matches the byte
				// budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
