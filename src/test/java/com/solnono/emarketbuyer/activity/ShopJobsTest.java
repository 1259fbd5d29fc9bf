/*
 * Drives the shop page, the goods detail, the shopping cart and the collection screens under
 * Robolectric against the server from setUp. Each test checks what a screen shows and which screen
 * it starts next. Small static helpers build the launching intent, unwrap the view inside a
 * pull-to-refresh wrapper, send a real touch, and take the next started activity. held reads the
 * server's copy of a list, so a UI action is confirmed on the server and not only by its toast.
 * Some tests stop, start or reset the server mid-run to check that failed loads and failed
 * collects leave the screens usable.
 */
package com.solnono.emarketbuyer.activity;

import static com.solnono.emarketbuyer.activity.BrowseJobsTest.drawn;
import static com.solnono.emarketbuyer.activity.BrowseJobsTest.footer;
import static com.solnono.emarketbuyer.activity.BrowseJobsTest.popup;
import static com.solnono.emarketbuyer.activity.BrowseJobsTest.row;
import static com.solnono.emarketbuyer.activity.BrowseJobsTest.text;
import static com.solnono.emarketbuyer.activity.BrowseJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.server.BackendServer;

import de.greenrobot.event.EventBus;

/** The shop page, the goods detail and the collections. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	/**
	 * Every login and every held call uses this phone, so held reads the same lists the screens
	 * have just changed.
	 */
	static final String PHONE = "13900000012";
	BackendServer server;

	@Before
	public void setUp() {
		// Every test here starts from the server returned by this call, and the failure tests
		// stop, start and reset it.
		server = Shop.server();
	}

	/**
	 * Builds an explicit intent for the screen class on the Robolectric application, with the one
	 * string extra the screen reads its id from, such as "shop" or "commodity".
	 */
	static Intent open(Class<?> screen, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
	}

	/**
	 * The layouts wrap the grid or list in a PullToRefreshBase, and the tests need the inner view.
	 * V comes from the caller's assignment, so a wrong id or view type fails there with a
	 * ClassCastException.
	 */
	static <V extends View> V pulled(View root, int id) {
		return ((PullToRefreshBase<V>) root.findViewById(id)).getRefreshableView();
	}

	/** A finger tap, which a disabled (not clickable) view ignores. */
	static void tap(View v) {
		// Both events share the down time t and the up event is stamped 50 ms later, so the pair
		// is a short tap at (1,1). The 100 ms settle afterwards gives the click handler and its
		// toast time to run before the caller checks.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Waits.settle(100);
	}

	static Intent next(Activity a, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so successive calls check the
		// starts in order. If nothing was started it returns null, and the test then fails with a
		// NullPointerException rather than an assertion message.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** What the server holds for the user under the list action, as "id:name" of each row. */
	List<String> held(String token, String action, String id, String name) throws Exception {
		// Asks the server for up to 100 rows as the given user and returns them as id:name in the
		// server's order, so a list longer than 100 would come back cut short.
		List<String> out = new ArrayList<String>();
		for (JsonElement e : Shop.as(token, PHONE, action, "pagesize", "100").getAsJsonArray("data")) {
			out.add(e.getAsJsonObject().get(id).getAsString() + ":" + e.getAsJsonObject().get(name).getAsString());
		}
		return out;
	}

	@Test
	public void shopPage() throws Exception {
		// The grid fills asynchronously, so the test waits for the first page of 9 and for the
		// shop name before it reads any header field.
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, open(ShopActivity.class, "shop", "1")).setup().get();
		final GridView grid = pulled(shop.getWindow().getDecorView(), R.id.shop_details_Grid);
		Waits.until(() -> grid.getAdapter().getCount() == 9 && text(shop, R.id.shop_name_tv).length() > 0);
		assertEquals("老王蔬菜店", text(shop, R.id.shop_name_tv));
		assertEquals("东四农贸市场", text(shop, R.id.shop_location_tv));
		assertEquals("4.5", text(shop, R.id.shop_evaluate_tv));
		assertEquals("12", text(shop, R.id.shop_followers_tv));
		View header = shop.getWindow().getDecorView();
		int[] stars = { R.id.shop_evaluate_iv1, R.id.shop_evaluate_iv2, R.id.shop_evaluate_iv3, R.id.shop_evaluate_iv4,
				R.id.shop_evaluate_iv5 };
		// With the 4.5 rating shown above, stars 0 to 3 must use list_shop_score1 and only star 4
		// uses list_shop_score2.
		for (int i = 0; i < 5; i++) {
			assertEquals("star " + i, i < 4 ? R.drawable.list_shop_score1 : R.drawable.list_shop_score2, drawn(header, stars[i]));
		}
		final ImageView logo = (ImageView) shop.findViewById(R.id.shop_photo_iv);
		// The logo counts as loaded once its drawable was created from a resource other than
		// ic_launcher.
		Waits.until(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);

		// hot sale first, a page of 9; scrolling on loads the last 3
		assertEquals(Arrays.asList("土豆", "西红柿", "东北大米"), texts(grid, R.id.item_shop_info_tv1).subList(0, 3));
		assertEquals("1.8", text(row(grid, 0), R.id.item_shop_price_tv1));
		// Selecting the last of the 9 rows reaches the end of the grid and requests page 2. The
		// count then becomes 12, which matches the 9, 3, 0 page sizes that BackendServerTest
		// asserts for shop 1.
		grid.setSelection(8);
		Waits.until(() -> grid.getAdapter().getCount() == 12);
		// A sort tab replaces the rows with a fresh first page of 9 rather than appending to them,
		// and the third row's name shows which order is active.
		shop.findViewById(R.id.sales_volume_tv).performClick();
		Waits.until(() -> grid.getAdapter().getCount() == 9 && text(row(grid, 2), R.id.item_shop_info_tv1).equals("黄瓜"));
		shop.findViewById(R.id.store_up_tv).performClick();
		Waits.until(() -> grid.getAdapter().getCount() == 9 && text(row(grid, 2), R.id.item_shop_info_tv1).equals("菠菜"));
		assertEquals("东北大米", text(row(grid, 0), R.id.item_shop_info_tv1));
		// The type button opens a popup list. Choosing position 2 reloads the grid with only that
		// type's 3 goods and puts the chosen name on the button.
		shop.findViewById(R.id.commodity_type).performClick();
		ListView types = (ListView) popup().getContentView().findViewById(R.id.list);
		assertEquals(Arrays.asList("全部", "蔬菜", "粮油"), Arrays.asList(types.getAdapter().getItem(0), types.getAdapter().getItem(1),
				types.getAdapter().getItem(2)));
		types.performItemClick(null, 2, 2);
		Waits.until(() -> grid.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("东北大米", "花生油", "小米"), texts(grid, R.id.item_shop_info_tv1));
		assertEquals("粮油", text(shop, R.id.commodity_type));
		// The row at position 1 of the filtered grid must open the goods detail with its commodity
		// id, 11.
		grid.performItemClick(row(grid, 1), 1, 1);
		Intent goods = next(shop, GoodsDetailActivity.class);
		assertEquals("11", goods.getStringExtra("commodity"));

		// logged out, collecting and chatting ask for a login; afterwards the collect icon still works
		View collect = shop.findViewById(R.id.shop_collection_iv);
		// A real tap is used because performClick fires even on a view that is not clickable,
		// while the tap only gets through while the icon still accepts touches.
		tap(collect);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		next(shop, LoginActivity.class);
		shop.findViewById(R.id.call_seller).performClick();
		next(shop, LoginActivity.class);
		// The same screen instance, created while logged out, must pick up the login when the icon
		// is clicked, since the activity is not rebuilt.
		String token = Shop.loggedIn(server, PHONE, "pw");
		tap(collect);
		Waits.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("1:老王蔬菜店"), held(token, "Collect_getShops.action", "shop_id", "shop_name"));
		shop.findViewById(R.id.call_seller).performClick();
		assertEquals("S13800000001", next(shop, ChatActivity.class).getStringExtra("MemberId"));
	}

	/** A failed page load or collect leaves the grid and the collect icon working; a refused collect is no success. */
	@Test
	public void shopPageAfterFailures() throws Exception {
		// The server is down while the screen is created, so its first page load fails. Once the
		// server is back, the drag on the grid's pull-to-refresh wrapper must load the 9 rows.
		server.stop();
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, open(ShopActivity.class, "shop", "1")).setup().get();
		final GridView grid = pulled(shop.getWindow().getDecorView(), R.id.shop_details_Grid);
		Waits.settle(1000);
		server.start();
		BrowseJobsTest.drag((View) grid.getParent(), 0, -200);
		Waits.until(() -> grid.getAdapter().getCount() == 9);

		// logged in, but the server has since forgotten the login
		Shop.loggedIn(server, PHONE, "pw");
		// After the reset the app still holds a token the server no longer knows. The collect must
		// then send the user to login and must not report success.
		server.reset();
		View collect = shop.findViewById(R.id.shop_collection_iv);
		tap(collect);
		Waits.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		next(shop, LoginActivity.class);
		// With the server stopped the collect fails with the network toast. The successful collect
		// below proves the icon still takes taps after that failure.
		server.stop();
		tap(collect);
		Waits.until(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		String token = Shop.loggedIn(server, PHONE, "pw");
		tap(collect);
		Waits.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("1:老王蔬菜店"), held(token, "Collect_getShops.action", "shop_id", "shop_name"));
	}

	@Test
	public void goodsDetail() throws Exception {
		// The detail screen takes both the commodity id and the shop id, and its shop name later
		// opens that same shop.
		Intent in = open(GoodsDetailActivity.class, "commodity", "1").putExtra("shop", "1");
		GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, in).setup().get();
		Waits.until(() -> text(detail, R.id.commodity_comments_tv).length() > 0);
		assertEquals("西红柿", text(detail, R.id.commodity_comments_tv));
		assertEquals("500g", text(detail, R.id.detail_spec_tv));
		assertEquals("￥3.5", text(detail, R.id.detail_price_tv));
		assertEquals("东四农贸市场", text(detail, R.id.detail_location_tv));
		final ImageView image = (ImageView) detail.findViewById(R.id.commodity_image);
		Waits.until(() -> image.getDrawable() != null);
		// While logged out, collecting here opens the login screen; unlike the shop page, no toast
		// is checked.
		detail.findViewById(R.id.detail_collect).performClick();
		next(detail, LoginActivity.class);

		String token = Shop.loggedIn(server, PHONE, "pw");
		detail.findViewById(R.id.detail_collect).performClick();
		Waits.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("1:西红柿"), held(token, "Collect_getCommodities.action", "commodity_id", "comments"));
		// The cart entry is checked through a new ShoppingCartActivity, which must show one shop
		// group whose first line is this goods with count 1.
		detail.findViewById(R.id.detail_add_cart).performClick();
		Waits.until(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		Activity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		final ExpandableListView lines = pulled(cart.getWindow().getDecorView(), R.id.cart_list01);
		Waits.until(() -> lines.getExpandableListAdapter().getGroupCount() == 1);
		// getChildView is called with no convertView, which builds the first line of group 0
		// without scrolling the list.
		View line = lines.getExpandableListAdapter().getChildView(0, 0, true, null, lines);
		assertEquals("西红柿", text(line, R.id.pro_info));
		assertEquals("1", text(line, R.id.pro_count));

		assertEquals("老王蔬菜店", text(detail, R.id.detail_shop_name_tv));
		detail.findViewById(R.id.detail_shop_name_tv).performClick();
		assertEquals("1", next(detail, ShopActivity.class).getStringExtra("shop"));
	}

	/**
	 * Finds the fragment by its container id and unwraps its pull-to-refresh list. The fragment's
	 * view must already exist, so this is only called after setup().
	 */
	static ListView collected(CollectionActivity c, int fragment, int list) {
		return pulled(c.getSupportFragmentManager().findFragmentById(fragment).getView(), list);
	}

	@Test
	public void collections() throws Exception {
		String token = Shop.loggedIn(server, PHONE, "pw");
		// Collects commodities 1 to 11 in order. Newest first, the list then runs from 11 down to
		// 1, which is one row more than a page of 10.
		for (int i = 1; i <= 11; i++) {
			Shop.as(token, PHONE, "Collect_addCommodity.action", "commodity_id", String.valueOf(i));
		}
		Shop.as(token, PHONE, "Collect_addShop.action", "shop_id", "1");
		Shop.as(token, PHONE, "Collect_addShop.action", "shop_id", "3");
		// The account screen's goods button only records the intent it starts; that intent is then
		// used to build the CollectionActivity.
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.myaccount_collection_goods).performClick();
		Intent in = next(account, CollectionActivity.class);
		CollectionActivity c = Robolectric.buildActivity(CollectionActivity.class, in).setup().get();
		final ListView goods = collected(c, R.id.fragement_good, R.id.goods_collection_list01);
		// newest first, 10 a page while the server says there are more
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		// Scrolling to row 9 loads the last page of one row, and because nothing is left the
		// footer shows the no-more text.
		goods.setSelection(9);
		Waits.until(() -> goods.getAdapter().getCount() == 11);
		assertEquals("没有更多数据", footer(goods));
		assertEquals("花生油-老王蔬菜店-东四农贸市场", text(row(goods, 0), R.id.fragment_goods_info_tv));
		assertEquals("西红柿-老王蔬菜店-东四农贸市场", text(row(goods, 10), R.id.fragment_goods_info_tv));
		View edit = c.findViewById(R.id.fragment_right), delete = c.findViewById(R.id.collection_delete);

		// 编辑 then 取消: out of edit mode a row opens its goods
		edit.performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals(View.VISIBLE, row(goods, 0).findViewById(R.id.pro_button).getVisibility());
		edit.performClick();
		assertEquals("编辑", text(c, R.id.fragment_right));
		assertEquals(View.GONE, delete.getVisibility());
		// Out of edit mode, row 10 (commodity 1) opens its detail with both the commodity id and
		// the shop id.
		goods.performItemClick(row(goods, 10), 10, 10);
		Intent detail = next(c, GoodsDetailActivity.class);
		assertEquals("1", detail.getStringExtra("commodity"));
		assertEquals("1", detail.getStringExtra("shop"));

		edit.performClick();
		// In edit mode a row click selects the row instead of opening it. Delete then removes the
		// selected newest entry (11) on the server, leaves edit mode, and leaves 10 entries led by
		// 10 and 9.
		goods.performItemClick(row(goods, 0), 0, 0);
		assertEquals(R.drawable.btn_choose_pre, drawn(row(goods, 0), R.id.pro_button));
		delete.performClick();
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		assertEquals("编辑", text(c, R.id.fragment_right));
		List<String> left = held(token, "Collect_getCommodities.action", "commodity_id", "comments");
		assertEquals(Arrays.asList("10:东北大米", "9:西兰花"), left.subList(0, 2));
		assertEquals(10, left.size());

		// The second tab shows the shop fragment. Shops collected as 1 then 3 come back newest
		// first, so shop 3 is row 0 and shop 1 is row 1.
		c.findViewById(R.id.collection_select_tv02).performClick();
		final ListView shops = collected(c, R.id.fragement_shop, R.id.shop_collection_list01);
		Waits.until(() -> shops.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("张记肉铺", "老王蔬菜店"), texts(shops, R.id.fragment_shop_name_tv));
		assertEquals(R.drawable.list_shop_score2, drawn(row(shops, 0), R.id.fragment_evaluate_iv4));
		shops.performItemClick(row(shops, 1), 1, 1);
		assertEquals("1", next(c, ShopActivity.class).getStringExtra("shop"));
		edit.performClick();
		// Selecting row 0 (shop 3) and deleting it leaves only shop 1 on the server.
		shops.performItemClick(row(shops, 0), 0, 0);
		delete.performClick();
		Waits.until(() -> shops.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("1:老王蔬菜店"), held(token, "Collect_getShops.action", "shop_id", "shop_name"));
	}

	/** A page that failed loads on the next scroll to the end, and the closed screen leaves the bus with both tabs. */
	@Test
	public void collectionsLoadAfterAFailedPageAndLeaveTheBus() throws Exception {
		String token = Shop.loggedIn(server, PHONE, "pw");
		for (int i = 1; i <= 11; i++) {
			Shop.as(token, PHONE, "Collect_addCommodity.action", "commodity_id", String.valueOf(i));
		}
		// The screen is opened directly with the "collection" extra set to the goods tab's view
		// id.
		ActivityController<CollectionActivity> cc = Robolectric.buildActivity(CollectionActivity.class,
				new Intent().putExtra("collection", R.id.collection_select_tv01)).setup();
		CollectionActivity c = cc.get();
		final ListView goods = collected(c, R.id.fragement_good, R.id.goods_collection_list01);
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		// Stopping the server makes the page-2 request fail. The finally block restarts the server
		// whether or not the wait succeeds.
		server.stop();
		try {
			goods.setSelection(9);
			Waits.until(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.start();
		}
		// Scrolling to the top and then back to row 9 triggers a new request. The count reaching
		// 11 shows the failed page was asked for again and not treated as loaded.
		goods.setSelection(0);
		Waits.settle(100);
		goods.setSelection(9);
		Waits.until(() -> goods.getAdapter().getCount() == 11);

		// The activity and both fragments are collected while the activity is still alive. After
		// destroy, none of them may still be registered on the default EventBus.
		Object[] subscribers = { c, c.getSupportFragmentManager().findFragmentById(R.id.fragement_good),
				c.getSupportFragmentManager().findFragmentById(R.id.fragement_shop) };
		cc.pause().stop().destroy();
		for (Object o : subscribers) {
			assertFalse(o.getClass().getSimpleName(), EventBus.getDefault().isRegistered(o));
		}
	}
}
