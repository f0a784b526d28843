/*
 * Application singleton holding session state (login flag, user name, token, user id, location)
 * and one lazily built Volley request queue. onCreate records the instance, so getInstance()
 * returns null until the application has been created. The queue runs over an Apache HTTP client
 * with its own cookie store, so every request made through it shares cookies.
 */
package com.elrono.util;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * 全局应用：保存登陆状态、定位结果，并提供整个应用共用的请求队列
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	private RequestQueue mQueue;
	private boolean loginstate;
	private String userName;
	/**
	 * Token and user id start as empty strings, not null, so callers can concatenate them before
	 * login.
	 */
	private String token = "";
	private String user_id = "";
	private String location;
	private String locationName;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/** 共用一个cookie，验证码图片与随后的登陆属于同一会话 */
	public synchronized RequestQueue getmQueue() {
		// Built on first use. The method is synchronized so two threads cannot build two queues
		// with separate cookie stores.
		if (mQueue == null) {
			// A pooling connection manager lets the one client serve Volley's several network
			// threads at the same time.
			DefaultHttpClient httpclient = new DefaultHttpClient(new PoolingClientConnectionManager());
			httpclient.setCookieStore(new BasicCookieStore());
			mQueue = Volley.newRequestQueue(this, new HttpClientStack(httpclient));
		}
		return mQueue;
	}

	/** name为null时注销 */
	public void changeLoginState(String name) {
		userName = name;
		// Login state follows the name: any non-null name, even an empty one, counts as logged in.
		loginstate = name != null;
	}

	public boolean getLoginstate() {
		return loginstate;
	}

	public String getUserName() {
		return userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	/** "经度,纬度" */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}
