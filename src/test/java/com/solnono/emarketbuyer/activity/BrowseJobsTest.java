/*
 * Drives HomePage and MapActivity end to end under Robolectric against the backend from
 * Shop.server(), checking nearby goods and shops, paging, type and sort popups, keyword search,
 * loads that failed, leaving mid-load and a map pan. setUp clears HomePage's static centre and
 * search text and LocationManager's cached location, so no test sees a position left by another.
 * The static helpers reach into fragments, adapters, popups and footers to read rows as the user
 * sees them. drag builds touch gestures for both pull-to-refresh and map panning. Waits.until and
 * Waits.settle let asynchronous answers arrive before assertions run.
 */
package com.solnono.emarketbuyer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.control.LocationManager;
import com.solnono.emarketbuyer.server.BackendServer;

/** The jobs that start on HomePage: browsing nearby goods and shops, keyword search and the map. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	@Before
	public void setUp() throws Exception {
		// The returned server is dropped here; tests that stop and restart it call Shop.server()
		// again to get the handle.
		Shop.server();
		// HomePage holds these in static fields that outlive each activity, so without clearing
		// them a centre or search text from one test would steer the next one's loads.
		HomePage.latlng = null;
		HomePage.searchContent = null;
		// The cached location is a private field of the LocationManager singleton, so reflection
		// nulls it; otherwise browseNearbyGoods's first check that the list stays empty without a
		// position could fail.
		Field fix = LocationManager.class.getDeclaredField("mLocation");
		fix.setAccessible(true);
		fix.set(LocationManager.getInstance(), null);
	}

	static HomePage home() {
		// setup() runs create, start and resume, so the fragments and their views exist when the
		// caller looks them up.
		return Robolectric.buildActivity(HomePage.class).setup().get();
	}

	static ListView list(FragmentActivity a, int fragment, int pull) {
		// Looks the fragment up by its container id, then finds the pull-to-refresh widget in its
		// view and returns the ListView it wraps; an id of another view type fails the cast.
		View root = a.getSupportFragmentManager().findFragmentById(fragment).getView();
		return ((PullToRefreshBase<ListView>) root.findViewById(pull)).getRefreshableView();
	}

	static View row(AbsListView list, int pos) {
		// Asks the adapter for a fresh row (convertView null) instead of reading a child view, so
		// rows that are off screen or not yet laid out can be read too.
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of that view in each row. */
	static List<String> texts(AbsListView list, int id) {
		// Walks the adapter's count, not the visible children, so every loaded row is read; an
		// empty adapter gives an empty list.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), id));
		}
		return out;
	}

	static PopupWindow popup() {
		// Robolectric keeps only the latest PopupWindow shown, so callers read it right after the
		// click that opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The pull-to-refresh footer under a list. */
	static String footer(AbsListView list) {
		// Relies on the footer TextView being the third child (index 2) of the list's parent
		// layout.
		return ((TextView) ((ViewGroup) list.getParent()).getChildAt(2)).getText().toString();
	}

	static void scrollToEnd(ListView list) {
		// Selecting the last position scrolls the list to its end, which is what asks for the next
		// page.
		list.setSelection(list.getAdapter().getCount() - 1);
	}

	@Test
	public void browseNearbyGoods() throws Exception {
		HomePage home = home();
		// Gives the first load time to run while no position is known, so the empty count below
		// reflects the lack of a position and not an unfinished load.
		Waits.settle(1500);
		final ListView goods = list(home, R.id.fragement_search_commodity, R.id.goods_search_list01);
		assertEquals("no position, no list", 0, goods.getAdapter().getCount());

		Shop.devicePosition(39.915, 116.404);
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		View first = row(goods, 0);
		assertEquals("红富士苹果-鲜果时光-东四农贸市场", text(first, R.id.goods_detail_info));
		assertEquals("￥6.5", text(first, R.id.goods_price));
		assertEquals("500g", text(first, R.id.goods_quality));
		// Waits for the first visible row's picture, which arrives after the row text.
		Waits.until(() -> goods.getChildCount() > 0
				&& ((ImageView) goods.getChildAt(0).findViewById(R.id.goods_image)).getDrawable() != null);

		// scrolling to the end loads the next page; the short third page ends paging
		scrollToEnd(goods);
		// With pages of 10 the count goes 10, then 20; the third page brings only 6, making 26,
		// and the footer then shows the no-more-data text.
		Waits.until(() -> goods.getAdapter().getCount() == 20);
		scrollToEnd(goods);
		Waits.until(() -> goods.getAdapter().getCount() == 26);
		assertEquals("没有更多数据", footer(goods));

		// type popup: 水果 only, then 全部 again, which pages anew
		home.findViewById(R.id.search_all_layout).performClick();
		// The type popup lists 全部 at position 0 and 水果 at position 2; position and id are both
		// passed as that index.
		ListView types = (ListView) popup().getContentView().findViewById(R.id.list);
		assertEquals("水果", types.getAdapter().getItem(2));
		types.performItemClick(null, 2, 2);
		// Choosing a type replaces the list with that type's 6 rows; choosing 全部 again starts over
		// from page 1 with 10 rows, and paging still reaches 20.
		Waits.until(() -> goods.getAdapter().getCount() == 6);
		assertEquals("水果", text(home, R.id.search_all_tv));
		home.findViewById(R.id.search_all_layout).performClick();
		types = (ListView) popup().getContentView().findViewById(R.id.list);
		types.performItemClick(null, 0, 0);
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		assertEquals("全部", text(home, R.id.search_all_tv));
		scrollToEnd(goods);
		Waits.until(() -> goods.getAdapter().getCount() == 20);

		// sort popup: each choice sorts as its label says; showing the list again goes back to 综合排序
		String[] labels = { "收藏量最高", "综合排序", "销量最高" };
		// The four arrays share an index: choices[i] is the popup entry clicked, labels[i] the
		// sort text then shown, third[i] and fourth[i] the expected texts of rows 2 and 3.
		int[] choices = { R.id.popup_tv03, R.id.popup_tv01, R.id.popup_tv02 };
		String[] third = { "砂糖橘-鲜果时光-东四农贸市场", "砂糖橘-鲜果时光-东四农贸市场", "土豆-老王蔬菜店-东四农贸市场" };
		String[] fourth = { "东北大米-老王蔬菜店-东四农贸市场", "葡萄-鲜果时光-东四农贸市场", "西红柿-老王蔬菜店-东四农贸市场" };
		// Three rounds pick each sort entry; the fourth switches to the shops tab and back, which
		// must reset the sort to the default.
		for (int i = 0; i < 4; i++) {
			if (i < 3) {
				home.findViewById(R.id.search_by_sort_layout).performClick();
				popup().getContentView().findViewById(choices[i]).performClick();
			} else {
				home.findViewById(R.id.home_tab_shops).performClick();
				home.findViewById(R.id.home_tab_goods).performClick();
			}
			// Worked case: i = 3 gives k = 1, so the fourth round expects the 综合排序 label and rows.
			final int k = i < 3 ? i : 1;
			// Waiting for row 3 to match, not just for 10 rows, makes sure the newly sorted page
			// has replaced the one before it.
			Waits.until(() -> goods.getAdapter().getCount() == 10 && text(row(goods, 3), R.id.goods_detail_info).equals(fourth[k]));
			assertEquals(labels[k], text(home, R.id.search_by_sort_tv));
			assertEquals(third[k], text(row(goods, 2), R.id.goods_detail_info));
		}

		// The detail screen gets the commodity and shop ids as string extras.
		goods.performItemClick(row(goods, 0), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("13", detail.getStringExtra("commodity"));
		assertEquals("2", detail.getStringExtra("shop"));
	}

	/** The resource an ImageView's drawable was made from. */
	static int drawn(View row, int id) {
		// Robolectric's drawable shadow records the resource id the drawable was made from, which
		// tells which star image is shown.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void browseNearbyShops() throws Exception {
		// The position is set before the activity is built, so the shops tab has a centre to load
		// with as soon as it is shown.
		Shop.devicePosition(39.915, 116.404);
		HomePage home = home();
		final ListView shops = list(home, R.id.fragement_search_shops, R.id.shop_search_list01);
		home.findViewById(R.id.home_tab_shops).performClick();
		Waits.until(() -> shops.getAdapter().getCount() == 4);
		// shown again after the goods tab: the old rows go at once, then a fresh list loads
		home.findViewById(R.id.home_tab_goods).performClick();
		// After 300 ms of main-looper time on the shops tab the list must have no children, which
		// shows the old rows were dropped before the fresh 4 arrive.
		Waits.settle(300);
		home.findViewById(R.id.home_tab_shops).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, shops.getChildCount());
		Waits.until(() -> shops.getAdapter().getCount() == 4);

		View far = row(shops, 3);
		assertEquals("张记肉铺", text(far, R.id.single_shop_name_tv));
		assertEquals("朝内菜市场肉类区6号", text(far, R.id.single_shop_location_tv));
		// The fourth shop's five stars must show score1 three times, then score2, then score3; the
		// loop names the star index on failure.
		int[] stars = { R.id.single_shop_evaluate_iv1, R.id.single_shop_evaluate_iv2, R.id.single_shop_evaluate_iv3,
				R.id.single_shop_evaluate_iv4, R.id.single_shop_evaluate_iv5 };
		int[] want = { R.drawable.list_shop_score1, R.drawable.list_shop_score1, R.drawable.list_shop_score1,
				R.drawable.list_shop_score2, R.drawable.list_shop_score3 };
		for (int i = 0; i < 5; i++) {
			assertEquals("star " + i, want[i], drawn(far, stars[i]));
		}
		assertEquals("鲜果时光", text(row(shops, 0), R.id.single_shop_name_tv));

		// Tapping that row opens ShopActivity with that row's shop id as a string extra.
		shops.performItemClick(far, 3, 3);
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("shop"));
	}

	@Test
	public void keywordSearch() throws Exception {
		Shop.devicePosition(39.915, 116.404);
		HomePage home = home();
		((EditText) home.findViewById(R.id.search_et)).setText("肉");
		home.findViewById(R.id.search_tv).performClick();
		final ListView goods = list(home, R.id.home_search_commodity, R.id.goods_collection_list01);
		Waits.until(() -> goods.getAdapter().getCount() > 0);
		// Waiting only for a non-empty list, then settling, lets late rows arrive before the whole
		// list is compared.
		Waits.settle(300);
		assertEquals(Arrays.asList("猪五花肉-张记肉铺-朝内菜市场", "猪里脊-张记肉铺-朝内菜市场", "牛腱子-张记肉铺-朝内菜市场",
				"鸡翅中-张记肉铺-朝内菜市场"), texts(goods, R.id.goods_detail_info));
		assertEquals("16.5", text(row(goods, 0), R.id.goods_price));
		goods.performItemClick(row(goods, 1), 1, 1);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20", detail.getStringExtra("commodity"));
		assertEquals("3", detail.getStringExtra("shop"));

		home.findViewById(R.id.home_tab_shops).performClick();
		final ListView shops = list(home, R.id.home_search_shops, R.id.shop_search_list01);
		Waits.until(() -> shops.getAdapter().getCount() > 0);
		Waits.settle(300);
		assertEquals(Arrays.asList("张记肉铺"), texts(shops, R.id.item_shop_name_home));
		View row = row(shops, 0);
		assertEquals("朝内菜市场", text(row, R.id.shop_location_home));
		assertEquals("<2500米", text(row, R.id.item_range_home));
		shops.performItemClick(row, 0, 0);
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("shop"));
		// within 500 m the distance shows in metres
		HomePage.latlng = new LatLng(39.9231, 116.4300);
		home.findViewById(R.id.search_tv).performClick();
		Waits.until(() -> shops.getAdapter().getCount() == 1 && text(row(shops, 0), R.id.item_range_home).equals("17米"));
	}

	/** After a load that failed while the server was down: the server is back and a pull-up loads the rows. */
	static void pullAfterFailure(BackendServer server, ListView list, int rows) {
		// The settle lets the load that failed while the server was down run its course; the
		// upward drag (dy -200) goes to the list's parent, the pull-to-refresh widget that handles
		// the gesture.
		Waits.settle(1500);
		server.start();
		drag((View) list.getParent(), 0, -200);
		Waits.until(() -> list.getAdapter().getCount() == rows);
	}

	@Test
	public void listsAfterAFailedLoad() throws Exception {
		Shop.devicePosition(39.915, 116.404);
		// This is the same server handle; stopping it before the activity is built makes every
		// first load fail.
		BackendServer server = Shop.server();
		server.stop();
		HomePage home = home();
		ListView goods = list(home, R.id.fragement_search_commodity, R.id.goods_search_list01);
		pullAfterFailure(server, goods, 10);
		// a pull-down reloads page 1 instead of adding page 2
		drag((View) goods.getParent(), 0, 200);
		Waits.settle(1500);
		assertEquals(10, goods.getAdapter().getCount());
		assertEquals("红富士苹果-鲜果时光-东四农贸市场", text(row(goods, 0), R.id.goods_detail_info));

		// Each later list repeats the pattern: stop the server, show the list, then recover with a
		// pull-up; the 肉 search gives 1 shop and 4 goods.
		server.stop();
		home.findViewById(R.id.home_tab_shops).performClick();
		pullAfterFailure(server, list(home, R.id.fragement_search_shops, R.id.shop_search_list01), 4);
		server.stop();
		((EditText) home.findViewById(R.id.search_et)).setText("肉");
		home.findViewById(R.id.search_tv).performClick();
		pullAfterFailure(server, list(home, R.id.home_search_shops, R.id.shop_search_list01), 1);
		server.stop();
		home.findViewById(R.id.home_tab_goods).performClick();
		pullAfterFailure(server, list(home, R.id.home_search_commodity, R.id.goods_collection_list01), 4);
	}

	/** Leaving the home screen before its lists' delayed loads begin, or while their requests are unanswered, is no crash. */
	@Test
	public void leaveWhileLoading() throws Exception {
		Shop.devicePosition(39.915, 116.404);
		BackendServer server = Shop.server();
		// This first activity is destroyed right after its shops tab is clicked, and the settle
		// lets any delayed load run after destroy.
		ActivityController<HomePage> hc = Robolectric.buildActivity(HomePage.class).setup();
		hc.get().findViewById(R.id.home_tab_shops).performClick();
		hc.pause().stop().destroy();
		Waits.settle(1500);

		hc = Robolectric.buildActivity(HomePage.class).setup();
		HomePage home = hc.get();
		EditText search = (EditText) home.findViewById(R.id.search_et);
		synchronized (server) { // the server answers nothing until the screen is gone, then goes down
			// The clicks start loads for the shops tab, a 肉 search, the goods tab and an empty
			// search; 1000 ms of looper time lets the delayed ones begin before destroy.
			home.findViewById(R.id.home_tab_shops).performClick();
			search.setText("肉");
			home.findViewById(R.id.search_tv).performClick();
			home.findViewById(R.id.home_tab_goods).performClick();
			search.setText("");
			home.findViewById(R.id.search_tv).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			hc.pause().stop().destroy();
			server.stop();
		}
		// The test passes if nothing throws while the held requests end after destroy.
		Waits.settle(1500);
	}

	@SuppressWarnings("unchecked")
	static List<LatLng> markers(MapActivity map) {
		// Reads BaiduMap's private marker list and each MarkerOptions' private position by
		// reflection, in list order; a missing field becomes an AssertionError so the test fails
		// on it.
		List<LatLng> out = new ArrayList<LatLng>();
		try {
			Field f = BaiduMap.class.getDeclaredField("mMarkers");
			f.setAccessible(true);
			Field at = MarkerOptions.class.getDeclaredField("position");
			at.setAccessible(true);
			for (MarkerOptions m : (List<MarkerOptions>) f.get(map.mBaiduMap)) {
				out.add((LatLng) at.get(m));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return out;
	}

	static void drag(View v, float dx, float dy) {
		// Sends a down at (0,0), ten moves stepping a tenth of (dx, dy) every 10 ms, then an up at
		// (dx, dy) at 120 ms; for dy 200 the moves reach y 20, 40 … 200.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, dx * i / 10, dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	/** A pan ~18.5 km south of 崇文门 leaves only that market, its shop and its goods within reach. */
	@Test
	public void mapPanMovesTheCentre() throws Exception {
		Shop.devicePosition(39.915, 116.404);
		ActivityController<HomePage> hc = Robolectric.buildActivity(HomePage.class).setup();
		HomePage home = hc.get();
		final ListView goods = list(home, R.id.fragement_search_commodity, R.id.goods_search_list01);
		Waits.until(() -> goods.getAdapter().getCount() == 10);

		home.findViewById(R.id.change_tv).performClick();
		// HomePage is paused and stopped, not destroyed, so it can be restarted once the map
		// closes and then reload for the new centre.
		hc.pause().stop();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<MapActivity> mc = Robolectric.buildActivity(MapActivity.class, open).setup();
		final MapActivity map = mc.get();
		// The settle after four markers lets the map finish drawing before its status is read.
		Waits.until(() -> markers(map).size() >= 4);
		Waits.settle(500);

		MapView view = (MapView) map.findViewById(R.id.mapView);
		LatLng from = view.getMap().getMapStatus().target;
		// Degrees of longitude per pixel: 360 over a world 256·2^zoom dp wide, divided by density;
		// at zoom 15 and density 1 that is 360 / 8388608 ≈ 4.29e-5.
		double degPerPx = 360.0 / (256 * Math.pow(2, view.getMap().getMapStatus().zoom))
				/ map.getResources().getDisplayMetrics().density;
		// dx is negated because dragging left moves the centre east; dy is divided by cos(39.82°),
		// about midway between 39.915 and 39.7326, because a degree of latitude takes
		// 1/cos(latitude) times as many pixels as a degree of longitude.
		float dx = (float) (-(116.416 - from.longitude) / degPerPx);
		float dy = (float) ((39.7326 - from.latitude) / degPerPx / Math.cos(Math.toRadians(39.82)));
		drag(view, dx, dy);
		// Exactly two markers must remain: the first at the new centre's latitude, the second at
		// 39.899.
		Waits.until(() -> markers(map).size() == 2);
		LatLng centre = view.getMap().getMapStatus().target;
		assertEquals(39.7326, centre.latitude, 0.002);
		assertEquals(116.416, centre.longitude, 0.002);
		// assertSame requires HomePage.latlng to be the very LatLng the map reports as its target.
		assertSame(centre, HomePage.latlng);
		assertEquals(centre.latitude, markers(map).get(0).latitude, 1e-9);
		assertEquals(39.899, markers(map).get(1).latitude, 1e-9);

		// The complete button finishes the map; HomePage is then restarted and must reload for the
		// moved centre, giving 4 goods and one shop.
		map.findViewById(R.id.map_complete_btn).performClick();
		assertTrue(map.isFinishing());
		mc.pause().stop().destroy();
		hc.restart().start().resume();
		Waits.until(() -> goods.getAdapter().getCount() == 4);
		assertEquals("活基围虾-海鲜码头-崇文门菜市场", text(row(goods, 0), R.id.goods_detail_info));
		home.findViewById(R.id.home_tab_shops).performClick();
		final ListView shops = list(home, R.id.fragement_search_shops, R.id.shop_search_list01);
		Waits.until(() -> shops.getAdapter().getCount() > 0);
		Waits.settle(300);
		assertEquals(Arrays.asList("海鲜码头"), texts(shops, R.id.single_shop_name_tv));
	}
}
