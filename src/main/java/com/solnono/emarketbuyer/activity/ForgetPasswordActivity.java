/*
 * Runs a password-reset screen driven by a phone number and a verification code. Tapping the
 * get-code button starts a 60-second countdown on that button and asks the GetNormalSMS service
 * for a code, sending the phone number with smsType "voice". Submitting checks the form and then
 * sends the phone number, the code and the encrypted new password to the UpdataPass service. The
 * screen closes only when that reply has result 1. Both requests show the title fragment's loading
 * indicator before the call, and both the success and failure callbacks hide it again.
 */
package com.solnono.emarketbuyer.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.PwdCrypto;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ForgetPasswordActivity extends BaseFragmentActivity implements
        buyerTitleFragment.buyerTitleFragmentListener {
	private Button getCode;
	private CountDownTimer timer;
	private buyerTitleFragment mFragment1;
	private EditText phone;
	private EditText secret1;
	private EditText secret2;
	private Button submit;
	private EditText code;
	private TextView title;
	private ImageView iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		// Reuses a title fragment that the manager already holds, such as one restored after
		// recreation, so a second copy is not added on top of it.
		final FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.resetpassword_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.resetpassword_activity_fragment_title, mFragment1)
					.commit();
		}
		// Registering this activity as listener makes the title's left icon close the screen
		// through buyerTitleFragmentLeftIconCallBack.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("重设密码");
		iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		// INVISIBLE hides the right-hand title icon but keeps its space, so the centred title does
		// not shift.
		iv.setVisibility(View.INVISIBLE);
		getCode = (Button) findViewById(R.id.verification_code_get_btn);
		submit = (Button) findViewById(R.id.password_submit_btn);
		phone = (EditText) findViewById(R.id.user_phone_edit);
		secret1 = (EditText) findViewById(R.id.secret_input_1);
		secret2 = (EditText) findViewById(R.id.secret_confirm_input_1);
		code = (EditText) findViewById(R.id.verification_code_input_1);
		/***************
		 * 获取验证码按钮定时器
		 */
		timer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				getCode.setClickable(false);
				getCode.setText(millisUntilFinished / 1000 + "秒后可重发");
			}

			public void onFinish() {
				getCode.setClickable(true);
				getCode.setEnabled(true);
				getCode.setText("获取验证码");
			}
		};
		getCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The countdown starts before the request is sent, so it runs even when the phone
				// field is empty or the request fails.
				timer.start();
				executeSMS();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pwd1 = secret1.getText().toString();
				String pwd2 = secret2.getText().toString();
				if (code.getText().toString().length() == 0) {
					Toast.makeText(ForgetPasswordActivity.this, "请输入验证码",
							Toast.LENGTH_SHORT).show();
				} else if (pwd1.length() == 0) {
					Toast.makeText(ForgetPasswordActivity.this, "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (pwd1.equals(pwd2)) {
					executeUpdataPass();
				} else {
					Toast.makeText(ForgetPasswordActivity.this, "密码不一致",
							Toast.LENGTH_SHORT).show();
				}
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
		// Cancelling the countdown stops onTick and onFinish from writing to the button after the
		// activity is destroyed.
		timer.cancel();
		super.onDestroy();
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

	/********************
	 * 语音啊验证码
	 */
	private void executeSMS() {
		String phone_no = phone.getText().toString();
		HashMap<String, String> map = new HashMap<String, String>();
		// para1 is the current Unix time in whole seconds, sent as a decimal string.
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("phone_no", phone_no);
		map.put("smsType", "voice");
		CommonHttp http = new CommonHttp(this, buyerCommonHelp.GetNormalSMS,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						// Any result other than 1 shows the server's message. Result 1 gives no
						// feedback here, because the user is waiting for the code to arrive.
						if (response.result != 1) {
							Toast.makeText(ForgetPasswordActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(ForgetPasswordActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		// The spinner is shown before executeCall, and only the callbacks pause and hide it again.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	/***************************
	 * 更新密码
	 */
	private void executeUpdataPass() {
		String phone_no = phone.getText().toString();
		String ver_code = code.getText().toString();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("phone_no", phone_no);
		map.put("ver_code", ver_code);
		// The confirmation field is the one encrypted, which is safe because the submit handler
		// has already checked that it equals the first field.
		String pa = PwdCrypto.Encrypto(secret2.getText().toString());
		map.put("password", pa);
		CommonHttp http = new CommonHttp(this, buyerCommonHelp.UpdataPass,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (response.result != 1) {
							Toast.makeText(ForgetPasswordActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
						} else {
							// Closing the screen on success returns the user to the screen that
							// opened it.
							finish();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(ForgetPasswordActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}
}
