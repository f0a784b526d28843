/*
 * Opens a URL in the app's WebViewActivity, passing it as the "url" extra.
 */
package com.elrono.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elrono.market.activity.WebViewActivity;

/**
 * 在应用内的WebViewActivity中打开网页
 */
public class GoBrowser {
	public static void Go(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
