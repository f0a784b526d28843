/*
 * Spinner adapter over a string array that uses platform layouts for both the closed spinner and
 * its drop-down rows.
 */
package com.elrono.market.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** 首页spinner的适配器 */
public class MyArrayAdapter extends ArrayAdapter<String> {
	public MyArrayAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
