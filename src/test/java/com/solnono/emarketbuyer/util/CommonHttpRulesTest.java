/*
 * Runs CommonHttp against the BackendServer from Shop, with PHONE logged in during setUp. The call
 * helper adds token and phone_no and starts the request. It waits with Waits.until until a
 * listener method has stored its argument, and checks that both callbacks run on the main looper
 * thread. The tests then check the reply envelope and the two failure texts. They also check that
 * executeCall sends the map as it was when called, and they check the SimpleCrypto and PwdCrypto
 * rules.
 */
package com.solnono.emarketbuyer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.server.BackendServer;

/** The rules of CommonHttp and the two crypto helpers that the screens lean on. */
@RunWith(RobolectricTestRunner.class)
public class CommonHttpRulesTest {
	private static final String PHONE = "13900000143";
	private BackendServer server;
	private Context context;
	private String token;

	@Before
	public void setUp() throws Exception {
		server = Shop.server();
		context = RuntimeEnvironment.getApplication();
		token = Shop.loggedIn(server, PHONE, "pw");
	}

	/** Calls an action through CommonHttp and waits for the listener; returns the reply or the failure text. */
	private Object call(String action, String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("phone_no", PHONE);
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		// A one-element array lets the anonymous listener write the answer. It stays null until an
		// answer comes, and Waits.until polls for that.
		final Object[] out = new Object[1];
		new CommonHttp(context, action, new CommonHttp.CommonHttpListener() {
			public void commonHttpSuccess(MyJsonResponse response) {
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				out[0] = response;
			}

			public void commonHttpFailure(String errorMsg) {
				assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
				out[0] = errorMsg;
			}
		}).executeCall(map);
		Waits.until(() -> out[0] != null);
		return out[0];
	}

	@Test
	public void envelopeKeepsDataAsTextAndFailuresReachTheListener() throws Exception {
		// Page 2 with size 10 should hold two notices and report no further page (is_next 0).
		MyJsonResponse page = (MyJsonResponse) call("Notice_getNoticeList.action", "pageindex", "2", "pagesize", "10");
		assertEquals(1, page.result);
		assertEquals(0, page.is_next);
		assertEquals(2, new JSONArray(page.data).length());
		MyJsonResponse notice = (MyJsonResponse) call("User_getNoticeByPhone.action", "query_phone", "13800000002");
		assertEquals("欢迎光临鲜果时光，水果不甜包退。", new JSONObject(notice.data).getString("notice_msg"));
		// The later "token" pair overwrites the logged-in token, so the server refuses with result
		// -2. Data then comes back as an empty string, not null.
		MyJsonResponse refused = (MyJsonResponse) call("Order_getOrder.action", "order_id", "nope", "token", "bad");
		assertEquals(-2, refused.result);
		assertEquals("请先登录", refused.message);
		assertEquals("", refused.data);

		// Both failures reach the listener as text, not as a reply: "ip" should give PARSE_ERROR
		// and an unknown action NETWORK_ERROR.
		assertEquals(CommonHttp.PARSE_ERROR, call("ip"));
		assertEquals(CommonHttp.NETWORK_ERROR, call("Nope.action"));
		// With the server stopped the connection itself fails, which should also map to
		// NETWORK_ERROR. The finally block restarts the server even when the assertion fails.
		server.stop();
		try {
			assertEquals(CommonHttp.NETWORK_ERROR, call("Notice_getNoticeList.action"));
		} finally {
			server.start();
		}
	}

	@Test
	public void executeCallSendsTheParamsAsTheyWereAtTheCall() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("phone_no", PHONE);
		map.put("receiver_phone", PHONE);
		map.put("province", "北京");
		map.put("region", "北京市");
		map.put("county", "东城区");
		map.put("street", "东四街道");
		map.put("address", "1号");
		final List<MyJsonResponse> replies = new ArrayList<MyJsonResponse>();
		CommonHttp http = new CommonHttp(context, "User_addDelivery.action", new CommonHttp.CommonHttpListener() {
			public void commonHttpSuccess(MyJsonResponse response) {
				replies.add(response);
			}

			public void commonHttpFailure(String errorMsg) {
			}
		});
		// The same map is changed and sent twice, then cleared before any reply comes. Both
		// receivers being stored shows that each executeCall took the params as they were at its
		// call.
		for (String receiver : new String[] { "张三", "李四" }) {
			map.put("receiver", receiver);
			http.executeCall(map);
		}
		map.clear();
		Waits.until(() -> replies.size() == 2);
		// The check reads back through a separate request, because the listener here only collects
		// the replies.
		JsonArray held = Shop.as(token, PHONE, "User_getDeliveryList.action").getAsJsonArray("data");
		List<String> receivers = new ArrayList<String>();
		for (int i = 0; i < held.size(); i++) {
			receivers.add(held.get(i).getAsJsonObject().get("receiver").getAsString());
		}
		assertEquals(2, receivers.size());
		assertTrue(receivers.contains("张三") && receivers.contains("李四"));
	}

	@Test
	public void cryptoRules() throws Exception {
		// Encrypting with the phone as key must hide the input, and decrypting with the same key
		// must give it back exactly.
		String stored = SimpleCrypto.encrypt("13900000143", "e14fcd72fc01736928c70c08a0328de5");
		assertFalse(stored.contains("e10adc"));
		assertEquals("e14fcd72fc01736928c70c08a0328de5", SimpleCrypto.decrypt("13900000143", stored));
		// Empty input stays empty, and "123456" must give this fixed 32-character hex string.
		assertEquals("", PwdCrypto.Encrypto(""));
		assertEquals("e14fcd72fc01736928c70c08a0328de5", PwdCrypto.Encrypto("123456"));
	}
}
