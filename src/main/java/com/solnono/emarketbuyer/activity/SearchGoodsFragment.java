/*
 * Shows a paged, pull-to-refresh list of commodities near the device location, filtered by a type
 * and a sort order that are kept in the "config" DataKeeper. The type and sort popups write those
 * keys and reset the list, and executeGetCommodityDetails reads them back on each page request.
 * Replies are appended to mListItems, which backs the adapter, and pageindex and hasMoreData track
 * paging. listVersion is bumped on every reset so that replies to requests sent before the reset
 * are ignored. The shop type list is fetched once per created view and feeds both the type popup
 * and the stored-type label.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.entity.CommodityEntity;
import com.solnono.emarketbuyer.entity.TypeListEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.CommonHttp.CommonHttpListener;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchGoodsFragment extends Fragment implements OnClickListener {
	
	/**
	 * Used both as the pagesize request parameter and as the full-page size that decides whether
	 * another page may follow.
	 */
	private static final int pageSize = 10;

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm"); 
	private PullToRefreshListView mPullListView;
	LinearLayout lay;
	Context mContext;
	private ListView mListView;
	/**
	 * The adapter holds this same list instance, so changes made here only need
	 * notifyDataSetChanged to show.
	 */
	private LinkedList<GoodsSummary> mListItems;
	private MyAdapter mAdapter;
	private LinearLayout lay01,lay02;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	private TextView sortTv,typeTv;
	/**
	 * Filled by executeGetShopTypeList; popup position p maps to entry p - 1, because position 0
	 * is the "全部" entry.
	 */
	private ArrayList<TypeListEntity> typeList = new ArrayList<TypeListEntity>();
	/**
	 * Number of the next page to request; 1 after every reset.
	 */
	private int pageindex = 1;
	private boolean hasMoreData = true;
	/**
	 * Reset counter: each request captures the current value, and its reply is dropped if the
	 * value has changed since.
	 */
	private int listVersion = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		lay = (LinearLayout)inflater.inflate(R.layout.item_fragment_search_goods, container, false);
		mContext = getActivity();
		mPullListView =(PullToRefreshListView) lay.findViewById(R.id.goods_search_list01);
		
		// Pull-up and scroll-to-bottom both reach onPullUpToRefresh, which fetches the next page.
		mPullListView.setPullLoadEnabled(true);
		// 滚动到底自动加载开关
		mPullListView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<GoodsSummary>();
		mAdapter = new MyAdapter(mContext, R.layout.item_fragment_single_goods, mListItems);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		sortTv = (TextView) lay.findViewById(R.id.search_by_sort_tv);
		typeTv = (TextView) lay.findViewById(R.id.search_all_tv);
		
		lay01 = (LinearLayout)lay.findViewById(R.id.search_all_layout);
		lay02 = (LinearLayout)lay.findViewById(R.id.search_by_sort_layout);
		lay01.setOnClickListener(this);
		lay02.setOnClickListener(this);
		
		// Positions index mListItems directly, so the clicked row's commodity_id and shop_id go to
		// the detail screen as "commodity" and "shop".
		mListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GoodsDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("commodity", mListItems.get(position).commodity_id);
				bundle.putString("shop",mListItems.get(position).shop_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}});
		// 滚动刷新事件
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from page 1; pull-up appends the next page.
				clearFragment();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				executeGetCommodityDetails();
			}

		});
		// Only the type list is requested here; the goods list fills through the pull loads.
		executeGetShopTypeList();
		setLastUpdateTime();
		return lay;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden)
		{
			onPause();
			
		}
		else
		{
			// Each time the fragment is shown again, the list reloads from page 1, the type
			// label is refreshed from the stored filter and the sort goes back to 综合排序.
			new DataKeeper(getActivity(),"config").put("order_key", "");
			clearFragment();
			showStoredType();
			sortTv.setText("综合排序");
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Resets paging to page 1 and empties the list, then lets the list view start the load so the
	 * fetch runs through its refresh listener.
	 */
	private void clearFragment()
	{
		// Bumped first, so any reply still in flight for the old list is dropped rather than
		// appended to the new one.
		listVersion++;
		mListItems.clear();
		pageindex = 1;
		hasMoreData = true;
		mPullListView.setHasMoreData(true);
		mAdapter.notifyDataSetChanged();
		// Starts the pull load on the list view instead of calling the request directly.
		mPullListView.doPullLoading(true, 200);
	}
	
	/**
	 * 设置最后更新时间
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	private void showStoredType()
	{
		// An empty value means no type filter is stored.
		String type = new DataKeeper(getActivity(),"config").get("types", "");
		if(type.equals(""))
		{
			typeTv.setText("全部");
		}
		else
		{
			// The stored value is parsed as a number and used one below as an index, e.g. "3"
			// shows typeList.get(2).type_name.
			typeTv.setText(typeList.get(Integer.parseInt(type) - 1 ).type_name);
		}
	}

	private String formatDateTime(long time) {
		// A time of 0 gives an empty label; any other value is shown as month-day hour:minute.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * One list row; commodity_id and shop_id default to "" and are filled after construction from
	 * the reply.
	 */
	public class GoodsSummary {
		String info;
		String price;
		String quality;
		String img_url;
		String commodity_id = "";
		String shop_id = "";

		public GoodsSummary(String info, String price, String quality,String img_url) {
			this.info = info;
			this.price = price;
			this.quality = quality;
			this.img_url = img_url;
		}
	}
	
	public void all(View v) {
		
		// One slot more than the type count for "全部", e.g. 3 types give 4 entries.
		String[] all = new String[typeList.size()+1];
		all[0] = "全部";
		for(int i = 0; i < typeList.size(); i++)
		{
			all[i+1] = typeList.get(i).type_name;
		}
		
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_all, null);
		// Width is 300 px; the view passed here is replaced by setContentView below.
		final PopupWindow popupWindow = new PopupWindow(lay.findViewById(R.id.good_lay01), 300,
				LayoutParams.WRAP_CONTENT);
		contentView.measure(0, 0);
		popupWindow.setContentView(contentView);
		ListView listView = (ListView)contentView.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_text, all);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int pos, long id) {
				DataKeeper keeper = new DataKeeper(getActivity(),"config");
				// Position 0 clears the type filter; any other position stores the type_id of
				// entry pos - 1.
				if (pos == 0) {
					typeTv.setText("全部");
					keeper.put("types", "");
				} else {
					typeTv.setText(typeList.get(pos - 1).type_name);
					keeper.put("types", typeList.get(pos - 1).type_id);
				}
				// Repeats the reset steps of clearFragment so the list reloads from page 1 under
				// the new type.
				listVersion++;
				pageindex = 1;
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
				mPullListView.setHasMoreData(true);
				mPullListView.doPullLoading(true, 500);
				popupWindow.dismiss();
			}});
		// A background drawable together with focusable lets a touch outside dismiss the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setFocusable(true);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Anchors the popup's top-left corner at the horizontal middle of the clicked view, just
		// under its bottom edge; e.g. a view at x=100, width 200 gives x=200.
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
				(location[0] + v.getWidth() / 2),
				(location[1] + v.getHeight()));
	}
	
	public void sortMethod(View v) {
		View popView = getActivity().getLayoutInflater().inflate(R.layout.popup_sort, null);
		final PopupWindow popupWindow;
		popupWindow = new PopupWindow(popView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		TextView tv01 = (TextView)popView.findViewById(R.id.popup_tv01);
		TextView tv02 = (TextView)popView.findViewById(R.id.popup_tv02);
		TextView tv03 = (TextView)popView.findViewById(R.id.popup_tv03);
		
		// Each option stores its order_key ("" for 综合排序, "1" for 销量最高, "2" for 收藏量最高) and updates
		// the label.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				DataKeeper keeper = new DataKeeper(getActivity(),"config");
				switch (v.getId()) {
				case R.id.popup_tv01:
					popupWindow.dismiss();
					sortTv.setText("综合排序");
					keeper.put("order_key", "");
					break;
				case R.id.popup_tv02:
					popupWindow.dismiss();
					sortTv.setText("销量最高");
					keeper.put("order_key", "1");
					break;
				case R.id.popup_tv03:
					popupWindow.dismiss();
					sortTv.setText("收藏量最高");
					keeper.put("order_key", "2");
					break;
				}
				
				// Runs after any click in the popup, so picking the current sort again still
				// reloads from page 1.
				clearFragment();
			}};
			tv01.setOnClickListener(listener);
			tv02.setOnClickListener(listener);
			tv03.setOnClickListener(listener);
			// The fixed 400 by 400 px size replaces the WRAP_CONTENT size given to the
			// constructor.
			popupWindow.setHeight(400);  
			popupWindow.setWidth(400); 
			popupWindow.setFocusable(true);  
			popupWindow.setOutsideTouchable(true);   
			// 菜单背景色
			popupWindow.setBackgroundDrawable(new ColorDrawable());
			// showAtLocation用于指定menu的显示位置
			int[] location = new int[2];
			v.getLocationOnScreen(location);
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
				(location[0] + v.getWidth() / 2),
				(location[1] + v.getHeight()));
	}
	
	/**
	 * Builds rows from GoodsSummary items using the layout resource given to the constructor.
	 */
	public class MyAdapter extends ArrayAdapter<GoodsSummary> {

		private int resourceId;

		public MyAdapter(Context context, int resource,
				List<GoodsSummary> objects) {
			super(context, resource, objects);
			resourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GoodsSummary goods = getItem(position);
			// Each call wraps a fresh inflation of resourceId in a new LinearLayout, so
			// convertView is not reused.
			LinearLayout goodsListItem = new LinearLayout(getContext());
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(resourceId, goodsListItem, true);

			TextView info = (TextView) goodsListItem
					.findViewById(R.id.goods_detail_info);
			TextView price = (TextView) goodsListItem
					.findViewById(R.id.goods_price);
			TextView quality = (TextView) goodsListItem
					.findViewById(R.id.goods_quality);

			info.setText(goods.info);
			price.setText(goods.price);
			quality.setText(goods.quality);

			ImageView image = (ImageView) goodsListItem
					.findViewById(R.id.goods_image);
			String imageUri = goods.img_url;
			// The image is loaded through ImageLoaderUtil rather than set here.
			imageLoaderUtil.displayImage(imageUri, image);
			return goodsListItem;
		}

	}
	
	private void executeGetCommodityDetails() 
	{
		// Left the screen (detached) before a delayed load or its reply: nothing to show.
		if(getActivity() == null)
		{
			return;
		}
		// Without a location there is nothing to send, so both refresh indicators are ended and
		// the user is asked to retry after positioning.
		if(HomePage.latlng == null)
		{
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
			Toast.makeText(mContext, 
					"请等待定位后刷新再试", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String method = "Commodity_queryCommodityByMarkets.action";
			// Captured so the reply can be compared with listVersion when it arrives.
			final int version = listVersion;
			HashMap<String,String> map = new HashMap<String, String>();
			DataKeeper keeper = new DataKeeper(getActivity(),"config");
			// Seconds since the epoch, sent along with the token.
			map.put("para1", (System.currentTimeMillis()/1000) + "");
			map.put("token", keeper.get("token",""));
			// Filters come from the "config" keys written by the popups; an empty string means no
			// filter.
			map.put("type_id", keeper.get("types", ""));
			map.put("key", keeper.get("searchInfo",""));
			map.put("order_key", keeper.get("order_key", ""));
			map.put("order_type", "");
			map.put("clon", HomePage.latlng.longitude+"");
			map.put("clat", HomePage.latlng.latitude+"");
			// Page numbers start at 1.
			map.put("pageindex", pageindex+"");
			map.put("pagesize", pageSize+"");
		
			CommonHttp http = new CommonHttp(getActivity(),method,new CommonHttpListener() {
				
				@Override
				public void commonHttpSuccess(MyJsonResponse response) {
					// Dropped once the screen is left or the list was reset since the request.
					if(getActivity() == null || listVersion != version)
					{
						return;
					}
					// A result of -2 ends the indicators and opens the login screen; any other
					// value besides 1 shows the server message.
					if(response.result == -2)
					{
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);
					}
					else if(response.result != 1)
					{
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						Toast.makeText(getActivity(), response.message, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Gson gson = new Gson();
						ArrayList<CommodityEntity> entityList = gson.fromJson(response.data, new TypeToken<ArrayList<CommodityEntity>>(){}.getType());
						// An empty page lowers pageindex so that the increment below leaves it
						// unchanged, e.g. page 3 empty gives 3 to 2 to 3, and the next pull-up
						// asks for page 3 again.
						if(entityList.size() == 0)
						{
							hasMoreData = false;
							pageindex -- ;
						}
						else
						{
							// A full page of 10 allows another pull-up; a short page, e.g. 7
							// items, marks the end of the list.
							if(entityList.size() == pageSize)
							{
								hasMoreData = true;
							}
							else
							{
								hasMoreData = false;
							}
							for(CommodityEntity commodity : entityList)
							{
								// Each row uses only the first spec and the first image; the text
								// joins the trimmed comments, the shop name and the market name
								// with "-", and the price gets a "￥" prefix.
								GoodsSummary tmp = new GoodsSummary(commodity.comments.trim()+"-"+commodity.shop_name+"-"+commodity.market_name,
										"￥"+commodity.spec.get(0).price, commodity.spec.get(0).code, commodity.img_url.get(0).thumb_url);
								tmp.commodity_id = commodity.commodity_id;
								tmp.shop_id = commodity.shop_id;
								mListItems.add(tmp);
							}
						}
						pageindex ++;
						mAdapter.notifyDataSetChanged();
						
						mPullListView.onPullDownRefreshComplete();
						mPullListView.onPullUpRefreshComplete();
						// Tells the list view whether pull-up loading may continue.
						mPullListView.setHasMoreData(hasMoreData);
						
						setLastUpdateTime();
					}
					
				}
				
				@Override
				public void commonHttpFailure(String errorMsg) {
					// Failures only end the indicators and show the error; they have no version
					// check.
					if(getActivity() == null)
					{
						return;
					}
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
					
				}
			});
			http.executeCall(map);
		}
	}
	
	/**
	 * Fetches the shop types once per onCreateView and appends them to typeList.
	 */
	private void executeGetShopTypeList()
	{
		String method = "Shop_getTypeList.action";
		HashMap<String, String> map = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(mContext,"config");
		map.put("para1", (System.currentTimeMillis()/1000) + "");
		map.put("token", keeper.get("token",""));
		map.put("phone_no", keeper.get("phone_no",""));
		
		CommonHttp http = new CommonHttp(mContext,method,new CommonHttpListener() {
			
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				if(getActivity() == null)
				{
					return;
				}
				if(response.result == -2)
				{
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
				else if(response.result != 1)
				{
					Toast.makeText(mContext, response.message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Gson gson = new Gson();
					ArrayList<TypeListEntity> entityList = gson.fromJson(response.data, new TypeToken<ArrayList<TypeListEntity>>(){}.getType());
					// Appended, not replaced, so popup positions follow the order the server
					// returns.
					typeList.addAll(entityList);
				}
			}
			
			@Override
			public void commonHttpFailure(String errorMsg) {
				Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		http.executeCall(map);
	}
	
	@Override
	public void onClick(View v) {
		// Routes the two header layouts to their popups; any other view id is ignored.
		switch(v.getId())
		{
		case R.id.search_all_layout:
			all(v);
			break;
		case R.id.search_by_sort_layout:
			sortMethod(v);
			break;
		}
	}

}
