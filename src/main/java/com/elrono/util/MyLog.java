/*
 * Writes info logs under the "market" tag, only when BuildConfig.DEBUG is true.
 */
package com.elrono.util;

import android.util.Log;

import com.elrono.market.BuildConfig;

public class MyLog {
	public static void i(String msg) {
		if (BuildConfig.DEBUG) {
			Log.i("market", String.valueOf(msg));
		}
	}
}
