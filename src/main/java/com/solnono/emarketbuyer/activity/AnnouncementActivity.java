/*
 * Shows a paged list of notices in a pull-to-refresh list. executeGetData posts pageindex and
 * pagesize with a timestamp, token and phone number. On a result of 1 it appends the returned
 * notices to mNoticeList, advances pageindex when the server reports another page, and redraws
 * through SetViews. StartLoading and ClearLoading bracket each request and toggle nextPageReady,
 * which gates pull-up and the right title icon. Pull-down clears the list and restarts from page
 * 1, and a result of -2 opens LoginActivity.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.NoticeEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AnnouncementActivity extends BaseFragmentActivity implements buyerTitleFragment.buyerTitleFragmentListener{

	private  PullToRefreshListView mPullListView;
	private  ListView mListView;
	private buyerTitleFragment mFragment1;
	TextView title;
	/**
	 * NoticeAdapter holds this same list by reference, so clearing or appending to it here changes
	 * what the adapter shows.
	 */
	ArrayList<NoticeEntity> mNoticeList = new ArrayList<NoticeEntity>();
	/**
	 * Format of the last-update label: month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private int pagesize=10;
	/**
	 * The 1-based page to fetch next. It moves on only when a reply reports that another page
	 * exists.
	 */
	private int pageindex=1;
	/**
	 * Row to scroll to after a redraw. It holds the list size from before the last append, which
	 * is the first newly added row.
	 */
	private int selection=0;
	/**
	 * True when no request is running and the last reply did not report the last page, so
	 * pageindex may be fetched and appended.
	 */
	private boolean nextPageReady=false;
	NoticeAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement);
		FragmentManager fm = this.getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm.findFragmentById(R.id.announcement_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction().add(R.id.announcement_fragment_title, mFragment1).commit();
		}
		mFragment1.listener = this;
		
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("公告");
		
		mPullListView = (PullToRefreshListView)findViewById(R.id.announcement_list01);
		mListView = mPullListView.getRefreshableView();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {}
		});
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// reload from the first page into the list the adapter shows
				mNoticeList.clear();
				mAdapter.notifyDataSetChanged();
				pageindex = 1;
				executeGetData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// while a request runs, its reply completes the pull-up
				if (nextPageReady) executeGetData();
			}
		});
		
		// Created here but attached to the list only in SetViews, after the first successful
		// reply.
		mAdapter = new NoticeAdapter(mNoticeList);
		
		TextView right = (TextView) findViewById(R.id.fragment_title_tv03);
		right.setText(""); 
		right.setVisibility(View.GONE);
		mFragment1.iv02.setVisibility(View.VISIBLE);
		
		executeGetData();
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
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	/**
	 * A time of zero gives an empty label; any other value is formatted with mDateFormat.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	/**
	 * Setting the adapter again resets the scroll position, so setSelection(selection) then moves
	 * back to the first new row. For example, with 10 rows and 10 more appended, selection is 10
	 * and row 10 is shown at the top.
	 */
	private void SetViews() {
		if(mNoticeList != null){
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			setLastUpdateTime();
			mListView.setSelection(selection);
			mListView.setSelected(true);
		}
	}
	
	/**
	 * Runs first in every reply, so both pull indicators stop and nextPageReady becomes true. The
	 * success branch then overrides hasMoreData and nextPageReady from is_next, while a failure
	 * leaves nextPageReady true with hasMoreData false.
	 */
	private void ClearLoading() {
		mPullListView.onPullDownRefreshComplete();
		mPullListView.onPullUpRefreshComplete();
		mPullListView.setHasMoreData(false);
		nextPageReady = true;
		mFragment1.loading.setPaused(true);
		mFragment1.loading.setVisibility(View.GONE);
	}
	/**
	 * Closes the gate before the request, so pull-up and the right icon cannot start another fetch
	 * while this one runs.
	 */
	private void StartLoading() {
		nextPageReady = false;
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
	}
	
	private void executeGetData(){
		String method = "Notice_getNoticeList.action";
		HashMap<String, String> kv = new HashMap<String, String>();
		long pstr = System.currentTimeMillis()/1000;
		kv.put("para1", pstr+"");
		kv.put("phone_no", getKeeperVal("phone_no"));
		kv.put("token", getKeeperVal("token"));
		kv.put("pageindex", pageindex+"");
		kv.put("pagesize", pagesize+"");
		
		CommonHttp commonHttp = new CommonHttp(this, method, new CommonHttp.CommonHttpListener(){
			@Override
			public void commonHttpSuccess(MyJsonResponse jr) {
				ClearLoading();
				if (jr.result == -2) {
					// 需要重新登录
					Toast.makeText(AnnouncementActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(AnnouncementActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (jr.result == 1) {
					// 执行成功 
					try{
						// is_next of 1 advances pageindex so the next fetch asks for the following
						// page. Any other value marks the end and keeps the gate closed.
						if (jr.is_next == 1) {
							pageindex++;
							mPullListView.setHasMoreData(true);
						}else {
							mPullListView.setHasMoreData(false);
							nextPageReady = false;
						}
						Gson gson = new Gson();
						Type type = new TypeToken<ArrayList<NoticeEntity>>(){}.getType();
						ArrayList<NoticeEntity> tempList = gson.fromJson(jr.data, type);	
						// Taken before appending so it points at the first new row. For example,
						// 10 existing rows plus a page of 10 gives selection 10.
						selection = mNoticeList.size();
						if(tempList != null){
							mNoticeList.addAll(tempList);
						}
						SetViews();
					}catch(Exception ex){
						Toast.makeText(AnnouncementActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
				} else {
					// 返回错误数据
					Toast.makeText(AnnouncementActivity.this, jr.message, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void commonHttpFailure(String err) {
				// A failure leaves pageindex unchanged, so the next pull-up or right-icon tap asks
				// for the same page again.
				ClearLoading();
			}
		});	
		StartLoading();
		commonHttp.executeCall(kv);
	}
	
	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}
	@Override
	public void buyerTitleFragmentCenterTextCallBack() {}
	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		// Neither clears the list nor resets pageindex, so this fetches the current pageindex and
		// appends the result, once, and only while the server reported another page.
		if (nextPageReady) executeGetData();
	}
	
	/**
	 * Reads the list it was given by reference, and getCount reports 0 when that list is null or
	 * empty.
	 */
	private class NoticeAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		ArrayList<NoticeEntity> data;

		/**
		 * Holds the holder of the row bound last and is reassigned on every getView call.
		 */
		private ViewHolder mHolder;
		private class ViewHolder{
			TextView mTV1;
			TextView mTV2;
			TextView mTV3;
			LinearLayout mLayout;
		}
		
		public NoticeAdapter(ArrayList<NoticeEntity> d) {
			data = d;
			inflater = (LayoutInflater) AnnouncementActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			int size = 0;
			if(data != null && data.size() > 0){
				size = data.size();
			}
			return size;
		}
		
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_announcement, null);
				mHolder = new ViewHolder();
				mHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.item_announcement_layout01);
				mHolder.mTV1 = (TextView) convertView.findViewById(R.id.item_announcement_tv01);
				mHolder.mTV2 = (TextView) convertView.findViewById(R.id.item_announcement_tv02);
				mHolder.mTV3 = (TextView) convertView.findViewById(R.id.item_announcement_tv03);
				
				convertView.setTag(mHolder);
			} else {
				mHolder = (NoticeAdapter.ViewHolder) convertView.getTag();
				// A recycled row gets its layout background set back to white before it is
				// rebound.
				resetViewHolder(mHolder);
			}
			final NoticeEntity bean = data.get(position);
			mHolder.mTV1.setText(bean.title);
			mHolder.mTV2.setText(bean.add_time);
			mHolder.mTV3.setText(bean.comments);
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {}
			});

			return convertView;
		}

		private void resetViewHolder(ViewHolder vh){
			vh.mLayout.setBackgroundColor(Color.WHITE);
		}
	}
}
