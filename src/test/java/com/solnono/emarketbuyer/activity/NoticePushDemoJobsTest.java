/*
 * Drives the home page, the announcement list, the push handler and the demo screen under
 * Robolectric, using the backend that Shop.server() returns. Each step takes the intent a screen
 * started, through shadowOf(...).getNextStartedActivity(), and builds the next activity from it,
 * so the tests follow the same launches the app makes. The push helper starts PushHandleActivity
 * with the push-service extras and returns whatever it opened. That lets one test cover routing,
 * the login redirect and ignored payloads. The drag helper builds a touch stream by hand so the
 * pull-to-refresh header can be triggered.
 */
package com.solnono.emarketbuyer.activity;

import static com.solnono.emarketbuyer.activity.BrowseJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.server.BackendServer;

/** Announcements, push routing and the demo screen. */
@RunWith(RobolectricTestRunner.class)
public class NoticePushDemoJobsTest {
	/**
	 * Only the push test uses the server, to log a buyer in and create a real order whose id the
	 * push can carry.
	 */
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() {
		server = Shop.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens announcements from the home page, then checks paging from the title icon and the
	 * pull-down reload.
	 */
	@Test
	public void announcementsPageAndReload() {
		// The announcement screen is built from the intent the home tap started, so it gets
		// exactly the extras HomePage put on it.
		Activity home = Robolectric.buildActivity(HomePage.class).setup().get();
		home.findViewById(R.id.tv_title3).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity notices = Robolectric.buildActivity(AnnouncementActivity.class, intent).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) notices.findViewById(R.id.announcement_list01);
		ListView list = pull.getRefreshableView();
		// The adapter is checked for null first because it only appears once the first page has
		// loaded; ten rows is one full first page.
		Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("春节期间营业时间调整", text(first, R.id.item_announcement_tv01));
		assertEquals("2024-02-01 09:00:00", text(first, R.id.item_announcement_tv02));
		assertTrue(text(first, R.id.item_announcement_tv03).startsWith("春节期间（除夕至初三）"));

		// the title's right icon appends the next page: the last two notices, once however often tapped
		View more = notices.findViewById(R.id.fragment_title_iv02);
		// Two taps before the first reply lands: the count must end at 12, not 14, so a tap while
		// a page is loading must not fetch it again.
		more.performClick();
		more.performClick();
		// The wait uses >= so an extra append would still end the wait, and the exact check below
		// would then catch it.
		Waits.until(() -> list.getAdapter().getCount() >= 12);
		more.performClick();
		// This third tap comes after the last page, and the 500 ms settle gives any reply it
		// caused time to land before the count is checked.
		Waits.settle(500);
		assertEquals(12, list.getAdapter().getCount());

		// back at the top, a pull-down reloads page 1
		list.setSelection(0);
		// The settle lets the selection lay out, so the list is at its top before the drag and the
		// pull header can engage.
		Waits.settle(300);
		// Starting at y=20 and moving 200 px down from the top of the list is what starts the
		// reload.
		drag(pull, 20, 220);
		drag(pull, 300, 100); // the list scrolled on while it reloads
		// The count falls back to 10, which shows the reload replaced the rows rather than
		// appending page 1 to the twelve.
		Waits.until(() -> list.getAdapter().getCount() == 10);
		// The second wait and assert check that no late reply, such as a next-page load set off by
		// the scroll, grows the list again.
		Waits.settle(500);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("春节期间营业时间调整", text(list.getAdapter().getView(0, null, list), R.id.item_announcement_tv01));
	}

	/**
	 * Covers every push case: an order push while logged out, the same push once logged in, and
	 * payloads that must open nothing.
	 */
	@Test
	public void pushOpensTheOrderOrLoginAndAlwaysCloses() throws Exception {
		String order = "{\"type\":\"order\",\"objectid\":\"%s\"}";
		// With no login yet, an order push starts LoginActivity instead of the order screen.
		assertEquals(LoginActivity.class.getName(), push("buyer", String.format(order, "7")).getComponent().getClassName());

		// Logs in, puts commodity 1 in the cart, adds an address and creates an order over HTTP,
		// so the push below carries a real order id.
		String token = Shop.loggedIn(server, "13900000142", "pw");
		Shop.as(token, "13900000142", "Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "500g", "quantity", "1");
		Shop.as(token, "13900000142", "User_addDelivery.action", "receiver", "张三", "receiver_phone", "13900000142", "province", "北京",
				"region", "北京市", "county", "东城区", "street", "东四街道", "address", "1号");
		// Cart list replies nest as data[0].datas[0]: the first shop group's first line, which is
		// the only line added here.
		String cart = Shop.as(token, "13900000142", "Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data")
				.get(0).getAsJsonObject().getAsJsonArray("datas").get(0).getAsJsonObject().get("cart_id").getAsString();
		JsonObject created = Shop.as(token, "13900000142", "Order_addOrder.action", "cart_ids", cart).getAsJsonObject("data");
		String id = created.get("order_id").getAsString();

		Intent detail = push("buyer", String.format(order, id));
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
		// Waiting for the shown order id proves that the id from the push data reached the detail
		// screen through the intent.
		Waits.until(() -> id.equals(text(shown.getWindow().getDecorView(), R.id.order_detail_order_id)));

		// A seller channel, a missing objectid, a missing type and null data must all start
		// nothing; push() also checks the handler finishes each time.
		assertNull(push("seller", String.format(order, id)));
		assertNull(push("buyer", "{\"type\":\"order\"}"));
		assertNull(push("buyer", "{\"objectid\":\"" + id + "\"}"));
		assertNull(push("buyer", null));
		// With no extras at all, create() alone must still leave the handler finishing.
		Activity bare = Robolectric.buildActivity(PushHandleActivity.class, new Intent(app, PushHandleActivity.class)).create().get();
		assertTrue(bare.isFinishing());
	}

	@Test
	public void demoScreenToastsEachTap() {
		// Each of the four views must show its own toast, checked right after its tap so that
		// toast is the latest one.
		Activity demo = Robolectric.buildActivity(DemoActivity.class, new Intent(app, DemoActivity.class)).setup().get();
		int[] views = {R.id.fragment_title_iv01, R.id.fragment_title_tv02, R.id.fragment_title_iv02, R.id.demo_fragment_btn};
		String[] toasts = {"buyerTitleFragmentLeftIconCallBack", "buyerTitleFragmentCenterTextCallBack",
				"buyerTitleFragmentRightIconCallBack", "DemoActivity:demoFragment"};
		for (int i = 0; i < views.length; i++) {
			demo.findViewById(views[i]).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Starts PushHandleActivity as the push service does; returns the screen it opened, or null. */
	private Intent push(String channel, String data) {
		// The extras use the same keys the push service puts on its intent: the channel and the
		// JSON data string.
		Intent intent = new Intent(app, PushHandleActivity.class).putExtra("com.avos.avoscloud.Channel", channel)
				.putExtra("com.avos.avoscloud.Data", data);
		// Only create() runs, because the handler is expected to finish already in onCreate, and
		// the next line asserts that.
		Activity handler = Robolectric.buildActivity(PushHandleActivity.class, intent).create().get();
		assertTrue(handler.isFinishing());
		// Reads and removes the next started intent recorded for the app; it is null when the
		// handler opened nothing.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A finger dragged down the list from y0 to y1 and released. */
	private static void drag(View view, float y0, float y1) {
		// The events share one downTime t, and their event times run from t to t+100 ms, so the
		// view sees a single continuous gesture.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Four MOVE steps cover a quarter of the distance each: drag(pull, 20, 220) moves through
		// y=70, 120, 170 and 220.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
	}
}
