/*
 * Fills the form from AddressActivity.AddressData when AddressActivity.edit_address names a valid
 * row, then on save checks three fields and posts either User_addDelivery.action or
 * User_modDelivery.action with the token and phone_no from the "config" store. The title fragment
 * supplies the loading view and the save text, and save ignores taps while a request runs. A
 * result of 1 returns to the address list, -2 opens login, and anything else shows the server
 * message. Both the back key and the title arrow go through backToList.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.AddressEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Adds a delivery address, or edits row AddressActivity.edit_address of AddressActivity.AddressData.
 * AddressActivity finishes when it opens this screen, so this one reopens it when done.
 */
public class NewAddress extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {

	private buyerTitleFragment mFragment1;
	private EditText receiver, phone, province, region, county, street, address;
	private TextView save;
	/**
	 * The row being edited, or null when adding.
	 */
	private AddressEntity editEntity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newaddress);

		FragmentManager fm = getSupportFragmentManager();
		// Reuses a title fragment the fragment manager already holds and adds one only when none
		// is found.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.newaddress_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.newaddress_activity_fragment_title, mFragment1)
					.commit();
		}
		// Set on each create, so the title callbacks, including save, reach this instance.
		mFragment1.listener = this;

		receiver = (EditText) findViewById(R.id.address_user_edit);
		phone = (EditText) findViewById(R.id.address_phone_edit);
		province = (EditText) findViewById(R.id.id_province);
		region = (EditText) findViewById(R.id.id_city);
		county = (EditText) findViewById(R.id.id_district);
		street = (EditText) findViewById(R.id.address_sub_district_edit);
		address = (EditText) findViewById(R.id.address_detail_address_edit);

		// edit_address is read once and reset, so the next visit adds unless a row is chosen again.
		int index = AddressActivity.edit_address;
		AddressActivity.edit_address = -1;
		// Out-of-range indexes fall back to adding: with two rows loaded, an index of 2 or -1
		// leaves editEntity null.
		if (index >= 0 && index < AddressActivity.AddressData.size()) {
			editEntity = AddressActivity.AddressData.get(index);
			receiver.setText(editEntity.receiver);
			phone.setText(editEntity.receiver_phone);
			province.setText(editEntity.province);
			region.setText(editEntity.region);
			county.setText(editEntity.county);
			street.setText(editEntity.street);
			address.setText(editEntity.address);
		}

		TextView title = (TextView) findViewById(R.id.fragment_title_tv02);
		// editEntity picks the title here, and later the action and whether addr_id is sent.
		title.setText(editEntity == null ? "新增收货地址" : "编辑收货地址");
		save = (TextView) findViewById(R.id.fragment_title_tv03);
		save.setText("保存");
		save.setVisibility(View.VISIBLE);
		ImageView iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.INVISIBLE);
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
		// Consumed here so the default back handling does not just finish; backToList starts the
		// list screen before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void backToList() {
		Intent intent = new Intent();
		intent.setClass(this, AddressActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		backToList();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		executeSaveDelivery();
	}

	private void executeSaveDelivery() {
		String receiverStr = receiver.getText().toString().trim();
		String phoneStr = phone.getText().toString().trim();
		String addressStr = address.getText().toString().trim();
		// Only receiver, phone and detail address are required; province, region, county and
		// street are sent even when empty.
		if (receiverStr.length() == 0 || phoneStr.length() == 0
				|| addressStr.length() == 0) {
			Toast.makeText(this, "请填写收货人、手机号码和详细地址", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String method;
		HashMap<String, String> kv = new HashMap<String, String>();
		// para1 is the current time in whole seconds.
		kv.put("para1", System.currentTimeMillis() / 1000 + "");
		kv.put("token", getKeeperVal("token"));
		kv.put("phone_no", getKeeperVal("phone_no"));
		// Only a modify carries addr_id, taken from the row being edited.
		if (editEntity == null) {
			method = "User_addDelivery.action";
		} else {
			method = "User_modDelivery.action";
			kv.put("addr_id", editEntity.addr_id);
		}
		kv.put("receiver", receiverStr);
		kv.put("receiver_phone", phoneStr);
		kv.put("province", province.getText().toString().trim());
		kv.put("region", region.getText().toString().trim());
		kv.put("county", county.getText().toString().trim());
		kv.put("street", street.getText().toString().trim());
		kv.put("address", addressStr);

		CommonHttp commonHttp = new CommonHttp(this, method, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse jr) {
				// Both callbacks hide the loading view and restore save before acting on the
				// outcome.
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				save.setClickable(true);
				// On -2 this form stays open under the login screen, so the typed input is kept
				// for another try.
				if (jr.result == -2) {
					Toast.makeText(NewAddress.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(NewAddress.this, LoginActivity.class);
					startActivity(intent);
				} else if (jr.result == 1) {
					Toast.makeText(NewAddress.this, "保存成功", Toast.LENGTH_SHORT).show();
					backToList();
				} else {
					Toast.makeText(NewAddress.this, jr.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String err) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				save.setClickable(true);
				Toast.makeText(NewAddress.this, err, Toast.LENGTH_SHORT).show();
			}
		});
		// Save ignores taps until one of the callbacks restores it, so one tap sends one request.
		save.setClickable(false);
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		commonHttp.executeCall(kv);
	}
}
