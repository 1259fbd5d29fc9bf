/*
 * Shows a payment confirmation built from the "order_info" extra, a comma-separated string whose
 * first two parts fill the name and the sum. onCreate sets up the shared title fragment with a
 * fixed title and hides its right-side icon and text. Both the single button and the title's back
 * icon close the screen.
 */
package com.solnono.emarketbuyer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.umeng.analytics.MobclickAgent;

public class PaySuccessActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener,View.OnClickListener{
	private buyerTitleFragment mFragment1;
	
	TextView title;
	TextView name;
	TextView sum;
	TextView tv03;
	Button  btn01 = null;
	
	@Override
	public void onResume()
	{
		super.onResume();
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause()
	{
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_success);
		
		
		FragmentManager fm = getSupportFragmentManager();
        mFragment1 = (buyerTitleFragment) fm
                .findFragmentById(R.id.success_fragment_title);
        if (mFragment1 == null) {
        	mFragment1 = new buyerTitleFragment();
            fm.beginTransaction()
                    .add(R.id.success_fragment_title, mFragment1).commit();
        }
        mFragment1.listener = this;
		
        title = (TextView)findViewById(R.id.fragment_title_tv02);
        title.setText("农产品平台");
        
        
        ImageView iv = (ImageView)findViewById(R.id.fragment_title_iv02);
        iv.setVisibility(View.GONE);
        
        TextView right = (TextView)findViewById(R.id.fragment_title_tv03);
        right.setText("");
        right.setVisibility(View.GONE);
        
        
        btn01 = (Button)findViewById(R.id.success_activity_btn01);
        btn01.setOnClickListener(this);
        
        
        Bundle bundle = getIntent().getExtras();
		String info = bundle.getString("order_info"); 
        // For example, "Apples,20" gives the name "Apples" and the sum "20". A string with no
        // comma yields one part, and strs[1] then throws ArrayIndexOutOfBoundsException.
        String[] strs = info.split(",");
        
        name=(TextView)findViewById(R.id.success_activity_tv01);
        sum=(TextView)findViewById(R.id.success_activity_tv02);
        
        name.setText(strs[0]);
        sum.setText(strs[1]);
		
	}
	/**
	 * Only btn01 registers this listener, so any click here closes the screen.
	 */
	@Override
	public void onClick(View v) {
        finish();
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

	}

}
