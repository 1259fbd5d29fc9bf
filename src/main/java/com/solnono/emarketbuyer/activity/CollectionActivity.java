/*
 * Screen listing followed goods and shops as two layout fragments, switched by two tabs, with an
 * edit mode shared between them. setNavBar shows one fragment, highlights its tab and records it
 * in tabIndex. The edit, cancel and delete controls post a CollectionEvent on the default
 * EventBus, carrying that tab index and an action word. The activity subscribes to the same bus
 * from init until onDestroy, and an event with index 3 returns it to the non-edit state.
 */
package com.solnono.emarketbuyer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.CollectionEvent;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

/**
 * 商品和店铺关注记录
 *
 */
public class CollectionActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView iv01;
	private LinearLayout layout01;
	private TextView tv01 ;
	private TextView tv02 ;
	private TextView right;
	/**
	 * Delete button, shown when edit mode is entered and hidden on cancel or on an index 3 event.
	 */
	private Button btn; 
	
	private Fragment[] mFragments;			    //商品和店铺Fragments数组
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private int tabIndex = 0; 				   //导航0：商品 1：店铺
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collection);
		//获取两个fragment对象
		mFragments = new Fragment[2];
		fragmentManager = getSupportFragmentManager();
		// Both fragments are declared in the layout, so they are looked up by id rather than
		// created; setNavBar hides both, so neither lookup may come back null.
		mFragments[0] = fragmentManager.findFragmentById(R.id.fragement_good);
		mFragments[1] = fragmentManager.findFragmentById(R.id.fragement_shop);
		init();
	}
	
	void init() {
		// This registration is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		iv01 = (ImageView)findViewById(R.id.collection_left);
		tv01 = (TextView)findViewById(R.id.collection_select_tv01);
		tv02 = (TextView)findViewById(R.id.collection_select_tv02);
		right = (TextView)findViewById(R.id.fragment_right);
		layout01 = (LinearLayout)findViewById(R.id.collection_layout);
		btn = (Button)findViewById(R.id.collection_delete);
		
		iv01.setOnClickListener(this);
		tv01.setOnClickListener(this);
		tv02.setOnClickListener(this);
		right.setOnClickListener(this);
		btn.setOnClickListener(this);
		
		btn.setVisibility(View.GONE);
		
		//从我的中进来时，需要判断显示商品和店铺
		int index = this.getIntent().getExtras().getInt("collection");
		// getInt returns 0 when the "collection" key is absent, and 0 selects neither tab; the
		// intent must still carry extras.
		setNavBar(index);
        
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

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collection_left:
			finish();
			break;
		case R.id.collection_select_tv01:
		case R.id.collection_select_tv02:
			// Passes the tapped tab's own view id, the same kind of value that init reads from the
			// intent.
			setNavBar(v.getId());
			break;
		case R.id.fragment_right:
			// The right-hand text doubles as the edit-mode flag: 编辑 means not editing, so a tap
			// enters edit mode and posts 编辑; otherwise the tap posts 取消 and leaves edit mode.
			if(right.getText().toString().equals("编辑")) {
				sendEvent(tabIndex,"编辑");
				right.setText("取消");
				btn.setVisibility(View.VISIBLE);
			}else {
				sendEvent(tabIndex,"取消");
				right.setText("编辑");
				btn.setVisibility(View.GONE);
			}
			break;
		case R.id.collection_delete:
			// Delete posts 删除 for the current tab and leaves the edit state unchanged.
			sendEvent(tabIndex,"删除");
			break;
		default:;
		}	
	}
	
	/**
	 * index is a view id, not 0 or 1. tabIndex records the matching tab as 0 or 1 for the events
	 * sent later.
	 */
	private void setNavBar(int index) {
		// backid 0 clears the background, and both tabs start white before the selected one is
		// coloured green.
		int backid = 0,white = Color.WHITE,green = Color.parseColor("#00be3a");
		layout01.setBackgroundResource(backid);
		tv01.setTextColor(white); 
		tv02.setTextColor(white); 
		
		// Both fragments are hidden first, so only the chosen one ends up shown.
		fragmentTransaction = fragmentManager.beginTransaction()
				.hide(mFragments[0])
				.hide(mFragments[1]) ;
		
		if(index == R.id.collection_select_tv01) {
			backid = R.drawable.nav_tab_bg;
			fragmentTransaction.show(mFragments[0]).commit();
			tv01.setTextColor(green); 
			tabIndex = 0;
		}else if(index == R.id.collection_select_tv02) {
			backid = R.drawable.nav_tab_bg1;
			fragmentTransaction.show(mFragments[1]).commit();
			tv02.setTextColor(green); 
			tabIndex = 1;
		}else {
			// For any other value the transaction is never committed, so fragment visibility stays
			// as it was and only the background and colours are reset.
			backid = 0;
		}
		layout01.setBackgroundResource(backid);
	}
	
	/**
	 * This activity is registered on the default bus, so it also receives its own posts. Those
	 * carry tabIndex 0 or 1 and are ignored here. Only index 3 resets the edit state.
	 */
	public void onEvent(CollectionEvent event) {
		if(event == null) {
			return;
		}
		if(event.index == 3) {
			btn.setVisibility(View.GONE);
			right.setText("编辑");
		}
	}
	
	/**
	 * Posts on the default bus to every registered subscriber, this activity included.
	 */
	private void sendEvent(int index,String toDo) {
		CollectionEvent event = new CollectionEvent();
		event.index = index;
		event.toDo = toDo;
		EventBus.getDefault().post(event);
	}
}
