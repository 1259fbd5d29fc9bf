/*
 * Sets up process-wide services once when the app process starts. In order, it initializes the map
 * SDK, the image loader, LeanCloud and then its IM client, push with the tag "buyer", and
 * location. The crash handler is installed last.
 */
package com.solnono.emarketbuyer.activity;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.baidu.mapapi.SDKInitializer;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.control.LocationManager;
import com.solnono.emarketbuyer.control.PushManager;
import com.solnono.emarketbuyer.util.CrashHandler;
import com.solnono.emarketbuyer.util.ImageLoaderUtil;

public class MyApplication extends Application{
	
	public void onCreate() {
		super.onCreate();
		
		//百度地图初始化
		SDKInitializer.initialize(this);
		
		//UIL初始化
		ImageLoaderUtil.Instance(getApplicationContext());
		
		//初始化LeanCloud
		AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
		//初始化AVIMClient
		AVImClientManager.getInstance().init(this.getApplicationContext());
		
		PushManager.getInstance().init(this,  "buyer");
		LocationManager.getInstance().init(this);
		//捕捉异常
		CrashHandler handler =  CrashHandler.getInstance();
		handler.init(this.getApplicationContext());
	}
		
}
