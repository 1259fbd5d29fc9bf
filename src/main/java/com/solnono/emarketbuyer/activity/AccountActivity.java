/*
 * Shows the signed-in buyer's account page: a title bar from a shared title fragment, the avatar,
 * nickname and phone, and six order-status entries with counts. On creation it requests the
 * profile, and only when that succeeds does it chain a second request for the per-status order
 * counts. Both requests share the title fragment's loading indicator, which is shown before each
 * call and hidden in every callback. Tapping the refresh icon on the right of the title bar
 * repeats the whole chain, and each status entry opens the order list with a status-specific
 * extra.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.CircleImageView;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.PersonalDetailsEntity;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener{
	/**
	 * Title bar fragment; its loading view is the busy indicator for both network calls, so it
	 * must be resolved in onCreate before any request starts.
	 */
	private buyerTitleFragment mFragment1;
	
	private TextView title;
	private ImageView iv;
	
	private ImageView iv01;
	private TextView title01;
	
	private CircleImageView civ;
	private TextView nickname;
	private TextView phone;
	
	private RelativeLayout layout01;
	private RelativeLayout layout02;
	private RelativeLayout layout03;
	private RelativeLayout layout04;
	private RelativeLayout layout05;
	private RelativeLayout layout06;
	
	/**
	 * Count badges filled from the order status statistics; tvNum2 shows a sum of several statuses
	 * rather than one.
	 */
	private TextView tvNum1;
	private TextView tvNum2;
	private TextView tvNum3;
	private TextView tvNum4;
	private TextView tvNum5;
	
	private ImageLoaderUtil imageLoaderUtil=new ImageLoaderUtil();
	
	/**
	 * Reuses a title fragment already attached under the container id, for example after
	 * recreation, so a second copy is not added on top of it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
		
		FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.myaccount_activity_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction().add(R.id.myaccount_activity_fragment_title, mFragment1).commit();
		}
		// Registered every time, including for a reused fragment, so the title bar callbacks reach
		// this instance.
		mFragment1.listener = this;
		
		title = (TextView)findViewById(R.id.fragment_title_tv02);
		iv01= (ImageView)findViewById(R.id.fragment_title_iv01);
		title01 = (TextView)findViewById(R.id.fragment_title_tv01);
		// Left title slots are hidden; the left icon callback still finishes the activity if it
		// fires.
		title01.setVisibility(View.INVISIBLE);
		iv01.setVisibility(View.INVISIBLE);
		title.setText("我的");
		
		iv = (ImageView)findViewById(R.id.fragment_title_iv02);		
		iv.setImageDrawable(getResources().getDrawable(R.drawable.nav_refresh));
		
		civ = (CircleImageView)findViewById(R.id.tf_pic);
		nickname = (TextView)findViewById(R.id.tv_name);
		phone = (TextView)findViewById(R.id.tv_phone);
		// The phone line comes from the locally kept user name and does not wait for the network.
		phone.setText(getKeeperVal("v_username"));
		
		layout01 = (RelativeLayout)findViewById(R.id.order_layout01);
		layout02 = (RelativeLayout)findViewById(R.id.order_layout02);
		layout03 = (RelativeLayout)findViewById(R.id.order_layout03);
		layout04 = (RelativeLayout)findViewById(R.id.order_layout04);
		layout05 = (RelativeLayout)findViewById(R.id.order_layout05);
		layout06 = (RelativeLayout)findViewById(R.id.order_layout06);
		
		tvNum1 = (TextView)findViewById(R.id.num_tv1);
		tvNum2 = (TextView)findViewById(R.id.num_tv2);
		tvNum3 = (TextView)findViewById(R.id.num_tv3);
		tvNum4 = (TextView)findViewById(R.id.num_tv4);
		tvNum5 = (TextView)findViewById(R.id.num_tv5);
		
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		
		executeGetPersonalDetails();
	}

	/**
	 * Umeng analytics needs onResume and onPause called in pairs to time the page session.
	 */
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
	
	/**
	 * Navigation helpers like this take a View, which is the signature Android requires for click
	 * handlers named in a layout.
	 */
	public void goToCart(View v){
		Intent intent = new Intent();
		intent.setClass(AccountActivity.this, ShoppingCartActivity.class);
		startActivity(intent);
	}
	
	public void collectionGoods(View v){
		Intent intent = new Intent();
		intent.setClass(AccountActivity.this, CollectionActivity.class);
		Bundle bundle = new Bundle();
		// The view id of the collection page's first tab is passed as an int, telling that page
		// which tab to select first.
		bundle.putInt("collection", R.id.collection_select_tv01);  //----个人收藏的商品
		intent.putExtras(bundle);
		startActivity(intent);
	}
			
	public void collectionShops(View v){		
		Intent intent = new Intent();
		intent.setClass(AccountActivity.this, CollectionActivity.class);
		Bundle bundle = new Bundle();		
		bundle.putInt("collection", R.id.collection_select_tv02);  //----个人收藏的店铺
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}

	/**
	 * Tapping the title text does nothing on this page.
	 */
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
		
	}
	
	/**
	 * Back is consumed and shows the exit confirmation instead of closing this page.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			CommonClass.ShowExitConfirm(AccountActivity.this);
			return true;
	     }else{
			return super.onKeyDown(keyCode, event);
	     }  	
	}

	/**
	 * The refresh icon reruns the profile request, which in turn reloads the order counts.
	 */
	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		executeGetPersonalDetails();
	}
	
	public void goToSet(View v){
		Intent intent = new Intent();
		intent.setClass(AccountActivity.this, SettingActivity.class);
		startActivity(intent);
	}
	
	public void setPersonalDetails(View v){
		Intent intent = new Intent();		
		intent.setClass(AccountActivity.this, PersonActivity.class);
		startActivity(intent);
	}
	
	public void message(View v){
		Intent intent = new Intent();
		intent.setClass(AccountActivity.this, MessageListActivity.class);
		startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	private void executeGetPersonalDetails(){
		String method = "User_getUserData.action";
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("para1", (System.currentTimeMillis()/1000)+"");
		params.put("token", getKeeperVal("token"));
		params.put("phone_no", getKeeperVal("phone_no"));
		CommonHttp http = new CommonHttp(this, method, new CommonHttp.CommonHttpListener(){
			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				// A result of -2 means the session is not signed in; the login page opens on top
				// of this one.
				if(result.result ==-2){
	    			Toast.makeText(AccountActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
	    			Intent intent = new Intent();
		    		intent.setClass(AccountActivity.this, LoginActivity.class);
		    		startActivity(intent);
	    		}
				else if(result.result !=1){
					Toast.makeText(AccountActivity.this, result.message, Toast.LENGTH_SHORT).show();
	    			return;
				}else{	
					Gson gson = new Gson();
					// Only the first profile entry is used.
					ArrayList<PersonalDetailsEntity> entityList = gson.fromJson(result.data, new  TypeToken<ArrayList<PersonalDetailsEntity>>(){}.getType());							
					String imageUri = entityList.get(0).hp_thumb_url;
					imageLoaderUtil.displayImage(imageUri, civ);								
					
					String nickName = entityList.get(0).user_name;
					DataKeeper keeper=new DataKeeper(AccountActivity.this,"config");	
					// An empty nickname shows a placeholder, but the empty value is still stored
					// under v_nickname.
					if(nickName.length()==0){
						nickname.setText("昵称未设置");
					}
					else{
						nickname.setText(nickName);
					}
					keeper.put("v_nickname", nickName);
					// Only "M" maps to the first sex label; any other value, including an empty
					// one, is stored as the second.
					if(entityList.get(0).sex.equals("M"))
						keeper.put("v_sex", "男");
					else keeper.put("v_sex", "女");
							
					// Counts load only after a successful profile fetch, so a profile error or a
					// sign-in error leaves the badges unchanged.
					executeGetStatusStat();
				}				
			}

			@Override
			public void commonHttpFailure(String error_info) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(AccountActivity.this, error_info, Toast.LENGTH_SHORT).show();
			}
		});
		// The indicator is shown before the call starts; both callbacks hide it again.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(params);
	}
	
	@SuppressWarnings("unchecked")
	private void executeGetStatusStat() {
		String method = "Order_getStatusStat.action";
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("para1", (System.currentTimeMillis()/1000)+"");
		params.put("token", getKeeperVal("token"));
		params.put("phone_no", getKeeperVal("phone_no"));
		CommonHttp http = new CommonHttp(this, method, new CommonHttp.CommonHttpListener(){
			@Override
			public void commonHttpSuccess(MyJsonResponse result) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				if(result.result ==-2){
	    			Toast.makeText(AccountActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
	    			Intent intent = new Intent();
		    		intent.setClass(AccountActivity.this, LoginActivity.class);
		    		startActivity(intent);
	    		}
				else if(result.result ==1){					
					Gson gson = new Gson();
					ArrayList<OrderState> stateList = gson.fromJson(result.data, new  TypeToken<ArrayList<OrderState>>(){}.getType());
					
					// Statuses "2", "200" and "201" add into one total: counts "3", "1" and "2"
					// give "6" on tvNum2. Because the total is always written, tvNum2 reads "0"
					// when none of them are returned.
					int sum2 = 0;
					for(OrderState oder: stateList ){	
						if(oder.status.equals("1")) {								
							tvNum1.setText(oder.count);										
						}
						else if(oder.status.equals("2")) {			
							// Integer.parseInt throws NumberFormatException if a count for these
							// statuses is not plain decimal text.
							sum2 +=Integer.parseInt(oder.count);						
						}	
						else if(oder.status.equals("3")) {								
							tvNum3.setText(oder.count);										
						}
						else if(oder.status.equals("4")) {								
							tvNum4.setText(oder.count);										
						}
						else if(oder.status.equals("11")) {								
							// Status "11" feeds the fifth badge, matching the sixth entry's extra
							// below.
							tvNum5.setText(oder.count);										
						}
						else if(oder.status.equals("200")||oder.status.equals("201")) {								
							sum2 +=Integer.parseInt(oder.count);										
						}
					}
					// The other badges are set only when their status is in the list, so a missing
					// status keeps the badge's previous text.
					tvNum2.setText(sum2+"");
					
				}else{
	    			Toast.makeText(AccountActivity.this, result.message, Toast.LENGTH_SHORT).show();
	    		}				
			}

			@Override
			public void commonHttpFailure(String error_info) {
				mFragment1.loading.setPaused(true);
				mFragment1.loading.setVisibility(View.GONE);
				Toast.makeText(AccountActivity.this, error_info, Toast.LENGTH_SHORT).show();
			}
			
		});
		
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(params);	
	}
	
	/**
	 * Filled by Gson from the JSON fields status and count, both kept as strings.
	 */
	class OrderState{
		public String status;
		public String count;
	}
	
	/**
	 * Each status entry opens the order list with an "order" extra; the first five pass 0 to 4 in
	 * sequence.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(); 		
		switch(v.getId()){
		case R.id.order_layout01:
			intent.putExtra("order", 0);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		case R.id.order_layout02:
			intent.putExtra("order", 1);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		case R.id.order_layout03:
			intent.putExtra("order", 2);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		case R.id.order_layout04:
			intent.putExtra("order", 3);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		case R.id.order_layout05:
			intent.putExtra("order", 4);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		case R.id.order_layout06:
			// The sixth entry passes 11 rather than 5, the same code as the status that feeds
			// tvNum5.
			intent.putExtra("order", 11);
			intent.setClass(AccountActivity.this, OrderActivity.class);		
			startActivity(intent);
			break;
		default:
			break;
		}
	}
		
}
