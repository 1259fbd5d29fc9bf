/*
 * Loads a commodity by the ids passed in the intent extras, renders it, and sends collect and
 * add-to-cart requests for it. onCreate reads "commodity" and "shop", then executeGetCommodity
 * posts them; the reply goes through checkResult and then showCommodity, which stores the entity
 * and enables the cart button when there is a spec. Every request starts from baseParams and shows
 * the title fragment's loading view until its reply. Collect and cart taps first pass checkLogin,
 * and their replies go through executeAction, which blocks the tapped button meanwhile.
 */
package com.solnono.emarketbuyer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.buyerTitleFragment;
import com.solnono.emarketbuyer.entity.CommodityEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One commodity: name, first spec and its price, first image, shop and market. It can be collected
 * or put in the cart (first spec, quantity 1), and the shop name opens the shop.
 */
public class GoodsDetailActivity extends BaseFragmentActivity implements
		buyerTitleFragment.buyerTitleFragmentListener, View.OnClickListener {

	private buyerTitleFragment mFragment1;
	private ImageView image;
	private TextView comments, spec, price, shopName, marketName;
	private Button collect, addCart;
	private ImageLoaderUtil imageLoaderUtil = new ImageLoaderUtil();
	private String commodity_id;
	private String shop_id;
	/**
	 * Null until the commodity is loaded; the cart button stays disabled until then.
	 */
	private CommodityEntity commodity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);

		FragmentManager fm = getSupportFragmentManager();
		// Reuses a title fragment the fragment manager already holds, such as after recreation,
		// and adds a new one only when none is found.
		mFragment1 = (buyerTitleFragment) fm
				.findFragmentById(R.id.goods_detail_fragment_title);
		if (mFragment1 == null) {
			mFragment1 = new buyerTitleFragment();
			fm.beginTransaction()
					.add(R.id.goods_detail_fragment_title, mFragment1).commit();
		}
		// Set on every create, so the title callbacks reach this instance even when the fragment
		// was reused.
		mFragment1.listener = this;
		((TextView) findViewById(R.id.fragment_title_tv02)).setText("商品详情");
		findViewById(R.id.fragment_title_tv03).setVisibility(View.GONE);
		findViewById(R.id.fragment_title_iv02).setVisibility(View.INVISIBLE);

		image = (ImageView) findViewById(R.id.commodity_image);
		comments = (TextView) findViewById(R.id.commodity_comments_tv);
		spec = (TextView) findViewById(R.id.detail_spec_tv);
		price = (TextView) findViewById(R.id.detail_price_tv);
		shopName = (TextView) findViewById(R.id.detail_shop_name_tv);
		marketName = (TextView) findViewById(R.id.detail_location_tv);
		collect = (Button) findViewById(R.id.detail_collect);
		addCart = (Button) findViewById(R.id.detail_add_cart);
		shopName.setOnClickListener(this);
		collect.setOnClickListener(this);
		addCart.setOnClickListener(this);
		// Enabled only in showCommodity and only when the entity has a spec, because
		// executeAddCart reads spec 0.
		addCart.setEnabled(false);

		Bundle bundle = getIntent().getExtras();
		// Both ids go into every request through baseParams; collect later drops shop_id.
		commodity_id = bundle.getString("commodity");
		shop_id = bundle.getString("shop");
		executeGetCommodity();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_shop_name_tv:
			Intent intent = new Intent();
			intent.setClass(this, ShopActivity.class);
			intent.putExtra("shop", shop_id);
			startActivity(intent);
			break;
		case R.id.detail_collect:
			if (checkLogin()) {
				executeCollect();
			}
			break;
		case R.id.detail_add_cart:
			// Both checks must pass: a logged-out tap opens login, and a tap before the commodity
			// has loaded does nothing.
			if (checkLogin() && commodity != null) {
				executeAddCart();
			}
			break;
		}
	}

	/**
	 * A stored phone_no counts as logged in; without one the login screen opens.
	 */
	private boolean checkLogin() {
		if (getKeeperVal("phone_no").equals("")) {
			toLogin();
			return false;
		}
		return true;
	}

	private void toLogin() {
		Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
	}

	private HashMap<String, String> baseParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// para1 is the current time in whole seconds, e.g. 1234567890123 ms becomes "1234567890".
		params.put("para1", System.currentTimeMillis() / 1000 + "");
		params.put("token", getKeeperVal("token"));
		params.put("phone_no", getKeeperVal("phone_no"));
		params.put("commodity_id", commodity_id);
		params.put("shop_id", shop_id);
		return params;
	}

	/**
	 * True for result 1. Result -2 opens the login screen, other results show the message.
	 */
	private boolean checkResult(MyJsonResponse response) {
		// -2 is tested before the generic failure branch, so it opens login instead of showing the
		// message.
		if (response.result == -2) {
			toLogin();
			return false;
		} else if (response.result != 1) {
			Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void startLoading() {
		mFragment1.loading.setPaused(false);
		mFragment1.loading.setVisibility(View.VISIBLE);
	}

	private void stopLoading() {
		mFragment1.loading.setPaused(true);
		mFragment1.loading.setVisibility(View.GONE);
	}

	private void executeGetCommodity() {
		CommonHttp http = new CommonHttp(this, "Commodity_getCommodityByID.action",
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						stopLoading();
						if (checkResult(response)) {
							// data is parsed as a JSON array of commodities; only the first is
							// shown, and an empty or null list leaves the screen blank with the
							// cart button still disabled.
							ArrayList<CommodityEntity> list = new Gson().fromJson(
									response.data,
									new TypeToken<ArrayList<CommodityEntity>>() {
									}.getType());
							if (list != null && list.size() != 0) {
								showCommodity(list.get(0));
							}
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						stopLoading();
						Toast.makeText(GoodsDetailActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		startLoading();
		http.executeCall(baseParams());
	}

	private void showCommodity(CommodityEntity entity) {
		commodity = entity;
		// A null comments field shows as empty; otherwise surrounding whitespace is trimmed.
		comments.setText(entity.comments == null ? "" : entity.comments.trim());
		if (entity.spec != null && entity.spec.size() != 0) {
			spec.setText(entity.spec.get(0).code);
			price.setText("￥" + entity.spec.get(0).price);
			addCart.setEnabled(true);
		}
		if (entity.img_url != null && entity.img_url.size() != 0) {
			imageLoaderUtil.displayImage(entity.img_url.get(0).img_url, image);
		}
		shopName.setText(entity.shop_name);
		marketName.setText(entity.market_name);
	}

	private void executeCollect() {
		HashMap<String, String> params = baseParams();
		// Collect sends the base fields without shop_id.
		params.remove("shop_id");
		executeAction("Collect_addCommodity.action", params, collect, "收藏成功");
	}

	private void executeAddCart() {
		HashMap<String, String> params = baseParams();
		// commodity is non-null here by the onClick guard, and spec 0 exists because the button is
		// enabled only once a spec does.
		params.put("spec", commodity.spec.get(0).code);
		params.put("quantity", "1");
		executeAction("Cart_addCart.action", params, addCart, "已加入购物车");
	}

	/**
	 * Sends the action with the button disabled until the reply, and shows done on success.
	 */
	private void executeAction(String action, HashMap<String, String> params,
			final Button button, final String done) {
		// setClickable keeps the button's look while ignoring taps; both callbacks restore it, so
		// it recovers after either outcome.
		button.setClickable(false);
		CommonHttp http = new CommonHttp(this, action,
				new CommonHttp.CommonHttpListener() {

					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						stopLoading();
						button.setClickable(true);
						if (checkResult(response)) {
							Toast.makeText(GoodsDetailActivity.this, done,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						stopLoading();
						button.setClickable(true);
						Toast.makeText(GoodsDetailActivity.this, errorMsg,
								Toast.LENGTH_SHORT).show();
					}
				});
		startLoading();
		http.executeCall(params);
	}

	@Override
	public void buyerTitleFragmentLeftIconCallBack() {
		// The title's back arrow closes the screen without any request.
		finish();
	}

	@Override
	public void buyerTitleFragmentCenterTextCallBack() {
	}

	@Override
	public void buyerTitleFragmentRightIconCallBack() {
	}
}
