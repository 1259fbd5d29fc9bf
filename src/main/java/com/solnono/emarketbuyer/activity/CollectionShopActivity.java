/*
 * Shows the user's collected shops in a list that loads ten entries per page from the server and
 * lets the user mark entries for removal. Scroll loading calls executeGetShops, which appends
 * parsed entries to mListItems, advances pageIndex and records whether the server reports a next
 * page. Edit, cancel and delete commands arrive as CollectionEvent objects over EventBus, and
 * onEvent either toggles the per-row isChoosen/isSelect flags or gathers the selected collection
 * ids for executeDelShop. After a confirmed delete the selected rows are dropped locally and an
 * event with index 3 is posted. MyAdapter redraws each row from those two flags.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.CollectionEvent;
import com.solnono.emarketbuyer.entity.CollectShopEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CollectionShopActivity extends Fragment {

	private PullToRefreshListView mPullListView;
	private MyAdapter mAdapter;
	private ListView mListView;
	/**
	 * Month-day and hour:minute pattern used only for the list's last-updated label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();

	/**
	 * Starts at 1 and is advanced only after a successful load, so a failed or rejected request
	 * asks for the same page again on the next scroll.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Mirrors the server's is_next flag and is handed to the list view, which uses it to decide
	 * whether scrolling should load more.
	 */
	private boolean hasMoreData = true;

	/**
	 * Backing list shared with MyAdapter. Loads append to it and deletes remove from it in place,
	 * and each change is followed by notifyDataSetChanged.
	 */
	private LinkedList<ShopInfo> mListItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.fragment_collection_shop, container, false);

		// Must be set before initView, which reads mContext to build the adapter.
		mContext = getActivity();

		// 注册eventBus 以便订阅事件
		EventBus.getDefault().register(this);

		initView(rootView);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Balances the register call made in onCreateView, so events stop reaching this fragment
		// once its view is gone.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	Context mContext;

	private void initView(LinearLayout layout) {
		Context context = mContext;

		mPullListView = (PullToRefreshListView) layout
				.findViewById(R.id.shop_collection_list01);
		// Pull-up is turned off, so further pages load only by scrolling to the end of the list.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);

		mListItems = new LinkedList<ShopInfo>();
		mAdapter = new MyAdapter(context, R.layout.item_fragment_shop,
				mListItems);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);

		// In edit mode (isChoosen) a tap only flips the row's selection. Otherwise the tap opens
		// ShopActivity with the shop id under the "shop" extra.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShopInfo tmp = mListItems.get(position);
				if (tmp.isChoosen) {
					tmp.isSelect = !tmp.isSelect;
					mAdapter.notifyDataSetChanged();
				} else {
					// 跳转到店铺详细
					Intent intent = new Intent();
					intent.setClass(getActivity(), ShopActivity.class);
					intent.putExtra("shop", mListItems.get(position).shop.shop_id);
					startActivity(intent);
				}
			}
		});

		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down does not contact the server: it ends both refresh indicators,
						// reapplies the current hasMoreData and restamps the label.
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						mPullListView.setHasMoreData(hasMoreData);
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						executeGetShops();

					}
				});
		setLastUpdateTime();
		// Starts an initial loading pass on the list as soon as the view is built.
		mPullListView.doPullLoading(true, 1000);
	}

	/**
	 * Requests page pageIndex of pageSize entries using the token and phone number stored under
	 * "config". The anonymous listener below decides how the list and pageIndex change.
	 */
	private void executeGetShops() {
		String method = "Collect_getShops.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dk = new DataKeeper(getActivity(), "config");
		// Current time in whole seconds: the milliseconds are divided by 1000 and the remainder is
		// dropped.
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		// If the config store has no token or phone number, an empty string is sent for it.
		map.put("token", dk.get("token", ""));
		map.put("phone_no", dk.get("phone_no", ""));
		map.put("pageindex", "" + pageIndex);
		map.put("pagesize", "" + pageSize);

		CommonHttp http = new CommonHttp(getActivity(), method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						// A result of -2 sends the user to LoginActivity. Any result other than 1
						// shows the server message and ends the loading, leaving the page unchanged.
						if (response.result == -2) {
							mPullListView.onPullUpRefreshComplete();
							// 请先登录
							Toast.makeText(getActivity(), "请先登录",
									Toast.LENGTH_SHORT).show();
							// 跳转到登录
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
						} else {
							if (response.result != 1) {
								// 失败
								mPullListView.onPullUpRefreshComplete();
								Toast.makeText(getActivity(),
										response.message, Toast.LENGTH_SHORT)
										.show();
							} else {
								// 成功
								
								Gson gson = new Gson();
								// Reads data as a JSON array of CollectShopEntity. Each entry
								// becomes a ShopInfo with both flags false and is appended at the
								// end of the list.
								ArrayList<CollectShopEntity> entityList = gson
										.fromJson(
												response.data,
												new TypeToken<ArrayList<CollectShopEntity>>() {
												}.getType());

								if (entityList.size() != 0) {
									for (CollectShopEntity i : entityList) {
										mListItems.add(new ShopInfo(i));
									}
								}

								if (response.is_next == 0)
									hasMoreData = false;
								else
									hasMoreData = true;

								// Advanced even when the page came back empty, so the next scroll
								// asks for the following page.
								pageIndex++;

								mAdapter.notifyDataSetChanged();
								mPullListView.onPullDownRefreshComplete();
								mPullListView.onPullUpRefreshComplete();
								mPullListView.setHasMoreData(hasMoreData);
								setLastUpdateTime();
							}
						}

					}
					@Override
					public void commonHttpFailure(String errorMsg) {
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), errorMsg,
								Toast.LENGTH_SHORT).show();

					}
				});
		http.executeCall(map);
	}

	/**
	 * Sends every given collection id in one request as a comma-joined string, for example
	 * ["4","9","12"] becomes "4,9,12". An empty list sends "".
	 */
	private void executeDelShop(final ArrayList<String> ids) {
		String method = "Collect_delShop.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dk = new DataKeeper(getActivity(), "config");
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		map.put("token", dk.get("token", ""));
		map.put("phone_no", dk.get("phone_no", ""));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			String p = "";
			// The separator is added after every id except the last, so the string never ends with
			// a comma.
			if (i < ids.size() - 1)
				p = ",";
			sb.append(ids.get(i)).append(p);
		}

		map.put("collect_id", sb.toString());

		CommonHttp http = new CommonHttp(getActivity(), method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						if (response.result == -2) {
							// 请先登录
							Toast.makeText(getActivity(), "请先登录",
									Toast.LENGTH_SHORT).show();
							// 跳转到登录
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
						} else {
							if (response.result == 1) {
								// 成功
								// 刷新"编辑"按钮
								sendEvent(3, "成功");
								// Removes the selected rows in place. The i-- keeps the loop on
								// the slot that the next element has just moved into, so no row is
								// skipped. Unselected rows leave edit mode.
								for (int i = 0; i < mListItems.size(); i++) {
									ShopInfo tmp = mListItems.get(i);
									if (tmp.isSelect) {
										mListItems.remove(tmp);
										i--;
									} else {
										tmp.isChoosen = false;
									}
								}

								mAdapter.notifyDataSetChanged();
							} else {
								// 失败
								Toast.makeText(getActivity(),
										response.message, Toast.LENGTH_SHORT)
										.show();
							}
						}

					}
					@Override
					public void commonHttpFailure(String errorMsg) {

						Toast.makeText(getActivity(), errorMsg,
								Toast.LENGTH_SHORT).show();

					}
				});
		http.executeCall(map);
	}

	public void onEvent(CollectionEvent event) {
		if (event != null) {
			if (event.index == 1) {
				// fragment 1

				if (mListItems.size() != 0) {
					if (event.toDo.equals("编辑")) {
						for (ShopInfo i : mListItems) {
							i.isChoosen = true;
						}
					} else if (event.toDo.equals("取消")) {
						for (ShopInfo i : mListItems) {
							i.isChoosen = false;
							i.isSelect = false;
						}
					} else {
						// "删除"操作
						ArrayList<String> tmp = new ArrayList<String>();
						for (ShopInfo i : mListItems) {
							if (i.isSelect)
								tmp.add(i.shop.collection_id);
						}

						// Rows stay in the list until the server confirms, so a failed or rejected
						// delete leaves the selections as they were.
						executeDelShop(tmp);

					}
					
					mAdapter.notifyDataSetChanged();
				}

			}

		}
	}

	private void sendEvent(int index, String toDo) {
		CollectionEvent event = new CollectionEvent();
		event.index = index;
		event.toDo = toDo;
		EventBus.getDefault().post(event);
	}

	/**
	 * Inflates a new row for every position and never reuses convertView.
	 */
	public class MyAdapter extends ArrayAdapter<ShopInfo> {

		private int resourceId;

		public MyAdapter(Context context, int resource, List<ShopInfo> objects) {
			super(context, resource, objects);
			resourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ShopInfo tmp = getItem(position);
			LinearLayout shopListItem;

			shopListItem = new LinearLayout(getContext());

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			// Inflates the row layout into a new LinearLayout wrapper with attach set to true, so
			// the wrapper is the view returned.
			vi.inflate(resourceId, shopListItem, true);

			TextView name = (TextView) shopListItem
					.findViewById(R.id.fragment_shop_name_tv);
			TextView location = (TextView) shopListItem
					.findViewById(R.id.fragment_shop_location_tv);
			name.setText(tmp.shop.shop_name.trim());
			ImageView image = (ImageView) shopListItem
					.findViewById(R.id.fragment_shop_head_iv);
			location.setText(tmp.shop.market_name);
			imageLoaderUtil.displayImage(tmp.shop.logo_thumb_url, image);

			// 获取商铺"删除"按钮
			ImageView btn = (ImageView) shopListItem
					.findViewById(R.id.pro_button);

			ImageView[] star = new ImageView[5];
			star[0] = (ImageView) shopListItem
					.findViewById(R.id.fragment_evaluate_iv1);
			star[1] = (ImageView) shopListItem
					.findViewById(R.id.fragment_evaluate_iv2);
			star[2] = (ImageView) shopListItem
					.findViewById(R.id.fragment_evaluate_iv3);
			star[3] = (ImageView) shopListItem
					.findViewById(R.id.fragment_evaluate_iv4);
			star[4] = (ImageView) shopListItem
					.findViewById(R.id.fragment_evaluate_iv5);

			// An empty shop_star counts as 0. The whole part fills that many stars and any
			// fraction shows a half-star in the next slot, so "3.5" gives full stars at 0–2 and a
			// half-star at 3.
			float starNum = 0;
			if (!tmp.shop.shop_star.equals(""))
				starNum = Float.parseFloat(tmp.shop.shop_star);
			int num = (int) starNum;

			for (int i = 0; i < num; i++) {
				star[i].setImageResource(R.drawable.list_shop_score1);
			}

			if (starNum > num) {
				star[num].setImageResource(R.drawable.list_shop_score2);
			}

			// The button shows only in edit mode, and its image tells whether the row is marked
			// for deletion.
			if (tmp.isChoosen) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}

			if (tmp.isSelect) {
				// 选中
				btn.setImageResource(R.drawable.btn_choose_pre);
			} else {
				btn.setImageResource(R.drawable.btn_choose_before);
			}

			return shopListItem;
		}
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {

		// A time of 0 gives an empty label. setLastUpdateTime always passes the current time.
		return (0 == time) ? "" : mDateFormat.format(new Date(time));
	}
	
	/**
	 * Per-row UI state wrapped around one collected shop. isChoosen means the row is in edit mode
	 * with its button shown, and isSelect means the row is marked for deletion. Both start false.
	 */
	public class ShopInfo {
		boolean isChoosen = false;
		boolean isSelect = false;
		CollectShopEntity shop;
		
		public ShopInfo(CollectShopEntity shop) {
			this.shop = shop;
		}
	}
}
