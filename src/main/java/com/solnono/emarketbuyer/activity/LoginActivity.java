/*
 * Login screen: it fills in the user name from the config store, fetches the device's IP in the
 * background, and on the login button sends the credentials with device and location details
 * through CommonHttp. A successful reply stores the access token and phone number in that config
 * store, where the shop search reads them, opens the instant-messaging client under the user's id
 * and closes the screen. The login button is disabled while a request is in flight and turned back
 * on in every reply path. The title fragment supplies the back icon, the register link and the
 * loading indicator shown during the call.
 */
package com.solnono.emarketbuyer.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.baidu.location.BDLocation;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.control.LocationManager;
import com.solnono.emarketbuyer.control.PushManager;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.IPHelper;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.PwdCrypto;
import com.solnono.emarketbuyer.util.SimpleCrypto;
import com.litesuits.common.assist.Network;
import com.litesuits.common.data.DataKeeper;
import com.litesuits.common.utils.AndroidUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;

public class LoginActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {

	private TextView title;

	private ImageView iv;

	private buyerTitleFragment mFragment1;

	private TextView registertv;

	/**
	 * Static reference set to the latest instance in onCreate.
	 */
	public static LoginActivity instance = null;

	private EditText userName;

	private EditText password;
	
	private Button loginBtn;
	private ImageView ivseller;
	
	/**
	 * Seed passed to SimpleCrypto.decrypt when reading back a saved password.
	 */
	final String seed = "CRYPTO_SEED_PLACEHOLDER";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		instance = this;
		FragmentManager fm = getSupportFragmentManager();

		// Reuses the title fragment if the fragment manager already holds one under this id and
		// adds a new one only otherwise, so two copies are not stacked.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.login_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.login_activity_fragment_title, mFragment1)
					.commit();
		}

		// Registering as listener routes taps on the title's left icon, centre text and right icon
		// to the callbacks below.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("登陆");
		registertv=(TextView) findViewById(R.id.fragment_title_tv03);
		registertv.setText("注册");
		registertv.setVisibility(View.VISIBLE);
		
		iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.INVISIBLE);

		ivseller=(ImageView)findViewById(R.id.download_seller_iv);
		ivseller.setOnClickListener(this);
		
		userName=(EditText)findViewById(R.id.login_user_edit);
		password=(EditText)findViewById(R.id.login_passwd_edit);
		loginBtn=(Button)findViewById(R.id.main_login_btn);
		
		
		DataKeeper mDataKeeper;
		mDataKeeper = new DataKeeper(this,"config");
		String v_username = mDataKeeper.get("v_username", "");
		userName.setText(v_username);
		String encryptedPass = mDataKeeper.get("v_password", "");
		String v_password;
		// Any exception from decrypting leaves the password field blank and only prints the trace.
		try {
			v_password = SimpleCrypto.decrypt(seed, encryptedPass);
			password.setText(v_password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		loginBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) { 
				// Disabling the button blocks a second request until executeLogin or its reply
				// turns it back on.
				loginBtn.setClickable(false);
				executeLogin();
				
			}
			
		});
		// Runs as the screen opens; until its reply arrives ipAddress stays empty, and an empty ip
		// is sent with any login made before then.
		GetIPAddress();
		
	}

	private void AutoUpdate() {
		final LoginActivity activity=this;
		// Auto popup is off so the listener decides: status 0 opens the update dialog and statuses
		// 1 to 3 only show a toast.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
					break;
				case 1: // has no update
					Toast.makeText(activity, "现在使用的已是最新版本了",
							Toast.LENGTH_SHORT).show();
					break;
				case 2: // none wifi
					Toast.makeText(activity, "没有wifi连接， 只在wifi下更新",
							Toast.LENGTH_SHORT).show();
					break;
				case 3: // time out
					Toast.makeText(activity, "超时", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		UmengUpdateAgent.forceUpdate(this);
		
	    
	}

	@Override
	public void onResume() {  
	    super.onResume();       
	    MobclickAgent.onResume(this);       
	}  
	@Override
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and returns false; all other keys go to the default handling.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();			
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	public void login_pw(View v) {
		Intent intent=new Intent();
		intent.setClass(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
	}
	
	String ipAddress="";
	private void GetIPAddress(){
		IPHelper helper=new IPHelper(this);
		helper.GetIPApi(new IPHelper.IPHelperListener(){
			@Override
			public void HttpSuccess(String result) {
				ipAddress=result;
			}
			@Override
			public void HttpFailure(String errorMsg) {
			}
		});		
	}
		
	private void executeLogin() {
		final String name=userName.getText().toString();
		String pa=password.getText().toString();
		
		BDLocation mBDLocation=LocationManager.getInstance().getBDLocation();
		DataKeeper mDataKeeper = new DataKeeper(this,"config");
		mDataKeeper.put("v_username", name);
		// The password is not kept on the device; this clears one an earlier version stored.
		mDataKeeper.put("v_password", "");
		pa=PwdCrypto.Encrypto(pa);
		// An empty field re-enables the button and stops before any request is built.
		if(name.length()==0||pa.length()==0){
			Toast.makeText(this, "请输入用户名和密码",
					Toast.LENGTH_SHORT).show();
			loginBtn.setClickable(true);
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// para1 carries the current time in whole seconds, as in the shop search request.
		map.put("para1", String.valueOf((System.currentTimeMillis() / 1000)));
		map.put("phone_no", name);
		map.put("password", pa);
		map.put("login_type", "B");
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		map.put("imei", tm.getDeviceId());
		map.put("phone_brand", Build.BRAND);
		map.put("phone_model", Build.MODEL);
		map.put("sys_type", "android");
		map.put("sys_version", Build.VERSION.RELEASE);
		map.put("app_type", "B");
		map.put("app_version", CommonClass.getAppVersionName(this));
		map.put("net_type",Network.getConnectedType(this).name());
		map.put("mac",AndroidUtil.getMacAddress(this));
		map.put("ip", ipAddress);
		// Coordinates are sent only when the location manager already has a fix; otherwise lon and
		// lat are left out.
		if(mBDLocation!=null){
		  map.put("lon", ""+mBDLocation.getLongitude());
		  map.put("lat", ""+mBDLocation.getLatitude());
		}
		map.put("installationId", PushManager.getInstance().getInstallationId());
        CommonHttp http = new CommonHttp(this,buyerCommonHelp.Login_l,
				new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);

				if (response.result == 1) {
					DataKeeper mDataKeeper = new DataKeeper(
							LoginActivity.this, "config");
					// The token and phone_no saved here are what the shop search sends with its
					// requests.
					mDataKeeper.put("token", response.accesstoken);					    
					mDataKeeper.put("phone_no", name);		
					// The IM client id is the phone number prefixed with B; the callback ignores
					// its outcome, so login completes whether or not the client opens.
					AVImClientManager.getInstance().open("B"+name, "mobile", new AVIMClientCallback(){

						@Override
						public void done(AVIMClient avimClient,
								AVIMException e) {
							
						}});
					finish();
				} else {
					Toast.makeText(LoginActivity.this,
							response.message, Toast.LENGTH_SHORT).show();
				}
				loginBtn.setClickable(true);
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				loginBtn.setClickable(true);
				Toast.makeText(LoginActivity.this, errorMsg,
						Toast.LENGTH_SHORT).show();
			}
		});
		// The loading indicator is shown before the call and hidden again in both listener paths.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		Intent intent=new Intent();
		intent.setClass(this, Register.class);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_seller_iv:
			// Opens the seller download page, naming the stock browser's component explicitly.
			Uri uri = Uri.parse("http://www.sellerapp.example");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				// no stock browser: any browser opens the page
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			break;
		}
	}
}
