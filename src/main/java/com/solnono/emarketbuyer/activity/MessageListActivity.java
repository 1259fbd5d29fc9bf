/*
 * Shows the buyer's list of conversations and keeps it in step with the server. Both onResume and
 * the title bar's right icon empty the list and call getMessageList. That method posts a request
 * through CommonHttp, shows the title fragment's loading spinner while it runs, and on success
 * turns the JSON data into MessageListEntity rows. The activity and MyAdapter share the same
 * mListItem list, so each change is followed by notifyDataSetChanged. Tapping a row opens
 * ChatActivity for that conversation.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.MessageListEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {

	private TextView title;

	private buyerTitleFragment mFragment1;
	
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	
	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * ArrayAdapter keeps this same list object rather than a copy, so clear and addAll here change
	 * what the ListView shows once notifyDataSetChanged runs.
	 */
	private ArrayList<MessageListEntity> mListItem = new ArrayList<MessageListEntity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);

		// fragment title
		FragmentManager fm = getSupportFragmentManager();
		// After the activity is recreated the FragmentManager may already hold the title fragment,
		// so a new one is added only when none is found in the container.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.message_activity_fragment_title);

		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.message_activity_fragment_title, mFragment1)
					.commit();
		}

		// Set on both paths so the title icon callbacks below always reach this activity.
		mFragment1.listener = this;

		title = (TextView) findViewById(R.id.fragment_title_tv02);
		title.setText("消息列表");
		TextView tv3 = (TextView)findViewById(R.id.fragment_title_tv03);
		tv3.setText("");
		
		mListView = (ListView)findViewById(R.id.message_listview);
		mAdapter = new MyAdapter(MessageListActivity.this, R.layout.item_message, mListItem);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes mListItem directly because it is the adapter's own backing
				// list; the row's to value becomes the MemberId extra for ChatActivity.
				MessageListEntity ml = mListItem.get(position);
				Intent i = new Intent();
				i.setClass(MessageListActivity.this, ChatActivity.class);
				i.putExtra("MemberId", ml.to);
				startActivity(i);
			}
			
		});
		
	}

	@Override
	public void onPause() {
		super.onPause();

		// 友盟
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Cleared before each fetch; the success handler replaces the rows, so overlapping fetches
		// don't show a conversation twice.
		mListItem.clear();
		mAdapter.notifyDataSetChanged();
		getMessageList();
		
		// 友盟
		MobclickAgent.onResume(this);

	}
	
	public void getMessageList() {
		String method = "Message_getList.action";
		HashMap<String, String> map = new HashMap<String, String>();
		// Current time in whole seconds, as a string: 12345678 ms becomes "12345".
		map.put("para1", ""+(System.currentTimeMillis() / 1000));
		map.put("token", this.getKeeperVal("token"));
		map.put("phone_no", this.getKeeperVal("phone_no"));
		map.put("type", "b");

		CommonHttp http = new CommonHttp(MessageListActivity.this, method,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse json) {
						// Both handlers hide the spinner first, so it stops whatever the outcome.
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						// A result of -2 opens LoginActivity, any other value except 1 shows the
						// server's message, and only 1 replaces the rows. On the first two paths
						// the list stays as it was cleared before the request.
						if (json.result == -2) {
							Toast.makeText(MessageListActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent i = new Intent();
							i.setClass(MessageListActivity.this,
									LoginActivity.class);
							startActivity(i);
						} else if(json.result != 1) {
							Toast.makeText(MessageListActivity.this, json.message,
									Toast.LENGTH_SHORT).show();
						} else {
							
							Gson g = new Gson();
							// The TypeToken carries the generic element type that Gson needs,
							// because a plain ArrayList.class would lose it to erasure.
							ArrayList<MessageListEntity> list = g.fromJson(json.data, new TypeToken<ArrayList<MessageListEntity>>(){}.getType());
							mListItem.clear();
							mListItem.addAll(list);
						}
						
						// Runs for every result, so the emptied or refilled list is always
						// redrawn.
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(MessageListActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}

				});
		// The spinner is shown before executeCall, so any hide done by a handler always comes
		// after this show.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
		// A tap on the center text does nothing.
		return;
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
		// The right icon does a manual refresh with the same steps as onResume.
		mListItem.clear();
		mAdapter.notifyDataSetChanged();
		getMessageList();
	}
	
	/**
	 * Builds one row per conversation from the item_message layout, showing the thumbnail, last
	 * message, name and unread count.
	 */
	public class MyAdapter extends ArrayAdapter<MessageListEntity> {
		private int resourceId;

	    public MyAdapter(Context context, int resource, ArrayList<MessageListEntity> objects) {
	        super(context, resource, objects);
	        this.resourceId = resource;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	MessageListEntity conversation = this.getItem(position);
	        LinearLayout ListItem; // 每个Item对应的布局
	        // convertView is never reused; each call inflates a fresh row into a new LinearLayout
	        // and returns that wrapper.
	        ListItem = new LinearLayout(getContext());
	        //动态得到一个布局填充器，来得到一个布局的某个子布局
	        String inflater = Context.LAYOUT_INFLATER_SERVICE;
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
	        vi.inflate(this.resourceId, ListItem, true);

	        TextView msg = (TextView) ListItem.findViewById(R.id.message_item_msg);
	        TextView shop = (TextView) ListItem.findViewById(R.id.message_item_shop);
	        TextView num = (TextView) ListItem.findViewById(R.id.message_unread_num);
	        ImageView iv = (ImageView) ListItem.findViewById(R.id.message_item_image);

	        imageLoaderUtil.displayImage(conversation.to_hp_thumb_url, iv);
	        msg.setText(conversation.last_msg);
	        shop.setText(conversation.to_name);
	        // The unread count is a string, shown as is, and the badge is hidden only when it is
	        // exactly "0".
	        num.setText(conversation.unread_MsgCnt);
	        if(conversation.unread_MsgCnt.equals("0")) {
	        	num.setVisibility(View.GONE);
	        } else {
	        	 num.setVisibility(View.VISIBLE);
	        }
	        
	        return ListItem;
	    }

	}

}
