/*
 * Runs the buyer's chat with a shop's seller on Robolectric: ShopActivity leads to ChatActivity,
 * messages go out and replies come back through server.im, and a reply to a closed chat becomes a
 * notification whose tap opens the chat, or LoginActivity once logged out. setUp logs in and waits
 * for the AVImClientManager client to open, so every test starts with a working IM client. Some
 * tests hold server.im's monitor so the conversation lookup goes unanswered until their block
 * ends, letting them act in that window. The private helpers render adapter rows to read each
 * row's side and text, and count rows that carry a message id.
 */
package com.solnono.emarketbuyer.activity;

import static com.solnono.emarketbuyer.activity.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.google.gson.JsonObject;
import com.litesuits.common.data.DataKeeper;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.server.BackendServer;

import de.greenrobot.event.EventBus;

/** The buyer chats with a shop's seller, and a reply reaches a closed chat as a notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
	/**
	 * The buyer's phone prefixed with "B" is the IM client id; the seller's prefixed with "S" is
	 * the MemberId a chat opens with.
	 */
	private static final String PHONE = "13900000141";
	private static final String SELLER = "13800000001";
	private static final String GREETING = "您好，欢迎光临老王蔬菜店，蔬菜每天早上六点到货，新鲜实惠！";

	private BackendServer server;
	/**
	 * Kept from the login so the test can query the backend as the buyer.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		server = Shop.server();
		token = Shop.loggedIn(server, PHONE, "pw");
		// A one-element array lets the anonymous callback set a flag the test reads; it turns true
		// only when open reports no error.
		final boolean[] open = new boolean[1];
		AVImClientManager.getInstance().open("B" + PHONE, "mobile", new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVIMException e) {
				open[0] = e == null;
			}
		});
		Waits.until(() -> open[0]);
	}

	@Test
	public void buyerChatsWithSeller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Shop "1" is opened, and its name must load before call_seller is tapped.
		ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class,
				new Intent(app, ShopActivity.class).putExtra("shop", "1")).setup();
		Waits.until(() -> "老王蔬菜店".equals(text(shop.get(), R.id.shop_name_tv)));
		shop.get().findViewById(R.id.call_seller).performClick();
		Intent chatIntent = shadowOf(shop.get()).getNextStartedActivity();
		assertEquals("S" + SELLER, chatIntent.getStringExtra("MemberId"));

		// first visit: the seller's greeting, then two messages of the buyer on the right
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		// A first visit shows only the seller's greeting, on the left.
		Waits.until(() -> rows(chat.get()).equals(Arrays.asList("L:" + GREETING)));
		assertEquals("老王", text(chat.get(), R.id.fragment_title_tv02));
		send(chat.get(), "有新鲜的菠菜吗");
		send(chat.get(), "要两斤");
		// Both messages must carry a message id, and the conversation must exist, before the list
		// is compared.
		Waits.until(() -> chat.get().imConversation != null && sent(chat.get()) == 2);
		assertEquals(Arrays.asList("L:" + GREETING, "R:有新鲜的菠菜吗", "R:要两斤"), rows(chat.get()));

		// the screen locks and comes back: the chat stays open and still takes the seller's reply
		chat.pause().stop();
		assertFalse(chat.get().isFinishing());
		chat.restart().start().resume();

		// the seller's reply shows on the left while the chat is open
		server.im.sendAsSeller(SELLER, PHONE, "有的，今早刚到");
		Waits.until(() -> rows(chat.get()).size() == 4);
		assertEquals("L:有的，今早刚到", rows(chat.get()).get(3));
		// After destroy the activity must no longer be registered on the default EventBus.
		chat.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(chat.get()));

		// reopened, the chat shows the history
		ActivityController<ChatActivity> again = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		// The reopened chat shows the three exchanged messages and no greeting row.
		Waits.until(() -> rows(again.get()).size() == 3);
		assertEquals(Arrays.asList("R:有新鲜的菠菜吗", "R:要两斤", "L:有的，今早刚到"), rows(again.get()));
		again.pause().stop().destroy();

		// with the chat closed, a reply arrives as a notification
		server.im.sendAsSeller(SELLER, PHONE, "给您留着");
		// Robolectric's NotificationManager shadow records posted notifications so their text can
		// be read.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Waits.until(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("给您留着", shadowOf(n).getContentText().toString());

		// the message list shows the conversation with its last message and unread count
		ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class).setup();
		ListView listView = (ListView) list.get().findViewById(R.id.message_listview);
		Waits.until(() -> listView.getAdapter().getCount() == 1);
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals("老王", text(row, R.id.message_item_shop));
		assertEquals("给您留着", text(row, R.id.message_item_msg));
		assertEquals("1", text(row, R.id.message_unread_num));
		assertEquals(View.VISIBLE, row.findViewById(R.id.message_unread_num).getVisibility());
		// The backend's message list for type b must hold the conversation, with "to" set to the
		// seller's id.
		JsonObject held = Shop.as(token, PHONE, "Message_getList.action", "type", "b").getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("S" + SELLER, held.get("to").getAsString());

		// tapping the notification opens that chat, which shows the new reply
		n.contentIntent.send();
		// Idling the main looper lets the PendingIntent's start be recorded on the application
		// shadow.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("S" + SELLER, opened.getStringExtra("MemberId"));
		ActivityController<ChatActivity> tapped = Robolectric.buildActivity(ChatActivity.class, opened).setup();
		Waits.until(() -> rows(tapped.get()).size() == 4);
		assertEquals("L:给您留着", rows(tapped.get()).get(3));
		tapped.pause().stop().destroy();

		// logged out, the tap opens login
		new DataKeeper(app, "config").put("phone_no", "");
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Before the backend answers the lookup, a pull ends at once and a message waits in the input. */
	@Test
	public void pullAndSendBeforeTheConversationIsFound() throws Exception {
		ActivityController<ChatActivity> chat;
		// While the lookup is held, the pull-down hides the header at once, and the send adds no
		// row and leaves the text in the input; once the conversation exists, another click sends
		// that same text.
		synchronized (server.im) {
			chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup();
			Waits.settle(300);
			BrowseJobsTest.drag(pull(chat.get()), 0, 200);
			assertEquals(View.GONE, pull(chat.get()).getChildAt(0).getVisibility());
			send(chat.get(), "在吗");
			assertEquals(0, rows(chat.get()).size());
			assertEquals("在吗", text(chat.get(), R.id.input_text_tv_content));
		}
		Waits.until(() -> chat.get().imConversation != null);
		chat.get().findViewById(R.id.chat_send_btn01).performClick();
		Waits.until(() -> sent(chat.get()) == 1);
		assertTrue(rows(chat.get()).contains("R:在吗"));
	}

	/** The backend stops after the lookup found no conversation and before one is created. */
	@Test
	public void creatingTheConversationFails() throws Exception {
		ActivityController<ChatActivity> chat;
		// The lock is kept until the title loads and 500 ms pass, so the lookup answers only after
		// release.
		synchronized (server.im) {
			chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup();
			Waits.until(() -> "老王".equals(text(chat.get(), R.id.fragment_title_tv02)));
			Waits.settle(500);
		}
		long end = System.currentTimeMillis() + 15000;
		// Polls every 10 ms, for up to 15 s, until the main looper has work queued, which marks
		// the lookup's answer arriving.
		while (shadowOf(Looper.getMainLooper()).isIdle()) { // the lookup's answer is queued
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// Stopping the server right then makes creating the conversation fail; the finally
		// restarts it even if settle throws.
		server.stop();
		try {
			Waits.settle(1000);
		} finally {
			server.start();
		}
		// The failure must show the network toast and leave imConversation null.
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		assertNull(chat.get().imConversation);
	}

	/** A pull for older messages while the backend is stopped ends, with the error shown. */
	@Test
	public void historyPullFails() throws Exception {
		// A seller message first gives the chat one row, so a pull for older messages has a
		// conversation to ask about.
		server.im.sendAsSeller(SELLER, PHONE, "在的");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent()).setup();
		Waits.until(() -> rows(chat.get()).size() == 1);
		server.stop();
		try {
			BrowseJobsTest.drag(pull(chat.get()), 0, 200);
			Waits.settle(1000);
		} finally {
			server.start();
		}
		// Child 0 of the pull widget is the header; GONE means the pull ended despite the failure.
		assertEquals(View.GONE, pull(chat.get()).getChildAt(0).getVisibility());
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	private static Intent chatIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("MemberId", "S" + SELLER);
	}

	private static PullToRefreshListView pull(ChatActivity chat) {
		return (PullToRefreshListView) chat.findViewById(R.id.chat_listview);
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.input_text_tv_content)).setText(text);
		chat.findViewById(R.id.chat_send_btn01).performClick();
	}

	private static int sent(ChatActivity chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_listview)).getRefreshableView();
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are cast to AVIMMessage, so the adapter must hold only those; rows without a
			// message id are not counted.
			if (((AVIMMessage) list.getAdapter().getItem(i)).getMessageId() != null) {
				n++;
			}
		}
		return n;
	}

	/** The chat's rows as the user sees them: "L:" or "R:" for the side, then the text. */
	private static List<String> rows(ChatActivity chat) {
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.chat_listview)).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView right = (TextView) row.findViewById(R.id.chat_right_text_tv_content);
			// A row counts as the buyer's side when its view has the right text view; otherwise it
			// must have the left one.
			rows.add(right != null ? "R:" + right.getText() : "L:" + text(row, R.id.chat_left_text_tv_content));
		}
		return rows;
	}
}
