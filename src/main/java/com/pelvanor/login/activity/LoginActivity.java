/*
 * Shows a login form with a user name, a password and a captcha image, and posts them to the
 * shop's login API through the application-wide Volley queue. onCreate reads an optional "url"
 * extra and creates the loading dialog. init then wires the views and loads the first captcha.
 * onSubmit validates the fields, shows the dialog and queues the POST, and the reply is handed to
 * getObject. On success getObject stores the returned name, user id and token both in
 * MyApplication and in the private "user" preferences. When a "url" extra was given, it then opens
 * a browser address carrying the token before closing the activity.
 */
package com.pelvanor.login.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.elrono.market.R;
import com.elrono.market.service.BitmapCache;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyLog;
import com.elrono.util.MyProgressDialog;
import com.elrono.util.MyToast;
import com.elrono.util.UrlString;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity{
	MyApplication myApplication = MyApplication.getInstance();
	private Dialog dialog;
	private ImageView backaction;
	private RelativeLayout actionBar_layout;//头部布局
	private TextView sign_tv;//注册
	private EditText username,passwordet,verifyet;//用户名，密码等
	private ImageView verifyIV;//验证码
	//Volley
	private RequestQueue mQueue;
	//帐号保存
	SharedPreferences share;
	SharedPreferences.Editor editor;
	/**
	 * Optional return address from the launching intent's "url" extra; it stays null when there is
	 * no extras bundle, and getObject rewrites it in place after a successful login.
	 */
	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		if(getIntent().getExtras()!=null){
			url = getIntent().getExtras().getString("url");
		}
		if(dialog == null){
			dialog = MyProgressDialog.createLoadingDialog(this,"加载中");
		}
		// The queue comes from the application singleton, so login requests and the captcha image
		// loads in setVerifyIV share the app-wide queue.
		mQueue = myApplication.getmQueue();
		init();
	}
	private void init() {
		backaction = (ImageView) findViewById(R.id.back_action);	
		backaction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoginActivity.this.finish();				
			}
		});
		
		sign_tv = (TextView) findViewById(R.id.sign_tv);
		sign_tv.setOnClickListener(new TextViewOnClickListener());
		username = (EditText)findViewById(R.id.username_edit);
		passwordet = (EditText)findViewById(R.id.password_edit);
		verifyet = (EditText) findViewById(R.id.verifyEt);
		verifyIV = (ImageView) findViewById(R.id.verifyIV);
		verifyIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVerifyIV(verifyIV);
				
			}
		});
		// Loads the first captcha at once; tapping the image calls the same method again to fetch
		// a new one.
		setVerifyIV(verifyIV);
	}
	//点击事件
	private class TextViewOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sign_tv:
				// FLAG_ACTIVITY_CLEAR_TOP reuses a SignActivity already in the task and closes the
				// activities above it, rather than stacking a second copy.
				Intent intent = new Intent(LoginActivity.this,SignActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			default:
				break;
			}
			
		}
		
	}
	/**
	 * Called with the clicked View, so it is bound as a click handler from the layout. Checks the
	 * name, then the password, then the captcha, and stops at the first empty one with a toast.
	 * Whitespace-only input counts as filled, and the request is sent only when all three are
	 * non-empty.
	 */
	public void onSubmit(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		final String userName = username.getText().toString();
		final String password = passwordet.getText().toString();
		final String verify = verifyet.getText().toString();
		if("".equals(userName)){
			Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_LONG).show();
		}else if("".equals(password)){
			Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_LONG).show();
		}else if("".equals(verify)){
			Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_LONG).show();
		}else {
			dialog.show();
			//验证登录
			String url = "http://www.shop.example/api/login.php";
			StringRequest postRequest = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Volley delivers this on the main thread, so getObject can show
							// toasts and finish the activity directly.
							getObject(response);
							dialog.dismiss();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dialog.dismiss();
							MyToast.show(getApplicationContext(), "数据连接失败，请检查网络连接");
						}
					}
					) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					Log.i("appdebug","name:"+userName+"yzm:"+verify);
					params.put("user_name", userName);
					params.put("password", password);
					params.put("yzm", verify);
					return params;
				}
			};
			mQueue.add(postRequest);
		}
	}
	/**
	 * 解析登录接口数据
	 * @param json
	 */
	public void getObject(String json){
		// A non-JSON body, a missing key or a decode failure ends in the catch with one generic
		// toast; a resultcode other than 200 shows the server's "error" text and keeps the form
		// open.
		try {
			JSONObject job = new JSONObject(json);
			int resultcode = job.getInt("resultcode");
			if(resultcode == 200){
				//用户名，登录状态，用户id，token
				JSONObject result = job.getJSONObject("result");
				JSONObject data = result.getJSONObject("data");
				String name = data.getString("user_name");
				String userid = data.getString("user_id");
				myApplication.changeLoginState(name);
				myApplication.setUser_id(userid);
				myApplication.setToken(data.getString("token"));
				//记住帐号
				share = getSharedPreferences("user", MODE_PRIVATE);
				editor = share.edit();
				editor.putString("name", name);
				editor.putString("userid", userid);
				editor.putString("token", data.getString("token"));
				editor.commit();
				
				Toast.makeText(getApplicationContext(), "登陆成功", Toast.LENGTH_LONG).show();
				//将url转成需要跳转的页面
				if(url!=null){
					url = URLDecoder.decode(url, "utf-8");
					// Keeps the text after "ret_url" and one more character, because 8 is the
					// seven letters of "ret_url" plus the separator. For example,
					// "index.php?act=login&ret_url=/index.php?app=cart" becomes
					// "/index.php?app=cart". If "ret_url" is absent, indexOf gives -1 and
					// substring(7) just drops the first seven characters.
					url = url.substring(url.indexOf("ret_url")+8);
					MyLog.i(url);
					if(url.indexOf("&")!=-1){
						// Every & in the return path becomes $, so the address embedded after
						// &url= holds no further & separators; for example,
						// "/index.php?app=cart&act=add" becomes "/index.php?app=cart$act=add".
						url = url.replace("&", "$");
						MyLog.i(url);
					}
					//取网址前缀
					int shopIndex = UrlString.WEBSITE.indexOf("/shop2");
					String destServ = shopIndex != -1 ? UrlString.WEBSITE.substring(0,shopIndex) : UrlString.WEBSITE;
					// Produces WEBSITE + "/api/login_q.php?token=" + token + "&url='" + destServ +
					// path + "'". The destination is wrapped in single quotes and is not
					// URL-encoded.
					String desturl = UrlString.WEBSITE+"/api/login_q.php?"+"token="+myApplication.getToken()+"&url='"+destServ+ url+"'";
					MyLog.i(desturl);
					GoBrowser.Go(LoginActivity.this, desturl);
				
				}
				// Runs after any successful login, whether or not a return address was opened.
				finish();
			}
			else{
				Toast.makeText(getApplicationContext(), job.getString("error"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyToast.show(getApplicationContext(), "数据异常");
		}
		
		
	}
	/**
	 * 设置验证码
	 * @param verifyIV
	 */
	public void setVerifyIV(ImageView verifyIV){
		// Each call builds a new ImageLoader with a new BitmapCache instance on the shared queue.
		ImageLoader imageLoader = new ImageLoader(mQueue,new BitmapCache(this.getApplicationContext()));
		// Shows site_logo while the image loads and ic_more_item_default if the load fails.
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(verifyIV,
				R.drawable.site_logo,R.drawable.ic_more_item_default);
		// The millisecond timestamp gives each request a distinct URL, so a new captcha is fetched
		// rather than a cached one; 200 and 400 are the maximum width and height passed to
		// ImageLoader.get.
		imageLoader.get("http://www.shop.example/api/yzm.php?time="+new Date().getTime(), listener, 200, 400);
	}
}
