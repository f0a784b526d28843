/*
 * Asks the version endpoint for the newest release and compares its versionCode with the installed
 * one. A newer code opens a dialog whose download button hands the returned URL to an ACTION_VIEW
 * intent. Otherwise, and also on malformed JSON or a network error, a toast explains what
 * happened. The request goes through the shared queue, so the answer arrives later on the main
 * thread, and onPause dismisses a dialog that is still showing.
 */
package com.elrono.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新：向服务器询问最新版本，比当前版本新时提示下载
 */
public class UpdateManager {
	private static final String VERSION_URL = "http://www.shop.example/api/version.php";
	private final Context mContext;
	/**
	 * Kept in a field so that onPause can dismiss it.
	 */
	private Dialog noticeDialog;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		StringRequest request = new StringRequest(VERSION_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// Expects a "result" object holding versionCode, versionName and url. A
					// missing key throws JSONException, which shows the data error toast.
					JSONObject result = new JSONObject(response).getJSONObject("result");
					// The comparison is strictly greater. For example, a server code of 12 against
					// an installed 12 reports up to date, while 13 prompts.
					if (result.getInt("versionCode") > getVersionCode()) {
						showNoticeDialog(result.getString("versionName"), result.getString("url"));
					} else {
						MyToast.show(mContext, "已经是最新版本");
					}
				} catch (JSONException e) {
					MyToast.show(mContext, "数据异常");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToast.show(mContext, "数据连接失败，请检查网络连接");
			}
		});
		MyApplication.getInstance().getmQueue().add(request);
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package counts as version 0, so any positive server code prompts.
			return 0;
		}
	}

	private void showNoticeDialog(String versionName, final String url) {
		noticeDialog = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("发现新版本" + versionName + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW lets the system choose an app, such as a browser, to handle
						// the download URL.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.create();
		noticeDialog.show();
	}

	public void onPause() {
		// The null check covers the case where no dialog was ever built.
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
	}
}
