/*
 * First step of sign-up. The user enters a phone number, the server is asked to send an SMS code
 * for it, and on success SecretActivity opens on top of this screen. The number is also put into
 * the shared static buyerCommonHelp.LoginPhone before the request. The static instance field lets
 * other code reach the live Register screen. A separate button fetches the user agreement and
 * shows it in a scrolling dialog. Each request starts the title fragment's loading indicator and
 * stops it in both callbacks.
 */
package com.solnono.emarketbuyer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class Register extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {
	private buyerTitleFragment mFragment1;
	private TextView title;
	private ImageView iv;
	private EditText phone;
	private Button btn;
	public static Register instance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		FragmentManager fm = getSupportFragmentManager();
		// The static field points to the most recently created instance until it is destroyed.
		instance = this;
		

		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.register_activity_fragment_title);

		// A restored fragment is reused after recreation; a new one is added only when none
		// exists.
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.register_activity_fragment_title, mFragment1)
					.commit();
		}
		// Assigned on both paths, so title clicks reach this activity even when the fragment was
		// restored.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("请输入手机号");

		iv = (ImageView) findViewById(R.id.fragment_title_iv02);

		// INVISIBLE keeps the icon's space in the title bar, which GONE would give up.
		iv.setVisibility(View.INVISIBLE);

		phone = (EditText) findViewById(R.id.register_phone_input);
		
		btn=(Button) findViewById(R.id.user_agreement);

		btn.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {
				 showServiceDialog();
			 }
		  });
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
	protected void onDestroy() {
		// Cleared only while it still refers to this object, so a newer Register created before
		// this one is destroyed keeps its reference.
		if (instance == this) instance = null;
		super.onDestroy();
	}
	public void nextStep(View v) {
		// Only an empty number is blocked here; any other text is sent as typed.
		if (phone.getText().toString().length() == 0) {
			Toast.makeText(this, "请输入电话号码", Toast.LENGTH_SHORT).show();
		} else {
			executeSMS();
		}
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {

		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {

	}

	// 获取验证码
	private void executeSMS() {
		String phone_no = phone.getText().toString();
		// Stored before the request, so the shared value changes even if the SMS request fails.
		buyerCommonHelp.LoginPhone = phone_no;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("phone_no", phone_no);
		map.put("smsType", "sms");

		CommonHttp http = new CommonHttp(Register.this,
				buyerCommonHelp.GetRegistSMS, new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						// Any result other than 1 shows the server's message and stays here. On 1,
						// SecretActivity opens and this screen stays beneath it.
						if (response.result != 1) {

							Toast.makeText(Register.this, response.message,
									Toast.LENGTH_SHORT).show();

						} else {

							Intent intent = new Intent();
							intent.setClass(Register.this, SecretActivity.class);
							startActivity(intent);
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(Register.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});

		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);

	}

	/**
	 * Asks for the agreement text, sending app_type "b" and the installed version name. A result
	 * other than 1 toasts the server message.
	 */
	private void showServiceDialog() {
		String method = "Regist_getAgreement.action";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("para1", (System.currentTimeMillis() / 1000) + "");
			map.put("app_type", "b");
			map.put("app_version", CommonClass.getAppVersionName(this));

		CommonHttp http = new CommonHttp(Register.this,method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (response.result != 1) {

							Toast.makeText(Register.this, response.message,
									Toast.LENGTH_SHORT).show();

						} else {

							// The text is wrapped in a ScrollView so that a long agreement can
							// scroll inside the dialog.
							ScrollView sc = new ScrollView(Register.this);
							sc.setBackgroundColor(Register.this.getResources()
									.getColor(R.color.white));

							TextView tv = new TextView(Register.this);
							tv.setTextSize(20);
							tv.setText(response.agreement_content);
							sc.addView(tv);
							 new AlertDialog.Builder(Register.this)
							.setTitle(R.string.user_agreement_title)
							.setView(sc)
							.create()
							.show();						
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {

						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(Register.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});

		// Started just before sending; both callbacks stop and hide it.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);

	}

}
