/*
 * Builds two styled dialogs from layouts that contain a tipTextView: a loading dialog with no
 * button, and a message dialog closed by its confirm button. Neither is shown here; callers call
 * show().
 */
package com.elrono.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elrono.market.R;

public class MyProgressDialog {
	/** 加载中对话框，显示msg */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
		// Has no button of its own, so closing it is left to the caller.
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(view);
		return dialog;
	}

	/** 提示对话框，用户点击确定关闭 */
	public static Dialog createDialog(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.nagtive_dialog, null);
		((TextView) view.findViewById(R.id.tipTextView)).setText(msg);
		// Declared final so the click listener below can dismiss this same dialog.
		final Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(view);
		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
