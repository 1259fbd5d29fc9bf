/*
 * Shows a paged list of shops that match a stored search keyword and shop type near the current
 * location, and opens a shop screen when a row is tapped. Each time the fragment becomes visible
 * again it clears the list, resets paging and starts a pull-up load. That load runs
 * executeGetShopList, which requests one page and, on reply, appends ShopSummary rows to
 * mListItems, advances pageindex and updates hasMoreData. MyAdapter draws each row from that same
 * shared list, with a name, address, logo and up to five rating stars.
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
import com.solnono.emarketbuyer.entity.ShopEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchShopFragment extends Fragment {
	Context mContext;
	private PullToRefreshListView mPullListView;
	private MyAdapter mAdapter;
	/**
	 * Backs the adapter directly, so rows appended in the reply handler appear only after
	 * notifyDataSetChanged; tap positions are also used as indexes into this list.
	 */
	private LinkedList<ShopSummary> mListItems;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ListView mListView;
	private static final int pageSize = 10;
	/**
	 * 1-based page number sent to the server; raised after each successful reply and reset to 1
	 * when the fragment is shown again.
	 */
	private int pageindex = 1;
	/**
	 * Stays true until a page comes back with fewer than pageSize shops; it is passed to the list
	 * so loading more can stop.
	 */
	private boolean hasMoreData = true;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.item_fragment_search_shop, container, false);
		mContext = getActivity();
		mPullListView = (PullToRefreshListView) rootView
				.findViewById(R.id.shop_search_list01);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<ShopSummary>();
		mAdapter = new MyAdapter(mContext, R.layout.item_fragment_single_shop,
				mListItems);

		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				
			Intent intent = new Intent();
				intent.setClass(getActivity(),ShopActivity.class);
				// The tapped row's shop id goes to ShopActivity under the extra key "shop".
				intent.putExtra("shop", mListItems.get(position).shop_id);
				startActivity(intent);
			}
		});

		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down does not fetch anything; it only closes both indicators,
						// reapplies the current hasMoreData and refreshes the time label.
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						mPullListView.setHasMoreData(hasMoreData);
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Each pull-up load asks for the page held in pageindex, so pages are
						// fetched one after another.
						executeGetShopList();

					}
				});
		setLastUpdateTime();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			onPause();
		} else {
			// Resetting the list, page and flag first makes the next load start again from page 1;
			// notifying right away draws the empty list before the reply arrives.
			mListItems.clear();
			pageindex = 1;
			hasMoreData = true;
			mAdapter.notifyDataSetChanged();
			// Starts the pull-up load path, which is the only route here to executeGetShopList.
			mPullListView.doPullLoading(true,1000);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label; the only caller passes the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	private void executeGetShopList() {
		// Left the screen (detached) before a delayed load or its reply: nothing to show.
		if (getActivity() == null) {
			return;
		}
		String method = "Market_queryShopsByIDs.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dataKeeper = new DataKeeper(getActivity(), "config");

		// para1 is the current Unix time in seconds, for example 1700000000123 ms becomes
		// "1700000000".
		map.put("para1",
				String.valueOf(System.currentTimeMillis() / 1000)
		);
		// HomePage.latlng is read directly, so it must already be set before any load.
		map.put("clon",
				String.valueOf(HomePage.latlng.longitude));
		map.put("clat",
				String.valueOf(HomePage.latlng.latitude));
		// The shop type and the search keyword come from the "config" store and are sent as ""
		// when they were never saved.
		map.put("type_id", dataKeeper.get("types", ""));
		map.put("key", dataKeeper.get("searchInfo", ""));
		map.put("pageindex", pageindex + "");
		map.put("pagesize", pageSize + "");

		CommonHttp http = new CommonHttp(getActivity(), method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse mRetObj) {
						// The reply may arrive after the fragment has detached, so it is dropped
						// if there is no activity.
						if (getActivity() == null) {
							return;
						}
						// A result of -2 means the user must log in: the indicators stop and
						// LoginActivity opens, while pageindex stays unchanged so the same page is
						// asked for again later.
						if (mRetObj.result == -2) {
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							Toast.makeText(getActivity(),
									"请先登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									LoginActivity.class);
							startActivity(intent);
						} else if (mRetObj.result == 1) {
							Gson gson = new Gson();
							ArrayList<ShopEntity> arrList = gson.fromJson(
									mRetObj.data,
									new TypeToken<ArrayList<ShopEntity>>() {
									}
											.getType());
							// With pageSize 10, a reply of 10 shops keeps hasMoreData true, 7
							// shops sets it false, and an empty page also sets it false.
							if (!(arrList.size() == 0)) {
								if (arrList.size() == pageSize) {
									hasMoreData = true;
								} else {
									hasMoreData = false;
								}

								// 填充到adapter中
								for (ShopEntity shop : arrList) {
									mListItems
											.add(new ShopSummary(shop.shop_name,shop.shop_address, shop.logo_thumb_url,shop.shop_id,shop.star));

								}

							} else {
								hasMoreData = false;
							}
							// The page number advances even when the page was empty.
							pageindex++;
							mAdapter.notifyDataSetChanged();

							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							mPullListView.setHasMoreData(hasMoreData);
							setLastUpdateTime();
						} else {
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							Toast.makeText(getActivity(), mRetObj.message,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						if (getActivity() == null) {
							return;
						}
						// A transport failure only stops the indicators and shows the error, so
						// the same page can be retried.
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), errorMsg,
								Toast.LENGTH_SHORT).show();

					}
				});

		http.executeCall(map);
	}


	/**
	 * 店铺的列表适配器
	 * 
	 */
	public class MyAdapter extends ArrayAdapter<ShopSummary> {
		/**
		 * The layout inflated into each row.
		 */
		private int resourceId;

		public MyAdapter(Context context, int textViewResourceId,
				List<ShopSummary> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获得当前项的ShopSummary实例
			ShopSummary shop = getItem(position);

			// Each call builds and inflates a new row container and never uses convertView.
			LinearLayout shopListItem = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resourceId, shopListItem, true);
			final TextView name = (TextView) shopListItem
					.findViewById(R.id.single_shop_name_tv);
			final TextView location = (TextView) shopListItem
					.findViewById(R.id.single_shop_location_tv);
			name.setText(shop.name);
			ImageView image = (ImageView) shopListItem
					.findViewById(R.id.single_shop_head_iv);
			
			location.setText(String.valueOf(shop.location));
			
			imageLoaderUtil.displayImage(shop.url, image);
			ImageView[] star = new ImageView[5];
			star[0] = (ImageView) shopListItem
					.findViewById(R.id.single_shop_evaluate_iv1);
			star[1] = (ImageView) shopListItem
					.findViewById(R.id.single_shop_evaluate_iv2);
			star[2] = (ImageView) shopListItem
					.findViewById(R.id.single_shop_evaluate_iv3);
			star[3] = (ImageView) shopListItem
					.findViewById(R.id.single_shop_evaluate_iv4);
			star[4] = (ImageView) shopListItem
					.findViewById(R.id.single_shop_evaluate_iv5);

			// like_cnt holds the shop's star value as text; an empty string means no stars. It
			// must be at most 5, and below 5 when it has a fraction, because only five star views
			// exist.
			float starNum=0;
			if(!shop.like_cnt.equals("")){
				starNum=Float.parseFloat(shop.like_cnt);
			}
				

			// For example, "3.5" gives starInt 3: stars 0 to 2 get the full image and star[3] gets
			// the half image.
			int starInt = (int) starNum;
			for (int i = 0; i < starInt; i++) {
				star[i].setImageResource(R.drawable.list_shop_score1);

			}
			if (starNum > starInt) {
				star[starInt].setImageResource(R.drawable.list_shop_score2);
			}

			return shopListItem;
		}
	}
	
	/**
	 * The row model kept in mListItems; shop_id is what a tap passes on.
	 */
	public class ShopSummary {
		String name;
		String location;
		String url;
		String shop_id;
		String like_cnt;
		public ShopSummary(String name, String location, String url,
				String shop_id, String like_cnt) {
			super();
			this.name = name;
			this.location = location;
			this.url = url;
			this.shop_id = shop_id;
			this.like_cnt = like_cnt;
		}

		
	}
}
