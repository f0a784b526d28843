/*
 * Runs the login, registration and verification-code screens against the shop's web API, and
 * routes a user who is already logged in straight onward. `initView` decides first: with a "url"
 * extra and a login it opens the browser through a token-bearing redirect; with no extra and a
 * login it opens `MainActivity`. Otherwise it binds the views and builds a Volley queue. `onLogin`
 * posts credentials, and `getObject` stores the returned user name, id and token before running
 * the same redirect. `onRegister` and `getVerify` post to the register endpoint. A sent code
 * starts a 60-second countdown on `verifyIV` driven by `handler`, which `onDestroy` cancels.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elrono.market.R;
import com.elrono.util.ExitManager;
import com.elrono.util.GoBrowser;
import com.elrono.util.IsTelephone;
import com.elrono.util.MyApplication;
import com.elrono.util.MyLog;
import com.elrono.util.MyProgressDialog;
import com.elrono.util.MyToast;
import com.elrono.util.UrlString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MyLoginActivity extends Activity {
	private RelativeLayout loginSpan;
	private RelativeLayout registerSpan;
	private EditText username;
	private EditText passwordet;
	private EditText reginame;
	private EditText regitel;
	private EditText passwordreg_edit;
	private EditText verify_ed;
	private TextView verifyIV;

	MyApplication myApplication = MyApplication.getInstance();
	private ImageView backaction;
	private ImageView userbac;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private RequestQueue mQueue;
	private Dialog dialog;
	private String url;

	/**
	 * Seconds left in the code countdown; `getVerify` sets it back to 60 before each countdown
	 * starts.
	 */
	int seconds = 60;
	Handler handler = new Handler();
	// 验证码倒计时，每秒更新一次
	Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			// The decrement comes before the check, so after a reset to 60 the first tick shows
			// "59秒". The sixtieth tick, about a minute later, restores the label and clickability
			// and stops rescheduling itself.
			seconds--;
			if (seconds == 0) {
				verifyIV.setText("获取验证码");
				verifyIV.setClickable(true);
			}
			else{
				verifyIV.setText(seconds + "秒");
				handler.postDelayed(this, 1000);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user_login);
		ExitManager.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		verifyIV = (TextView) findViewById(R.id.verifyIV);
		// The "url" extra is optional; when it is absent `url` stays null and no browser redirect
		// is attempted.
		if (getIntent().getExtras() != null) {
			url = getIntent().getExtras().getString("url");
		}
		if (url != null) {
			if (myApplication.getLoginstate()) {
				try {
					// Decoding comes first so that percent-encoded ampersands also become real '&'
					// characters before the substitution below sees them.
					url = URLDecoder.decode(url, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Every '&' becomes '$', so the embedded target holds no '&' that would split the
				// outer query string built below into extra parameters.
				if (url.indexOf("&") != -1) {
					url = url.replace("&", "$");
				}
				String desturl;
				if (url.indexOf("ret_url") != -1) {
					String destServ = UrlString.WEBSITE;
					// The offset 8 skips the seven letters of "ret_url" plus the one character
					// after them. For example, "a.php?ret_url=/g.php$id=3" leaves "/g.php$id=3".
					url = url.substring(url.indexOf("ret_url") + 8);
					// When `WEBSITE` contains "/shop2", only the part before it is kept. For
					// example, "host/shop2/x" gives "host", and the extracted path is appended to
					// that.
					if (UrlString.WEBSITE.indexOf("/shop2") != -1) {
						destServ = UrlString.WEBSITE.substring(0, UrlString.WEBSITE
								.indexOf("/shop2"));
					}
					// The redirect carries the stored token and the target wrapped in single
					// quotes.
					desturl = "http://www.shop.example/api/login_q.php?token="
							+ myApplication.getToken() + "&url='" + destServ + url + "'";
				} else {
					desturl = "http://www.shop.example/api/login_q.php?token="
							+ myApplication.getToken() + "&url='" + url + "'";
				}
				MyLog.i(url);
				GoBrowser.Go(this, desturl);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// The activity is handing off to the browser, so it finishes and returns before
				// any views are looked up.
				finish();
				return;

			}
		} else {
			// With no target, a logged-in user goes to `MainActivity`. There is no return here, so
			// view setup below still runs while the activity finishes.
			if (myApplication.getLoginstate()) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		}
		userbac = (ImageView) findViewById(R.id.userbackground);
		loginSpan = (RelativeLayout) findViewById(R.id.loginspan);
		registerSpan = (RelativeLayout) findViewById(R.id.registerspan);
		username = (EditText) findViewById(R.id.username_edit);
		passwordet = (EditText) findViewById(R.id.password_edit);
		reginame = (EditText) findViewById(R.id.userreg_edit);
		regitel = (EditText) findViewById(R.id.telreg_edit);
		verify_ed = (EditText) findViewById(R.id.verifyEt);
		passwordreg_edit = (EditText) findViewById(R.id.passwordreg_edit);
		backaction = (ImageView) findViewById(R.id.back_action);

		backaction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Every request added to `mQueue` goes through this one HttpClient and cookie store.
		// Cookies set by one response are therefore sent with later requests from this activity.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		CookieStore cookieStore = new BasicCookieStore();
		httpclient.setCookieStore(cookieStore);
		HttpStack httpStack = new HttpClientStack(httpclient);
		mQueue = Volley.newRequestQueue(getApplicationContext(), httpStack);
		// The loading dialog is created once and reused by every login attempt.
		if (dialog == null) {
			dialog = MyProgressDialog.createLoadingDialog(this, "加载中");
		}

	}

	// 切换到登陆界面
	public void changeLogin(View v) {
		userbac.setBackgroundResource(R.drawable.loginbac);
		loginSpan.setVisibility(View.VISIBLE);
		registerSpan.setVisibility(View.INVISIBLE);
	}

	// 切换到注册界面
	public void changeRegister(View v) {
		userbac.setBackgroundResource(R.drawable.regibac);
		loginSpan.setVisibility(View.INVISIBLE);
		registerSpan.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty fields are rejected with a toast before any request is made. Otherwise the loading
	 * dialog stays up until the POST either succeeds or fails.
	 */
	public void onLogin(View v) {
		final String userName = username.getText().toString();
		final String password = passwordet.getText().toString();

		if ("".equals(userName)) {
			Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_LONG).show();
		} else if ("".equals(password)) {
			Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
		} else {
			dialog.show();
			String url = "http://www.shop.example/api/login.php";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// `getObject` runs before the dialog is dismissed, and it may already have
					// finished the activity by then.
					getObject(response);
					dialog.dismiss();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dialog.dismiss();
					MyToast.show(getApplicationContext(), "数据连接失败，请检查网络连接");
				}
			})

			{
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();

					Log.i("logintag", "name:" + userName);
					params.put("user_name", userName);
					params.put("password", password);
					return params;
				}
			};
			mQueue.add(postRequest);
		}
	}

	/**
	 * Only a "resultcode" of 200 counts as success. A missing key or malformed JSON throws into
	 * the catch block, which shows "数据异常" instead.
	 */
	public void getObject(String response) {
		JSONObject job;
		try {
			job = new JSONObject(response);
			if (job.getInt("resultcode") == 200) {
				JSONObject result = job.getJSONObject("result");
				JSONObject data = result.getJSONObject("data");
				final String name = data.getString("user_name");
				final String userid = data.getString("user_id");
				// The same name, id and token go both into `MyApplication` and into the private
				// "user" preferences under keys "name", "userid" and "token". `commit` writes them
				// synchronously.
				myApplication.changeLoginState(name);
				myApplication.setUser_id(userid);
				myApplication.setToken(data.getString("token"));
				share = this.getSharedPreferences("user", MODE_PRIVATE);
				editor = share.edit();
				editor.putString("name", name);
				editor.putString("userid", userid);
				editor.putString("token", data.getString("token"));
				editor.commit();
				Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_LONG).show();
				// This repeats the redirect from `initView`, now using the token that was just
				// saved.
				if (url != null) {

					try {
						url = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (url.indexOf("&") != -1) {
						url = url.replace("&", "$");
						MyLog.i(url);
					}
					String desturl;
					if (url.indexOf("ret_url") != -1) {
						String destServ = UrlString.WEBSITE;
						url = url.substring(url.indexOf("ret_url") + 8);
						if (UrlString.WEBSITE.indexOf("/shop2") != -1) {
							destServ = UrlString.WEBSITE.substring(0,
									UrlString.WEBSITE.indexOf("/shop2"));
						}
						desturl = "http://www.shop.example/api/login_q.php?token="
								+ myApplication.getToken() + "&url='" + destServ + url + "'";
					} else {
						desturl = "http://www.shop.example/api/login_q.php?token="
								+ myApplication.getToken() + "&url='" + url + "'";
					}
					MyLog.i(url);
					GoBrowser.Go(this, desturl);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					finish();
				}
				// On any successful login the screen closes, whether or not a redirect was opened.
				finish();
			} else {
				// On a non-200 code the server's "error" text is shown and the screen stays open.
				Toast.makeText(getApplicationContext(), job.getString("error"), Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			MyToast.show(getApplicationContext(), "数据异常");
		}

	}

	/**
	 * The checks run in this order: name, password, code, phone empty, then phone format. Only the
	 * first one that fails is reported.
	 */
	public void onRegister(View v) {
		final String userName = reginame.getText().toString();
		final String password = passwordreg_edit.getText().toString();
		final String telphone = regitel.getText().toString();
		final String verify = verify_ed.getText().toString();
		if ("".equals(userName)) {
			MyToast.show(getApplication(), "用户名不能为空！");
		} else if ("".equals(password)) {
			MyToast.show(getApplication(), "密码不能为空！");
		} else if ("".equals(verify)) {
			MyToast.show(getApplication(), "验证码不能为空！");
		} else if ("".equals(telphone)) {
			MyToast.show(getApplication(), "手机号不能为空！");
		} else if (!IsTelephone.isMobile(telphone)) {
			MyToast.show(getApplication(), "手机号码不正确！");
		} else {
			// The current time in milliseconds is appended as a timestamp, so each registration
			// request has a different URL.
			String url = "http://www.shop.example/api/register.php?timestamp=" + new Date().getTime();
			StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.i("logintag", "result:" + response);
					JSONObject job;
					try {
						job = new JSONObject(response);
						if (job.getInt("resultcode") == 200) {
							Toast.makeText(getApplicationContext(), "注册成功，请妥善保管帐号", Toast.LENGTH_LONG)
									.show();
							// After a successful registration the form flips back to the login
							// panel so the user can sign in.
							changeLogin(null);
						} else {
							Toast.makeText(getApplicationContext(), job.getString("error"),
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.show(getApplicationContext(), "数据异常");
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					MyToast.show(getApplication(), "数据出错！");
				}
			})

			{
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("name", userName);
					params.put("password", password);
					params.put("captcha", verify);
					params.put("tel", telphone);
					return params;
				}
			};
			mQueue.add(postRequest);
		}

	}

	/**
	 * The phone number is checked before sending and read again when the body is built. Only "tel"
	 * is posted, which tells this request apart from a full registration.
	 */
	public void getVerify(View view) {
		if (!IsTelephone.isMobile(regitel.getText().toString())) {
			MyToast.show(getApplicationContext(), "手机号格式不正确！");
		} else {
			String url = "http://www.shop.example/api/register.php";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject job = new JSONObject(response);
						if (job.getInt("resultcode") == 200) {
							MyToast.show(getApplicationContext(), "验证码已发送");
							seconds = 60;
							// 再次获取时只保留一个倒计时，倒计时结束前不能再点
							handler.removeCallbacks(countdownRunnable);
							verifyIV.setClickable(false);
							handler.postDelayed(countdownRunnable, 1000);
						} else {
							MyToast.show(getApplicationContext(), job.getString("error"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.show(getApplicationContext(), "数据异常");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					MyToast.show(getApplicationContext(), "数据连接失败，请检查网络连接");
				}
			})

			{
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("tel", regitel.getText().toString());
					return params;
				}
			};
			mQueue.add(postRequest);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are removed so the runnable cannot touch views after destruction, and the
		// queue is stopped so it processes no further requests.
		handler.removeCallbacks(countdownRunnable);
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	// 点击忘记密码时跳转界面
	public void forgetpassword(View v) {
		// The forgot-password screen opens on top of this one, which is not finished.
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
