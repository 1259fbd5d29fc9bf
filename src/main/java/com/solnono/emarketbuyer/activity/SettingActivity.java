/*
 * Settings screen for the buyer app: it sets up a shared title fragment, then routes taps on its
 * rows and its logout button through one click handler. Two server calls, the dispute rules and a
 * complaint, follow the same pattern. Each reads the token and phone number from the "config"
 * store and shows the title fragment's loading view before the call. Each hides that view again in
 * both the success and the failure callback. Logout clears the stored credentials, finishes the
 * other tracked activities and opens the login screen.
 */
package com.solnono.emarketbuyer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;

/**
 * 设置界面
 */
public class SettingActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener,View.OnClickListener{

	/**
	 * Its loading view is the progress indicator for both server calls, so it must be assigned in
	 * initView before any row can be tapped.
	 */
	private buyerTitleFragment mFragment1;//头部frament
	private LinearLayout layout01;
	private LinearLayout layout02;//清除缓存栏
	private LinearLayout layout03;//版本更新栏
	private LinearLayout layout04;//投诉栏
	private LinearLayout layout05;//交易纠纷栏
	private TextView title;
	private TextView tv03;
	private Button btn;//退出按钮
	
	/**
	 * Holds the image cache that the clear-cache row wipes.
	 */
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	/**
	 * Rebound each time the complaint dialog is built and read by that dialog's OK handler.
	 */
	private EditText et01,et02; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Runs after setContentView because it looks up views from that layout.
		initView();
		
	}
	@Override
	public void onResume() {
	    super.onResume();
	    /**友盟统计**/
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    /**友盟统计**/
	    MobclickAgent.onPause(this);
	}
	private void initView(){
		
		// 开启事务，加载Fragment
		FragmentManager fm = getSupportFragmentManager();
		// A fragment the manager already holds, for example after the activity is recreated, is
		// reused; a new one is added only when none exists, which avoids stacking two title bars.
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.setting_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1= new buyerTitleFragment();
			fm.beginTransaction().add(R.id.setting_activity_fragment_title, mFragment1).commit();
		}
		// Set in both branches so the title callbacks, such as the left icon finishing this
		// screen, reach this activity.
		mFragment1.listener = SettingActivity.this;
		title = (TextView)findViewById(R.id.fragment_title_tv02);
		title.setText("设置");
		
		TextView right = (TextView)findViewById(R.id.fragment_title_tv03);
		right.setText("");
		right.setVisibility(View.GONE);
		
		ImageView iv=(ImageView)findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.GONE);
		
		tv03 = (TextView)findViewById(R.id.setting_activity_tv03);
		// The app's version name is shown on the version-update row.
		String ver = CommonClass.getAppVersionName(this);
		tv03.setText(ver);
		
		btn = (Button)findViewById(R.id.setting_activity_btn01);
		layout01 = (LinearLayout)findViewById(R.id.setting_activity_layout01);
		layout02 = (LinearLayout)findViewById(R.id.setting_activity_layout02);
		layout03 = (LinearLayout)findViewById(R.id.setting_activity_layout03);
		layout04 = (LinearLayout)findViewById(R.id.setting_activity_layout04);
		layout05 = (LinearLayout)findViewById(R.id.setting_activity_layout05);
		btn .setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		this.finish();
	}
	
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
		
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		
	}

	@Override
	public void onClick(View v) {
		// Ids that are not listed fall through and do nothing.
		switch (v.getId()) {
		case R.id.setting_activity_layout01:
			showSettingAccount();
			break;
		case R.id.setting_activity_layout02:
			clearImageCache();
			break;
		case R.id.setting_activity_layout03:
			AutoUpdate();
			break;
		case R.id.setting_activity_layout04:
			dialog();
			break;
			//交易纠纷
		case R.id.setting_activity_layout05:
			showDisputeDialog();
			break;
		case R.id.setting_activity_btn01:
			showExit();
			break;

		}
	}
	
	
	/**
	 * 交易纠纷管理办法
	 */
	private void showDisputeDialog(){
		String action = "User_getDisputeAgreement.action";
		DataKeeper dk = new DataKeeper(this, "config");
		HashMap<String, String> para = new HashMap<String, String>();
		// para1 is the current time in whole seconds, so 12345 ms becomes "12".
		para.put("para1", String.valueOf(System.currentTimeMillis()/1000));
		// A missing key reads as an empty string, which is the state that logout leaves behind.
		para.put("token", dk.get("token", ""));
		para.put("phone_no", dk.get("phone_no", ""));
		CommonHttp http = new CommonHttp(this,action,new CommonHttp.CommonHttpListener() {
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				// The spinner is stopped before the result is checked, so it is hidden whichever
				// branch runs.
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				// A result of -2 opens the login screen but keeps this one open, any other value
				// except 1 shows the server's message, and 1 shows the agreement text.
				if (response.result == -2){
					Toast.makeText(SettingActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, LoginActivity.class);
					SettingActivity.this.startActivity(intent);
				}else if (response.result != 1){
					Toast.makeText(SettingActivity.this, response.message, Toast.LENGTH_SHORT).show();
				}else{
					// The text is wrapped in a ScrollView so that long agreement content can
					// scroll inside the dialog.
					ScrollView sc = new ScrollView(SettingActivity.this);
					sc.setBackgroundColor(getResources().getColor(R.color.white));
					TextView tv = new TextView(SettingActivity.this);
					tv.setTextSize(20);
					tv.setText(response.agreement_content);
					sc.addView(tv);
					
					AlertDialog alertDialog =  new AlertDialog.Builder(SettingActivity.this)
					.setTitle("交易纠纷管理办法")
					.setView(sc)
					.create();
					alertDialog.show();
					
					
				}
				
			}
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(SettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		// The spinner is started just before the request and is hidden again by whichever callback
		// runs.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(para);
	}
	
	
	/**
	 * The update listener uses this reference because inside the anonymous class "this" would mean
	 * the listener.
	 */
	final Activity activity=this;
	/**
	 * 版本更新
	 */
	private void AutoUpdate(){
		// The automatic popup is turned off so the listener decides what to show, and the listener
		// is registered before forceUpdate starts the check so it receives the result.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
	        @Override
	        public void onUpdateReturned(int updateStatus,
	                                     UpdateResponse updateInfo) {
	            // Status values other than 0 to 3 show nothing.
	            switch (updateStatus) {
	            case 0: // has update
	                UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
	                break;
	            case 1: // has no update
	                Toast.makeText(activity, "现在使用的已是最新版本了", Toast.LENGTH_SHORT).show();
	                break;
	            case 2: // none wifi
	                Toast.makeText(activity, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
	                break;
	            case 3: // time out
	                Toast.makeText(activity, "超时", Toast.LENGTH_SHORT).show();
	                break;
	            }
	                
	        }
	    });
		UmengUpdateAgent.forceUpdate(this);
	}
	
	private void showSettingAccount(){
		
	}
	/**
	 * 清除图片缓存
	 */
	private  void clearImageCache(){
		imageLoaderUtil.clearDiscCache();
		// The success toast is shown as soon as clearDiscCache returns.
		Toast.makeText(SettingActivity.this, "成功清除缓存", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 退出
	 */
	private void showExit(){
		DataKeeper dk = new DataKeeper(this,"config");
		// Logout writes empty strings rather than removing the keys, and later requests send these
		// empty values.
		dk.put("token", "");
		dk.put("phone_no", "");
		// Every tracked activity except this class is finished, and those already finishing are
		// skipped. This screen starts the login screen before finishing itself, so the app keeps a
		// screen in front.
		for (Activity ac : CommonClass.activityList) {
			if(ac.getClass() != SettingActivity.class){
				if(ac.isFinishing() == false){
					ac.finish();
				}
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		this.startActivity(intent);
		this.finish();
	}
	
	/**
	 * 投诉对话框
	 */
	private void dialog(){
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		// 允许对话框中的输入框获取焦点并弹出软键盘
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		 // The custom layout is set on the window only after show(), so the buttons and inputs are
		 // looked up from the window and not from the activity.
		 Window window = dlg.getWindow();
		 window.setContentView(R.layout.dialog);
		 Button ok = (Button)window.findViewById(R.id.btn_ok);
		 et01 = (EditText)window.findViewById(R.id.complain_phone);
		 et02 = (EditText)window.findViewById(R.id.complain_content);
		 ok.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 // The number is checked before the content, and on either empty field the dialog
				 // stays open so the user can correct it.
				 String complainto = et01.getText().toString();
				 String content = et02.getText().toString();
				 if(complainto == null || complainto.equals("")){
					 Toast.makeText(SettingActivity.this, "请填写被举报人号码", Toast.LENGTH_SHORT).show();
				 }else if(content == null || content.equals("")){
					 Toast.makeText(SettingActivity.this, "请填写举报内容", Toast.LENGTH_SHORT).show();
				 }else{
					 // The dialog closes as soon as the request is sent without waiting for the
					 // reply, and the outcome arrives later as a toast.
					 executeComplain(complainto,content);
					 dlg.cancel();
				 }
			 }
		 });
		 Button cancel = (Button)window.findViewById(R.id.btn_cancle);
		 cancel.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 dlg.cancel();
			 }
		 });
	}
	/**
	 * 投诉
	 */
	private void executeComplain(String complainto,String content){
		// Same request pattern as the dispute dialog, with the complaint target number and text
		// added to the parameters.
		String action = "Complain_addComplain.action";
		DataKeeper dk = new DataKeeper(this, "config");
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("para1", String.valueOf(System.currentTimeMillis()/1000));
		para.put("phone_no", dk.get("phone_no", ""));
		para.put("token", dk.get("token", ""));
		para.put("complainto", complainto);
		para.put("content", content);
		CommonHttp http = new CommonHttp(this,action,new CommonHttp.CommonHttpListener() {
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				// The branches match the dispute request, except that result 1 only confirms
				// receipt with a toast.
				if (response.result == -2){
					Toast.makeText(SettingActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, LoginActivity.class);
					SettingActivity.this.startActivity(intent);
				}else if (response.result != 1){
					Toast.makeText(SettingActivity.this, response.message, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(SettingActivity.this, "您的投诉信息已收到，处理后将与您联系", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(SettingActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		// The loading indicator is shared with the dispute request, so overlapping calls share one
		// spinner and the first reply hides it.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(para);
	}
	

}
