// Stand-in for Ping++'s one-library pay screen: only its channel switches are used.
package com.pingplusplus.libone;

public class PayActivity {

	public static boolean SHOW_CHANNEL_WECHAT;
	public static boolean SHOW_CHANNEL_UPMP;
	public static boolean SHOW_CHANNEL_BFB;
	public static boolean SHOW_CHANNEL_ALIPAY;
}
