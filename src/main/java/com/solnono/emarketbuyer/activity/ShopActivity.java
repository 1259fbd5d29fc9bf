/*
 * Shows one shop's details and a paged three-column grid of its commodities, loaded from the
 * server through CommonHttp. Each request sends a seconds timestamp, the stored token and phone
 * number, and the shop id taken from the launching intent. Pull-up loads the next page. The sort
 * tabs and the type popup empty the list, reset paging and bump listVersion, so replies to older
 * requests are dropped. Shop details and the type list are fetched once at creation, and the popup
 * reads the type list. The collect and call buttons first check for a stored phone number.
 */
package com.solnono.emarketbuyer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshGridView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.CircleImageView;
import com.solnono.emarketbuyer.entity.CommodityEntity;
import com.solnono.emarketbuyer.entity.ShopEntity;
import com.solnono.emarketbuyer.entity.TypeListEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ShopActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Five rating star views, filled from the shop's star value once the shop details arrive.
	 */
	private ImageView[] star = new ImageView[5];
	private CircleImageView head_img;
	private TextView shopName, marketName,starNum, like,commodity_type,call;
	private TextView tv01, tv02, tv03;
	private LinearLayout ly01, ly02, ly03;
	private PullToRefreshGridView mPullGridView;
	private GridView mGridView;
	/**
	 * Backing list that mAdapter wraps. It is appended to page by page and cleared whenever the
	 * sort or type changes.
	 */
	private LinkedList<GoodsSummary> mListItems;
	private MyAdapter mAdapter;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private ImageView chat, collect;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	Context mContext;
	/**
	 * 1-based page number sent with the next list request. It advances only after a successful
	 * reply, so a failed load asks for the same page again.
	 */
	private int pageindex = 1;
	/**
	 * Page size sent to the server. A reply with exactly this many items is taken to mean more
	 * pages may follow.
	 */
	private static final int pageSize = 9;
	private boolean hasMoreData = true;
	private String shop_id;
	/**
	 * Seller phone number from the shop details. It stays empty until that reply arrives.
	 */
	private String phone="";
	/**
	 * Sort key sent as order_key. The tab clicks set it to "1", "2" or "3".
	 */
	private String order_key="1";
	/**
	 * Selected commodity type id, sent as commodity_type. An empty string means no type is
	 * selected.
	 */
	private String type_id="";
	/**
	 * Generation counter for the list filters. Each list request captures it when sent and
	 * compares it when the reply comes back.
	 */
	private int listVersion = 0;
	/**
	 * Types loaded by executeGetTypeList. Popup row i+1 shows entry i.
	 */
	private ArrayList<TypeListEntity> typeList=new ArrayList<TypeListEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViews, because initViews looks up every view by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		initViews();

	}

	public void onResume() {
		super.onResume();
		// Forwards lifecycle events to the analytics agent. The matching call is in onPause.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 初始化控件
	private void initViews() {
		tv01 = (TextView) findViewById(R.id.hot_sale_tv);
		tv02 = (TextView) findViewById(R.id.sales_volume_tv);
		tv03 = (TextView) findViewById(R.id.store_up_tv);
		ly01 = (LinearLayout) findViewById(R.id.hot_sale_layout);
		ly02 = (LinearLayout) findViewById(R.id.sales_volume_layout);
		ly03 = (LinearLayout) findViewById(R.id.store_up_layout);
		shopName = (TextView) findViewById(R.id.shop_name_tv);
		marketName= (TextView) findViewById(R.id.shop_location_tv);
		starNum = (TextView) findViewById(R.id.shop_evaluate_tv);
		head_img = (CircleImageView) findViewById(R.id.shop_photo_iv);
		like = (TextView) findViewById(R.id.shop_followers_tv);
		chat = (ImageView) findViewById(R.id.shop_contact);
		call=(TextView) findViewById(R.id.call_seller);
		commodity_type= (TextView) findViewById(R.id.commodity_type);
		star[0] = (ImageView) findViewById(R.id.shop_evaluate_iv1);
		star[1] = (ImageView) findViewById(R.id.shop_evaluate_iv2);
		star[2] = (ImageView) findViewById(R.id.shop_evaluate_iv3);
		star[3] = (ImageView) findViewById(R.id.shop_evaluate_iv4);
		star[4] = (ImageView) findViewById(R.id.shop_evaluate_iv5);
		collect = (ImageView) findViewById(R.id.shop_collection_iv);
		chat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ShopActivity.this, MessageListActivity.class);
				startActivity(intent);
			}
		});
		collect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Disabled so repeat taps cannot send Collect_addShop again while a request is
				// pending. The reply, a failure or the login prompt turns it back on.
				collect.setClickable(false);
				executeCollectAddShop();
			}
		});
	
		call.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View arg0) {
				// Being logged in is judged only by a non-empty phone_no in the "config" store.
				DataKeeper dk = new DataKeeper(ShopActivity.this, "config");
				String phone_no=dk.get("phone_no", "");
				if(phone_no.isEmpty()){
					Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ShopActivity.this, LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent=new Intent();
					intent.setClass(ShopActivity.this, ChatActivity.class);
					// The chat partner id is "S" followed by the seller phone loaded with the shop
					// details.
					intent.putExtra("MemberId", "S"+phone);
					startActivity(intent);
				}
			}
		});
		tv01.setOnClickListener(this);
		tv02.setOnClickListener(this);
		tv03.setOnClickListener(this);
		mContext = this;
		mPullGridView = (PullToRefreshGridView) findViewById(R.id.shop_details_Grid);
		// Both pull-up and scrolling to the end lead to onPullUpToRefresh, which loads the next
		// page.
		mPullGridView.setPullLoadEnabled(true);
		mPullGridView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<GoodsSummary>();
		mAdapter = new MyAdapter(mContext, R.layout.item_shop_items, mListItems);
		mGridView = mPullGridView.getRefreshableView();
		mGridView.setAdapter(mAdapter);

		mGridView.setNumColumns(3);
		mGridView.setColumnWidth(100);
		mGridView.setGravity(Gravity.CENTER);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(10);
		mGridView.setHorizontalSpacing(10);
		// The launching intent must carry a "shop" string extra. It is read once here and sent by
		// every request.
		shop_id=getIntent().getExtras().getString("shop");

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
				intent.setClass(ShopActivity.this, GoodsDetailActivity.class);
				Bundle bundle=new Bundle();
				// Position indexes mListItems directly, because the adapter wraps that same list.
				bundle.putString("commodity", mListItems.get(position).commodity_id);
				bundle.putString("shop", mListItems.get(position).shop_id);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// Set a listener to be invoked when the list should be
		// refreshed.
		mPullGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						// 下拉只结束刷新状态，不重新加载数据
						mPullGridView.onPullDownRefreshComplete();
						mPullGridView.onPullUpRefreshComplete();
						setLastUpdateTime();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						// Requests page pageindex using the current order_key and type_id.
						executeGetCommodityList();
					}
				});

		setLastUpdateTime();
		// The first page is loaded through the pull widget's loading path instead of a direct
		// call, so paging follows one route.
		mPullGridView.doPullLoading(true, 200);
		// Shop details and the type list are requested independently of the grid and of each
		// other.
		executeGetShopData(shop_id);
		executeGetTypeList();
	}

	/**
	 * Un-highlights all three tabs, highlights the tapped one and sets order_key. Then it restarts
	 * the list. For example, tapping the sales-volume tab sets order_key to "2", moves listVersion
	 * from 0 to 1 and sets pageindex back to 1. Any reply still tagged 0 is then ignored.
	 */
	public void onClick(View v) {
		tv01.setTextColor(Color.BLACK);
		tv02.setTextColor(Color.BLACK);
		tv03.setTextColor(Color.BLACK);
		int color = Color.parseColor("#AAAAAA");
		ly01.setBackgroundColor(color);
		ly02.setBackgroundColor(color);
		ly03.setBackgroundColor(color);
		switch (v.getId()) {

		case R.id.hot_sale_tv:
			
			tv01.setTextColor(Color.GREEN);
			ly01.setBackgroundColor(Color.GREEN);
			order_key = "1";
			break;
		case R.id.sales_volume_tv:
		
			tv02.setTextColor(Color.GREEN);
			ly02.setBackgroundColor(Color.GREEN);
			order_key = "2";
			break;
		case R.id.store_up_tv:
		
			tv03.setTextColor(Color.GREEN);
			ly03.setBackgroundColor(Color.GREEN);
			order_key = "3";
			break;
		default:
			break;
		}
		// The version is bumped before the list is cleared. A late reply for the old sort is then
		// discarded instead of being appended to the emptied list.
		listVersion++;
		pageindex = 1;
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		// Re-enables loading, since the previous sort may already have reached its last page.
		mPullGridView.setHasMoreData(true);
		mPullGridView.doPullLoading(true, 500);
	}

	private void setLastUpdateTime() {
		// Stamps the pull widget with the current time, formatted as month-day hour:minute.
		String text = formatDateTime(System.currentTimeMillis());
		mPullGridView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label instead of a formatted epoch start.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	/**
	 * Data for one grid cell. The ids are passed on to the detail screen. The constructor takes
	 * info, spec, price, url, commodity_id and shop_id, which is not the field order.
	 */
	public class GoodsSummary {
		String commodity_id;
		String shop_id;
		String info;
		String url;
		String spec;
		String price;

		public GoodsSummary(String info, String spec, String price, String url, String commodity_id, String shop_id) {

			this.info = info;
			this.price = price;
			this.url = url;
			this.commodity_id = commodity_id;
			this.shop_id = shop_id;
			this.spec=spec;

		}
	}

	public class MyAdapter extends ArrayAdapter<GoodsSummary> {
		private int resourceId;

		public MyAdapter(Context context, int resource,
				List<GoodsSummary> objects) {
			super(context, resource, objects);
			resourceId = resource;
		}

		/**
		 * Each call inflates a fresh item into a new LinearLayout and ignores convertView. It then
		 * binds the text fields and loads the image from goods.url.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsSummary goods = getItem(position);
			LinearLayout goodsListItem = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					inflater);
			vi.inflate(resourceId, goodsListItem, true);
			TextView info = (TextView) goodsListItem
					.findViewById(R.id.item_shop_info_tv1);
			TextView price = (TextView) goodsListItem
					.findViewById(R.id.item_shop_price_tv1);
			TextView spec = (TextView) goodsListItem
					.findViewById(R.id.item_shop_quality_tv1);
		
			info.setText(goods.info);
			price.setText(goods.price);
			spec.setText(goods.spec);
			ImageView image = (ImageView) goodsListItem
					.findViewById(R.id.item_shop_picture_iv1);
			imageLoaderUtil.displayImage(goods.url, image);
			return goodsListItem;
		}
	}
	
	//显示热销、销量、收藏量的右侧商品分类下拉列表
		public void initPopWindow(View view) {
			// Row 0 is the extra first entry, and row i+1 shows typeList entry i. With two types
			// loaded the array has three rows. Before the type list arrives, only row 0 appears.
			String[] values = new String[typeList.size() + 1];
			values[0]="全部";
			for (int i = 0; i < typeList.size(); i++) {
				values[i + 1] = typeList.get(i).type_name;
			}
			// 初始化布局
			View popupWindow_view = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popup_typelist, null, false);
			
			// The popup is 300 px wide and as tall as its content.
			final PopupWindow popupWindow = new PopupWindow(findViewById(R.id.shop_lay01),300,ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow_view.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
			popupWindow.setContentView(popupWindow_view);

			String[] data = new String[values.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = values[i];
			}
			ListView list_v = (ListView) popupWindow_view.findViewById(R.id.list);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.item_text, data);
			list_v.setAdapter(adapter);
			// 监听事件
			list_v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row 0 resets the label and empties type_id. Any other row maps back to
					// typeList entry position-1 and uses its type_id.
					if(position==0){
						commodity_type.setText("商品分类");
						type_id="";
					}else{
						commodity_type.setText(typeList.get(position-1).type_name);
						type_id=typeList.get(position-1).type_id;
					}
					// Same reset as a tab click. The version is bumped first so replies for the
					// old type are dropped, then paging restarts from page 1.
					listVersion++;
					pageindex = 1;
					mListItems.clear();
					mAdapter.notifyDataSetChanged();
					mPullGridView.setHasMoreData(true);
					mPullGridView.doPullLoading(true, 500);
					popupWindow.dismiss();
				}
			});
			// 以下拉的方式显示
			popupWindow.setBackgroundDrawable(new ColorDrawable());// 获取焦点，设置背景后就可以点击其他区域取消
			popupWindow.setFocusable(true);
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// Placed with bottom gravity. x is the anchor's screen x minus 100 and y is 150 px up
			// from the bottom.
			popupWindow.showAtLocation(view, Gravity.BOTTOM,
					location[0]-100, 150);
		}

	// ############start从服务器取得商品列表###############
	private void executeGetCommodityList() {
		String url = "Commodity_getCommoditiesByShop.action";
		// The version is captured at send time. The success handler compares it with listVersion
		// to detect a filter change.
		final int version = listVersion;
	
		HashMap<String, String> params = new HashMap<String, String>();
		DataKeeper dk=new DataKeeper(this, "config");
		// Seconds since the epoch, truncated by integer division, so 12345 ms is sent as "12".
		params.put("para1", System.currentTimeMillis() / 1000 + "");
		params.put("token", dk.get("token", ""));
		params.put("phone_no", dk.get("phone_no", ""));
		params.put("shop_id", shop_id);
		params.put("commodity_type", type_id);
		params.put("order_key", order_key);
		params.put("pageindex", pageindex + "");
		params.put("pagesize", pageSize +"");

		CommonHttp http;
		http = new CommonHttp(this, url, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				// A reply to a request sent before the sort or type changed is dropped.
				if(listVersion!=version){
					return;
				}
			
				// Result -2 is treated as needing login, and any other result except 1 shows the
				// server message. Both branches end the pull states so the widget stops loading,
				// and neither changes pageindex.
				if(result.result==-2){
					mPullGridView.onPullDownRefreshComplete();
					mPullGridView.onPullUpRefreshComplete();
					Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ShopActivity.this, LoginActivity.class);
					startActivity(intent);
				}else if(result.result!=1){
					mPullGridView.onPullDownRefreshComplete();
					mPullGridView.onPullUpRefreshComplete();
					Toast.makeText(ShopActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}else{
					Gson gson = new Gson();  
		            ArrayList<CommodityEntity> entitylist = gson.fromJson(result.data, new TypeToken<ArrayList<CommodityEntity>>(){}.getType());
	
					
					// With pageSize 9, a reply of 9 items keeps loading enabled. A reply of 4 or 0
					// items marks the last page.
					if (entitylist.size()!=0 ){
						if(entitylist.size()==pageSize){
							hasMoreData = true;
						}else{
							hasMoreData = false;
						}
							for(CommodityEntity i:entitylist){
								// Each cell shows the trimmed comments, the first spec's code and
								// price, and the first image's thumbnail.
								mListItems.add(new GoodsSummary(i.comments.trim(), i.spec.get(0).code,i.spec.get(0).price, 
										i.img_url.get(0).thumb_url, i.commodity_id,i.shop_id));
							}
						
					}else{
						hasMoreData = false;
					}
					// The page counter advances on every successful reply, including an empty one.
					pageindex++;
					mAdapter.notifyDataSetChanged();
					mPullGridView.onPullDownRefreshComplete();
					mPullGridView.onPullUpRefreshComplete();
					// Tells the widget whether further pull-up loads should be offered.
					mPullGridView.setHasMoreData(hasMoreData);
					setLastUpdateTime();
				}
			}
			
			@Override
			public void commonHttpFailure(String errorMsg) {
				// The page counter is left unchanged, so the next pull-up asks for the same page
				// again.
				mPullGridView.onPullDownRefreshComplete();
				mPullGridView.onPullUpRefreshComplete();
				Toast.makeText(ShopActivity.this, errorMsg, Toast.LENGTH_SHORT)
						.show();
			}

		});
		http.executeCall(params);

	}

	// ############end从服务器取得商品列表###############
	
		
	// ############start从服务器取得店铺详细信息###############
	private void executeGetShopData(String shop_id) {
		// The parameter has the same name as the field. initViews passes the field's value.
		String url = "Shop_getShopDataByID.action";
	

		HashMap<String, String> params = new HashMap<String, String>();
		DataKeeper dk=new DataKeeper(this, "config");
		params.put("para1", System.currentTimeMillis() / 1000 + "");
		params.put("token", dk.get("token", ""));
		params.put("phone_no", dk.get("phone_no",""));
		params.put("shop_id", shop_id);

		CommonHttp http;
		http = new CommonHttp(this, url, new CommonHttp.CommonHttpListener() {

			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				if(result.result==-2){
					Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(ShopActivity.this, LoginActivity.class);
					startActivity(intent);
				}else if(result.result!=1){
					Toast.makeText(ShopActivity.this, result.message, Toast.LENGTH_SHORT).show();
				}else{

					Gson gson = new Gson();  
					ArrayList<ShopEntity> entityList = gson.fromJson(result.data, new TypeToken<ArrayList<ShopEntity>>(){}.getType());
					
					// Only the first entity in the reply is used.
					if(entityList.size()!=0){
						ShopEntity entity=entityList.get(0);
						shopName.setText(entity.shop_name);
						marketName.setText(entity.market_name);
						starNum.setText(entity.star);
						like.setText(entity.like_cnt);
						// Stored for the call button, which builds the chat id from it.
						phone = entity.phone_no;
						// For star "3.5", intStar is 3, so stars 0 to 2 get the full image and
						// star 3 gets the half image. For "4" there are four full stars and no
						// half star. Stars not set here keep their layout image.
						float floatStar = Float.parseFloat(entity.star);
						int intStar = (int) floatStar;
						for (int i = 0; i < intStar; i++) {
							star[i].setImageResource(R.drawable.list_shop_score1);
						}
						if (floatStar > intStar) {
							star[intStar]
									.setImageResource(R.drawable.list_shop_score2);
						}						
						// The check is made on logo_url, but the image loaded is logo_thumb_url.
						if (entity.logo_url != null && entity.logo_url.length() > 0) {
							imageLoaderUtil.displayImage(entity.logo_thumb_url, head_img);
						}
					}
				}
			}

			@Override
			public void commonHttpFailure(String errorMsg) {
				Toast.makeText(ShopActivity.this, errorMsg, Toast.LENGTH_SHORT)
						.show();
			}

		});
		http.executeCall(params);
	}

	// ############end从服务器取得店铺详细信息###############

	
	// 收藏店铺
	@SuppressLint("NewApi")
	public void executeCollectAddShop() {
		// When logged out, the button is made clickable again before the login screen opens.
		// Otherwise the success and failure handlers restore it after the reply, so every path
		// re-enables it.
		DataKeeper dk=new DataKeeper(this, "config");
		String phone_no=dk.get("phone_no", "");
		if(phone_no.isEmpty()){
			Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			collect.setClickable(true);
			Intent intent=new Intent();
			intent.setClass(ShopActivity.this, LoginActivity.class);
			startActivity(intent);
		}else{
			String url = "Collect_addShop.action";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("para1", System.currentTimeMillis() / 1000 + "");
			params.put("token", dk.get("token", ""));
			params.put("phone_no", dk.get("phone_no", ""));
			params.put("shop_id", shop_id);
			CommonHttp http;
			http = new CommonHttp(this, url, new CommonHttp.CommonHttpListener() {
	
				@Override
				public void commonHttpSuccess(MyJsonResponse json) {
					
					if(json.result==-2){
						Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent();
						intent.setClass(ShopActivity.this, LoginActivity.class);
						startActivity(intent);
					}else if(json.result!=1){
						Toast.makeText(ShopActivity.this, json.message, Toast.LENGTH_SHORT).show();
					}else{
						// Result 1 is shown as a successful collect. Results -2 and other codes
						// are handled as in the other requests.
						Toast.makeText(ShopActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
					}
					collect.setClickable(true);
	
				}
	
				@Override
				public void commonHttpFailure(String errorMsg) {
					collect.setClickable(true);
					Toast.makeText(ShopActivity.this, errorMsg, Toast.LENGTH_SHORT)
							.show();
				}
	
			});
			http.executeCall(params);
		}
	}

	// ############start从服务器取得商品类型列表###############
		public void executeGetTypeList() {
			// Called once, from initViews. Entries are appended to typeList, so the popup shows
			// only its first row until this reply arrives.
			String url = "Commodity_getTypeListByShopID.action";
			HashMap<String, String> params = new HashMap<String, String>();
			DataKeeper dk=new DataKeeper(this, "config");
			params.put("para1", System.currentTimeMillis() / 1000 + "");
			params.put("token", dk.get("token", ""));
			params.put("phone_no", dk.get("phone_no", ""));
			params.put("shop_id", shop_id);
			CommonHttp http;
			http = new CommonHttp(this, url, new CommonHttp.CommonHttpListener() {
	
				@Override
				public void commonHttpSuccess(MyJsonResponse result) {

					if(result.result==-2){
						Toast.makeText(ShopActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent=new Intent();
						intent.setClass(ShopActivity.this, LoginActivity.class);
						startActivity(intent);
					}else if(result.result!=1){
						Toast.makeText(ShopActivity.this, result.message, Toast.LENGTH_SHORT).show();
					}else{
						Gson gson = new Gson();
			            ArrayList<TypeListEntity> entityList = gson.fromJson(result.data, new TypeToken<ArrayList<TypeListEntity>>(){}.getType());
			            // Appends without clearing. It runs once per activity, so this path adds
			            // no duplicates.
			            typeList.addAll(entityList);	
					}
				}
	
				
				@Override
				public void commonHttpFailure(String errorMsg) {
					Toast.makeText(ShopActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}
	
			});
	
			http.executeCall(params);
		}
		// ############end从服务器取得商品类型列表###############

	public void back(View v) {
		// Closes this screen.
		finish();
	}

}
