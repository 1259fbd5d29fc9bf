/*
 * Runs a one-to-one chat screen with the member named by the intent extra "MemberId": it finds or
 * creates the conversation, loads history pages into a list adapter and draws each message as a
 * left or right bubble. Outgoing text is added to the adapter before it is sent, while incoming
 * and resend messages arrive through EventBus onEvent handlers that act only on the current
 * conversation. Two profile requests fill leftUrl, rightUrl and the title, and the adapter reads
 * these shared fields on every row draw. imConversation starts null and is set only by
 * asynchronous callbacks, so each send or query path checks it first.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.control.ImTypeMessageEvent;
import com.solnono.emarketbuyer.control.ImTypeMessageResendEvent;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.ConversionNotice;
import com.solnono.emarketbuyer.entity.PersonalDetailsEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.solnono.emarketbuyer.util.NotificationUtils;
import com.litesuits.common.data.DataKeeper;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChatActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {
	private buyerTitleFragment mFragment1;
	public AVIMConversation imConversation;
	private ListView listView;
	private MyAdapter adapter;
	private Button sendTextBtn;
	private EditText contentView;
	/**
	 * Page size for every history query, both the newest page and each older page.
	 */
	private int pageSize = 10;
	/**
	 * Used only for the pull-refresh "last updated" label, not for message rows.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private PullToRefreshListView mPullListView;
	private TextView title;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	/**
	 * Filled from the intent in onCreate; every server call strips its first character before
	 * sending it.
	 */
	String memberId = "";
	/**
	 * Avatar of the other member, set by the "s" profile lookup; it stays empty, so rows load an
	 * empty URL, until that response arrives.
	 */
	String leftUrl = "";
	/**
	 * Own avatar, set by the "b" profile lookup on this client's id.
	 */
	String rightUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		FragmentManager fm = getSupportFragmentManager();
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.chat_activity_fragment_title);
		// Reusing a fragment that the manager already holds avoids stacking a second title
		// fragment when the activity is recreated.
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.chat_activity_fragment_title, mFragment1)
					.commit();
		}
		// The listener is set on both paths, so the title bar callbacks below always reach this
		// activity.
		mFragment1.listener = this;
		title = (TextView) findViewById(R.id.fragment_title_tv02);
		TextView right = (TextView) findViewById(R.id.fragment_title_tv03);
		right.setVisibility(View.GONE);
		ImageView rightiv = (ImageView) findViewById(R.id.fragment_title_iv02);
		rightiv.setVisibility(View.GONE);
		sendTextBtn = (Button) findViewById(R.id.chat_send_btn01);
		sendTextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = contentView.getText().toString();
				if (TextUtils.isEmpty(content)) {
					Toast.makeText(ChatActivity.this, "消息不能为空", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (imConversation == null) {
					// No conversation yet (lookup pending or failed): the text stays in the input.
					Toast.makeText(ChatActivity.this, "会话尚未建立，请稍后再发", Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					contentView.setText("");
				}
				AVIMTextMessage message = new AVIMTextMessage();
				message.setText(content);
				// The message is listed before sending so it shows at once; the callback redraws
				// the same object whether or not the send failed, so RightView can show its
				// failed-status marker.
				adapter.addMessage(message);
				adapter.notifyDataSetChanged();
				if (imConversation != null) {
					imConversation.sendMessage(message,
							new AVIMConversationCallback() {
								@Override
								public void done(AVIMException e) {
									adapter.notifyDataSetChanged();
									scrollMyListViewToBottom();
								}
							});
				}

			}
		});
		contentView = (EditText) findViewById(R.id.input_text_tv_content);
		adapter = new MyAdapter(this);
		mPullListView = (PullToRefreshListView) findViewById(R.id.chat_listview);
		listView = mPullListView.getRefreshableView();
		listView.setAdapter(adapter);
		// Only pull-down is active, and it loads older history; nothing loads on pull-up.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				fetchMessages();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}
		});
		// 设置刷新时间
		setLastUpdateTime();
		// Paired with unregister in onDestroy; events posted before imConversation is set are
		// dropped by the handlers, not queued.
		EventBus.getDefault().register(this);
		// The intent must carry extras with a "MemberId" of at least one character, because
		// substring(1) drops the first character: a five-character id sends its last four.
		memberId = this.getIntent().getExtras().getString("MemberId");
		// The "s" lookup sets the title and left avatar; the "b" lookup on this client's own id
		// sets the right avatar. Their responses may arrive in either order.
		getPersonInfo(memberId.substring(1),"s");
		getPersonInfo(AVImClientManager.getInstance().getClientId()
				.substring(1),"b");
		// Started last; fetchMessages or getNotice runs from its callback once a conversation
		// exists.
		getConversation(memberId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The conversation id is tagged through NotificationUtils while the screen is resumed and
		// untagged here, so the tag follows whether this screen is in front.
		if (imConversation != null) {
			NotificationUtils.removeTag(imConversation.getConversationId());
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (imConversation != null) {
			NotificationUtils.addTag(imConversation.getConversationId());
			// The extra is re-read only when a conversation already exists; it is the same intent
			// as in onCreate.
			memberId = this.getIntent().getExtras().getString("MemberId");
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * Messages for other conversations are ignored, and so is every message that arrives before
	 * the conversation lookup finishes.
	 */
	public void onEvent(ImTypeMessageEvent messageEvent) {
		if (imConversation != null
				&& messageEvent != null
				&& imConversation.getConversationId().equals(
						messageEvent.conversation.getConversationId())) {
			adapter.addMessage(messageEvent.message);
			adapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		}
	}

	private void scrollMyListViewToBottom() {
		// Posting defers the selection until the list has handled the data change, so the new last
		// row can be reached.
		this.listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(adapter.getCount() - 1);
			}
		});
	}

	/**
	 * Only a message whose status is failed and whose conversation id matches is sent again;
	 * RightView posts this event when its status frame is tapped.
	 */
	public void onEvent(ImTypeMessageResendEvent event) {
		if (imConversation != null && event != null
				&& AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed == event.message.getMessageStatus()
				&& imConversation.getConversationId().equals(event.message.getConversationId())) {
			imConversation.sendMessage(event.message, new AVIMConversationCallback() {
				@Override
				public void done(AVIMException e) {
					adapter.notifyDataSetChanged();
				}
			});
			// This redraw shows the row while the resend is in progress; the one in the callback
			// shows the outcome.
			adapter.notifyDataSetChanged();
		}
	}

	private void fetchMessages() {
		if (imConversation == null) {
			// No conversation yet (lookup pending or failed): end the pull.
			mPullListView.onPullDownRefreshComplete();
			return;
		}
		// The oldest loaded message anchors paging: with none loaded, the newest page is fetched;
		// otherwise the page just before it.
		AVIMMessage tmp = (AVIMMessage) adapter.getFirstItem();
		if (tmp == null) {
			// Example: on an empty list this asks for up to 10 newest messages, and they become
			// the whole list.
			imConversation.queryMessages(pageSize,
					new AVIMMessagesQueryCallback() {

						@Override
						public void done(List<AVIMMessage> messages,
								AVIMException e) {
							if (e == null) {
								if (messages.size() != 0) {
									// addMessageList puts results at index 0, so older pages end
									// up above what is already shown.
									adapter.addMessageList(messages);
									adapter.notifyDataSetChanged();
									mPullListView.setHasMoreData(true);
									setLastUpdateTime();
								} else {
									// An empty page marks the end of history for the pull view.
									mPullListView.setHasMoreData(false);
								}
							} else {
								Toast.makeText(ChatActivity.this, e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
							// Both completions run after success, empty result or error alike, so
							// the pull header always resets.
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
						}
					});
		} else {
			// Example: with 10 messages listed, this asks for up to 10 messages older than the
			// first one's id and timestamp.
			imConversation.queryMessages(tmp.getMessageId(),
					tmp.getTimestamp(), pageSize,
					new AVIMMessagesQueryCallback() {

						@Override
						public void done(List<AVIMMessage> messages,
								AVIMException e) {
							if (e == null) {
								if (messages.size() != 0) {
									adapter.addMessageList(messages);
									adapter.notifyDataSetChanged();
									mPullListView.setHasMoreData(true);
									setLastUpdateTime();
								} else {
									mPullListView.setHasMoreData(false);
								}
							} else {
								Toast.makeText(ChatActivity.this, e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
							mPullListView.onPullDownRefreshComplete();
							mPullListView.onPullUpRefreshComplete();
						}
					});
		}
	}

	/**
	 * messageList is ordered oldest first; index 0 is the paging anchor and new messages are
	 * appended at the end.
	 */
	public class MyAdapter extends BaseAdapter {
		private final int ITEM_LEFT_TEXT = 0;
		private final int ITEM_RIGHT_TEXT = 1;
		/**
		 * Ten minutes in milliseconds (600000), the gap that brings back a timestamp row.
		 */
		private final long TIME_INTERVAL = 10 * 60 * 1000;
		private Context context;
		private LinkedList<AVIMMessage> messageList = new LinkedList<AVIMMessage>();

		public MyAdapter(Context context) {
			this.context = context;
		}

		/**
		 * A null list just clears the adapter.
		 */
		public void setMessageList(List<AVIMMessage> messages) {
			messageList.clear();
			if (null != messages) {
				messageList.addAll(messages);
			}
		}

		/**
		 * The page is inserted in its own order ahead of every existing entry.
		 */
		public void addMessageList(List<AVIMMessage> messages) {
			messageList.addAll(0, messages);
		}

		public void addMessage(AVIMMessage message) {
			messageList.add(message);
		}

		/**
		 * Returns null on an empty list, which makes fetchMessages ask for the newest page.
		 */
		public Object getFirstItem() {
			return getCount() == 0 ? null : messageList.get(0);
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row; the side comes from getItemViewType and the time
			// label from shouldShowTime.
			return getItemViewType(position) == ITEM_LEFT_TEXT ? LeftView(
					messageList.get(position), shouldShowTime(position))
					: getItemViewType(position) == ITEM_RIGHT_TEXT ? RightView(
							messageList.get(position),
							shouldShowTime(position)) : null;
		}

		/**
		 * The cast to AVIMTextMessage means every message shown must be a text message.
		 */
		public View LeftView(AVIMMessage message, boolean isShow) {
			LinearLayout listItem = new LinearLayout(this.context);
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.chat_left_text_view, listItem, true);
			TextView text = (TextView) listItem
					.findViewById(R.id.chat_left_text_tv_content);
			TextView timeView = (TextView) listItem
					.findViewById(R.id.chat_left_text_tv_time);
			ImageView iv = (ImageView) listItem.findViewById(R.id.chat_left_head);
			imageLoaderUtil.displayImage(leftUrl, iv);
			String content = ((AVIMTextMessage) message).getText();
			text.setText(content);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy年MM月dd日 HH:mm");
			String time = dateFormat.format(message.getTimestamp());
			timeView.setText(time);
			timeView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			return listItem;
		}

		/**
		 * The message is final so the tap listener can post that exact object for resending.
		 */
		public View RightView(final AVIMMessage message, boolean isShow) {
			LinearLayout listItem = new LinearLayout(ChatActivity.this);
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.chat_right_text_view, listItem, true);
			ImageView iv = (ImageView) listItem.findViewById(R.id.chat_right_head);
			imageLoaderUtil.displayImage(rightUrl, iv);
			TextView text = (TextView) listItem
					.findViewById(R.id.chat_right_text_tv_content);
			TextView timeView = (TextView) listItem
					.findViewById(R.id.chat_right_text_tv_time);
			FrameLayout error = (FrameLayout) listItem
					.findViewById(R.id.chat_right_text_layout_status);
			// Tapping the status frame posts a resend event, which
			// onEvent(ImTypeMessageResendEvent) handles in this activity.
			error.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImTypeMessageResendEvent event = new ImTypeMessageResendEvent();
					event.message = message;
					EventBus.getDefault().post(event);
				}
			});
			// The status frame is visible only while the message status is failed.
			error.setVisibility(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed == message
					.getMessageStatus() ? View.VISIBLE : View.GONE);
			String content = ((AVIMTextMessage) message).getText();
			text.setText(content);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy年MM月dd日 HH:mm");
			String time = dateFormat.format(message.getTimestamp());
			timeView.setText(time);
			timeView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			return listItem;
		}

		/**
		 * Example: timestamps 600000 ms apart hide the label because the test is strictly greater;
		 * 600001 ms apart show it. The first row always shows its time.
		 */
		private boolean shouldShowTime(int position) {
			if (position == 0) {
				return true;
			}
			long lastTime = messageList.get(position - 1).getTimestamp();
			long curTime = messageList.get(position).getTimestamp();
			return curTime - lastTime > TIME_INTERVAL;
		}

		@Override
		public int getItemViewType(int position) {
			AVIMMessage message = messageList.get(position);
			// A message whose sender matches this client's id goes on the right; any other sender,
			// or none, goes on the left. The notice built in getNotice has no sender set.
			if (message.getFrom() != null
					&& message.getFrom().equals(
							AVImClientManager.getInstance().getClientId())) {
				return ITEM_RIGHT_TEXT;
			} else {
				return ITEM_LEFT_TEXT;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the bus would keep a reference to this activity and keep calling its
		// onEvent methods after it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	private void getConversation(final String memberId) {
		final AVIMClient client = AVImClientManager.getInstance().getClient();
		// Looks up conversations by member list, with the flag passed as true, and with the
		// attribute "type" set to 0; the first match is used.
		AVIMConversationQuery conversationQuery = client.getQuery();
		conversationQuery.withMembers(Arrays.asList(memberId), true);
		conversationQuery.whereEqualTo("type", 0);
		conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
			@Override
			public void done(List<AVIMConversation> list, AVIMException e) {
				if (e == null) {
					if (list != null && list.size() > 0) {
						imConversation = list.get(0);
						NotificationUtils.addTag(imConversation
								.getConversationId());
						fetchMessages();
					} else {
						// The new conversation gets the same "type" attribute that the lookup
						// filters on, so later lookups find it.
						HashMap<String, Object> attributes = new HashMap<String, Object>();
						attributes.put("type", 0);
						client.createConversation(Arrays.asList(memberId), null,
								attributes, false, true,
								new AVIMConversationCreatedCallback() {
									@Override
									public void done(AVIMConversation avimConversation, AVIMException e) {
										// On failure imConversation stays null, so sending shows a
										// toast and a pull-down just ends.
										if (e != null) {
											Toast.makeText(ChatActivity.this, e.getMessage(),
													Toast.LENGTH_SHORT).show();
											return;
										}
										imConversation = avimConversation;
										NotificationUtils.addTag(imConversation.getConversationId());
										// A new conversation has no history to page, so the server
										// notice is shown instead of calling fetchMessages.
										getNotice();
									}
								});
					}
				} else {
					e.printStackTrace();
					Toast.makeText(ChatActivity.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void getNotice() {
		String url = "User_getNoticeByPhone.action";
		if (memberId != "") {
			HashMap<String, String> map = new HashMap<String, String>();
			DataKeeper keeper = new DataKeeper(this, "config");
			// para1 is the current time in whole seconds; token and phone_no come from the
			// "config" keeper, with "" when missing.
			map.put("para1", String.valueOf(System.currentTimeMillis() / 1000));
			map.put("token", keeper.get("token", ""));
			map.put("phone_no", keeper.get("phone_no", ""));
			map.put("query_phone", memberId.substring(1));
			CommonHttp http = new CommonHttp(this, url,
					new CommonHttp.CommonHttpListener() {
						public void commonHttpSuccess(MyJsonResponse response) {
							// A result of -2 opens the login screen, any other value except 1
							// shows the server message, and 1 parses the data.
							if (response.result == -2) {
								Toast.makeText(ChatActivity.this, "请先登录",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setClass(ChatActivity.this,
										LoginActivity.class);
								startActivity(intent);
							} else if (response.result != 1) {
								Toast.makeText(ChatActivity.this,
										response.message, Toast.LENGTH_SHORT)
										.show();
							} else {
								Gson gson = new Gson();
								ConversionNotice temp = gson.fromJson(
										response.data,
										new TypeToken<ConversionNotice>() {
										}.getType());
								if (temp != null) {
									// The notice is only added to the list, never sent; it is
									// stamped with the local time and drawn on the left.
									AVIMTextMessage message = new AVIMTextMessage();
									message.setText(temp.notice_msg);
									message.setTimestamp(System
											.currentTimeMillis());
									adapter.addMessage(message);
									adapter.notifyDataSetChanged();
								}
							}
						}

						@Override
						public void commonHttpFailure(String errorMsg) {
							Toast.makeText(ChatActivity.this, errorMsg,
									Toast.LENGTH_SHORT).show();

						}

					});
			http.executeCall(map);
		}
	}

	/**
	 * type is "s" for the other member or "b" for this client and decides which fields the
	 * response fills.
	 */
	@SuppressWarnings("unchecked")
	private void getPersonInfo(String phone, final String type) {
		String url = "User_getUserData1.action";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("para1", String.valueOf(System.currentTimeMillis() / 1000));
		map.put("token", this.getKeeperVal("token"));
		map.put("phone_no", this.getKeeperVal("phone_no"));
		map.put("query_phone", phone);
		map.put("user_type", type);
		CommonHttp http = new CommonHttp(this, url,
				new CommonHttp.CommonHttpListener() {
					public void commonHttpSuccess(MyJsonResponse response) {
						// The spinner shared by both lookups is hidden on the first response, even
						// if the other request is still pending.
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						if (response.result == -2) {
							Toast.makeText(ChatActivity.this, "请先登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(ChatActivity.this,
									LoginActivity.class);
							startActivity(intent);
						} else if (response.result != 1) {
							Toast.makeText(ChatActivity.this, response.message,
									Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							ArrayList<PersonalDetailsEntity> entityList = gson
									.fromJson(
											response.data,
											new TypeToken<ArrayList<PersonalDetailsEntity>>() {
											}.getType());
							if (type.equals("s")) {
								// The data must hold at least one entry, because only entry 0 is
								// read.
								leftUrl = entityList.get(0).hp_thumb_url;
								title.setText(entityList.get(0).user_name);
							} else {
								rightUrl = entityList.get(0).hp_thumb_url;
							}
							// Rows already shown take the new avatar.
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						mFragment1.loading.setPaused(true);
						mFragment1.loading.setVisibility(View.GONE);
						Toast.makeText(ChatActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}

				});
		// The spinner is shown before the call and hidden in both listener branches.
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
		http.executeCall(map);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		// The left title icon closes the chat.
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {

	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {

	}

	// 设置刷新时间
	private void setLastUpdateTime() {
		// The label uses the month-day hour:minute pattern of mDateFormat.
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label; setLastUpdateTime always passes the current time, so
		// the label is always formatted.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

}
