/*
 * Shows an order's commodities as rows where the buyer picks one to five stars and types a
 * comment, then sends one comment request per commodity. onCreate sets up the title fragment, list
 * and adapter. readBundle then parses the order from the intent, and setView fills the shared
 * mListItems list from its cart entries. Each row's listeners write the star and comment into that
 * row's EvaluateHolder, which executeAddComment later reads from the same list. The activity
 * closes once success responses have counted down to zero, and a failed or rejected response makes
 * the send button clickable again.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EvaluateActivity extends BaseFragmentActivity
								implements buyerTitleFragment.buyerTitleFragmentListener,android.view.View.OnClickListener{
	
	private ImageLoaderUtil imageLoaderUtil=new ImageLoaderUtil();
	private ListView list01;
	private MyAdapter adapter;
	private ArrayList<EvaluateHolder> mListItems;
	/**
	 * Number of success responses still awaited. It is set to the item count before sending and
	 * decremented only on result 1, so with three commodities the third success reaches zero and
	 * closes the activity.
	 */
	private int count;
	
	/**
	 * Stays null when the extras are missing or parsing fails. setView and executeAddComment then
	 * return early, which leaves an empty list and sends no request.
	 */
	private OrderEntity mOrder=null;
	
	private buyerTitleFragment mFragment1;
	private TextView title;
	private Button btn01;
	private ImageView iv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager may already hold the title fragment, so it is
		// looked up first and only added when absent, which avoids a second copy in the container.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.evaluate_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.evaluate_fragment_title, mFragment1)
					.commit();
		}
		// Set on both paths so the left icon callback reaches this activity.
		mFragment1.listener = this;
		
		title=(TextView)findViewById(R.id.fragment_title_tv02);
		title.setText("订单详情");
		iv=(ImageView)findViewById(R.id.fragment_title_iv02);
		iv.setVisibility(View.GONE);
		
		mListItems=new ArrayList<EvaluateActivity.EvaluateHolder>();
		list01=(ListView)findViewById(R.id.evaluate_list01);
		adapter=new MyAdapter(this, R.layout.item_evaluate, mListItems);
		list01.setAdapter(adapter);
		
		btn01=(Button)findViewById(R.id.evaluate_btn01);
		btn01.setOnClickListener(this);
		
		// readBundle must run before setView, which reads mOrder. Both run after the adapter is
		// attached, so notifyDataSetChanged refreshes the visible list.
		readBundle();
		
		setView();
	}
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	  }
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	/**
	 * 读取intent中的Bundle对象: OrderId
	 */
	private void readBundle(){
		// 从Bundle中获取数据
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			// The "OrderId" extra carries the whole order as JSON, not just an id.
			String json=bundle.getString("OrderId");
			
			Gson gson=new Gson();
			try {
				// Gson returns null for a null string, which the toast below reports. Malformed
				// JSON throws instead and is caught.
				mOrder = gson.fromJson(json, OrderEntity.class);
				if(mOrder==null){
					Toast.makeText(this, "缺少传入对象 ", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, "JSON解析错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void setView(){
		if(mOrder==null){
			return;
		}
		TextView shopName=(TextView)findViewById(R.id.evaluate_shop_name);
		shopName.setText(mOrder.shop_name);
		
		for (CartBeans i : mOrder.cartBeans) {
			// Each cart entry must have a non-null comments string and at least one image, since
			// trim() and get(0) are called on them. The row shows the trimmed text and the first
			// thumbnail.
			mListItems.add(new EvaluateHolder(i.comments.trim(),i.img_url.get(0).thumb_url,i.commodity_id));
		}
		adapter.notifyDataSetChanged();
	}
	
	private void executeAddComment(){
		if(mOrder==null){
			return;
		}
		String method="Comment_addComment.action";
		DataKeeper keeper = new DataKeeper(this, "config");
		HashMap<String, String> map = new HashMap<String, String>();
		// para1 carries the current time in whole seconds, so 1700000000123 ms becomes
		// "1700000000".
		map.put("para1", System.currentTimeMillis() / 1000 + "");
		map.put("token",getKeeperVal("token"));
		map.put("phone_no", keeper.get("phone_no", ""));
		map.put("order_id", mOrder.order_id);
		// Set before any request starts, so early responses count down from the full total.
		count=mListItems.size();
		CommonHttp http=new CommonHttp(this,method,new CommonHttp.CommonHttpListener() {
			
			@Override
			public void commonHttpSuccess(MyJsonResponse o) {
				// The loading indicator is hidden on every response, whatever the result.
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				// Result -2 sends the user to LoginActivity. Any result other than 1 shows the
				// server's message. In both cases the button is re-enabled.
				if (o.result == -2) {
					btn01.setClickable(true);
					Toast.makeText(EvaluateActivity.this, "请先登录",
							Toast.LENGTH_SHORT).show();
					Intent intent=new Intent();
					intent.setClass(EvaluateActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (o.result != 1) {
					btn01.setClickable(true);
					Toast.makeText(EvaluateActivity.this, o.message,Toast.LENGTH_SHORT).show();
				}else{
					count--;
					if(count==0){
						Toast.makeText(EvaluateActivity.this, "评价成功",Toast.LENGTH_SHORT).show();
						btn01.setClickable(true);
						finish();
						
					}
				}
			}
			
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				btn01.setClickable(true);
				Toast.makeText(EvaluateActivity.this, errorMsg,Toast.LENGTH_SHORT).show();
			}
		});
		// The indicator is shown before the loop starts the requests, and each callback hides it
		// again.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		
		// one request per commodity, reusing the shared parameters
		for (EvaluateHolder tmp : mListItems) {
			
			// The same map is rewritten for each commodity. Only these three keys change, so the
			// time, token, phone and order keys set above go with every call.
			map.put("commodity_id", tmp.commodityId);
			map.put("star", tmp.star+"");
			map.put("evaluate", tmp.evaluate);
			http.executeCall(map);
		}
	}
	
	
	/**
	 * Per-row state shared between the adapter and executeAddComment. Star defaults to 5 and
	 * evaluate to "", so an untouched row sends five stars and an empty comment.
	 */
	class EvaluateHolder{
		public EvaluateHolder(String info, String url, String commodityId) {
			super();
			this.info = info;
			this.commodityId=commodityId;
			this.url=url;
		}
		public int star=5;
		public String info;
		public String evaluate="";
		public String url;
		public String commodityId;
	}
	public class MyAdapter extends ArrayAdapter<EvaluateHolder> {
		private int resourceId;
		public MyAdapter(Context context, int resource,
				List<EvaluateHolder> objects) {
			super(context, resource, objects);
			resourceId=resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final so the click and text listeners below can write into this row's holder.
			final EvaluateHolder order = getItem(position); 
			// A new row is inflated on every call and convertView is ignored, and drawn from this
			// row's EvaluateHolder. The listeners write straight into it, which is what
			// executeAddComment sends.
			LinearLayout orderListItem= new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resourceId, orderListItem, true);
			
			ImageView image=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image);
	    	imageLoaderUtil.displayImage(order.url, image);
	    	
	    	TextView tvInfo=(TextView)orderListItem.findViewById(R.id.evaluate_item_info);
	    	tvInfo.setText(order.info);
	    	
	    	final ImageView iv01=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image01);
	    	final ImageView iv02=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image02);
	    	final ImageView iv03=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image03);
	    	final ImageView iv04=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image04);
	    	final ImageView iv05=(ImageView)orderListItem.findViewById(R.id.evaluate_item_image05);
	    	
	    	// Every click first sets stars two to five to btn_evaluate_pre, then switches the
	    	// stars after the clicked one to btn_collect1 and stores the clicked position.
	    	// Clicking the third star leaves stars one to three as btn_evaluate_pre and four and
	    	// five as btn_collect1, with star=3. iv01 is never changed.
	    	View.OnClickListener listener=new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id=v.getId();
					iv02.setImageResource(R.drawable.btn_evaluate_pre);
					iv03.setImageResource(R.drawable.btn_evaluate_pre);
					iv04.setImageResource(R.drawable.btn_evaluate_pre);
					iv05.setImageResource(R.drawable.btn_evaluate_pre);
					if(id==R.id.evaluate_item_image01){
						iv02.setImageResource(R.drawable.btn_collect1);
						iv03.setImageResource(R.drawable.btn_collect1);
						iv04.setImageResource(R.drawable.btn_collect1);
						iv05.setImageResource(R.drawable.btn_collect1);
						order.star=1;
					}else if(id==R.id.evaluate_item_image02){
						iv03.setImageResource(R.drawable.btn_collect1);
						iv04.setImageResource(R.drawable.btn_collect1);
						iv05.setImageResource(R.drawable.btn_collect1);
						order.star=2;
					}else if(id==R.id.evaluate_item_image03){
						iv04.setImageResource(R.drawable.btn_collect1);
						iv05.setImageResource(R.drawable.btn_collect1);
						order.star=3;
					}else if(id==R.id.evaluate_item_image04){
						iv05.setImageResource(R.drawable.btn_collect1);
						order.star=4;
					}else if(id==R.id.evaluate_item_image05){
						order.star=5;
					}
				}
			};
	    	iv01.setOnClickListener(listener);
	    	iv02.setOnClickListener(listener);
	    	iv03.setOnClickListener(listener);
	    	iv04.setOnClickListener(listener);
	    	iv05.setOnClickListener(listener);
	    	// 重建的行显示已选的星级
	    	listener.onClick(new ImageView[]{iv01, iv02, iv03, iv04, iv05}[order.star - 1]);
	    	
	    	EditText edit=(EditText)orderListItem.findViewById(R.id.evaluate_item_edit);
	    	// The text is restored before the watcher is attached, so restoring it does not pass
	    	// through onTextChanged.
	    	edit.setText(order.evaluate);
	    	edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// s is the whole current field text, so evaluate always holds the full comment
					// rather than the changed part.
					order.evaluate=s.toString();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});

	    	return orderListItem;
		}
	}
	

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		// The back icon closes the screen without sending anything.
		finish();
	}
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {}
	@Override
	public void buyerTitleFragmentRightIconCallBack() {}
	@Override
	public void onClick(View v) {
		// Disabled before sending so repeat taps don't send the comments twice. It is made
		// clickable again when a request fails, so the user can send again.
		btn01.setClickable(false);
		executeAddComment();
	}

}
