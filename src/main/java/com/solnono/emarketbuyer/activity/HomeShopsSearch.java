/*
 * Shows a paged, pull-to-refresh list of shops found by a keyword search around the current
 * location, with both the keyword and the location read from static fields of HomePage. Pulling
 * down clears the list and resets pageindex to 1 before calling executeQueryShopsByIDs, while
 * pulling up calls it again for the next page. Each successful reply appends its shops, advances
 * pageindex and sets hasMoreData from whether the page came back full. The adapter draws each
 * shop's name, market, star rating and a distance from getDistance rounded up in 500 metre steps.
 * Showing the fragment again through onHiddenChanged empties the list and starts a fresh load.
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

public class HomeShopsSearch extends Fragment{
	
  Context mContext;
	private PullToRefreshListView mPullListView;
	/**
	 * Backing list handed to MyAdapter, which reads this same list, so every clear or addAll here
	 * must be followed by notifyDataSetChanged for the rows to match.
	 */
	private LinkedList<ShopEntity> mListItems;
	private MyAdapter mAdapter;
	private ListView mListView;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * True while the last page came back with pageSize items; passed to setHasMoreData so the list
	 * can stop offering pull-up loads.
	 */
	private boolean hasMoreData = true;
	/**
	 * Next page to ask the server for, starting at 1; reset to 1 on pull-down or re-show and
	 * advanced after every successful reply, even an empty one.
	 */
	private int pageindex=1;
	private int pageSize=10;
	/**
	 * Earth radius in metres used by getDistance, so its distances come out in metres.
	 */
	private double EARTH_RADIUS = 6378137.0;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.item_fragment_search_shop, container, false);
		mContext = getActivity();
		mPullListView = (PullToRefreshListView) layout
				.findViewById(R.id.shop_search_list01);
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<ShopEntity>();
		mAdapter = new MyAdapter(mContext, R.layout.item_homepage, mListItems);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),ShopActivity.class);
				// position indexes mListItems directly, which lines up with the rows because the
				// adapter is built on that same list.
				intent.putExtra("shop", mListItems.get(position).shop_id);
				startActivity(intent);

			}
		
		});

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {				
				// Without a location there is nothing to search around, so the else branch only
				// ends the refresh animations and stamps the time.
				if(HomePage.latlng!=null){
				  // Clearing and resetting pageindex before the query makes the reply fill the
				  // list from the first page instead of appending to old results.
				  mListItems.clear();
				  pageindex = 1;
				  mAdapter.notifyDataSetChanged();
				  executeQueryShopsByIDs();					
				}
				else{
					mAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					mPullListView.setHasMoreData(hasMoreData);
					setLastUpdateTime();
				}	
				

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(HomePage.latlng!=null){
				  // No reset here: pageindex already points to the page after the last one loaded.
				  executeQueryShopsByIDs();					
				}
				else{
					mAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					mPullListView.setHasMoreData(hasMoreData);
					setLastUpdateTime();
				}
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
		// A time of 0 yields an empty label; any other value is formatted as month-day hour:minute
		// by mDateFormat.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	public class MyAdapter extends ArrayAdapter<ShopEntity> {
		private int resourceId;

		public MyAdapter(Context context, int textViewResourceId,
				List<ShopEntity> objects) {
			super(context, textViewResourceId, objects);
			this.resourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShopEntity shop = getItem(position); // 获取当前项的Entity实例
			LinearLayout shopItem; // 当前项的布局
			// A new wrapper is built and the row layout inflated into it on every call, so each
			// row is bound afresh from its ShopEntity.
			shopItem = new LinearLayout(getContext()); // 创建该对象
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					inflater);
			vi.inflate(resourceId, shopItem, true);

			TextView shopName = (TextView) shopItem.findViewById(R.id.item_shop_name_home);
			TextView marketName = (TextView) shopItem.findViewById(R.id.shop_location_home);
			TextView distance = (TextView) shopItem.findViewById(R.id.item_range_home);
			// shop.lon and shop.lat are strings parsed with Double.valueOf, and the cast truncates
			// the distance to whole metres.
			int dis = (int)getDistance(HomePage.latlng.longitude, HomePage.latlng.latitude, Double.valueOf(shop.lon),Double.valueOf(shop.lat));
			// Above 500 m the value is raised to the next multiple of 500 and shown as an upper
			// bound, e.g. 1234 gives 1234/500 = 2, then (2+1)*500 = 1500, shown as "<1500米";
			// exactly 1000 also becomes 1500. Up to 500 m the value is shown as is.
			if (dis > 500) {
				dis = (dis / 500 + 1) * 500;
				distance.setText("<" + dis + "米");
			} else {
				distance.setText(dis + "米");
			}
			ImageView logo = (ImageView) shopItem.findViewById(R.id.item_shop_home);

			imageLoaderUtil.displayImage(shop.logo_url, logo);
			
			shopName.setText(shop.shop_name);
			marketName.setText(shop.market_name);

			ImageView star[] = new ImageView[5];

			star[0] = (ImageView) shopItem.findViewById(R.id.shop_evaluate_home1);
			star[1] = (ImageView) shopItem.findViewById(R.id.shop_evaluate_home2);
			star[2] = (ImageView) shopItem.findViewById(R.id.shop_evaluate_home3);
			star[3] = (ImageView) shopItem.findViewById(R.id.shop_evaluate_home4);
			star[4] = (ImageView) shopItem.findViewById(R.id.shop_evaluate_home5);
			
			// An empty star string counts as zero stars.
			float starNum = 0;
			if(!shop.star.equals("")){
			  starNum = Float.parseFloat(shop.star);
			}
			int num = (int) starNum;

			// The integer part sets how many full stars to draw and any fractional rest marks one
			// partial star after them, e.g. "3.5" fills stars 0 to 2 and gives star 3
			// list_shop_score2; 5.0 leaves num at 5 and skips the partial star.
			for (int i = 0; i < num; i++) {
				star[i].setImageResource(R.drawable.list_shop_score1);
			}
			if (starNum > num) {
				star[num].setImageResource(R.drawable.list_shop_score2);
			}

			return shopItem;
		}
	}

	/**
	 * Great-circle distance in metres between two points given in degrees, using the haversine
	 * formula on a sphere of EARTH_RADIUS.
	 */
	public double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double Lat1 = rad(latitude1); // 纬度  
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2; // 两点纬度之差  
		double b = rad(longitude1) - rad(longitude2); // 经度之差  
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +Math.cos(Lat1) * Math.cos(Lat2)* Math.pow(Math.sin(b / 2), 2))); // 计算两点距离的公式  
		s = s * EARTH_RADIUS; // 弧长乘地球半径（半径为米）  
		// Math.round returns a long and 10000 is an int, so this is integer division and the
		// result is whole metres, e.g. 1234.56 m becomes 12345600 / 10000 = 1234.
		s = Math.round(s * 10000) / 10000; // 精确距离的数值
		return s;

	}

	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Requests page pageindex of shops matching HomePage.searchContent near HomePage.latlng,
	 * sending the token and phone_no that login saved in the config store.
	 */
	private void executeQueryShopsByIDs() {
		// Left the screen (detached) before a delayed load or its reply: nothing to show.
		if (getActivity() == null) {
			return;
		}
		String method = "Market_queryShopsByIDs.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper mDataKeeper;
		mDataKeeper = new DataKeeper(this.getActivity(),"config");
		// para1 carries the current time in whole seconds.
		map.put("para1", String.valueOf((System.currentTimeMillis() / 1000)));		
		map.put("token", mDataKeeper.get("token", ""));
		map.put("phone_no", mDataKeeper.get("phone_no", ""));
		map.put("key", HomePage.searchContent);
		map.put("clon", String.valueOf(HomePage.latlng.longitude));
		map.put("clat", String.valueOf(HomePage.latlng.latitude));
		map.put("pageindex", ""+pageindex);
		map.put("pagesize", ""+pageSize);
		
		CommonHttp http = new CommonHttp(this.getActivity(), method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						if (getActivity() == null) {
							return;
						}
						// Result 1 means data holds a JSON array of shops; any other result only
						// ends the refresh animations and shows the server message, leaving the
						// list and pageindex unchanged.
						if (response.result == 1) {
							Gson gson = new Gson();
								ArrayList<ShopEntity> shopList = gson.fromJson(response.data,new TypeToken<ArrayList<ShopEntity>>(){}.getType());
								if (shopList.size() != 0) {
									// A full page means more may follow, while a short or empty
									// page marks the end, e.g. 7 items with pageSize 10 sets
									// hasMoreData to false.
									if (shopList.size() == pageSize)
										hasMoreData = true;
									else
										hasMoreData = false;
									mListItems.addAll(shopList);
								} else
									hasMoreData = false;
								pageindex++;
								mAdapter.notifyDataSetChanged();
								mPullListView.onPullDownRefreshComplete();
								mPullListView.onPullUpRefreshComplete();
								mPullListView.setHasMoreData(hasMoreData);
								setLastUpdateTime();
							
						} else {
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
							Toast.makeText(getActivity(), response.message,Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						if (getActivity() == null) {
							return;
						}
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), errorMsg,Toast.LENGTH_SHORT).show();

					}
				});
		http.executeCall(map);

	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);	
		if (hidden) {
			// Hiding the fragment calls onPause directly.
			onPause();
		} else {
			// Re-showing resets paging and the end flag, then triggers a pull load on the list so
			// that results are fetched again from page 1.
			this.mListItems.clear();
			pageindex = 1;
			hasMoreData = true;
			mAdapter.notifyDataSetChanged();
			mPullListView.doPullLoading(true,500);		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
