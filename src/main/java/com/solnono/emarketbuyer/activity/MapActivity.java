/*
 * Lets the user pick a location by dragging a Baidu map, and shows markets near the chosen point.
 * When the map stops moving, overlays are cleared, a marker is placed at the new centre, and the
 * centre is stored in the shared static HomePage.latlng. It then starts a reverse geocode and asks
 * the server for markets around that centre, which are drawn as labelled markers when the reply
 * arrives. On create and on request, the map is centred on the last fix held by LocationManager.
 * Lifecycle callbacks are forwarded to the MapView, and LocationManager is started on resume and
 * stopped on destroy.
 */
package com.solnono.emarketbuyer.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.control.LocationManager;
import com.solnono.emarketbuyer.entity.MarketEntity;
import com.solnono.emarketbuyer.util.CommonHttp;
import com.solnono.emarketbuyer.util.MyJsonResponse;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class MapActivity extends BaseActivity {

	/**
	 * 管理地图所有事务的类
	 */
	BaiduMap mBaiduMap;
	/**
	 * 管理地图界面的类
	 */
	MapView mMapView;
	/**
	 * 管理地址，名字的相互转换类
	 */
	private GeoCoder mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.showScaleControl(false);
		// 隐藏缩放控件
		int childCount = mMapView.getChildCount();
		// Hides only the first ZoomControls child found, then stops searching.
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				child.setVisibility(View.GONE);
				break;
			}
		}
		// Removes whatever child sits at index 1 after the loop above, so this depends on the
		// MapView's child order.
		mMapView.removeViewAt(1);
		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// Starts the map at zoom level 15 before any location is applied.
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(15));
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}
		});
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// clear() drops every overlay, including market markers from the previous centre,
				// so markers do not pile up as the user drags.
				mBaiduMap.clear();
				showOverlay(status.target.latitude, status.target.longitude);
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(status.target));
				// Each finished move overwrites the shared centre, so the last resting position is
				// the one kept when the screen closes.
				HomePage.latlng = status.target;
				executeQueryCenterByMap(status.target);
			}

			@Override
			public void onMapStatusChange(MapStatus status) {

			}
		});
		setMyLocation();

	}

	/*
	 * 
	 * 设置覆盖物
	 */
	private void showOverlay(double latitude, double longitude) {

		// 定义Maker坐标点
		LatLng pt = new LatLng(latitude, longitude);

		// 构建Marker图标
		BitmapDescriptor bd = BitmapDescriptorFactory
				.fromResource(R.drawable.gps);

		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions ooA = new MarkerOptions().position(pt).icon(bd)
				.zIndex(9).draggable(true);

		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(ooA);
	}

	/**
	 * 移动到我的位置
	 * 
	 * @param v
	 */
	public void setLocation(View v) {

		// Takes a View so it can act as a click handler; it only re-runs the centring logic.
		setMyLocation();
	}

	private void setMyLocation() {
		BDLocation location = LocationManager.getInstance().getBDLocation();
		// Does nothing when LocationManager has no fix yet, or after onDestroy has set mMapView to
		// null.
		if (location != null && mMapView != null) {
			// Direction is fixed at 100 rather than taken from the fix; only the radius, latitude
			// and longitude come from the location.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			HomePage.latlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			MapStatusUpdate statusUpdate = MapStatusUpdateFactory
					.newLatLng(HomePage.latlng);
			mBaiduMap.animateMapStatus(statusUpdate);
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(HomePage.latlng));
		}
	}

	/**
	 * 完成
	 * 
	 * @param v
	 */
	public void complete(View v) {
		// Needs no result to hand back, because HomePage.latlng already holds the chosen centre.
		finish();
	}

	/**
	 * 获取列表
	 */
	private void executeQueryCenterByMap(LatLng center) {
		String method = "Market_queryCenterByMap.action";
		HashMap<String, String> map = new HashMap<String, String>();
		// para1 is the current time in whole seconds, so 1234567 ms becomes "1234".
		map.put("para1", System.currentTimeMillis() / 1000 + "");
		map.put("clon", center.longitude + "");
		map.put("clat", center.latitude + "");
		// Requests only the first page, with a page size of 100.
		map.put("pageindex", "1");
		map.put("pagesize", "100");
		CommonHttp http = new CommonHttp(this, method,
				new CommonHttp.CommonHttpListener() {
					@Override
					public void commonHttpSuccess(MyJsonResponse response) {
						// A result of 1 marks success; any other value shows the server's message
						// instead of parsing data.
						if (response.result != 1) {
							Toast.makeText(MapActivity.this, response.message,
									Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							// The data field is read as a JSON array of MarketEntity, whose lat
							// and lon are strings parsed below.
							ArrayList<MarketEntity> entityList = gson
									.fromJson(
											response.data,
											new TypeToken<ArrayList<MarketEntity>>() {
											}.getType());
							for (MarketEntity tmp : entityList) {
								showMarket(Double.parseDouble(tmp.lat),
										Double.parseDouble(tmp.lon),
										tmp.market_name);
							}
						}
					}

					@Override
					public void commonHttpFailure(String errorMsg) {
						Toast.makeText(MapActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
				});
		http.executeCall(map);
	}

	/**
	 * Inflates the point layout and sets the market name, then turns the view into a bitmap, so
	 * the label is part of the marker icon.
	 */
	private void showMarket(double latitude, double longitude, String name) {
		// 定义Maker坐标点
		LatLng ptA = new LatLng(latitude, longitude);
		View view = LayoutInflater.from(this).inflate(R.layout.point, null);
		TextView tv = (TextView) view.findViewById(R.id.market_name_tv);
		tv.setText(name);
		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromView(view);
		// Uses the same zIndex 9 as the centre marker drawn by showOverlay.
		OverlayOptions ooA = new MarkerOptions().position(ptA).icon(markerIcon)
				.zIndex(9).draggable(true);
		mBaiduMap.addOverlay(ooA);

	}

	@Override
	protected void onPause() {
		// Pauses the map before the activity's own pause handling.
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// Restarts location updates each time the screen returns, matching the stop in onDestroy.
		LocationManager.getInstance().start();
		MobclickAgent.onResume(this);
		Toast.makeText(this, "移动地图选择您需要的定位", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// Turns off the location layer before the map is destroyed. Nulling mMapView afterwards
		// makes setMyLocation skip its work.
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		mSearch.destroy();
		LocationManager.getInstance().stop();
		super.onDestroy();
	}

}
