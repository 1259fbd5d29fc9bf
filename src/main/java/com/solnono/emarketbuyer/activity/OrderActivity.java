/*
 * Shows the signed-in buyer's orders in an expandable list, one tab per order filter, and loads
 * them a page at a time from the server. Tapping a tab (or passing an "order" extra at start) runs
 * setBackground, which picks the server action, clears the loaded orders and starts a load through
 * the pull view. That load comes back through onPullUpToRefresh to executeGetOrderList. Replies
 * fill the shared parent list and the child map, which MyAdapter reads. The loadId counter makes
 * sure only replies for the current tab are applied. Tapping any order row or item row opens
 * OrderDetailActivity with that order's id.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshExpandableListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderListEntity;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.OrderStatusHelper;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OrderActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {
	private buyerTitleFragment mFragment1;
	private TextView title01, title;
	private ImageView iv01;
	/**
	 * Code of the selected tab: 0 to 4, or 11 for the wait_evaluate tab. It is kept so the title
	 * bar's right icon can reload the same tab.
	 */
	private int index;
	private PullToRefreshExpandableListView mPullExpandableListView;
	private MyAdapter mAdapter;
	private ExpandableListView mExpandableListView;
	/**
	 * Next page to request, starting at 1. It only advances after a reply with result 1, so a
	 * failed request asks for the same page again.
	 */
	private int pageindex = 1;
	private static final int pageSize = 10;
	/**
	 * Server action for the current tab. It stays empty until setBackground gets one of its known
	 * ids.
	 */
	private String method = "";
	/**
	 * True when the last page came back full. It is passed to the pull view so it stops offering
	 * scroll loading once the server runs out.
	 */
	private boolean hasMoreData = true;
	// 每次切换标签加一, 旧标签的回复据此丢弃
	private int loadId = 0;
	/**
	 * One entry per order, in the order the pages arrived. A group position in the list is an
	 * index into this list.
	 */
	private LinkedList<OrderParentHolder> parent = new LinkedList<OrderActivity.OrderParentHolder>();
	/**
	 * Item rows for each order, keyed by order_id. Every order_id in parent needs an entry here,
	 * or the adapter's lookups fail.
	 */
	private HashMap<String, List<OrderHolder>> child = new HashMap<String, List<OrderHolder>>();
	/**
	 * Gives the "last updated" label as month-day and hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();

	private TextView tv01, tv02, tv03, tv04, tv05,tv06;
	private LinearLayout layout01, layout02, layout03, layout04, layout05,layout06;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_order);
		// 重写抬头样式方法
		FragmentManager fm = this.getSupportFragmentManager();
		// Reuses the title fragment if one is already attached, and only adds a new one otherwise.
		// This avoids stacking duplicates when the activity is recreated.
		this.mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.order_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.order_fragment_title, mFragment1).commit();
		}
		// Routes the title bar's left, center and right callbacks to the methods at the end of
		// this class.
		mFragment1.listener = this;
		title = (TextView) this.findViewById(R.id.fragment_title_tv02);
		title.setText("我的订单");
		iv01 = (ImageView) this.findViewById(R.id.fragment_title_iv01);
		title01 = (TextView) this.findViewById(R.id.fragment_title_tv01);
		// Only the center title is shown, so the left text and icon are hidden.
		title01.setVisibility(View.INVISIBLE);
		iv01.setVisibility(View.INVISIBLE);
		mPullExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.order_list01);

		// 上下拉 显示样式
		mPullExpandableListView.setPullLoadEnabled(false);
		mPullExpandableListView.setScrollLoadEnabled(true);

		// 列表Adapter
		mAdapter = new MyAdapter();
		mExpandableListView = mPullExpandableListView.getRefreshableView();
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setGroupIndicator(null);

		mExpandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						Intent intent = new Intent();
						intent.setClass(OrderActivity.this,
								OrderDetailActivity.class);
						intent.putExtra("order_detail",
								OrderActivity.this.parent.get(groupPosition).order_id);
						startActivity(intent);
						// Returning true consumes the click, so groups never collapse. They stay
						// expanded as executeGetOrderList leaves them, and the click opens the
						// order detail instead.
						return true;
					}
				});

		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent();
				intent.setClass(OrderActivity.this, OrderDetailActivity.class);
				intent.putExtra("order_detail",
						OrderActivity.this.parent.get(groupPosition).order_id);
				startActivity(intent);
				return true;
			}
		});

		mPullExpandableListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// 没有下拉刷新
						mPullExpandableListView.onPullDownRefreshComplete();
						mPullExpandableListView.onPullUpRefreshComplete();
						mPullExpandableListView.setHasMoreData(hasMoreData);
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// Loads the next page for the tab that setBackground last chose, using the
						// current pageindex.
						executeGetOrderList(method);
					}

				});
		setLastUpdateTime();
		
		init();
		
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
	
	private void init() {
		tv01 = (TextView) this.findViewById(R.id.all_order_tv);
		tv02 = (TextView) this.findViewById(R.id.wait_confirm_tv);
		tv03 = (TextView) this.findViewById(R.id.wait_pay_tv);
		tv04 = (TextView) this.findViewById(R.id.wait_send_tv);
		tv05 = (TextView) this.findViewById(R.id.wait_call_back_tv);
		tv06 = (TextView) this.findViewById(R.id.wait_evaluate);
		layout01 = (LinearLayout) this.findViewById(R.id.all_order_layout);
		layout02 = (LinearLayout) this.findViewById(R.id.wait_confirm_layout);
		layout03 = (LinearLayout) this.findViewById(R.id.wait_pay_layout);
		layout04 = (LinearLayout) this.findViewById(R.id.wait_send_layout);
		layout05 = (LinearLayout) this.findViewById(R.id.wait_call_back_layout);
		layout06 = (LinearLayout) this.findViewById(R.id.wait_evaluate_layout);
		tv01.setOnClickListener(this);
		tv02.setOnClickListener(this);
		tv03.setOnClickListener(this);
		tv04.setOnClickListener(this);
		tv05.setOnClickListener(this);
		tv06.setOnClickListener(this);
		
		// A caller can open a given tab by putting its code under "order". Without that extra, no
		// tab is highlighted and no load is started here.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("order")){
			index = getIntent().getExtras().getInt("order");
			setBackground(index);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_order_tv:
			setBackground(0);
			break;
		case R.id.wait_confirm_tv:
			setBackground(1);
			break;
		case R.id.wait_pay_tv:
			setBackground(2);
			break;
		case R.id.wait_send_tv:
			setBackground(3);
			break;
		case R.id.wait_call_back_tv:
			setBackground(4);
			break;
		case R.id.wait_evaluate:
			// The sixth tab uses code 11 rather than 5. setBackground and the right-icon reload
			// both rely on that value.
			setBackground(11);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key asks for exit confirmation instead of closing this screen. Other keys keep
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CommonClass.ShowExitConfirm(OrderActivity.this);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Every tab is reset to black text on a gray bar, then the chosen one turns green. An id that
	 * matches no branch leaves method and index as they were, but the list is still cleared and
	 * reloaded.
	 */
	void setBackground(int id) {
		tv01.setTextColor(Color.BLACK);
		tv02.setTextColor(Color.BLACK);
		tv03.setTextColor(Color.BLACK);
		tv04.setTextColor(Color.BLACK);
		tv05.setTextColor(Color.BLACK);
		tv06.setTextColor(Color.BLACK);
		int color = Color.parseColor("#AAAAAA");
		layout01.setBackgroundColor(color);
		layout02.setBackgroundColor(color);
		layout03.setBackgroundColor(color);
		layout04.setBackgroundColor(color);
		layout05.setBackgroundColor(color);
		layout06.setBackgroundColor(color);
		
		if (id == 0) {
			tv01.setTextColor(Color.GREEN);
			layout01.setBackgroundColor(Color.GREEN);
			//全部订单
			method = "Order_getOrderList.action";
			index = 0;
		} else if (id == 1) {
			tv02.setTextColor(Color.GREEN);
			layout02.setBackgroundColor(Color.GREEN);
			method = "Order_getTBDOrderList.action";
			index = 1;
		} else if (id == 2) {
			tv03.setTextColor(Color.GREEN);
			layout03.setBackgroundColor(Color.GREEN);
			method = "Order_getTBPOrderList.action";
			index = 2;
		} else if (id == 3) {
			tv04.setTextColor(Color.GREEN);
			layout04.setBackgroundColor(Color.GREEN);
			method = "Order_getTBSOrderList.action";
			index = 3;
		} else if (id == 4) {
			tv05.setTextColor(Color.GREEN);
			layout05.setBackgroundColor(Color.GREEN);
			method = "Order_getTBROrderList.action";
			index = 4;
		} else if (id == 11) {
			tv06.setTextColor(Color.GREEN);
			layout06.setBackgroundColor(Color.GREEN);
			method = "Order_getTBEOrderList.action";
			index = 11;
		}
		// Switching tabs drops every loaded order and restarts paging at page 1, and a reply still
		// on its way for the tab before is dropped. No request is sent from here directly; the
		// fetch goes through the pull view's loading callback, which reads the method set above.
		loadId++;
		parent.clear();
		child.clear();
		mAdapter.notifyDataSetChanged();
		hasMoreData = true;
		pageindex = 1;
		mPullExpandableListView.setHasMoreData(true);
		mPullExpandableListView.doPullLoading(true, 200);
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullExpandableListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label. setLastUpdateTime always passes the current time, so
		// it never gets an empty one.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return parent.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Looks up the order's items through its id. An order with no entry in child would
			// throw here.
			String order_id = parent.get(groupPosition).order_id;
			return child.get(order_id).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return parent.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String order_id = parent.get(groupPosition).order_id;
			return child.get(order_id).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are positions. The list is only appended to between clears, and a clear is
			// followed by notifyDataSetChanged, so a position keeps meaning the same order.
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
			// Group rows share one layout, so a recycled view can be refilled directly.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_order, null);
			}
			OrderParentHolder tmp = OrderActivity.this.parent.get(groupPosition);
			TextView tv01 = (TextView) convertView
					.findViewById(R.id.order_shop_name);
			TextView tv02 = (TextView) convertView
					.findViewById(R.id.order_state);
			tv01.setText(tmp.name);
			tv02.setText(tmp.status);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			OrderParentHolder p = OrderActivity.this.parent.get(groupPosition);
			List<OrderHolder> list = child.get(p.order_id);
			OrderHolder holder = list.get(childPosition);
			// Child rows ignore convertView and inflate every time, because the last item of an
			// order uses a different layout from the others.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			// With 3 items, childPosition 2 gives 2 + 1 == 3, so only that last row gets the
			// summary layout with the item count and total price.
			if (list.size() != childPosition + 1) {
				view = inflater.inflate(R.layout.item_order_child, null);
			} else {
				// 最后一件商品下显示订单合计
				view = inflater.inflate(R.layout.item_order_child01, null);
				TextView tvNum = (TextView) view
						.findViewById(R.id.order_item_total_num);
				tvNum.setText("共" + p.total + "件商品");
				TextView tvSum = (TextView) view
						.findViewById(R.id.order_item_sum);
				tvSum.setText("￥" + p.totalPrice);
			}
			ImageView image = (ImageView) view
					.findViewById(R.id.order_item_image);
			imageLoaderUtil.displayImage(holder.url, image);
			TextView tvInfo = (TextView) view
					.findViewById(R.id.order_item_info);
			tvInfo.setText(holder.info);
			TextView tvPrice = (TextView) view
					.findViewById(R.id.order_item_price);
			tvPrice.setText(holder.price);
			TextView tv01 = (TextView) view.findViewById(R.id.order_item_num);
			tv01.setText(holder.sum);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	public void executeGetOrderList(String method) {
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dk = new DataKeeper(OrderActivity.this, "config");
		// para1 is the current time in seconds. The token and phone number come from the "config"
		// store, and an empty string is sent when either is missing.
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("token", dk.get("token", ""));
		map.put("phone_no", dk.get("phone_no", ""));
		map.put("pageindex", pageindex + "");
		map.put("pagesize", pageSize + "");
		// Stores the tab generation at send time. If setBackground runs before the reply arrives,
		// loadId has moved on and the reply is ignored.
		final int load = loadId;

		CommonHttp http = new CommonHttp(this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						if (load != loadId) {
							return;
						}
						// Result -2 ends the loading indicator and opens the login screen.
						// pageindex is unchanged, so the same page is asked for next time.
						if (response.result == -2) {
							mPullExpandableListView.onPullUpRefreshComplete();
							Toast.makeText(OrderActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(OrderActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (response.result == 1) {
							Gson gson = new Gson();
							ArrayList<OrderListEntity> entitylist = gson.fromJson(
									response.data,
									new TypeToken<ArrayList<OrderListEntity>>() {
									}.getType());
							if (entitylist.size() != 0) {
								// A full page of 10 means more may follow. A page of 7 turns
								// hasMoreData off, and so does an empty one.
								if (entitylist.size() == OrderActivity.pageSize) {
									hasMoreData = true;
								} else {
									hasMoreData = false;
								}
								for (OrderListEntity order : entitylist) {
									// 父列表
									parent.add(new OrderParentHolder(order.shop_name,
											order.last_total_price, order.total,
											order.order_id, OrderStatusHelper
													.GetByType(Integer
															.parseInt(order.status))));
									// 子列表
									LinkedList<OrderHolder> tmp = new LinkedList<OrderHolder>();
									// Each cart entry becomes one item row, with the thumbnail of
									// its first image.
									for (CartBeans cartBean : order.cartBeans) {
										// subList
										tmp.add(new OrderHolder(
												cartBean.comments, "￥"
														+ cartBean.price, "X"
														+ cartBean.quantity,
												cartBean.img_url.get(0).thumb_url));
									}
									// If an order_id shows up again on a later page, parent gains
									// a second group. That id's entry in child is replaced, so
									// both groups show the newer items.
									child.put(order.order_id, tmp);
								}
							} else {
								hasMoreData = false;
							}
							// Advances even when the page was empty. Together with hasMoreData
							// false, this stops further loads for the tab.
							pageindex++;
							mAdapter.notifyDataSetChanged();
							// 展开列表
							for (int i = 0; i < parent.size(); i++) {
								mExpandableListView.expandGroup(i);
							}
							// 结束刷新
							mPullExpandableListView.onPullDownRefreshComplete();
							mPullExpandableListView.onPullUpRefreshComplete();
							mPullExpandableListView.setHasMoreData(hasMoreData);
							setLastUpdateTime();
						} else {
							Toast.makeText(OrderActivity.this,
									response.message, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						if (load != loadId) {
							return;
						}
						// On failure, only the loading indicator is ended. The stored orders,
						// pageindex and hasMoreData are left as they were.
						mPullExpandableListView.onPullUpRefreshComplete();
						Toast.makeText(OrderActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});

		http.executeCall(map);
	}

	class OrderSummary {
		public String id;
		public String shopName;
		public String state;

		LinkedList<OrderHolder> list;
	}

	// 订单中的一件商品
	class OrderHolder {
		public OrderHolder(String info, String price, String sum, String url) {
			this.info = info;
			this.price = price;
			this.sum = sum;
			this.url = url;
		}

		/**
		 * These fields are stored ready to display: price already carries the "￥" prefix and sum
		 * is "X" followed by the quantity.
		 */
		public String info;
		public String price;
		public String sum;
		public String url;
	}
	
	/**
	 * One group row per order. total and totalPrice are shown only under the order's last item,
	 * and order_id is both the key into child and the extra passed to the detail screen.
	 */
	class OrderParentHolder {
		public OrderParentHolder(String name, String totalPrice, String total,
				String order_id, String status) {
			this.name = name;
			this.totalPrice = totalPrice;
			this.total = total;
			this.order_id = order_id;
			this.status = status;
		}
		public String name;
		public String totalPrice;
		public String total;
		public String order_id;
		public String status;
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		// The left icon closes this screen directly, without the exit confirmation that the back
		// key shows.
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		// The right icon reloads the current tab from page 1 by running setBackground again with
		// the stored index.
		setBackground(index);
	}
}
