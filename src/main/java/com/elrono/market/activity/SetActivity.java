package com.elrono.market.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrono.market.R;
import com.elrono.util.ExitManager;
import com.elrono.util.GoBrowser;
import com.elrono.util.MyApplication;
import com.elrono.util.UpdateManager;

/**
 * 设置
 */
public class SetActivity extends Activity {
	
	/** 注销按钮*/
	private Button logoutbtn;
	
	private RelativeLayout rightlay;
	
	/** RelativeLayout用户*/
	private RelativeLayout userlay;
	
	/** RelativeLayout版本更新*/
	private RelativeLayout updatelay;
	
	/** RelativeLayout帮助*/
	private RelativeLayout helplay;
	
	/** ImageView返回*/
	private ImageView backaction;
	
	/** AlertDialog版权信息*/
	private AlertDialog.Builder dialog;
	
	/** SharedPreferences存储*/
	SharedPreferences share;
	
	TextView isnewtv;
	
	/** MyApplication中转*/
	MyApplication myApplication = MyApplication.getInstance();
	
	/** UpdateManager版本更新*/
	UpdateManager um;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		ExitManager.getInstance().addActivity(this);
		init();
	}

	private void init(){
		helplay = (RelativeLayout) this.findViewById(R.id.helplay);
		helplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoBrowser.Go(SetActivity.this, "http://www.shop.example/index.php?app=article&act=view&article_id=6");
				SetActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		// The dialog is built once here and shown again on each tap of rightlay; its single button
		// only dismisses it.
		dialog = new AlertDialog.Builder(this,R.style.CustomAlertDialogBackground);
	    dialog.setTitle("版权信息");
	    dialog.setMessage("\t\t\t\t商宜通版权属于示例信息科技有限责任公司");
	    dialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface textDialog, int which) {
	            textDialog.dismiss();
	            
	        }
	    });
		
		// This is the same "user" preferences file that logout clears.
		share = getSharedPreferences("user", MODE_PRIVATE);
		logoutbtn = (Button) this.findViewById(R.id.logoutbtn);
		rightlay = (RelativeLayout) this.findViewById(R.id.rightlay);
		rightlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		
		isnewtv = (TextView) this.findViewById(R.id.isnewtv);
		
		userlay = (RelativeLayout) this.findViewById(R.id.userlay);
		userlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current session token and the member page are passed as query parameters to
				// the login_q endpoint, which the browser then opens.
				String url="http://www.shop.example/api/login_q.php?token="+MyApplication.getInstance().getToken()+"&url='http://www.shop.example/index.php?app=member'";

				GoBrowser.Go(SetActivity.this, url);
				SetActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		updatelay = (RelativeLayout) this.findViewById(R.id.updatelay);
		updatelay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A new UpdateManager on each tap replaces the one from onResume, so onPause
				// pauses whichever was created last.
				um = new UpdateManager(SetActivity.this);
				um.checkUpdate();
			}
		});
		
		backaction = (ImageView) this.findViewById(R.id.back_action);
		backaction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetActivity.this.finish();
			}
		});
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout, so the rows do not shift
	 * when the login state changes.
	 */
	public void setbtn(){
		if(MyApplication.getInstance().getLoginstate()){
			logoutbtn.setVisibility(Button.VISIBLE);
		}else{
			logoutbtn.setVisibility(Button.INVISIBLE);
		}
	}
	
	/**
	 * 注销
	 * @param v
	 */
	public void logout(View v){
		// commit writes synchronously, so the cleared preferences are stored before the logout
		// request is sent.
		SharedPreferences.Editor editor = share.edit();
		editor.clear();
		editor.commit();
		myApplication.changeLoginState(null);
		// The token must be read before setToken("") below; otherwise the logout URL would carry
		// an empty token.
		String token = myApplication.getToken();
		String url = "http://www.shop.example/api/login_out.php?token="+token;
		GoBrowser.Go(SetActivity.this, url);
		myApplication.setToken("");
		myApplication.setUser_id("");
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume because onPause sets it to null. setbtn also runs here so the
		// button follows logins or logouts made on other screens.
		um = new UpdateManager(this);
		setbtn();
	}

	@Override
	protected void onPause() {
		um.onPause();
		um  = null;
		super.onPause();
	}

}
