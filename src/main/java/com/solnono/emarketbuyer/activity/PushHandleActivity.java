/*
 * Handles the intent of a tapped push notification and sets no layout of its own. Pushes from any
 * channel other than "buyer" are dropped. Otherwise it reads type and objectid from the JSON data.
 * An "order" push opens that order's details, or the login screen when no phone number is cached.
 * It then finishes, whether it navigated or not.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandleActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		try {
			String channelId = intent.getStringExtra(
					"com.avos.avoscloud.Channel");
			// Only the channel the app subscribes to ("buyer", MyApplication); others close this activity.
			String acceptChannelId = "buyer";
			// Comparing from the constant side means a missing channel extra (null) is simply
			// rejected.
			if (!acceptChannelId.equals(channelId)) {
				finish();
				return;
			}
			String data = intent.getStringExtra(
					"com.avos.avoscloud.Data");
			
			// The payload needs "type" and "objectid". A missing key (or payload) throws
			// JSONException, which skips navigation, and the activity still finishes.
			JSONObject json = new JSONObject(data == null ? "{}" : data);
			String type = json.getString("type");
			String order_id = json.getString("objectid");
		    // Any type other than "order" is ignored.
		    if(type.equals("order")){
		    	DataKeeper keeper = new DataKeeper(PushHandleActivity.this, "config");
	    		String phoneStr = keeper.get("phone_no", "");

		    	// An empty cached phone_no is taken to mean nobody is signed in.
		    	if(phoneStr.equals("")){
			    	gotoLoginActivity(PushHandleActivity.this);
			    }else {
			    	gotoOrderActivity(PushHandleActivity.this, order_id);
			    }
		    }
		    
		} catch (JSONException e) {
			
		}
		// Reached after navigation, after an ignored type, or after a JSON error.
		finish();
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
	
	private void gotoLoginActivity(Context context) {
		Intent startActivity = new Intent(context, LoginActivity.class);
	    // CLEAR_TOP removes the activities above an existing LoginActivity in its task.
	    startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	            | Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(startActivity);
	}

	private void gotoOrderActivity(Context context, String id) {
		Intent startActivity = new Intent(context, OrderDetailActivity.class);
	    startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // The order id travels under the extra key "order_detail".
	    startActivity.putExtra("order_detail",id);
	    context.startActivity(startActivity);
	}

}
