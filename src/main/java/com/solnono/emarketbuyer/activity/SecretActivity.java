/*
 * Last step of sign-up, where the user enters a verification code and types a password twice, and
 * the screen registers the phone number held in buyerCommonHelp.LoginPhone. On create it hooks up
 * the title fragment, starts a 60-second resend countdown and fetches the device IP in the
 * background. Resend asks for a voice code and restarts the countdown. Submit checks the input and
 * then calls executeRegist, which sends the encrypted password with device, network and location
 * data. After a successful registration it opens login and finishes both this screen and Register
 * through their static instance fields.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.LocationManager;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.IPHelper;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.PwdCrypto;
import com.litesuits.common.assist.Network;
import com.litesuits.common.utils.AndroidUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SecretActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {

	/**
	 * Lets the success handler finish this screen. onDestroy clears it only if it still points
	 * here, so a newer instance is not erased.
	 */
	public static SecretActivity instance = null;
	private buyerTitleFragment mFragment1;
	private TextView title;
	private ImageView iv;
	private Button regetBtn;
	private Button submit;
	private EditText code;
	private EditText secret1;
	private EditText secret2;
	String ipAddress = "";
	private CountDownTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret);
		instance = this;
		FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.secret_activity_fragment_title);
		// Reuses a restored title fragment rather than adding a second one.
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.secret_activity_fragment_title, mFragment1)
					.commit();

		}
		// Lets the title fragment's left icon reach this activity, which closes it.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("设置密码");
		iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.INVISIBLE);
		regetBtn = (Button) findViewById(R.id.verification_code_reget_btn);
		submit = (Button) findViewById(R.id.secret_submit_btn);
		code = (EditText) findViewById(R.id.verification_code_input);
		secret1 = (EditText) findViewById(R.id.secret_input);
		secret2 = (EditText) findViewById(R.id.secret_confirm_input);
		 // Runs for 60000 ms with a tick each second; the label shows the whole seconds left, and
		 // the button can't be clicked until onFinish.
		 timer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				regetBtn.setClickable(false);
				regetBtn.setText(millisUntilFinished / 1000 + "秒后可重发");
			}

			@Override
			public void onFinish() {
				regetBtn.setClickable(true);
				regetBtn.setEnabled(true);
				regetBtn.setText("获取验证码");
			}
		};
		// Starts as soon as the screen opens, so resending is blocked for the first minute.
		timer.start();
		regetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				executeSMS();		
				// Restarting sets the countdown back to a full 60 seconds.
				timer.start();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				secretSubmit();
			}
		});
		// Runs in the background; ipAddress stays "" if it fails or hasn't replied before submit.
		GetIPAddress();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 统计时长
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so it no longer updates the button of a destroyed screen.
		timer.cancel();
		if (instance == this) instance = null;
		super.onDestroy();
	}
	private void secretSubmit() {
		String pwd1 = secret1.getText().toString();
		String pwd2 = secret2.getText().toString();
		// An empty code is checked before the passwords; executeRegist runs only when the code is
		// not empty and both password fields are equal.
		if (code.getText().toString().length() == 0) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();

		} else if (pwd1.equals(pwd2)) {
			executeRegist();
		} else {
			Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();

		}

	}

	private void executeSMS() {
		HashMap<String, String> map = new HashMap<String, String>();
		// para1 is the current Unix time in seconds, the same as in executeRegist.
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("phone_no", buyerCommonHelp.LoginPhone);
		map.put("smsType", "voice");

		CommonHttp http = new CommonHttp(this,
				buyerCommonHelp.GetRegistSMS, new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(
							MyJsonResponse mRetObj) {

						// The loading view is hidden whatever the result; a success shows nothing
						// more.
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (mRetObj.result == 1) {
						} else {
							Toast.makeText(SecretActivity.this,
									mRetObj.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(SecretActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The loading view is shown before the call and hidden in both callbacks.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	private void GetIPAddress() {
		IPHelper helper = new IPHelper(this);
		helper.GetIPApi(new IPHelper.IPHelperListener() {

			@Override
			public void HttpSuccess(String result) {
				ipAddress = result;
			}

			@Override
			public void HttpFailure(String errorMsg) {
			}
		});
	}

	private void executeRegist() {

		// May be null when there is no location fix; lon and lat are then left out.
		BDLocation location = LocationManager.getInstance().getBDLocation();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("ver_code", code.getText().toString());
		// Only the first field is encrypted; secretSubmit has already checked it equals the
		// second.
		String pa = PwdCrypto.Encrypto(secret1.getText().toString());

		map.put("password", pa);
		map.put("regist_type", "A");
		map.put("email_add", "placeholder@mail.example");
		TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String szImei = TelephonyMgr.getDeviceId();
		map.put("imei", szImei);
		map.put("phone_no", buyerCommonHelp.LoginPhone);
		map.put("phone_brand", android.os.Build.BRAND);
		map.put("phone_model", android.os.Build.MODEL);
		map.put("sys_type", "android");
		map.put("sys_version", android.os.Build.VERSION.RELEASE);
		map.put("app_type", "B");
		map.put("app_version", CommonClass.getAppVersionName(this));
		map.put("net_type", Network.getConnectedType(this).name());
		map.put("mac", AndroidUtil.getMacAddress(this));
		map.put("ip", ipAddress);

		if (location != null) {

			map.put("lon", location.getLongitude() + "");
			map.put("lat", location.getLatitude() + "");
		}

		CommonHttp http = new CommonHttp(this, buyerCommonHelp.Regist_r,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(
							MyJsonResponse mRetObj) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						// Only result 1 counts as success; any other code shows the server message
						// and keeps the user here.
						if (mRetObj.result == 1) {
							Toast.makeText(SecretActivity.this, "注册成功",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(SecretActivity.this,
									LoginActivity.class);
							startActivity(intent);
							// On success both this screen and the Register screen are finished, so
							// going back does not return into the sign-up flow. Either may already be
							// gone (null).
							if (instance != null) instance.finish();
							if (Register.instance != null) Register.instance.finish();
						} else {
							Toast.makeText(SecretActivity.this,
									mRetObj.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(SecretActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {

	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		// The title's left icon closes this screen.
		finish();
	}

}
