/*
 * Shows goods matching the home page's search text in a paged pull-to-refresh list and opens a
 * goods detail screen when an item is tapped. The query is built from static HomePage state
 * (searchContent and latlng), the stored token, and the fragment's own pageindex and pageSize.
 * Each successful reply appends its items to mListItems, moves pageindex on by one and updates
 * hasMoreData. Only a pull-up calls the server; a pull-down just closes the refresh indicators.
 * Each time the fragment becomes visible, onHiddenChanged clears the list, resets paging to page 1
 * and starts a delayed pull load.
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
import com.solnono.emarketbuyer.entity.CommodityEntity;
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

public class HomeGoodsSearch extends Fragment {
	/**
	 * Page size used both in the request and to judge whether more pages exist. A reply with 10
	 * items means more may follow; a reply with 7 means this was the last page.
	 */
	private static final int pageSize = 10;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	/**
	 * Format of the "last updated" label, for example 03-15 14:07.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");
	private LinkedList<CommodityEntity> mListItems;
	private MyAdapter mAdapter;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	/**
	 * Paging is 1-based. The number is raised after every successful reply, empty ones included,
	 * and is reset only when the fragment is shown again.
	 */
	private int pageindex = 1;
	/**
	 * Tells the list whether to keep offering pull-up loading. It is set from the size of the last
	 * page.
	 */
	private boolean hasMoreData = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_goods_activity, container, false);
		// The activity is cached in mContext here so the adapter can be built with it.
		mContext = getActivity();
		mPullListView = (PullToRefreshListView) layout
				.findViewById(R.id.goods_collection_list01);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<CommodityEntity>();
		mAdapter = new MyAdapter(mContext, R.layout.item_fragment_single_goods,
				mListItems);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsDetailActivity.class);
				Bundle bundle = new Bundle();
				// The tapped position indexes straight into mListItems, the same list the adapter
				// displays, to get the commodity and shop ids passed to the detail screen.
				bundle.putString("commodity",
						mListItems.get(position).commodity_id);
				bundle.putString("shop", mListItems.get(position).shop_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down sends no request. It only ends both indicators, reapplies the
						// current hasMoreData and refreshes the time label.
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						mPullListView.setHasMoreData(hasMoreData);
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						executeQueryCommodityByMarkets();
					}
				});
		setLastUpdateTime();
		return layout;
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A time of 0 gives an empty label. The only caller passes the current time, so this
		// branch is not reached there.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	private void executeQueryCommodityByMarkets() {
		// Left the screen (detached) before a delayed load or its reply: nothing to show.
		if (getActivity() == null) {
			return;
		}
		String method = "Commodity_queryCommodityByMarkets.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper dataKeeper = new DataKeeper(getActivity(), "config");
		map.put("para1", (System.currentTimeMillis() / 1000) + "");
		// The token comes from the "config" store, with an empty string sent when none is saved.
		map.put("token", dataKeeper.get("token", ""));
		map.put("key", HomePage.searchContent);
		// The coordinates are taken from HomePage's static latlng and sent as plain decimal
		// strings.
		map.put("clon", HomePage.latlng.longitude + "");
		map.put("clat", HomePage.latlng.latitude + "");
		map.put("pageindex", pageindex + "");
		map.put("pagesize", HomeGoodsSearch.pageSize + "");
		CommonHttp caller = new CommonHttp(getActivity(), method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						// The reply can arrive after the fragment has left its activity, so the
						// callback stops before touching any views or showing a Toast.
						if (getActivity() == null) {
							return;
						}
						if (response.result != 1) {
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							Toast.makeText(getActivity(), response.message,
									Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							ArrayList<CommodityEntity> commodityList = gson.fromJson(
									response.data,
									new TypeToken<ArrayList<CommodityEntity>>() {
									}.getType());
							// A full page of 10 keeps hasMoreData true. A shorter page, such as 4
							// items, or an empty page sets it to false, so the list stops offering
							// further loads.
							if (commodityList.size() != 0) {
								if (commodityList.size() == pageSize) {
									hasMoreData = true;
								} else {
									hasMoreData = false;
								}
								mListItems.addAll(commodityList);
							} else {
								hasMoreData = false;
							}
							pageindex += 1;
							mAdapter.notifyDataSetChanged();
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							mPullListView.setHasMoreData(hasMoreData);
							setLastUpdateTime();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						if (getActivity() == null) {
							return;
						}
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		caller.executeCall(map);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment calls its own onPause directly, which only runs the superclass
		// behaviour.
		if (hidden) {
			onPause();
		} else {
			// Showing the fragment again discards earlier results and restarts at page 1. It then
			// calls doPullLoading with true and a 500 ms delay, which is the delayed load that the
			// check at the top of executeQueryCommodityByMarkets allows for.
			mListItems.clear();
			pageindex = 1;
			hasMoreData = true;
			mAdapter.notifyDataSetChanged();
			mPullListView.doPullLoading(true, 500);
		}
	}

	/**
	 * Builds every row from scratch instead of reusing convertView. Each commodity must have
	 * non-null comments and at least one spec and one image entry, because the row reads
	 * comments.trim() and get(0) from both lists.
	 */
	public class MyAdapter extends ArrayAdapter<CommodityEntity> {
		private int resourceId;

		public MyAdapter(Context context, int textViewResourceId,
				List<CommodityEntity> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommodityEntity commodity = getItem(position);
			LinearLayout goodsListItem = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(inflater);
			vi.inflate(resourceId, goodsListItem, true);
			TextView info = (TextView) goodsListItem
					.findViewById(R.id.goods_detail_info);
			TextView price = (TextView) goodsListItem
					.findViewById(R.id.goods_price);
			TextView quality = (TextView) goodsListItem
					.findViewById(R.id.goods_quality);
			// Each row shows its text as the trimmed comments, the shop name and the market name,
			// joined by hyphens.
			info.setText(commodity.comments.trim() + "-" + commodity.shop_name + "-"
					+ commodity.market_name);
			price.setText(commodity.spec.get(0).price);
			quality.setText(commodity.spec.get(0).code);
			ImageView image = (ImageView) goodsListItem
					.findViewById(R.id.goods_image);
			String imageUri = commodity.img_url.get(0).thumb_url;
			imageLoaderUtil.displayImage(imageUri, image);
			return goodsListItem;
		}
	}

	/**
	 * Holds the host activity captured in onCreateView; it is used only to build the adapter.
	 */
	Context mContext;

	@Override
	public void onResume() {
		super.onResume();
	}
}
