/*
 * Drives a three-step password reset in which only one of three layouts is visible at a time:
 * phone number plus image captcha, then an SMS code with a 60-tick countdown, then a new password.
 * Every step sends a GET through a Volley queue built on an Apache HTTP client with its own cookie
 * store, so the captcha image load and the later requests share cookies. Each JSON reply with
 * resultcode 200 moves the form on, and any other value toasts the reply's "error" field. gothird
 * reuses the telNum that gosecond stores, and onsubmit reuses the userName that gothird stores.
 * onDestroy stops both the countdown and the queue.
 */
package com.elrono.market.activity;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.ExitManager;
import com.elrono.util.IsTelephone;
import com.elrono.util.MyApplication;
import com.elrono.util.MyLog;
import com.elrono.util.MyToast;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {
	
	/**
	 * Owned by this activity: it is created in initView and stopped in onDestroy, unlike the
	 * app-wide queue used elsewhere.
	 */
	private RequestQueue mQueue;
	private RelativeLayout firstLayout;
	private RelativeLayout secondLayout;
	private RelativeLayout thirdLayout;
	private ImageView verifyIV;
	private RelativeLayout backaction;
	/**
	 * Filled by gothird from the first element of the reply's "result" array and sent by onsubmit
	 * as the account name.
	 */
	String userName;
	/**
	 * Stored before validation, so it holds whatever was last typed even if the checks then fail;
	 * the resend handler and gothird read it later.
	 */
	private String telNum;
	private TextView countdown;
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user_forgetpassword);
		ExitManager.getInstance().addActivity(this);
		initView();
	}

	private void initView() {
		countdown = (TextView) findViewById(R.id.daojishi);
		backaction = (RelativeLayout) findViewById(R.id.back_action);
		backaction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// One client and cookie store per activity, so cookies set on any response, including the
		// captcha image, are sent back on every later request in this queue.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Create a local instance of cookie store
		CookieStore cookieStore = new BasicCookieStore();
		httpclient.setCookieStore(cookieStore);
		HttpStack httpStack = new HttpClientStack(httpclient);
		// Every request in this activity goes through this queue, captcha image loads included.
		mQueue = Volley.newRequestQueue(getApplicationContext(), httpStack);
		verifyIV = (ImageView) findViewById(R.id.verifyIV);
		// Tapping the image fetches a fresh captcha.
		verifyIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setVerifyIV(verifyIV);
			}
		});
		// Must follow the queue creation above because setVerifyIV reads mQueue.
		setVerifyIV(verifyIV);
		firstLayout = (RelativeLayout) findViewById(R.id.firstspan);
		secondLayout = (RelativeLayout) findViewById(R.id.secondspan);
		thirdLayout = (RelativeLayout) findViewById(R.id.thirdspan);
	}

	/**
	 * Step one. Checks run in order (empty phone, phone format, empty captcha), each failure shows
	 * a toast, and the request is sent only when all three pass.
	 */
	public void gosecond(View v) {
		EditText telphone = (EditText) findViewById(R.id.username_edit);
		String telNum = telphone.getText().toString();
		this.telNum=telNum;
		if("".equals(telNum)){
			MyToast.show(getApplicationContext(), "手机号不能为空");
		}else if (!IsTelephone.isMobile(telNum)) {
			MyToast.show(getApplicationContext(), "手机号格式不正确");
		} else {
			EditText verify = (EditText) findViewById(R.id.verifyEt);
			String virifystr = verify.getText().toString();
			if ("".equals(virifystr)) {
				MyToast.show(getApplicationContext(), "验证码不能为空");
			} else {
				String url = "http://www.store.example/api/find.php?tel=" + telNum + "&yzm=" + virifystr;
				StringRequest request = new StringRequest(url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									JSONObject responseobj = new JSONObject(response);
									// getInt throws JSONException when the key is missing or not a
									// number, which the catch below turns into a toast.
									if (200 == responseobj.getInt("resultcode")) {
										firstLayout.setVisibility(View.INVISIBLE);
										secondLayout.setVisibility(View.VISIBLE);
										thirdLayout.setVisibility(View.INVISIBLE);
										TextView yanzhengmayifasong = (TextView) findViewById(R.id.yanzhengmayifasong);
										yanzhengmayifasong.setText("验证码已发送到" + telNum);
										// Starts the countdown one second from now; each tick then
										// reschedules itself.
										handler.postDelayed(countdownRunnable, 1000);
									} else {
										MyToast.show(getApplicationContext(), responseobj.getString("error"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									MyToast.show(getApplicationContext(), "数据异常");
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
					}
				});
				mQueue.add(request);
			}
		}
	}

	MyApplication myApplication = MyApplication.getInstance();
	/**
	 * Starts at 60, so the first tick shows 59 and the 60th tick, about a minute later, reaches 0.
	 */
	int miaoshu = 60;
	Handler handler = new Handler();
	/**
	 * Each run subtracts one and reposts itself one second later until the count hits zero. At
	 * zero it stops reposting and turns the countdown label into a resend button.
	 */
	Runnable countdownRunnable = new Runnable() {
		public void run() {
			miaoshu--;
			countdown.setText(miaoshu + "秒");
			if (miaoshu == 0) {
				countdown.setClickable(true);
				countdown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Making the label unclickable first means taps during the new count are
						// ignored, so only one tick loop runs at a time.
						countdown.setClickable(false);
						miaoshu = 60;
						handler.postDelayed(countdownRunnable, 1000);
						// The resend request carries only the phone number, while gothird calls
						// the same endpoint with the code added.
						String url = "http://www.store.example/api/verify.php?tel=" + telNum;
						StringRequest request = new StringRequest(url,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										MyLog.i(response);
										try {
											JSONObject responseobj = new JSONObject(response);
											if (200 == responseobj.getInt("resultcode")) {
												// This only re-applies the step-two layout, because
												// the countdown was already restarted before the
												// request was sent.
												firstLayout.setVisibility(View.INVISIBLE);
												secondLayout.setVisibility(View.VISIBLE);
												thirdLayout.setVisibility(View.INVISIBLE);
												TextView yanzhengmayifasong = (TextView) findViewById(R.id.yanzhengmayifasong);
												yanzhengmayifasong.setText("验证码已发送到" + telNum);
											} else {
												MyToast.show(getApplicationContext(), responseobj.getString("error"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
											MyToast.show(getApplicationContext(), "数据异常");
										}
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
							}
						});
						mQueue.add(request);
					}
				});
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * Step two. It sends the SMS code with the stored phone number. On success it shows the third
	 * layout and the account name taken from the reply.
	 */
	public void gothird(View v){
		EditText duanxinyanzheng = (EditText) findViewById(R.id.duanxinyanzheng);
		String shortmessage = duanxinyanzheng.getText().toString();
		if("".equals(shortmessage)){
			MyToast.show(getApplicationContext(), "验证码不能为空");
		}else{
			String url="http://www.store.example/api/verify.php?tel="+telNum+"&yzm="+shortmessage;
			StringRequest request=new StringRequest(url,new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					MyLog.i(response);
					try {
						JSONObject responseobj=new JSONObject(response);
						if(200==responseobj.getInt("resultcode")){
							firstLayout.setVisibility(View.INVISIBLE);
							secondLayout.setVisibility(View.INVISIBLE);
							thirdLayout.setVisibility(View.VISIBLE);
							TextView zhanghao=(TextView) findViewById(R.id.zhanghao);
							userName=responseobj.getJSONArray("result").getString(0);
							zhanghao.setText("帐号"+userName);
						}else{
							MyToast.show(getApplicationContext(), responseobj.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyToast.show(getApplicationContext(), "数据异常");
					}
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
				}
			});
			mQueue.add(request);
		}
		
	}
	
	/**
	 * Step three. Success shows a toast and closes the activity, and failure leaves the form open
	 * for another try.
	 */
	public void onsubmit(View view){
		EditText newpassword = (EditText) findViewById(R.id.newpassword);
		String newpasswordstr=newpassword.getText().toString();
		if("".equals(newpasswordstr)){
			MyToast.show(getApplicationContext(), "密码不能为空");
		}else{
			// Uri.encode percent-escapes characters such as & and =, so a password containing them
			// still arrives as a single query value.
			String url="http://www.store.example/api/alert.php?name="+Uri.encode(userName)+"&pwd="+Uri.encode(newpasswordstr);
			StringRequest request=new StringRequest(url,new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					MyLog.i(response);
					try {
						JSONObject responseobj=new JSONObject(response);
						if(200==responseobj.getInt("resultcode")){
							MyToast.show(getApplicationContext(), "修改成功");
							finish();
						}else{
							MyToast.show(getApplicationContext(), responseobj.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MyToast.show(getApplicationContext(), "数据异常");
					}
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(getApplicationContext(), "数据连接失败，请检查网络连接", Toast.LENGTH_LONG).show();
				}
			});
			mQueue.add(request);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Pending ticks are removed so the runnable cannot update the label after the activity is
		// gone; the queue is then stopped so no further requests are dispatched.
		handler.removeCallbacks(countdownRunnable);
		mQueue.stop();
		super.onDestroy();
	}

	/**
	 * The query carries the current time in milliseconds, so each call builds a new URL that the
	 * bitmap cache cannot answer from an earlier image. site_logo shows while loading,
	 * ic_more_item_default shows on error, and the decode is capped at 200 by 400 pixels.
	 */
	public void setVerifyIV(ImageView verifyIV) {
		ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache(getApplicationContext()));
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(verifyIV, R.drawable.site_logo,
				R.drawable.ic_more_item_default);
		imageLoader.get("http://www.store.example/api/yzm.php?time=" + new Date().getTime(), listener, 200, 400);
	}
}
