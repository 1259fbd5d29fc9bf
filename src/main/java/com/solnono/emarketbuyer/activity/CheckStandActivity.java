/*
 * Checkout screen that shows an order passed in as JSON and pays it through Ping++. readBundle
 * fills mOrder and the name and total views. Each of the two buttons asks the server, via
 * getCharge, for a charge on a fixed channel, and the title fragment's loading animation shows
 * while the request runs. A successful reply hands the charge string to CallPay, which starts the
 * in-app payment activity for a result. onActivityResult then opens the success screen and
 * finishes on a "success" result, or toasts the error; mOrder must be set for a payment to start.
 */
package com.solnono.emarketbuyer.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CartBeans;
import com.solnono.emarketbuyer.entity.OrderEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.litesuits.android.log.Log;
import com.pingplusplus.android.PingppLog;
import com.pingplusplus.libone.PayActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CheckStandActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {
	//正式环境中您的 URL 应该设置为自己的服务器 URL
    private static String YOUR_URL = "http://203.0.113.10/demo/charge";
    //设置服务器地址
    public static final String URL = YOUR_URL;
    
    private buyerTitleFragment mFragment1;
    
    TextView name;
    TextView sum;
    TextView title;
    TextView tv03;
    
    
	/**
	 * Request code that ties the payment activity's result back to onActivityResult; CallPay and
	 * the check there rely on the same value.
	 */
	int REQUEST_CODE_PAYMENT = 1234;
	/**
	 * Order parsed from the incoming JSON; it stays null when there are no extras or parsing
	 * yields nothing, and getCharge then does nothing.
	 */
	OrderEntity mOrder = null;
    Button btn01 = null;
    Button btn02 = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkstand);
		//顶部win8title对象
    	FragmentManager fm = getSupportFragmentManager();
		// Reuses a title fragment the manager already holds and only adds a new one when none is
		// found, so a second title bar is not added.
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.checkstand_fragment_title);
		if(mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
				.add(R.id.checkstand_fragment_title, mFragment1)
				.commit();		
		}
		//设置titleFrag监听器
		mFragment1.listener = this;
		title = (TextView)findViewById(R.id.fragment_title_tv02);
		title.setText("收银台");
		
		
		btn01 = (Button)findViewById(R.id.checkstand_activity_btn01);
		btn01.setOnClickListener(this);
		btn02 = (Button)findViewById(R.id.checkstand_activity_btn02);
		btn02.setOnClickListener(this);
		
		// name and sum must be looked up before readBundle runs at the end of onCreate, because it
		// writes the order into them.
		name = (TextView)findViewById(R.id.checkstand_activity_tv01);
		sum = (TextView)findViewById(R.id.checkstand_activity_tv04);
		
		// Hides the title bar's right-hand text, since this screen has no right-hand action.
		TextView right = (TextView)findViewById(R.id.fragment_title_tv03);
		right.setText("");
		right.setVisibility(View.GONE);
		//ping++ set
		setPing();
		//get data
		readBundle();
	}
	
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
	
	
	private void readBundle() {
		// The order is expected as a JSON string under the "json" extra; with no extras at all
		// nothing is filled in and no message appears.
		Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
        	String jsonstr = bundle.getString("json");
        	Gson gson = new Gson();
        	try {
        		// Any exception thrown inside this try, whether from Gson or from reading the
        		// parsed fields, ends in the same parse-error toast.
        		mOrder = gson.fromJson(jsonstr, OrderEntity.class);
        		if(mOrder != null) {
        			StringBuilder sb = new StringBuilder();
	        		// Joins every cart item's comments with a trailing space, e.g. items "A" and
	        		// "B" give "A B ".
	        		for(CartBeans tmp : mOrder.cartBeans) {
	        			sb.append(tmp.comments).append(" ");
	        		}
        			name.setText(sb.toString());
        			sum.setText(mOrder.last_total_price);
        		}else {
        			Toast.makeText(this, "缺少传入对象 ", Toast.LENGTH_SHORT).show();
        		}
        	}catch(Exception e) {
        		Toast.makeText(this, "JSON解析错误", Toast.LENGTH_SHORT).show();
        	}
        }
	}
	/**
	 * These are static fields on PayActivity, so the channel choices and debug logging stay set
	 * for the rest of the process, not just for this screen.
	 */
	private void setPing() {
        //设置需要使用的支付方式
        PayActivity.SHOW_CHANNEL_WECHAT = true;
        PayActivity.SHOW_CHANNEL_UPMP = true;
        PayActivity.SHOW_CHANNEL_BFB = true;
        PayActivity.SHOW_CHANNEL_ALIPAY = true;
        PingppLog.DEBUG = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** 支付页面返回处理 
		 */
	    if (requestCode == REQUEST_CODE_PAYMENT) {
	        if (resultCode == RESULT_OK) {
	            // The payment activity reports "pay_result" and "error_msg" in its extras; only
	            // the exact string "success" counts as paid.
	            String result = data.getExtras().getString("pay_result");
	            String errorMsg = data.getExtras().getString("error_msg");
	            if(result.equals("success")) {
		            Intent intent = new Intent();  
		            intent.setClass(CheckStandActivity.this, PaySuccessActivity.class); 
		            // The success screen receives the order id and total joined by a comma, e.g.
		            // order "88" with total "9.90" gives "88,9.90".
		            intent.putExtra("order_info", mOrder.order_id + "," + mOrder.last_total_price);
		            startActivity(intent);  
		            // finish removes the checkout, so going back from the success screen does not
		            // return here.
		            finish();
	            }else {
		            Toast.makeText(CheckStandActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
	            }
	            Log.e("支付页面返回", result + "," + errorMsg);
	        }
	    }
	}
	//向服务器请求 charge，channel 由所点按钮决定
	private void getCharge(int channel) {
		if(mOrder != null) {
			String method = "Pay_create.action";
			// para1 is the current time in whole seconds, e.g. 12345678 ms becomes "12345"; phone
			// number and token come from the stored session values via getKeeperVal.
			HashMap<String, String> map = new HashMap<String, String>();
			//设置系统时间戳
			map.put("para1", String.valueOf(System.currentTimeMillis() / 1000));
			
			//请求参数
			map.put("phone_no", this.getKeeperVal("phone_no"));
			map.put("token", this.getKeeperVal("token"));
			map.put("order_id", mOrder.order_id);
			map.put("ip", "203.0.113.20");
			// channel is 1 or 2, set by which button was pressed in onClick.
			map.put("channel", String.valueOf(channel));
			
	        CommonHttp http = new CommonHttp(this, method, new CommonHttp.CommonHttpListener() {
				@Override
				public void commonHttpSuccess(MyJsonResponse response) {
					// Both callbacks stop and hide the loading animation that was started just
					// before the request.
					mFragment1.loading.setPaused(true);
					mFragment1.loading.setVisibility(View.GONE);
					// A result of -2 means the user is not logged in; the login screen opens, and
					// this activity is not finished, so it stays underneath.
					if (response.result == -2) {
						Toast.makeText(CheckStandActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();  
			            intent.setClass(CheckStandActivity.this, LoginActivity.class); 
			            startActivity(intent); 
					} else if (response.result != 1) {
						// Any result other than 1 is a refusal whose server message is shown
						// unchanged.
						Toast.makeText(CheckStandActivity.this, response.message, Toast.LENGTH_SHORT).show();
					} else {
						 // On result 1, data holds the charge string; an exception from starting
						 // the payment is shown as a toast.
						 try {
							 	//从服务器获取 charge
	                            CallPay(response.data);
	                        } catch (Exception ex) {
	                        	Toast.makeText(CheckStandActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
	                        }
					}
				}

				@Override
				public void commonHttpFailure(String errMsg) {
					mFragment1.loading.setPaused(true);
					mFragment1.loading.setVisibility(View.GONE);
				}
	        });
	        // The animation starts before executeCall so that it is visible for the whole request.
	        mFragment1.loading.setPaused(false);		
			mFragment1.loading.setVisibility(View.VISIBLE); //显示动画
			http.executeCall(map);
		}
	}
	private void CallPay(String chargeStr) {
		Intent intent = new Intent();  
        String packageName = this.getPackageName();
        // Targets an activity by class name inside this app's own package, e.g. package p gives
        // p.wxapi.WXPayEntryActivity, and passes the charge under the Ping++ charge extra key.
        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
        intent.setComponent(componentName);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", chargeStr);
        // Started for a result so that the outcome comes back to onActivityResult under
        // REQUEST_CODE_PAYMENT.
        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.checkstand_activity_btn01:
			// Button 1 requests a charge on channel 1, and button 2 on channel 2.
			getCharge(1);
			break;
		case R.id.checkstand_activity_btn02:
			getCharge(2);
			break;
		default:;
		};		
	}
	/**
	 * The three title bar callbacks are required by the listener interface and do nothing on this
	 * screen.
	 */
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		
	}
	
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
		
	}
	
	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		
	}
}
