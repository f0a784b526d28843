/*
 * User-centre fragment. onCreateView inflates the layout, wires every row in init, then opens the
 * "user" preferences. onResume calls isLogin to switch the header between its logged-in and
 * logged-out forms. Each row that opens an account web page first checks MyApplication's login
 * state: logged-out users get a toast, and logged-in users get a login_q URL carrying the token
 * and the target page, opened through GoBrowser. The cart, settings and contact rows act without
 * that check. login and logout swap the click handlers between the header text and the header
 * layout.
 */
package com.elrono.market.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.elrono.market.R;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.MyToast;

import java.util.List;

/**
 * 用户中心
 */
public class UserActivity extends Fragment {

	/** SharedPreferences存储*/
	SharedPreferences share;
	
	private RequestQueue mQueue ;
	
	private ImageView userBackIV;
	
	/** 用户名*/
	private TextView userNameTV;
	
	/** 登陆/注销*/
	private TextView changeTV;
	
	/** 登陆*/
	private RelativeLayout loginLay;
	
	/** 我的收藏*/
	private RelativeLayout wodeshoucang;
	
	/** 全部按钮*/
	private RelativeLayout quanbutitle;
	
	/** 待付款*/
	private LinearLayout waittopay;
	
	/** 待收货*/
	private LinearLayout waittorecive;
	
	/** 待评价*/
	private LinearLayout waittocomm;
	
	/** 待退款*/
	private LinearLayout waittoreturn;
	
	/** 购物车*/
	private RelativeLayout gouwucheBtn;
	
	/** 设置*/
	private Button setbtn;
	
	/** MyApplication中转*/
	MyApplication myApplication = MyApplication.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.main_user, null);
		init(view);
		// Opening share after init is fine, because it is only read inside click handlers that run
		// later.
		share = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
		return view;
	}

	private void init(View v) {
		mQueue = MyApplication.getInstance().getmQueue();
		userBackIV = (ImageView) v.findViewById(R.id.imageView2);
		userNameTV = (TextView) v.findViewById(R.id.usernameTv);
		changeTV = (TextView) v.findViewById(R.id.zhuceyonghu);
		loginLay = (RelativeLayout) v.findViewById(R.id.useLoginLay);
		
		wodeshoucang = (RelativeLayout) v.findViewById(R.id.wodeshoucang);
		wodeshoucang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guard repeated in each account row: a logged-out user sees a toast and no page
				// is opened.
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					// The token and the favourites page go as query parameters to login_q, the
					// same pattern SetActivity uses for the member page.
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=my_favorite'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		quanbutitle = (RelativeLayout) v.findViewById(R.id.quanbutitle);
		quanbutitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					// Same pattern as the favourites row; here the url parameter names the full
					// order list.
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=buyer_order$act=index'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		waittopay = (LinearLayout) v.findViewById(R.id.waittopay);
		waittopay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					// Same as the order-list row, with the type set to pending.
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=buyer_order$act=index$type=pending'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		waittorecive = (LinearLayout) v.findViewById(R.id.waittorecive);
		waittorecive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					// Same as the order-list row, with the type set to shipped.
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=buyer_order$act=index$type=shipped'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		waittocomm = (LinearLayout) v.findViewById(R.id.waittocomm);
		waittocomm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					// Same as the order-list row, with the type set to finished.
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=buyer_order$act=index$type=finished'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		waittoreturn = (LinearLayout) v.findViewById(R.id.waittoreturn);
		waittoreturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myApplication.getLoginstate()){
					MyToast.show(getActivity(), "请先登陆！");
				}else{
					String url = "http://www.shop.example/api/login_q.php?token="+myApplication.getToken()+"&url='http://www.shop.example/index.php?app=buyer_order$act=index$type=finished'";
					GoBrowser.Go(getActivity(), url);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		
		gouwucheBtn = (RelativeLayout) v.findViewById(R.id.usergouwuche);
		gouwucheBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The cart opens with no login check, unlike the account rows above.
				Intent intent = new Intent(getActivity(),CarActivity.class);
				startActivity(intent);

				getActivity().overridePendingTransition(R.anim.cu_push_right_in, R.anim.cu_push_left_out);
			}
		});
		
		setbtn = (Button) v.findViewById(R.id.setbtn);
		setbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),SetActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				
			}
		});
		
		// 联系客服：通过手机QQ打开会话
		RelativeLayout lianxikefu = (RelativeLayout) v.findViewById(R.id.lianxikefu);
		lianxikefu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The intent is started only if some installed app resolves this chat URI. Calling
				// startActivity with no handler would throw ActivityNotFoundException, so a toast
				// is shown instead.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1&src_type=web&web_src=null"));
				List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
				if(list.size()>0){
					getActivity().startActivity(intent);
				}else{
					MyToast.show(getActivity(), "请安装手机QQ");
				}
			}
		});
	}

	/**
	 * Runs on every resume, so the header reflects logins and logouts made elsewhere, such as
	 * SetActivity's logout, while this fragment stayed alive.
	 */
	public void isLogin(){
		
		if(myApplication.getLoginstate()){
			login();
		}else{
			logout();
		}
	}
	
	public void login(){
		
		userNameTV.setText(myApplication.getUserName());
		// Removing the layout's listener stops a tap on the header from reopening the login screen
		// while the user is logged in.
		loginLay.setOnClickListener(null);
		changeTV.setText("点击注销");
		changeTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same sequence as SetActivity.logout: clear the preferences, reset the login
				// state, then read the token before blanking it so the logout request still
				// carries it.
				SharedPreferences.Editor editor = share.edit();
				editor.clear();
				editor.commit();
				myApplication.changeLoginState(null);
				// logout() resets the header text and removes this very listener from changeTV, so
				// the text stops acting as a logout control.
				logout();
				String token = myApplication.getToken();
				String url = "http://www.shop.example/api/login_out.php?token="+token;
				GoBrowser.Go(getActivity(), url);
				myApplication.setToken("");
				myApplication.setUser_id("");
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				// This is set after logout() has cleared the text's listener and clickability.
				// setOnClickListener makes the text clickable again, so after a tap-logout both
				// the text and loginLay open MyLoginActivity.
				changeTV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent(getActivity(),MyLoginActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
				});
			}
		});
	}
	
	public void logout(){
		
		changeTV.setText("点击登陆");
		userNameTV.setText("");
		// 注销后点击文字交给所在的登陆布局，不再执行login()设置的注销
		changeTV.setOnClickListener(null);
		changeTV.setClickable(false);
		// While logged out, a tap on the header opens the login screen; login() later sets this
		// listener to null.
		loginLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(),MyLoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	@Override
	public void onResume() {
		// isLogin runs before super.onResume, on each resume, because the fragment can outlive a
		// login change made in another activity.
		isLogin();
		super.onResume();
	}
}
