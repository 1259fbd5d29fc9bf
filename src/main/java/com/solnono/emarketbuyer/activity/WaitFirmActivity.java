/*
 * Shows one order that is waiting for the seller's confirmation, and lets the buyer cancel it or
 * go to the order list. onCreate sets up the title fragment and an expandable list, reads the
 * order id from the "WaitOrder" extra and calls executeGetOrder. That request's success callback
 * fills parent with one shop header and child with that shop's items, then notifies MyAdapter,
 * which reads both collections. Both requests show the title fragment's loading view, and each
 * callback hides it again. cancleOrder only works after a successful load, because it cancels the
 * first entry in parent.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WaitFirmActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener{

	/**
	 * Group rows for the adapter; entries are only appended, once per successful executeGetOrder
	 * response.
	 */
	private LinkedList<OrderParentHolder> parent = new LinkedList<OrderParentHolder>();
	/**
	 * Item rows keyed by shop name; the adapter finds a group's items through
	 * OrderParentHolder.name, so the key must equal that name exactly.
	 */
	private HashMap<String, List<OrderHolder>> child = new HashMap<String, List<OrderHolder>>();
	private ExpandableListView mExpandableListView;
	private MyAdapter mAdapter;
	private buyerTitleFragment mFragment1;
	private TextView title;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		
		FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.confirm_activity_fragment_title);
		// Reuses a title fragment already in the container, for example after recreation, so a
		// second one is not added.
		if (mFragment1 == null) 
		{
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction().add(R.id.confirm_activity_fragment_title, mFragment1).commit();
		}
		// Set on both paths so the title icon callbacks reach this activity.
		mFragment1.listener = this;
		
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("等待商家确认");
		ImageView rightIcon = (ImageView) findViewById(R.id.fragment_title_iv02);
		rightIcon.setVisibility(View.GONE);
		
		mAdapter = new MyAdapter();
		mExpandableListView = (ExpandableListView) findViewById(R.id.order_listview);
		mExpandableListView.setAdapter(mAdapter);
		// Passing null removes the default expand/collapse arrow from the group rows.
		mExpandableListView.setGroupIndicator(null);		

		Bundle bundle = getIntent().getExtras();
		String order_id = bundle.getString("WaitOrder");
		executeGetOrder(order_id);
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
	
	/**
	 * Cancels the order in the first group; if no order has loaded yet, parent is empty and
	 * LinkedList.get(0) throws IndexOutOfBoundsException.
	 */
	public void cancleOrder(View v){
		executeCancleOrder(parent.get(0).order_id);
	}

	private class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return parent.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The count is the size of the list stored under this group's shop name in child.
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
				View convertView, ViewGroup parent_view) {
			// Inflates a new row only when no recycled view is supplied; otherwise it just rebinds
			// the text.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_order, null);
			}
			
			OrderParentHolder tmp = parent.get(groupPosition);
			TextView tv01 = (TextView) convertView.
					findViewById(R.id.order_shop_name);
			TextView tv02 = (TextView) convertView.
					findViewById(R.id.order_state);
			tv01.setText(tmp.name);
			// INVISIBLE hides the state label but keeps its space in the layout.
			tv02.setVisibility(View.INVISIBLE);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent_view) {
			OrderParentHolder p = parent.get(groupPosition);
			List<OrderHolder> list = child.get(p.name);
			OrderHolder holder = list.get(childPosition);

			View view;
			LayoutInflater inflater = (LayoutInflater) 
					getSystemService(LAYOUT_INFLATER_SERVICE);
			// Every child row is inflated fresh because the last row uses a different layout. For
			// example, with 3 items, positions 0 and 1 use item_order_child, and position 2 (size
			// 3 == 2 + 1) uses item_order_child02, which also shows the total and the seller
			// message.
			if (list.size() != childPosition + 1) {
				view = inflater.inflate(R.layout.item_order_child, null);
			} else {
				// the last item also shows the order total and message
				view = inflater.inflate(R.layout.item_order_child02, null);
				TextView price = (TextView) view.
						findViewById(R.id.order_item_sum);
				price.setText("￥" + p.totalPrice);
				TextView message = (TextView) view.
						findViewById(R.id.seller_message_sum);
				message.setText(p.seller_message);
			}
			
			ImageView image = (ImageView) view.findViewById(R.id.order_item_image);
			imageLoaderUtil.displayImage(holder.url, image);
			TextView tv01 = (TextView) view.findViewById(R.id.order_item_info);
			tv01.setText(holder.info);
			TextView tv02 = (TextView) view.findViewById(R.id.order_item_price);
			tv02.setText(holder.price);
			TextView tv03 = (TextView) view.findViewById(R.id.order_item_num);
			tv03.setText(holder.sum);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	class OrderSummary{
		public String shopName;
		public String state;
		public String id;
		LinkedList<OrderHolder> list;
	}

	
	/**
	 * One item row; price and sum arrive already formatted, with the "￥" and "X" prefixes added in
	 * executeGetOrder.
	 */
	class OrderHolder {
		public String info;
		public String price;
		public String sum;
		public String url;
		public OrderHolder(String info, String price, String sum,String url) {
			super();
			this.info = info;
			this.price = price;
			this.sum = sum;
			this.url = url;
		}
		
	}
	
	/**
	 * Data for the single group header; realPrice is filled from the response's total, but the
	 * adapter shows only totalPrice.
	 */
	class OrderParentHolder{
		public String name;
		public String totalPrice;
		public String realPrice;
		public String order_id;
		public String seller_message;
		
		public OrderParentHolder(String name, String totalPrice,
				String realPrice, String order_id,String seller_message) {
			super();
			this.name = name;
			this.totalPrice = totalPrice;
			this.realPrice = realPrice;
			this.order_id = order_id;
			this.seller_message = seller_message;
		}
	}
	
	/************************************************************/
	public void executeGetOrder(String order_id){
		
		String method = "Order_getOrder.action";
		
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dataKeeper = new DataKeeper(this,"config");
		// para1 is the current Unix time in seconds; token and phone_no come from the "config"
		// DataKeeper and default to "".
		map.put("para1",String.valueOf(System.currentTimeMillis()/1000));
		map.put("token",dataKeeper.get("token", ""));
		map.put("phone_no", dataKeeper.get("phone_no", ""));
		map.put("order_id", order_id);
		CommonHttp http = new CommonHttp(this ,method,new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse o) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				//判断返回
				if(o.result == -2){
					Toast.makeText(WaitFirmActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(WaitFirmActivity.this, LoginActivity.class);
					startActivity(intent);
				}else if(o.result != 1){
					Toast.makeText(WaitFirmActivity.this, o.message, Toast.LENGTH_SHORT).show();
					finish();
				}else{
					//解析
					Gson gson = new Gson();
					// The response's data field is parsed as a single OrderEntity; a null result
					// closes the screen below.
					OrderEntity data = gson.fromJson(o.data,new TypeToken<OrderEntity>(){}.getType());
					//执行操作		
					if(data != null){
						parent.add(new OrderParentHolder(data.shop_name, data.total_price, data.total, data.order_id,data.message));
						LinkedList<OrderHolder> tmp = new LinkedList<OrderHolder>();
						for(CartBeans i : data.cartBeans){
							// Each cart bean becomes one row: comments as the text, price prefixed
							// with "￥", quantity prefixed with "X", and the first image URL. For
							// example, price 12.5 and quantity 2 show as "￥12.5" and "X2".
							tmp.add(new OrderHolder(i.comments, "￥"+i.price, "X"+i.quantity,i.img_url.get(0).img_url));
						}
						// Keyed by the same shop_name stored in the header above, which is how the
						// adapter pairs them.
						child.put(data.shop_name, tmp);
						mAdapter.notifyDataSetChanged();
						// Opens the only group so the items show without a tap; this runs after
						// notifyDataSetChanged so group 0 exists.
						mExpandableListView.expandGroup(0);
					}else{
						finish();
					}
				}
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(WaitFirmActivity.this,errorMsg, Toast.LENGTH_SHORT).show();
				finish();
			}
 			
		}
		);
		
		// The loading view is shown before the call starts; both listener methods pause and hide
		// it.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
		
	}
	
	/**
	 * Sends the same token, phone and timestamp parameters as executeGetOrder, but to the cancel
	 * action.
	 */
	public void executeCancleOrder(String order_id){
		
		String method = "Order_cancelOrder.action";
		
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dataKeeper = new DataKeeper(this,"config");
		map.put("para1",String.valueOf(System.currentTimeMillis()/1000));
		map.put("token",dataKeeper.get("token", ""));
		map.put("phone_no", dataKeeper.get("phone_no", ""));
		map.put("order_id", order_id);
		
		
		CommonHttp http = new CommonHttp(this ,method,new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse o) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				//判断返回
				if(o.result == -2){
					Toast.makeText(WaitFirmActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(WaitFirmActivity.this, LoginActivity.class);
					startActivity(intent);
				}else if(o.result != 1){
					Toast.makeText(WaitFirmActivity.this, o.message, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(WaitFirmActivity.this, "订单取消成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(WaitFirmActivity.this,errorMsg, Toast.LENGTH_SHORT).show();
			}
 			
		}
		);
		
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
		
	}

	/**
	 * The title's left icon closes this screen.
	 */
	public void buyerTitleFragmentLeftIconCallBack() 
	{ 
		finish();
	}



	public void buyerTitleFragmentRightIconCallBack() {
		
	}



	public void buyerTitleFragmentCenterTextCallBack() {
		
	}
	
	/**
	 * Opens OrderActivity with the extra "order" set to 1, then closes this screen so it is not
	 * left on the back stack.
	 */
	public void myOrder(View v){
		Intent intent = new Intent();
		intent.setClass(WaitFirmActivity.this, OrderActivity.class);
		intent.putExtra("order", 1);
		startActivity(intent);
		finish();
	}
}
