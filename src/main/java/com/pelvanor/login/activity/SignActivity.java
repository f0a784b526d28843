/*
 * Shows a registration form and posts the name, password and captcha to the shop's register API
 * through the application-wide Volley queue. When the server answers with resultcode 200, the
 * activity shows a toast and closes itself. register validates all fields locally before it sends
 * any request. getVerify, a separate layout-bound handler, posts only the entered phone number as
 * "tel" to the same endpoint and only logs the reply.
 */
package com.pelvanor.login.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elrono.market.R;
import com.elrono.util.IsTelephone;
import com.elrono.util.MyApplication;
import com.elrono.util.MyToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignActivity extends Activity{
	private ImageView backaction;
	private EditText username_ed,password_ed,confirm_ed,verify_ed;
	//Volley
	private RequestQueue mQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_layout);
		mQueue = MyApplication.getInstance().getmQueue();
		init();
	}
	private void init() {
		backaction = (ImageView) findViewById(R.id.back_action);	
		backaction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SignActivity.this.finish();				
			}
		});
		username_ed = (EditText) findViewById(R.id.username_edit);
		password_ed = (EditText) findViewById(R.id.password_edit);
		confirm_ed = (EditText) findViewById(R.id.password_edit_repeat);
		verify_ed = (EditText) findViewById(R.id.verifyEt);
	}
	
	/**
	 * Sends the user-name field as the phone number. Both the reply and any error are only written
	 * to the log, so nothing on screen changes.
	 */
	public void getVerify(View view) {
		String url = "http://www.shop.example/api/register.php";
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("appdebug",response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// String.valueOf turns a null error message into the text "null".
						Log.i("appdebug", String.valueOf(error.getMessage()));
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("tel", username_ed.getText().toString());
				return params;
			}
		};
		mQueue.add(postRequest);
		
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: empty name, empty password, empty
	 * captcha, mismatched confirmation, then the phone format through IsTelephone.isMobile. An
	 * empty confirmation is caught only by the mismatch check, and any failure returns before a
	 * request is built.
	 */
	public void register(View view) {
		final String userName = username_ed.getText().toString();
		final String password = password_ed.getText().toString();
		String passwordrepeat = confirm_ed.getText().toString();
		String verify = verify_ed.getText().toString();
		if("".equals(userName)){
			MyToast.show(getApplication(), "大爷，用户名不能为空！");
			return;
		}else if("".equals(password)){
			MyToast.show(getApplication(), "大爷，密码不能为空！");
			return;
		}else if("".equals(verify)){
			MyToast.show(getApplication(), "大爷，验证码不能为空！");
			return;
		}else if(!password.equals(passwordrepeat)){
			MyToast.show(getApplication(), "大爷，两次输入密码不相同！");
			return;
		}else if (!IsTelephone.isMobile(userName)) {
			MyToast.show(getApplication(), "大爷，手机号码不正确！");
			return;
		}
		// Appending the current time as timestamp gives every registration request a distinct URL.
		String url = "http://www.shop.example/api/register.php?timestamp="+new Date().getTime();
		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("appdebug", "result:"+response);
						JSONObject job;
						// A non-JSON body or a missing resultcode falls into the catch; a code
						// other than 200 shows the server's "error" text and leaves the form open
						// for another try.
						try {
							job = new JSONObject(response);
							int resultcode = job.getInt("resultcode");
							if(resultcode==200){
								Toast.makeText(getApplicationContext(), "注册成功，请妥善保管帐号", Toast.LENGTH_LONG).show();
								SignActivity.this.finish();
							}else{
								Toast.makeText(getApplicationContext(), job.getString("error"), Toast.LENGTH_LONG).show();
							}
							} catch (Exception e) {
							e.printStackTrace();
							MyToast.show(getApplication(), "大爷，数据出错！");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyToast.show(getApplication(), "大爷，数据出错！");
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				// The keys here are name, password and captcha, while the login request uses
				// user_name, password and yzm.
				Map<String, String> params = new HashMap<String, String>();
				params.put("name", userName);
				params.put("password", password);
				params.put("captcha",verify );
				return params;
			}
		};
		mQueue.add(postRequest);
	}
}
