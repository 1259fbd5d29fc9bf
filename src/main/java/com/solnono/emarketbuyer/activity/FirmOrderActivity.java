/*
 * Shows an order-confirmation screen. On creation it sends the cart ids from the launching intent
 * to the server to create an order, then fills in the receiver's name, phone and address, the
 * total sum, and an expandable list with one shop group and its items. The parent list and the
 * child map, keyed by shop name, feed MyAdapter, while order_id and addr_id taken from that
 * response are later sent by executeSubmitOrder. The title fragment's right icon reloads the
 * default delivery address, which overwrites addr_id and the address views. Each request shows the
 * title fragment's loading view before the call and hides it in both callbacks; a result of -2
 * opens the login screen and any other result except 1 shows the server's message.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.AddressEntity;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 确认订单界面
 */
public class FirmOrderActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener {
	/**
	 * Title-bar fragment whose loading view is shown while a request runs; its click callbacks
	 * come back to this activity.
	 */
	private buyerTitleFragment mFragment1;
	private ExpandableListView mExpandableListView;
	private MyAdapter mAdapter;
	/**
	 * Groups of the expandable list, one per shop. Each group's name is the key into child, and
	 * each successful load appends one group.
	 */
	private LinkedList<OrderParentHolder> parent = new LinkedList<OrderParentHolder>();
	/**
	 * Item rows per group, keyed by shop name. Two groups with the same name would both show the
	 * list that was put last, because put replaces the earlier entry.
	 */
	private HashMap<String, List<OrderHolder>> child = new HashMap<String, List<OrderHolder>>();
	/**
	 * Order id from the create-order response, later sent by executeGetOrder and
	 * executeSubmitOrder; it stays null until a create succeeds.
	 */
	private String order_id;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	/**
	 * Delivery address id. An empty value blocks submission; it is set by the create-order
	 * response or by the default-delivery response.
	 */
	private String addr_id = "";
	private TextView title;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvSum;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firm_order);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is looked up in its container first, so an existing instance is reused
		// instead of adding a second one.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.firm_order_activity_fragment_title);

		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.firm_order_activity_fragment_title, mFragment1)
					.commit();
		}

		// The listener is set on the reused or newly added fragment so its title icons call back
		// into this activity.
		mFragment1.listener = this;
		// The title text view is found by id through the activity's view tree and given the screen
		// title.
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("确认订单");
		tvName = (TextView) findViewById(R.id.firm_order_name);
		tvPhone = (TextView) findViewById(R.id.firm_order_phone);
		tvAddress = (TextView) findViewById(R.id.firm_order_detail);
		tvSum = (TextView) findViewById(R.id.order_sum_all_tv);
		message = (EditText) findViewById(R.id.message_edit);
		mAdapter = new MyAdapter();
		mExpandableListView = (ExpandableListView) findViewById(R.id.order_detail_elist);
		mExpandableListView.setAdapter(mAdapter);
		// Passing null removes the default expand arrow; the single group is expanded in code once
		// data arrives.
		mExpandableListView.setGroupIndicator(null);
		// The activity must be started with extras holding an "order" string; it is passed
		// unchanged as the cart ids of the create request.
		Bundle b = getIntent().getExtras();
		String cart_ids = b.getString("order");
		executeAddOrder(cart_ids);

	};

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Opens the address screen. Nothing here reloads the address on resume; the title's right icon
	 * calls executeGetDefaultDelivery for that.
	 */
	public void address(View v) {
		Intent intent = new Intent();
		intent.setClass(FirmOrderActivity.this, AddressActivity.class);
		startActivity(intent);
	}

	public void confirm(View v) {
		executeSubmitOrder();
	}

	/**
	 * Creates an order on the server from the given cart ids. para1 is the current time in whole
	 * seconds, for example 12345678 ms gives "12345". token and phone_no come from the "config"
	 * DataKeeper, with "" when they are absent.
	 */
	public void executeAddOrder(String cart_id) {
		String method = "Order_addOrder.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(this, "config");
		map.put("para1", System.currentTimeMillis() / 1000 + "");
		map.put("token", keeper.get("token", ""));
		map.put("phone_no", keeper.get("phone_no", ""));
		map.put("cart_ids", cart_id);
		CommonHttp http = new CommonHttp(FirmOrderActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						// A result of -2 opens the login screen but leaves this screen open; any
						// other result except 1 shows the message and closes the screen.
						if (response.result == -2) {
							Toast.makeText(FirmOrderActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(FirmOrderActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (response.result != 1) {
							Toast.makeText(FirmOrderActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
							finish();
						} else {
							Gson gson = new Gson();
							OrderEntity entity = null;
							// response.data is parsed as one OrderEntity; a null result closes the
							// screen in the else branch below.
							entity = gson.fromJson(response.data,
									new TypeToken<OrderEntity>() {
									}.getType());
							if (entity != null) {
								tvName.setText(entity.deliveryBean.receiver);
								tvPhone.setText(entity.deliveryBean.receiver_phone);
								// order_id and addr_id are kept for executeSubmitOrder, so the
								// response's delivery address becomes the one submitted unless it
								// is replaced later.
								order_id = entity.order_id;
								addr_id = entity.deliveryBean.addr_id;
								StringBuilder sb = new StringBuilder();
								// The address parts are joined with no separators, in the order
								// province, region, county, street, address.
								sb.append(entity.deliveryBean.province)
										.append(entity.deliveryBean.region)
										.append(entity.deliveryBean.county)
										.append(entity.deliveryBean.street)
										.append(entity.deliveryBean.address);
								tvAddress.setText(sb);
								// The group's total price here comes from last_total_price, which
								// also fills the screen-wide sum just below.
								parent.add(new OrderParentHolder(
										entity.shop_name,
										entity.last_total_price, entity.total,
										entity.order_id,
										entity.deliveryBean.addr_id,
										entity.delivery));
								LinkedList<OrderHolder> tmp = new LinkedList<OrderHolder>();
								tvSum.setText("￥" + entity.last_total_price);
								// Each cart line becomes one child row. A price of 12.5 and a
								// quantity of 3 give "￥12.5" and "X3". Only the first image URL is
								// used, so each img_url list must hold at least one entry.
								for (CartBeans cart : entity.cartBeans) {
									tmp.add(new OrderHolder(cart.comments,
											"￥" + cart.price, "X"
													+ cart.quantity,
											cart.img_url.get(0).img_url));
								}
								// The list is stored before notifying, so getChildrenCount finds
								// the key when the view redraws.
								child.put(entity.shop_name, tmp);
								mAdapter.notifyDataSetChanged();
								// Index 0 is the first group, which after a single load is this
								// shop.
								mExpandableListView.expandGroup(0);
							} else {
								finish();
							}
						}

					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						// A network failure closes the screen because there is no order to
						// confirm.
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						Toast.makeText(FirmOrderActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
		// The loading view is started before the call; each callback above stops it.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(android.view.View.VISIBLE);
		http.executeCall(map);
	}

	/**
	 * Reloads the existing order by order_id and appends another group, instead of replacing the
	 * current one. The sum here comes from total_price, and the group price from price.
	 */
	public void executeGetOrder() {
		String method = "Order_getOrder.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(this, "config");
		map.put("para1", System.currentTimeMillis() / 1000 + "");
		map.put("token", keeper.get("token", ""));
		map.put("phone_no", keeper.get("phone_no", ""));
		map.put("order_id", order_id);
		CommonHttp http = new CommonHttp(FirmOrderActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						if (response.result == -2) {
							Toast.makeText(FirmOrderActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(FirmOrderActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (response.result != 1) {
							Toast.makeText(FirmOrderActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
							finish();
						} else {
							Gson gson = new Gson();
							OrderEntity entity = null;
							entity = gson.fromJson(response.data,
									new TypeToken<OrderEntity>() {
									}.getType());
							if (entity != null) {
								// Unlike the create path, this leaves the receiver views and
								// addr_id unchanged.
								parent.add(new OrderParentHolder(
										entity.shop_name, entity.price,
										entity.total, entity.order_id,
										entity.deliveryBean.addr_id,
										entity.delivery));
								LinkedList<OrderHolder> tmp = new LinkedList<OrderHolder>();
								tvSum.setText("￥" + entity.total_price);
								for (CartBeans cart : entity.cartBeans) {
									tmp.add(new OrderHolder(cart.comments,
											"￥" + cart.price, "X"
													+ cart.quantity,
											cart.img_url.get(0).img_url));
								}
								child.put(entity.shop_name, tmp);
								mAdapter.notifyDataSetChanged();
								// This expands only group 0, which is the earliest group added.
								mExpandableListView.expandGroup(0);
							} else {
								finish();
							}
						}

					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						Toast.makeText(FirmOrderActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(android.view.View.VISIBLE);
		http.executeCall(map);
	}

	/**
	 * Submits the order with the current addr_id, a pay_type of "0" and the text of the message
	 * box. If no address is set, only a toast is shown and no request is sent.
	 */
	public void executeSubmitOrder() {
		String method = "Order_submitOrder.action";
		// The order id is copied into a final local so the success callback can pass it on.
		final String id = order_id;
		if (addr_id.length() == 0) {
			Toast.makeText(FirmOrderActivity.this, "请先设置默认地址",
					Toast.LENGTH_SHORT).show();
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			DataKeeper keeper = new DataKeeper(this, "config");
			map.put("para1", System.currentTimeMillis() / 1000 + "");
			map.put("token", keeper.get("token", ""));
			map.put("phone_no", keeper.get("phone_no", ""));
			map.put("order_id", order_id);
			map.put("addr_id", addr_id);
			map.put("pay_type", "0");
			map.put("message", message.getText().toString());
			CommonHttp http = new CommonHttp(FirmOrderActivity.this, method,
					new CommonHttp.CommonHttpListener() {

						@Override
						public void commonHttpSuccess(MyJsonResponse response) {
							mFragment1.loading.setPaused(true);
							mFragment1.loading
									.setVisibility(android.view.View.GONE);
							if (response.result == -2) {
								Toast.makeText(FirmOrderActivity.this, "请先登录",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setClass(FirmOrderActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else if (response.result != 1) {
								Toast.makeText(FirmOrderActivity.this,
										response.message, Toast.LENGTH_SHORT)
										.show();
							} else {
								// On success the order id goes to WaitFirmActivity as the
								// "WaitOrder" extra, and this screen closes.
								Intent intent = new Intent();
								intent.setClass(FirmOrderActivity.this,
										WaitFirmActivity.class);
								intent.putExtra("WaitOrder", id);
								startActivity(intent);
								finish();
							}

						}

						@Override
						public void commonHttpFailure(String errorMsg) {
							mFragment1.loading.setPaused(true);
							mFragment1.loading
									.setVisibility(android.view.View.GONE);
							Toast.makeText(FirmOrderActivity.this, errorMsg,
									Toast.LENGTH_SHORT).show();
						}
					});
			mFragment1.loading.setPaused(false);
			mFragment1.loading.setVisibility(android.view.View.VISIBLE);
			http.executeCall(map);
		}
	}

	/**
	 * Fetches the user's addresses and shows the first one, overwriting addr_id and the receiver
	 * views. An empty list returns early, keeping the previous address.
	 */
	private void executeGetDefaultDelivery() {
		String method = "User_getDefaultDelivery.action";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", System.currentTimeMillis() / 1000 + "");
		map.put("token", getKeeperVal("token"));
		map.put("phone_no", getKeeperVal("phone_no"));
		CommonHttp http = new CommonHttp(FirmOrderActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						if (response.result == -2) {
							Toast.makeText(FirmOrderActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(FirmOrderActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (response.result != 1) {
							Toast.makeText(FirmOrderActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
						} else {
							Gson gson = new Gson();
							ArrayList<AddressEntity> entityList = null;
							entityList = gson.fromJson(response.data,
									new TypeToken<ArrayList<AddressEntity>>() {
									}.getType());
							if (entityList.size() == 0) {
								return;
							}
							AddressEntity entity = entityList.get(0);
							tvName.setText(entity.receiver);
							tvPhone.setText(entity.receiver_phone);
							addr_id = entity.addr_id;
							StringBuilder sb = new StringBuilder();
							sb.append(entity.province).append(entity.region)
									.append(entity.county)
									.append(entity.street)
									.append(entity.address);
							tvAddress.setText(sb);
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(android.view.View.GONE);
						Toast.makeText(FirmOrderActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(android.view.View.VISIBLE);
		http.executeCall(map);
	}

	/**
	 * Adapter over parent and child: each group is a shop, and its children come from child under
	 * the group's name. Ids are just positions.
	 */
	private class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return parent.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group must have a matching entry in child, or the lookup returns null and
			// size() fails.
			String key = parent.get(groupPosition).name;
			return child.get(key).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return parent.get(groupPosition);

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String key = parent.get(groupPosition).name;
			return child.get(key).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A recycled group view is reused; only the shop name and the hidden state label are
			// set.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) FirmOrderActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_order, null);
			}
			OrderParentHolder tmp = FirmOrderActivity.this.parent
					.get(groupPosition);
			TextView tv01 = (TextView) convertView
					.findViewById(R.id.order_shop_name);
			TextView tv02 = (TextView) convertView
					.findViewById(R.id.order_state);
			tv01.setText(tmp.name);
			// The state label is hidden on this screen but still takes its
			// space in the layout.
			tv02.setVisibility(View.INVISIBLE);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Child views are inflated fresh each time, ignoring convertView, because the last row
			// of a group uses a different layout than the others.
			OrderParentHolder group = FirmOrderActivity.this.parent
					.get(groupPosition);
			List<OrderHolder> list = child.get(group.name);
			OrderHolder holder = list.get(childPosition);
			LayoutInflater inflater = (LayoutInflater) FirmOrderActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// the last item of a group also shows the group's totals
			if (list.size() != childPosition + 1) {
				convertView = inflater.inflate(R.layout.item_order_child, null);
			} else {
				convertView = inflater.inflate(R.layout.item_order_child01,
						null);
				TextView tvNum = (TextView) convertView
						.findViewById(R.id.order_item_total_num);
				// A total of "3" and a delivery of "10" give "共3件商品,运费10元".
				tvNum.setText("共" + group.total + "件商品,运费" + group.delivery
						+ "元");
				// This local tvSum is the row's own view, not the activity's screen-wide sum
				// field.
				TextView tvSum = (TextView) convertView
						.findViewById(R.id.order_item_sum);
				tvSum.setText("￥" + group.totalPrice);
			}
			ImageView image = (ImageView) convertView
					.findViewById(R.id.order_item_image);
			imageLoaderUtil.displayImage(holder.url, image);
			TextView tvInfo = (TextView) convertView
					.findViewById(R.id.order_item_info);
			tvInfo.setText(holder.info);
			TextView tvPrice = (TextView) convertView
					.findViewById(R.id.order_item_price);
			tvPrice.setText(holder.price);
			TextView tv01 = (TextView) convertView
					.findViewById(R.id.order_item_num);
			tv01.setText(holder.sum);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Display strings for one item row, already formatted with the currency sign and the "X"
	 * prefix.
	 */
	class OrderHolder {
		public String info;
		public String price;
		public String sum;
		public String url;

		public OrderHolder(String info, String price, String sum, String url) {
			this.info = info;
			this.price = price;
			this.sum = sum;
			this.url = url;
		}

	}

	/**
	 * One shop group. name is the key into child, and totalPrice, total and delivery appear on the
	 * group's last row; the adapter does not read order_id or addr_id.
	 */
	class OrderParentHolder {
		public String name;
		public String totalPrice;
		public String total;
		public String order_id;
		public String addr_id;
		public String delivery;

		public OrderParentHolder(String name, String totalPrice, String total,
				String order_id, String addr_id, String delivery) {
			this.name = name;
			this.totalPrice = totalPrice;
			this.total = total;
			this.order_id = order_id;
			this.addr_id = addr_id;
			this.delivery = delivery;
		}

	}

	class OrderSummary {
		public String shopName;
		public String id;
		LinkedList<OrderHolder> list;
		public String state;
	}

	/**
	 * The left title icon closes the screen.
	 */
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	/**
	 * The right title icon reloads the default delivery address into the views and addr_id.
	 */
	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		executeGetDefaultDelivery();
	}
}
