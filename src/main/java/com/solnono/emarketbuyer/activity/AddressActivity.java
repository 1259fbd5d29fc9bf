/*
 * Shows the signed-in user's delivery addresses and lets them choose the default, delete one, edit
 * one or add a new one. onCreate wires up the title bar fragment and the adapter, then
 * executeGetAddressList fills the static AddressData from the server reply; the adapter reads that
 * list directly. Row buttons call executeSetDefaultDelivery or executeDelDelivery. Each posts the
 * row's addr_id with a timestamp, token and phone number, and on a result of 1 changes AddressData
 * in place before notifying the adapter. In every request a result of -2 opens LoginActivity, and
 * any other non-1 result shows the server message. Leaving by back or the left icon empties
 * AddressData, while the edit and add paths open NewAddress and finish.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.AddressEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class AddressActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {

	/**
	 * Static, so every instance shares it and it outlives finish(). Back and the left icon clear
	 * it before finishing, but the edit and add paths finish without clearing it.
	 */
	public static ArrayList<AddressEntity> AddressData = new ArrayList<AddressEntity>();

	private ListView addressList;

	private MyAdapter adapter = null;

	private TextView newAddress;
	private TextView title;
	private ImageView iv;
	private buyerTitleFragment mFragment1;

	/**
	 * Index of the row last found or set as default, or -1 for none. getView sets it while
	 * binding, a successful set-default sets it, and deleting the checked row resets it to -1.
	 */
	public static int default_address = -1;
	/**
	 * Index of the row whose edit button was tapped last, set just before NewAddress is opened; it
	 * stays -1 until the first edit tap.
	 */
	public static int edit_address = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		// The title fragment may already exist when the activity is recreated, so it is looked up
		// before a new one is added. The listener is assigned in both cases so that title taps
		// reach this activity.
		FragmentManager fm = this.getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.address_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction().add(R.id.address_activity_fragment_title,
					mFragment1).commit();
		}
		mFragment1.listener = this;

		findViewById(R.id.fragment_title_tv01).setVisibility(View.INVISIBLE);

		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("收货地址");
		newAddress = (TextView) findViewById(R.id.fragment_title_tv03);
		newAddress.setText("新增");
		newAddress.setVisibility(View.VISIBLE);
		iv = (ImageView) findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.INVISIBLE);

		addressList = (ListView) findViewById(R.id.item_address_lv);
		adapter = new MyAdapter(this);
		addressList.setAdapter(adapter);

		// The list starts with whatever AddressData still holds, which is empty unless an earlier
		// instance left by edit or add, and the reply then replaces its contents.
		executeGetAddressList();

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
		boolean b = true;
		// Back is handled here so the shared list is cleared before finishing and no stale rows
		// stay in AddressData.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			b = false;
			AddressData.clear();
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		AddressData.clear();
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		// 新增收货地址
		Intent intent = new Intent();
		intent.setClass(AddressActivity.this, NewAddress.class);
		startActivity(intent);
		// This screen finishes instead of staying underneath NewAddress, so coming back means a
		// new AddressActivity, which reloads the list in onCreate.
		finish();
	}

	/**
	 * Binds rows straight from the static AddressData, so any change to that list must be followed
	 * by notifyDataSetChanged for the rows to redraw.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public MyAdapter(Context context) {
			// 根据context上下文加载布局
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// How many items are in the data set represented by this Adapter.
			// 在此适配器中所代表的数据集中的条目数
			return AddressData.size();
		}

		@Override
		public Object getItem(int position) {
			// Get the data item associated with the specified position in the
			// data set.
			// 获取数据集中与指定索引对应的数据项
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Get the row id associated with the specified position in the
			// list.
			// 取在列表中与指定索引对应的行id
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Get a View that displays the data at the specified position in
			// the data set.
			// 获取一个在数据集中指定索引的视图来显示数据

			ViewHolder holder = null;

			// Rows are recycled: a view is inflated, and its children cached in a ViewHolder tag,
			// only when no convertView is passed in.
			if (convertView == null) {
				holder = new ViewHolder();
				// 如果View为空，则用View的inflater()方法将xml定义的view实例化
				convertView = mInflater.inflate(R.layout.item_address, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_address_name);
				holder.phone = (TextView) convertView
						.findViewById(R.id.item_address_phone);
				holder.default_address = (TextView) convertView
						.findViewById(R.id.item_address_default);
				holder.detail_address = (TextView) convertView
						.findViewById(R.id.item_address_detail);
				holder.select = (Button) convertView
						.findViewById(R.id.item_address_select);
				holder.edit = (Button) convertView
						.findViewById(R.id.item_address_edit);
				holder.delete = (Button) convertView
						.findViewById(R.id.item_address_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// position indexes AddressData directly, so the list must stay unchanged between
			// notifyDataSetChanged and binding.
			final AddressEntity child = AddressData.get(position);
			holder.name.setText(child.receiver);
			holder.phone.setText(child.receiver_phone);
			// The displayed address is province, region, county, street and address joined with no
			// separator.
			StringBuilder sb = new StringBuilder();
			sb.append(child.province).append(child.region).append(child.county)
					.append(child.street).append(child.address);
			holder.detail_address.setText(sb.toString());

			// A row whose isdefault is "1" is marked checked and recorded as the default each time
			// it is bound, so default_address follows the last such row drawn. isdefault must be
			// non-null here.
			if (child.isdefault.equals("1")) {
				child.isChecked = true;
				default_address = position;
			}
			// isChecked alone decides between the filled select image with the visible "default"
			// label and the empty image with the label hidden.
			if (child.isChecked) {
				holder.select.setBackgroundResource(R.drawable.btn_choose_pre);
				holder.default_address.setVisibility(View.VISIBLE);
			} else {
				holder.select
						.setBackgroundResource(R.drawable.btn_choose_before);
				holder.default_address.setVisibility(View.INVISIBLE);
			}

			final int pos = position;

			holder.select.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping an already checked row does nothing. Otherwise the request is sent,
					// and the image is switched here only if default_address already equals this
					// row, because the reply arrives later and redraws every row.
					if (!child.isChecked) {
						executeSetDefaultDelivery(child, pos);
						if (default_address == pos)
							((Button) v)
									.setBackgroundResource(R.drawable.btn_choose_pre);
					}
				}
			});

			holder.edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores the row position for the next screen and finishes, leaving
					// AddressData filled.
					edit_address = pos;
					Intent intent = new Intent();
					intent.setClass(AddressActivity.this, NewAddress.class);
					startActivity(intent);
					finish();
				}
			});

			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The entity is passed along with pos so that the reply removes the right row
					// even if positions have shifted since the tap.
					executeDelDelivery(child, pos);
				}
			});
			return convertView;
		}
	};

	public final class ViewHolder {
		public TextView name;
		public TextView phone;
		public TextView detail_address;
		public TextView default_address;
		public Button select;
		public Button edit;
		public Button delete;
	}

	/**
	 * Loads the whole address list. para1 is the current Unix time in whole seconds, for example
	 * 12,345 ms becomes "12".
	 */
	private void executeGetAddressList() {
		String method = "User_getDeliveryList.action";
		HashMap<String, String> kv = new HashMap<String, String>();
		long pstr = System.currentTimeMillis() / 1000;
		kv.put("para1", pstr + "");
		kv.put("token", getKeeperVal("token"));
		kv.put("phone_no", getKeeperVal("phone_no"));

		CommonHttp commonHttp = new CommonHttp(this, method, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse jr) {
				// Every reply path, success or failure, stops and hides the indicator that was
				// shown before the call.
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if (jr.result == -2) {
					// 需要重新登录
					Toast.makeText(AddressActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(AddressActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (jr.result == 1) {
					// 执行成功
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<AddressEntity>>() {
					}.getType();
					ArrayList<AddressEntity> tempList = gson.fromJson(
							jr.data, type);
					// Replaces the contents instead of appending to them, so repeated loads don't
					// duplicate rows.
					AddressData.clear();
					AddressData.addAll(tempList);

					adapter.notifyDataSetChanged();

				} else {
					// 返回错误数据
					Toast.makeText(AddressActivity.this, jr.message,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String err) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(AddressActivity.this, err, Toast.LENGTH_SHORT)
						.show();
			}

		});
		// The indicator is started after the listener is built and before executeCall, so it is
		// visible for the whole request.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		commonHttp.executeCall(kv);
	}

	/**
	 * Asks the server to make tmp the default address. The reply computes the new index itself and
	 * does not use pos.
	 */
	private void executeSetDefaultDelivery(final AddressEntity tmp, final int pos) {
		String method = "User_setDefaultDelivery.action";
		HashMap<String, String> kv = new HashMap<String, String>();
		long pstr = System.currentTimeMillis() / 1000;
		kv.put("para1", pstr + "");
		kv.put("token", getKeeperVal("token"));
		kv.put("phone_no", getKeeperVal("phone_no"));

		kv.put("addr_id", tmp.addr_id);

		CommonHttp commonHttp = new CommonHttp(this, method, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse jr) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if (jr.result == -2) {
					// 需要重新登录
					Toast.makeText(AddressActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(AddressActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (jr.result == 1) {
					// 执行成功

					// Every other row loses the default, drawn or not.
					for (AddressEntity other : AddressData) {
						other.isChecked = false;
						other.isdefault = "0";
					}
					tmp.isdefault = "1";
					tmp.isChecked = true;
					// The position is looked up again instead of using pos, because deletes may
					// have shifted rows since the tap.
					default_address = AddressData.indexOf(tmp);

					adapter.notifyDataSetChanged();

				} else {
					// 返回错误数据
					Toast.makeText(AddressActivity.this, jr.message,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String err) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(AddressActivity.this, err, Toast.LENGTH_SHORT)
						.show();
			}

		});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		commonHttp.executeCall(kv);
	}

	private void executeDelDelivery(final AddressEntity tmp, final int pos) {
		String method = "User_delDelivery.action";
		HashMap<String, String> kv = new HashMap<String, String>();
		long pstr = System.currentTimeMillis() / 1000;
		kv.put("para1", pstr + "");
		kv.put("token", getKeeperVal("token"));
		kv.put("phone_no", getKeeperVal("phone_no"));

		kv.put("addr_id", tmp.addr_id);

		CommonHttp commonHttp = new CommonHttp(this, method, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse jr) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if (jr.result == -2) {
					// 需要重新登录
					Toast.makeText(AddressActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(AddressActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (jr.result == 1) {
					// 执行成功

					if (tmp.isChecked) {
						default_address = -1;
					}
					// The row itself is removed: an earlier delete may have moved it since the tap.
					AddressData.remove(tmp);
					adapter.notifyDataSetChanged();

				} else {
					// 返回错误数据
					Toast.makeText(AddressActivity.this, jr.message,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String err) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(AddressActivity.this, err, Toast.LENGTH_SHORT)
						.show();
			}

		});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		commonHttp.executeCall(kv);
	}

}
