/*
 * Coordinates the home list fragments through two statics and a retry timer. showList fills latlng
 * from LocationManager, polling once a second via handler until a fix exists, then picks one of
 * LISTS from tab and searchContent and shows it in a transaction built by hideLists. onResume,
 * selectTab and search all funnel into showList, while latlng and searchContent are public statics
 * also written by MapActivity and read by the keyword lists. The "config" keys searchInfo and
 * types are cleared on create, and searchInfo is rewritten on each search.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.litesuits.common.data.DataKeeper;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.control.LocationManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Start screen: a search field, goods/shops tabs and one of four list fragments near latlng.
 * Without a keyword the browse lists (SearchGoodsFragment, SearchShopFragment) show, with one the
 * keyword lists (HomeGoodsSearch, HomeShopsSearch). Lists are shown by hide/show, and each reloads
 * when shown; nothing is shown until latlng is known.
 */
public class HomePage extends BaseFragmentActivity {

	/**
	 * Centre of the lists: the device position, or the point picked in MapActivity.
	 */
	public static LatLng latlng;
	/**
	 * The keyword of the last search, sent as "key" by HomeGoodsSearch and HomeShopsSearch.
	 */
	public static String searchContent;

	/**
	 * Every id here is looked up and hidden by hideLists on each showList call.
	 */
	private static final int[] LISTS = { R.id.fragement_search_commodity,
			R.id.fragement_search_shops, R.id.home_search_commodity,
			R.id.home_search_shops };

	private EditText searchEt;
	private TextView goodsTab, shopsTab;
	/**
	 * 0 goods, 1 shops.
	 */
	private int tab = 0;
	/**
	 * The centre the shown list was loaded around, null while no list is shown.
	 */
	private LatLng shownLatlng;
	private Handler handler = new Handler();
	/**
	 * Calls back into showList, which removes and re-posts it, so at most one retry is pending at
	 * a time.
	 */
	private Runnable waitLocation = new Runnable() {
		@Override
		public void run() {
			showList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		searchEt = (EditText) findViewById(R.id.search_et);
		goodsTab = (TextView) findViewById(R.id.home_tab_goods);
		shopsTab = (TextView) findViewById(R.id.home_tab_shops);
		setTabColor();

		// A fresh start has no keyword and no type filter (SearchGoodsFragment reads the type as a
		// position in its type list, which is not loaded yet).
		searchContent = "";
		DataKeeper keeper = new DataKeeper(this, "config");
		keeper.put("searchInfo", "");
		keeper.put("types", "");

		// Starts with all four lists hidden; the first one appears only when onResume reaches
		// showList with a position.
		hideLists().commit();

		// After a restart while logged in, the IM client is opened here as LoginActivity does.
		String phone_no = getKeeperVal("phone_no");
		// Skipped when logged out or when a client is already held, so returning here does not
		// open a second one.
		if (!phone_no.equals("") && AVImClientManager.getInstance().getClient() == null) {
			AVImClientManager.getInstance().open("B" + phone_no, "mobile", new AVIMClientCallback() {

				@Override
				public void done(AVIMClient avimClient, AVIMException e) {

				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// start does nothing while the client runs or before LocationManager.init, so this only
		// restarts a stopped client.
		if (latlng == null) {
			LocationManager.getInstance().start();
		}
		// Reloads when nothing is shown yet or MapActivity picked another centre.
		if (latlng == null || shownLatlng != latlng) {
			showList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Drops a pending retry; onResume starts the check again.
		handler.removeCallbacks(waitLocation);
	}

	/**
	 * Shows the list for the current tab and keyword, hiding the others. Hiding and showing the
	 * same fragment in one transaction makes it reload. Without a position it retries every second
	 * while this screen is in front.
	 */
	private void showList() {
		handler.removeCallbacks(waitLocation);
		if (latlng == null) {
			// Only the first fix is copied in; later fixes do not move latlng once it is set.
			BDLocation location = LocationManager.getInstance().getBDLocation();
			if (location != null) {
				latlng = new LatLng(location.getLatitude(), location.getLongitude());
			}
		}
		if (latlng == null) {
			handler.postDelayed(waitLocation, 1000);
			return;
		}
		// Recorded before showing, so onResume can tell whether the centre has changed since.
		shownLatlng = latlng;
		int shown;
		// Example: tab 1 with an empty keyword shows fragement_search_shops, and with a non-empty
		// keyword home_search_shops.
		if (searchContent == null || searchContent.equals("")) {
			shown = tab == 0 ? R.id.fragement_search_commodity : R.id.fragement_search_shops;
		} else {
			shown = tab == 0 ? R.id.home_search_commodity : R.id.home_search_shops;
		}
		FragmentTransaction ft = hideLists();
		ft.show(getSupportFragmentManager().findFragmentById(shown));
		ft.commit();
	}

	/**
	 * A transaction that hides all four lists, not yet committed.
	 */
	private FragmentTransaction hideLists() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int id : LISTS) {
			ft.hide(fm.findFragmentById(id));
		}
		return ft;
	}

	private void setTabColor() {
		goodsTab.setTextColor(tab == 0 ? Color.parseColor("#00be3a") : Color.GRAY);
		shopsTab.setTextColor(tab == 1 ? Color.parseColor("#00be3a") : Color.GRAY);
	}

	public void selectTab(View v) {
		// Any view other than the shops tab selects goods.
		tab = v.getId() == R.id.home_tab_shops ? 1 : 0;
		setTabColor();
		showList();
	}

	public void search(View v) {
		// Trimmed, so a keyword of only spaces becomes "" and the browse list shows again.
		searchContent = searchEt.getText().toString().trim();
		new DataKeeper(this, "config").put("searchInfo", searchContent);
		showList();
	}

	public void map(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MapActivity.class);
		startActivity(intent);
	}

	public void home(View v) {
	}

	public void goToCart(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ShoppingCartActivity.class);
		startActivity(intent);
	}

	public void announcement(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AnnouncementActivity.class);
		startActivity(intent);
	}

	public void account(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AccountActivity.class);
		startActivity(intent);
	}
}
