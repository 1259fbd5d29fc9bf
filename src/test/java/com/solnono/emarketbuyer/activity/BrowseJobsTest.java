package com.solnono.emarketbuyer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.control.LocationManager;

/** The jobs that start on HomePage: browsing nearby goods and shops, keyword search and the map. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	@Before
	public void setUp() throws Exception {
		Shop.server();
		HomePage.latlng = null;
		HomePage.searchContent = null;
		Field fix = LocationManager.class.getDeclaredField("mLocation");
		fix.setAccessible(true);
		fix.set(LocationManager.getInstance(), null);
	}

	static HomePage home() {
		return Robolectric.buildActivity(HomePage.class).setup().get();
	}

	static ListView list(FragmentActivity a, int fragment, int pull) {
		View root = a.getSupportFragmentManager().findFragmentById(fragment).getView();
		return ((PullToRefreshBase<ListView>) root.findViewById(pull)).getRefreshableView();
	}

	static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first text of each row. */
	static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), id));
		}
		return out;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
	}

	@Test
	public void browseNearbyGoods() throws Exception {
		HomePage home = home();
		Waits.settle(1500);
		final ListView goods = list(home, R.id.fragement_search_commodity, R.id.goods_search_list01);
		assertEquals("no position, no list", 0, goods.getAdapter().getCount());

		Shop.devicePosition(39.915, 116.404);
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		View first = row(goods, 0);
		assertEquals("红富士苹果-鲜果时光-东四农贸市场", text(first, R.id.goods_detail_info));
		assertEquals("￥6.5", text(first, R.id.goods_price));
		assertEquals("500g", text(first, R.id.goods_quality));
		Waits.until(() -> goods.getChildCount() > 0
				&& ((ImageView) goods.getChildAt(0).findViewById(R.id.goods_image)).getDrawable() != null);

		// type popup: 水果 only, then 全部 again
		home.findViewById(R.id.search_all_layout).performClick();
		ListView types = (ListView) popup().getContentView().findViewById(R.id.list);
		assertEquals("水果", types.getAdapter().getItem(2));
		types.performItemClick(null, 2, 2);
		Waits.until(() -> goods.getAdapter().getCount() == 6);
		assertEquals("水果", text(home, R.id.search_all_tv));
		home.findViewById(R.id.search_all_layout).performClick();
		types = (ListView) popup().getContentView().findViewById(R.id.list);
		types.performItemClick(null, 0, 0);
		Waits.until(() -> goods.getAdapter().getCount() == 10);
		assertEquals("全部", text(home, R.id.search_all_tv));

		// sort popup: each choice sorts as its label says; showing the list again goes back to 综合排序
		String[] labels = { "收藏量最高", "综合排序", "销量最高" };
		int[] choices = { R.id.popup_tv03, R.id.popup_tv01, R.id.popup_tv02 };
		String[] third = { "砂糖橘-鲜果时光-东四农贸市场", "砂糖橘-鲜果时光-东四农贸市场", "土豆-老王蔬菜店-东四农贸市场" };
		String[] fourth = { "东北大米-老王蔬菜店-东四农贸市场", "葡萄-鲜果时光-东四农贸市场", "西红柿-老王蔬菜店-东四农贸市场" };
		for (int i = 0; i < 4; i++) {
			if (i < 3) {
				home.findViewById(R.id.search_by_sort_layout).performClick();
				popup().getContentView().findViewById(choices[i]).performClick();
			} else {
				home.findViewById(R.id.home_tab_shops).performClick();
				home.findViewById(R.id.home_tab_goods).performClick();
			}
			final int k = i < 3 ? i : 1;
			Waits.until(() -> goods.getAdapter().getCount() == 10 && text(row(goods, 3), R.id.goods_detail_info).equals(fourth[k]));
			assertEquals(labels[k], text(home, R.id.search_by_sort_tv));
			assertEquals(third[k], text(row(goods, 2), R.id.goods_detail_info));
		}

		// scrolling to the end loads the next page; the short third page ends paging
		scrollToEnd(goods);
		Waits.until(() -> goods.getAdapter().getCount() == 20);
		scrollToEnd(goods);
		Waits.until(() -> goods.getAdapter().getCount() == 26);
		scrollToEnd(goods);
		Waits.settle(1000);
		assertEquals(26, goods.getAdapter().getCount());

		goods.performItemClick(row(goods, 0), 0, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("13", detail.getStringExtra("commodity"));
		assertEquals("2", detail.getStringExtra("shop"));
	}

	/** The resource an ImageView's drawable was made from. */
	static int drawn(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void browseNearbyShops() throws Exception {
		Shop.devicePosition(39.915, 116.404);
		HomePage home = home();
		final ListView shops = list(home, R.id.fragement_search_shops, R.id.shop_search_list01);
		home.findViewById(R.id.home_tab_shops).performClick();
		Waits.until(() -> shops.getAdapter().getCount() == 4);
		// shown again after the goods tab: the old rows go at once, then a fresh list loads
		home.findViewById(R.id.home_tab_goods).performClick();
		Waits.settle(300);
		home.findViewById(R.id.home_tab_shops).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, shops.getChildCount());
		Waits.until(() -> shops.getAdapter().getCount() == 4);

		View far = row(shops, 3);
		assertEquals("张记肉铺", text(far, R.id.single_shop_name_tv));
		assertEquals("朝内菜市场肉类区6号", text(far, R.id.single_shop_location_tv));
		int[] stars = { R.id.single_shop_evaluate_iv1, R.id.single_shop_evaluate_iv2, R.id.single_shop_evaluate_iv3,
				R.id.single_shop_evaluate_iv4, R.id.single_shop_evaluate_iv5 };
		int[] want = { R.drawable.list_shop_score1, R.drawable.list_shop_score1, R.drawable.list_shop_score1,
				R.drawable.list_shop_score2, R.drawable.list_shop_score3 };
		for (int i = 0; i < 5; i++) {
			assertEquals("star " + i, want[i], drawn(far, stars[i]));
		}
		assertEquals("鲜果时光", text(row(shops, 0), R.id.single_shop_name_tv));

		shops.performItemClick(far, 3, 3);
		Intent shop = shadowOf(home).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("shop"));
	}
}
