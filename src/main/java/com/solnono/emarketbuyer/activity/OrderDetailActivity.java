/*
 * Shows one order fetched from the server by the id passed in the "order_detail" extra, and lets
 * the buyer act on it according to its status. Every load runs through executeGetOrder, which is
 * called from onResume, from the title's right icon, and after a successful cancel or receipt. A
 * load clears the rows, fills the text views, stores the order in mOrder and its numeric status in
 * status, then calls setButton. The two buttons' listeners and onClick read mOrder, status and
 * shop_id, so they only act on real data after a load has succeeded. order_id must be set in
 * onCreate because the first load starts in onResume.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.ListViewForScrollView;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.OrderStatusHelper;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OrderDetailActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener{
	private buyerTitleFragment mFragment1;
	private TextView title;
	/**
	 * One product row of the order; every field is already formatted for display (price carries
	 * the ￥ prefix, sum the X prefix), and url is the thumbnail handed to the image loader.
	 */
	class OrderHolder{
		public  OrderHolder(String _info,String _price,String _sum,String _url){
			info=_info;
			price=_price;
			sum=_sum;
			url=_url;
		}
		public String info;
		public String price;
		public String sum;
		public String url;
	}
	
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}
	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		// The rows are dropped while the order loads again.
		mListItems.clear();
		executeGetOrder(order_id);
	}
	
	@Override 
	public void onPause() {     
		super.onPause();
	    MobclickAgent.onPause(this);
	}     
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on the first show after onCreate and again each time the screen returns, for
		// example from checkout, login or evaluation, so the status and buttons are refreshed.
		mListItems.clear();
		executeGetOrder(order_id);
	    MobclickAgent.onResume(this);
	}
	
	/**
	 * The same list object is handed to mAdapter in onCreate, so rows change only by editing this
	 * list and then calling notifyDataSetChanged.
	 */
	private ArrayList<OrderHolder> mListItems = new ArrayList<OrderHolder>();
	
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvStatus;
	private TextView tvTotalPrice;
	
	private TextView orderId;
	private TextView payType;
	private TextView orderTime;
	private TextView deliveryTime;
	private TextView payTime;
	
	private MyAdapter mAdapter;
	private TextView tvNum;
	private TextView tvSum;
	
	private TextView tv01;
	private RelativeLayout lay01;
	private LinearLayout lay03;
	private LinearLayout lay04;
	
	private LinearLayout lay02;
	private Button btn01;
	private Button btn02;
	
	private String order_id;
	private String shop_id;
	
	/**
	 * This holds the parsed order status and stays 0 until a load succeeds; setButton and both
	 * button listeners switch on it.
	 */
	private int status;
	
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		FragmentManager fm = getSupportFragmentManager();
        mFragment1 = (buyerTitleFragment) fm
                .findFragmentById(R.id.order_detail_fragment_title);
        if (mFragment1 == null) {
        	mFragment1 = new buyerTitleFragment();
            fm.beginTransaction()
                    .add(R.id.order_detail_fragment_title, mFragment1).commit();
        }
        mFragment1.listener = this;
        
        title = (TextView) findViewById(R.id.fragment_title_tv02);
        title.setText("订单详情");
        
        tvName=(TextView)findViewById(R.id.order_detail_name);
        tvPhone=(TextView)findViewById(R.id.order_detail_phone);
        tvAddress=(TextView)findViewById(R.id.order_detail_detail);
        tvStatus=(TextView)findViewById(R.id.order_detail_state);
        tvTotalPrice=(TextView)findViewById(R.id.order_detail_total_price);
        
        orderId=(TextView)findViewById(R.id.order_detail_order_id);
        payType=(TextView)findViewById(R.id.order_detail_pay_type);
        orderTime=(TextView)findViewById(R.id.order_detail_order_time);
        payTime=(TextView)findViewById(R.id.order_detail_pay_time);
        deliveryTime=(TextView)findViewById(R.id.order_detail_time_delivery);
        
        Bundle bundle = getIntent().getExtras();
		// The id is read once here and reused by the load, cancel and receive requests.
		order_id = bundle.getString("order_detail");
       
        tvNum=(TextView)findViewById(R.id.order_total_num);
        tvSum=(TextView)findViewById(R.id.order_pay_sum);
        
        tv01=(TextView)findViewById(R.id.order_detail_shop_name);
        
        lay01=(RelativeLayout)findViewById(R.id.order_detail_layout);
        lay02=(LinearLayout)findViewById(R.id.order_detail_lay02);
		
		btn01=(Button)findViewById(R.id.order_detail_btn01);
		btn02=(Button)findViewById(R.id.order_detail_btn02);
		
		// The adapter wraps mListItems itself rather than a copy, which is why the loaders clear
		// and refill that list.
		mAdapter=new MyAdapter(this, R.layout.item_order_child, mListItems);
		ListViewForScrollView listView = (ListViewForScrollView) findViewById(R.id.order_detail_lv01);
		listView.setAdapter(mAdapter);
		
		
		lay03=(LinearLayout)findViewById(R.id.phone_layout01);
		lay04=(LinearLayout)findViewById(R.id.conversation_layout01);
		
		lay01.setOnClickListener(this);
		lay03.setOnClickListener(this);
		lay04.setOnClickListener(this);
		
		
		btn01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only statuses 1, 2, 200 and 201 let this button cancel the order; every other
				// status does nothing here.
				switch(status){
				case 1:
				case 2:
				case 200:
				case 201:
					executeCancle();
					break;
				case 4:
					break;
				case 11:
					break;
				default:
					
					break;
				}
			}
		});
		
		
		btn02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Statuses 2, 200 and 201 go to checkout, 4 confirms receipt, and 11 opens
				// evaluation; any other status just closes the screen.
				switch(status){
				case 2:
				case 200:
				case 201:
					checkStand();
					// The screen closes even when checkStand does nothing because mOrder is still
					// null.
					finish();
					break;
				case 4:
					executeReceive();
					break;
				case 11:
					Intent i = new Intent();
					i.setClass(OrderDetailActivity.this, EvaluateActivity.class);
					Gson g = new Gson();
					// The whole loaded order is sent to the evaluation screen as JSON, despite the
					// extra's key name.
					String s = g.toJson(mOrder);
					i.putExtra("OrderId", s);
					startActivity(i);
					break;
				default:
					finish();
					break;
				}
			}
		});
	}
	/**
	 * This holds the last order loaded successfully and is null until then; onClick, checkStand
	 * and the evaluation branch all read it.
	 */
	OrderEntity mOrder = null;
	/**
	 * The request is built from the current time in seconds, plus the token and phone number kept
	 * under "config" (each defaults to an empty string) and the order id. The action bar lay02
	 * stays hidden until setButton shows it again on success.
	 */
	public void executeGetOrder(String order_id)
	{
		String method = "Order_getOrder.action";
		final HashMap<String, String> params = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(OrderDetailActivity.this, "config");
		// The time is sent in whole seconds; for example, 12345678 ms becomes "12345".
		params.put("para1", System.currentTimeMillis()/1000+"");
		params.put("token", keeper.get("token", ""));
		params.put("phone_no", keeper.get("phone_no", ""));
		params.put("order_id", order_id);
		
		lay02.setVisibility(View.GONE);
		// every caller has just emptied mListItems
		mAdapter.notifyDataSetChanged();
		
		CommonHttp http = new CommonHttp(this, method,new CommonHttp.CommonHttpListener() {
			
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				// The spinner is stopped before the result is examined, so it also stops on the
				// login and error paths.
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				// A result of -2 opens login but leaves this screen open, so onResume loads the
				// order again after the user comes back.
				if(response.result==-2){
                    Toast.makeText(OrderDetailActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(OrderDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
				}
				// Any other result besides 1 shows the server's message and closes the screen.
				if(response.result !=1){
					   Toast.makeText(OrderDetailActivity.this, response.message, Toast.LENGTH_SHORT).show();
					   finish();
				}
				else{   
					 Gson gson = new Gson();
					 // response.data is parsed into OrderEntity, and a null result also closes the
					 // screen.
					 OrderEntity od = gson.fromJson(response.data,new TypeToken<OrderEntity>(){}.getType()); 
					 if(od!=null){  
						 mOrder = od;
						 tvName.setText(od.deliveryBean.receiver);
						 tvPhone.setText(od.deliveryBean.receiver_phone);
						 orderId.setText(od.order_id);
						 payType.setText("在线支付");
						 orderTime.setText(od.submit_time);
						 // An empty send_time or pay_time shows a placeholder instead of a time.
						 if(od.send_time.equals(""))
							 deliveryTime.setText("暂未发货");
				         else
				        	 deliveryTime.setText(od.send_time);
						 if(od.pay_time.equals(""))
							 payTime.setText("暂未付款");
				         else
				        	 payTime.setText(od.pay_time);
						 // The address parts are joined with no separators: province, region,
						 // county, street, then the detailed address.
						 StringBuilder sb = new StringBuilder();
						 sb.append(od.deliveryBean.province);
						 sb.append(od.deliveryBean.region);
						 sb.append(od.deliveryBean.county);
						 sb.append(od.deliveryBean.street);
						 sb.append(od.deliveryBean.address);
						 tvAddress.setText(sb);
						 // The status must be a decimal integer string, because Integer.parseInt
						 // throws NumberFormatException otherwise.
						 status=Integer.parseInt(od.status);
						 setButton(status);
						
						 tvStatus.setText(OrderStatusHelper.GetByType(status));
						 tvTotalPrice.setText("￥"+od.last_total_price);
						 shop_id=od.shop_id;
						 
						 tvNum.setText("共"+od.total+"件商品");
	     				 tvSum.setText("￥"+od.last_total_price);
						 tv01.setText(od.shop_name);
						 
						 // an earlier load that overlapped this one may have filled the rows
						 mListItems.clear();
						 for(CartBeans item:od.cartBeans){
							// Each cart item becomes one row; for example, a price of 12.5 and a
							// quantity of 3 become "￥12.5" and "X3". The row uses the thumbnail of
							// the item's first image, so each item needs at least one image.
							mListItems.add(new OrderHolder(item.comments.trim(), "￥"+item.price, "X"+item.quantity, item.img_url.get(0).thumb_url));
						 }
	     			 mAdapter.notifyDataSetChanged();
					 }else{
						 finish();
					 }
				}				
			}
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(OrderDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		// The spinner is shown before the call, and each callback hides it again.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		  http.executeCall(params);
	}

	/**
	 * Cancelling sends the same parameters as a load. On success it reloads the order so the
	 * status and buttons update, and on any failure it only shows a message and stays open.
	 */
	public void executeCancle()
	{
		String method = "Order_cancelOrder.action";
		final HashMap<String, String> params = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(OrderDetailActivity.this, "config");
		params.put("para1", System.currentTimeMillis()/1000+"");
		params.put("token", keeper.get("token", ""));
		params.put("phone_no", keeper.get("phone_no", ""));
		params.put("order_id", order_id);
		
		CommonHttp http = new CommonHttp(this, method,new CommonHttp.CommonHttpListener() {
			
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if(response.result !=1){
					   Toast.makeText(OrderDetailActivity.this, response.message, Toast.LENGTH_SHORT).show();
				}
				else{   
					  Toast.makeText(OrderDetailActivity.this, "订单取消成功", Toast.LENGTH_SHORT).show();
					  // The rows are dropped while the order loads again.
					  mListItems.clear();
					  executeGetOrder(order_id);
				}				
			}
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(OrderDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		  http.executeCall(params);
	}
	
	/**
	 * Confirming receipt is used for status 4 and follows the same pattern as cancelling: reload
	 * on success, message only on failure.
	 */
	public void executeReceive()
	{
		String method = "Order_receiveOrder.action";
		final HashMap<String, String> params = new HashMap<String, String>();
		DataKeeper keeper = new DataKeeper(OrderDetailActivity.this, "config");
		params.put("para1", System.currentTimeMillis()/1000+"");
		params.put("token", keeper.get("token", ""));
		params.put("phone_no", keeper.get("phone_no", ""));
		params.put("order_id", order_id);
		
		CommonHttp http = new CommonHttp(this, method,new CommonHttp.CommonHttpListener() {
			
			@Override
			public void commonHttpSuccess(MyJsonResponse response) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if(response.result !=1){
					   Toast.makeText(OrderDetailActivity.this, response.message, Toast.LENGTH_SHORT).show();
				}
				else{   
					  Toast.makeText(OrderDetailActivity.this, "您已确认收货", Toast.LENGTH_SHORT).show();
					  // The rows are emptied before the reload, as in the other callers of
					  // executeGetOrder.
					  mListItems.clear();
					  executeGetOrder(order_id);
					  
				}				
			}
			@Override
			public void commonHttpFailure(String errorMsg) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(OrderDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		  http.executeCall(params);
	}
	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch(id){
		// The shop row passes shop_id, which is null until the first load succeeds.
		case R.id.order_detail_layout:
			Intent i=new Intent();
			i.setClass(OrderDetailActivity.this, ShopActivity.class);
			i.putExtra("shop",shop_id);
			startActivity(i);
			break;
		case R.id.conversation_layout01:
			// the order may not be loaded yet
			if(mOrder==null)
				break;
			Intent x=new Intent();
			x.setClass(OrderDetailActivity.this, ChatActivity.class);
			// The chat member id is the seller's phone number prefixed with "S"; for example,
			// seller "123" becomes "S123".
			x.putExtra("MemberId", "S"+mOrder.seller_phone_no);
			startActivity(x);
			break;
		case R.id.phone_layout01:
			if(mOrder==null)
				break;
			dialPhoneNumber(mOrder.seller_phone_no);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
	 * resolveActivity check skips startActivity when no app can handle the intent.
	 */
	public void dialPhoneNumber(String phoneNumber) {
	    Intent intent = new Intent(Intent.ACTION_DIAL);
	    intent.setData(Uri.parse("tel:" + phoneNumber));
	    if (intent.resolveActivity(getPackageManager()) != null) {
	        startActivity(intent);
	    }
	}
	
/**
 * Each call shows the action bar and makes btn02 clickable again before the status branch changes
 * the labels. Status 1 only sets a hint on btn02, gives it a clear background and makes it
 * unclickable. Statuses 2, 200 and 201 offer cancel and pay. Status 4 hides btn01 and offers
 * confirm receipt, 6 shows a refund label, 11 offers evaluation, and any other status offers back.
 */
private void setButton(int status){
		lay02.setVisibility(View.VISIBLE);
		ColorStateList myColorStateList = getResources().getColorStateList(R.color.orange);
		btn02.setClickable(true);
		if(status==1){
				btn01.setText("取消订单");
				btn02.setHint("付款");
				btn02.setBackgroundResource(R.drawable.btn_clear);
				btn02.setClickable(false);
		}else if(status==2||status==200||status==201){
				btn01.setText("取消订单");
				btn02.setText("付款");
				btn02.setTextColor(myColorStateList);
				btn02.setBackgroundResource(R.drawable.btn_orange);
		}else if(status==4){
				btn01.setText("申请退款");
				btn01.setTextColor(myColorStateList);
				btn01.setVisibility(View.GONE);
				btn01.setBackgroundResource(R.drawable.btn_orange);
				btn02.setText("确认收货");
				btn02.setTextColor(myColorStateList);
				btn02.setBackgroundResource(R.drawable.btn_orange);
		}else if(status==6){
				btn01.setVisibility(View.GONE);
				btn02.setText("退款中");
				btn02.setTextColor(myColorStateList);
				btn02.setBackgroundResource(R.drawable.btn_orange);
		}else if(status==11){
				btn01.setVisibility(View.GONE);
				btn02.setText("评价");
				btn02.setTextColor(myColorStateList);
				btn02.setBackgroundResource(R.drawable.btn_orange);
		}else{
				btn01.setVisibility(View.GONE);
				btn02.setText("返回");
				btn02.setTextColor(myColorStateList);
				btn02.setBackgroundResource(R.drawable.btn_orange);
		}
	}

    /**
     * checkStand passes the whole loaded order to checkout as JSON under "json", and does nothing
     * if no order has loaded.
     */
    public void checkStand(){
    	if(mOrder!=null){
    		Gson gson = new Gson();
    		String s = gson.toJson(mOrder);
    		Intent i = new Intent();
    		i.putExtra("json", s);
    		i.setClass(OrderDetailActivity.this, CheckStandActivity.class);
    		startActivity(i);
    	}
    }
    
    /**
     * Rows are built from mListItems through getItem; each getView call inflates a fresh row and
     * does not reuse convertView.
     */
    public class MyAdapter extends ArrayAdapter<OrderHolder> {
    	private int resourceId;
        public MyAdapter(Context context, int textViewResourceId, List<OrderHolder> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderHolder order = getItem(position); //ArrayAdapter上面提供了getItem方法来获取各自的项
            ViewGroup orderListItem = new LinearLayout(getContext());  
            LayoutInflater  vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot set to true, the item layout is added into the wrapping
            // LinearLayout, and the findViewById calls below search that wrapper.
            vi.inflate(resourceId, orderListItem, true);
            //设置listview框内容
            ImageView image = (ImageView)orderListItem.findViewById(R.id.order_item_image);
            imageLoaderUtil.displayImage(order.url, image);
            
            TextView tv02 = (TextView)orderListItem.findViewById(R.id.order_item_info);
            tv02.setText(order.info);
            
            TextView tv03 = (TextView)orderListItem.findViewById(R.id.order_item_price);
            tv03.setText(order.price);
            
            TextView tv04 = (TextView)orderListItem.findViewById(R.id.order_item_num);
            tv04.setText(order.sum);
            
            return orderListItem;
        }
    }
    
    class OrderSummary{
    	public String id;
    	public String shopName;
    	public String state;
    	LinkedList<OrderHolder> list;
    }
}
