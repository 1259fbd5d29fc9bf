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
import com.solnono.emarketbuyer.entity.CollectCommodityEntity;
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

public class CollectionGoodsActivity extends Fragment{
	/**
	 * 标签列表
	 */
	private PullToRefreshListView mPullListView;
	/**
	 * 列表中的实体
	 */
	private ListView mListView;
	/**
	 * 时间
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * 列表内容
	 */
	private LinkedList<GoodsInfo> mListItems;
	/**
	 * 适配
	 */
	private MyAdapter mAdapter;
	/**
	 * 上下文
	 */
	Context mContext;
	/**
	 * 是否还有数据可以获得
	 */
	private boolean hasMoreData = true;
	/**
	 * 页码
	 */
	private int pageIndex = 1;
	/**
	 * 每页条数
	 */
	private int pageSize = 10;
	
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_goods_activity, container, false);
		//注册事件
		EventBus.getDefault().register(this);
		mContext = getActivity();
	
		mPullListView = (PullToRefreshListView) view.findViewById(R.id.goods_collection_list01);
		// Both pull-up and scroll-to-bottom loading are enabled, so reaching the end of the list
		// also fetches the next page.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(true);
		mListItems = new LinkedList<GoodsInfo>();
		
		mAdapter = new MyAdapter(mContext, R.layout.item_fragment_goods, mListItems);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				GoodsInfo item = mListItems.get(position);
				
				// In edit mode (isChoosen) a tap only toggles the selection mark. Otherwise it
				// opens the detail screen, passing the goods and shop ids under the keys commodity
				// and shop.
				if(item.isChoosen){
					item.isSelect = !item.isSelect;
					mAdapter.notifyDataSetChanged();
				}else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), GoodsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("commodity", item.goodsId);
					bundle.putString("shop", item.shopId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// Setting the Refresh Listener
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down makes no request. It only ends both refresh states, reapplies
				// hasMoreData and refreshes the time label, so the loaded rows stay as they are.
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				mPullListView.setHasMoreData(hasMoreData);
				
				setLastUpdateTime();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up is the only path here that fetches list data; each call requests the
				// page held in pageIndex.
				executeGetCommodities();
			}
		});

		setLastUpdateTime();
		mPullListView.doPullLoading(true, 1000);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
	
	/**
	 * 
	 * getCommodities(获取收藏商品列表)<br>
	 * 
	 */
	private void executeGetCommodities(){
		String url = "Collect_getCommodities.action";
		HashMap<String, String> params = new HashMap<String, String>();
		
		DataKeeper dataKeeper = new DataKeeper(getActivity(),"config");
		// para1 is the current Unix time in seconds. The token and phone_no values come from the
		// config store and default to empty strings when absent.
		params.put("para1", (System.currentTimeMillis()/1000)+"");
		params.put("token", dataKeeper.get("token", ""));
		params.put("phone_no",  dataKeeper.get("phone_no", ""));
		params.put("pageindex", pageIndex+"");
		params.put("pagesize", pageSize+"");
		
		CommonHttp ch = new CommonHttp(getActivity(), url, new CommonHttp.CommonHttpListener(){

			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				// A result of -2 ends the loading state and opens LoginActivity; pageIndex is left
				// unchanged.
				if(result.result==-2){
					mPullListView.onPullUpRefreshComplete();
					Toast.makeText(getActivity(), "请先登录",Toast.LENGTH_SHORT).show();
					// 跳到登录页面
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				}else if(result.result==1){
					Gson gson = new Gson();
					ArrayList<CollectCommodityEntity> commodities=
						gson.fromJson(result.data, new TypeToken< ArrayList<CollectCommodityEntity>>(){}.getType());
					
					String goodsInfo;
					String collectId;
					String goodsId;
					String url;
					String shopId;
					
					// Rows are appended and never replaced, so successive pages accumulate in the
					// order they are received.
					if(commodities.size()!=0){
						for(CollectCommodityEntity commodity: commodities){
							// The display text joins the trimmed comments, shop name and market
							// name with hyphens. The image is the thumbnail of the first img_url
							// entry.
							goodsInfo= commodity.comments.trim()+ "-" + commodity.shop_name.trim()+ "-" + commodity.market_name.trim();
							collectId= commodity.collection_id;
							goodsId= commodity.commodity_id;
							url= commodity.img_url.get(0).thumb_url;
							shopId= commodity.shop_id;
							
							mListItems.add(new GoodsInfo(goodsInfo, collectId, goodsId, url, shopId));
						}
					}
						
					// An is_next of 0 means there is no later page; any other value keeps loading
					// enabled.
					if(result.is_next == 0){
						hasMoreData = false;
					}else{
						hasMoreData = true;
					}
					// Example: the first successful call sent pageindex 1 with pagesize 10, so the
					// next call sends pageindex 2.
					pageIndex = pageIndex + 1;
					mAdapter.notifyDataSetChanged();
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					mPullListView.setHasMoreData(hasMoreData);
	
					setLastUpdateTime();
				}else{
					mPullListView.onPullUpRefreshComplete();
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String msg) {
				mPullListView.onPullUpRefreshComplete();
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
			
		});
		ch.executeCall(params);
	}
	
	/**
	 * 
	 * clearCommmodities(清空收藏商品)<br> 
	 *
	 */
	private void executeClearCommodities(){
		String url = "Collect_clearCommodities.action";
		HashMap<String, String> params = new HashMap<String, String>();
		
		DataKeeper dataKeeper = new DataKeeper(getActivity(),"config");
		params.put("para1", (System.currentTimeMillis()/1000)+"");
		params.put("token", dataKeeper.get("token", ""));
		params.put("phone_no",  dataKeeper.get("phone_no", ""));
		
		CommonHttp ch = new CommonHttp(getActivity(), url, new CommonHttp.CommonHttpListener(){

			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				if(result.result==1){
					// On success the local list is emptied to match the server; the event is
					// posted before the rows are cleared.
					sendEvent(3, "成功");
					mListItems.clear();
					mAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String msg) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
			
		});
		ch.executeCall(params);
	}
	
	/**
	 * 
	 * delCommmodities(删除收藏商品)<br>
	 *
	 */
	private void executeDelCommodities(final ArrayList<String> list){
		String url = "Collect_delCommodity.action";
		HashMap<String, String> params = new HashMap<String, String>();
		
		DataKeeper dataKeeper = new DataKeeper(getActivity(),"config");
		params.put("para1", (System.currentTimeMillis()/1000)+"");
		params.put("token", dataKeeper.get("token", ""));
		params.put("phone_no",  dataKeeper.get("phone_no", ""));
		
		// Joins the ids with commas and no trailing comma. For example, ["5","8","9"] gives
		// "5,8,9", a single id gives just that id, and an empty list gives "".
		String ids = "";
		for(int i=0; i<list.size(); i++){
			String s = "";
			if(i<list.size()-1){
				s = ",";
			}
			ids= ids+list.get(i)+s;
		}
		
		params.put("collect_id", ids);
		
		CommonHttp ch = new CommonHttp(getActivity(), url, new CommonHttp.CommonHttpListener(){

			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				if(result.result==-2){
					Toast.makeText(getActivity(), "请先登录",Toast.LENGTH_SHORT).show();
					// 跳到登录页面
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				}else if(result.result==1){
					sendEvent(3, "成功");
					
					// Removing by object shifts the later rows left, so i is decremented to
					// revisit the same index. Rows that survive leave edit mode; selected rows are
					// removed.
					for(int i=0; i<mListItems.size(); i++){
						GoodsInfo item = mListItems.get(i);
						
						if(item.isSelect){
							mListItems.remove(item);
							i--;
						}else{
							item.isChoosen = false;
						}
						
					}
					mAdapter.notifyDataSetChanged();
				}else{
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void commonHttpFailure(String msg) {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}
			
		});
		ch.executeCall(params);
	}
	
	public void onEvent(CollectionEvent event){
		// Only index 0 events are handled, so this fragment ignores the index 3 events it posts
		// itself through sendEvent. When the list is empty, nothing happens.
		if(event != null && event.index==0){
			if(mListItems.size()!=0){
				
				if(event.toDo.equals("编辑")){
					for(GoodsInfo item : mListItems){
						item.isChoosen = true;
					}
				}else if(event.toDo.equals("取消")){
					for(GoodsInfo item : mListItems){
						item.isChoosen = false;
						item.isSelect = false;
					}
				}else{
					ArrayList<String> list = new ArrayList<String>();
					
					for(GoodsInfo item : mListItems){
						if(item.isSelect){
							list.add(item.collectId);
						}
					}
					
					executeDelCommodities(list);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Posts through the default EventBus, so every registered subscriber receives the event,
	 * including this fragment, which drops it because its index is not 0.
	 */
	private void sendEvent(int index, String toDo){
		CollectionEvent event = new CollectionEvent();
		event.index=index;
		event.toDo= toDo;
		
		EventBus.getDefault().post(event);
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A zero time returns an empty label; setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	public class MyAdapter extends ArrayAdapter< GoodsInfo >{
		
		/**
		 * The row layout that getView inflates for each item.
		 */
		private int resourceId;

		public MyAdapter(Context context, int resource, List<GoodsInfo> objects) {
			super(context, resource, objects);
			resourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GoodsInfo item = getItem(position);
			LinearLayout view = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resourceId, view, true);
			
			TextView goodsInfo = (TextView) view.findViewById(R.id.fragment_goods_info_tv);
			goodsInfo.setText(item.goodsInfo);

			ImageView btn = (ImageView)view.findViewById(R.id.pro_button);
			// The check button is shown only in edit mode, and its drawable reflects whether the
			// row is selected.
			if(item.isChoosen){
				btn.setVisibility(View.VISIBLE);
			}else{
				btn.setVisibility(View.GONE);
			}
			
			ImageView img = (ImageView) view.findViewById(R.id.fragment_goods_pic_iv);
			imageLoaderUtil.displayImage(item.url, img);
			
			if(item.isSelect){
				btn.setImageResource(R.drawable.btn_choose_pre);
			}else{
				btn.setImageResource(R.drawable.btn_choose_before);
			}
			
			return view;
		}
	}
	
	/**
	 * isChoosen marks a row as being in edit mode and isSelect marks it for deletion; both start
	 * false. collectId identifies the collection entry to delete, while goodsId and shopId are
	 * passed to the detail screen.
	 */
	public class GoodsInfo {
		boolean isChoosen = false;
		boolean isSelect = false;
		
		String goodsInfo;
		String collectId;
		String goodsId;
		String url;
		String shopId;
		
		public GoodsInfo(String goodsInfo, String collectId, String goodsId, String url, String shopId) {
			super();
			this.goodsInfo = goodsInfo;
			this.collectId = collectId;
			this.goodsId = goodsId;
			this.url = url;
			this.shopId = shopId;
		}
	}
	
}
