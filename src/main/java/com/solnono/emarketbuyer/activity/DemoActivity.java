/*
 * Hosts a title-bar fragment and a demo fragment in two containers and acts as the listener for
 * both, answering each callback with a Toast. In onCreate each fragment is looked up by its
 * container id and is created and added only when it is absent, so a fragment restored by the
 * fragment manager is reused. The activity then sets itself as each fragment's listener. onResume
 * and onPause forward to MobclickAgent.
 */
package com.solnono.emarketbuyer.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.control.demoFragment;
import com.umeng.analytics.MobclickAgent;

public class DemoActivity extends BaseFragmentActivity implements demoFragment.demoFragmentListener,buyerTitleFragment.buyerTitleFragmentListener{
	
	private buyerTitleFragment mFragment1;
	private demoFragment mFragment2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		FragmentManager fm = getSupportFragmentManager();
		// 两种方式实例化Fragment
		// 第一种：通过布局文件，getSupportFragmentManager().findFragmentById(R.id.fragment1);
		// 第二种：FragmentManager、FragmentTransaction，通过代码加载Fragment
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.demo_activity_fragment01);
		// The lookup finds nothing only when no fragment sits in this container yet. After a
		// recreation the manager has already restored one, and adding another would put a second
		// copy in the container.
		if (mFragment1 == null) {
		mFragment1 = new buyerTitleFragment();
		fm.beginTransaction().add(R.id.demo_activity_fragment01, mFragment1).commit();
		}
		// 注册事件监听器
		mFragment1.listener = this;
		
		
		
		mFragment2 = (demoFragment) fm.findFragmentById(R.id.demo_activity_fragment02);
		if (mFragment2 == null) {
			mFragment2 = new demoFragment();
			fm.beginTransaction().add(R.id.demo_activity_fragment02, mFragment2).commit();
		}
		
				// 注册事件监听器
		mFragment2.listener = this;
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

	
	
	
	
	//实现demoFragmentListener 对fragment2进行回调
	@Override
	public void demoFragmentCallBack(String value) {
		// Prefixes the value with the activity name so the Toast shows where the callback was
		// handled.
		Toast.makeText(this, "DemoActivity:"+value, Toast.LENGTH_SHORT).show();
	}
	
	//实现buyerTitleFragmentListener回调方法 对fragment1进行回调
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		Toast.makeText(this, "buyerTitleFragmentLeftIconCallBack", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
		Toast.makeText(this, "buyerTitleFragmentCenterTextCallBack", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		Toast.makeText(this, "buyerTitleFragmentRightIconCallBack", Toast.LENGTH_SHORT).show();
	}

}
