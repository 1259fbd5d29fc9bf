/*
 * Calls the backend server's actions directly through Shop's helpers, with no screen involved, to
 * pin down the rules the app relies on: token checks, paging, default addresses, cart grouping and
 * the order life cycle up to comments. setUp takes the shared server and resets it. login
 * registers PHONE with the SMS code the server recorded and keeps the access token. me sends that
 * token with PHONE on every call, so tests that need an accepted token call login first. Results
 * are checked as plain numbers: 1 where the server accepts a call, 0 or -2 where it refuses one.
 */
package com.solnono.emarketbuyer.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnono.emarketbuyer.Shop;

import org.junit.Before;
import org.junit.Test;

public class BackendServerTest {
	private static final String PHONE = "13900000001";
	private BackendServer server;
	/**
	 * Holds the access token from login, and me sends whatever it holds.
	 */
	private String token = "";

	@Before
	public void setUp() throws Exception {
		server = BackendServer.shared();
		// login registers PHONE anew in every test, so each test depends on this reset of the
		// shared server.
		server.reset();
	}

	private static JsonObject call(String action, String... kv) throws Exception {
		return Shop.call(action, kv);
	}

	private JsonObject me(String action, String... kv) throws Exception {
		return Shop.as(token, PHONE, action, kv);
	}

	private static int result(JsonObject r) { return r.get("result").getAsInt(); }

	private void login() throws Exception {
		assertEquals(1, result(call("Regist_getRegistSMS.action", "phone_no", PHONE, "smsType", "sms")));
		// A wrong verification code is refused with 0, and only the code read back through
		// lastSmsCode registers the user. A wrong password is refused before the real login keeps
		// the token.
		assertEquals(0, result(call("Regist_regist.action", "phone_no", PHONE, "ver_code", "x", "password", "pw")));
		assertEquals(1, result(call("Regist_regist.action", "phone_no", PHONE, "ver_code", server.lastSmsCode(PHONE), "password", "pw")));
		assertEquals(0, result(call("Login_login.action", "phone_no", PHONE, "password", "bad")));
		token = call("Login_login.action", "phone_no", PHONE, "password", "pw").get("accesstoken").getAsString();
	}

	private void address(String receiver) throws Exception {
		assertEquals(1, result(me("User_addDelivery.action", "receiver", receiver, "receiver_phone", PHONE, "province", "北京",
				"region", "北京市", "county", "东城区", "street", "东四街道", "address", "1号")));
	}

	private String status(String orderId) throws Exception {
		return me("Order_getOrder.action", "order_id", orderId).getAsJsonObject("data").get("status").getAsString();
	}

	@Test
	public void tokenIsChecked() throws Exception {
		assertEquals(-2, result(me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10")));
		// A public shop read passes when token and phone are sent blank, but is refused with -2
		// when a wrong token is sent. So a token that is sent gets checked even on a public
		// action.
		assertEquals(1, result(call("Shop_getShopDataByID.action", "shop_id", "1", "token", "", "phone_no", "")));
		assertEquals(-2, result(call("Shop_getShopDataByID.action", "shop_id", "1", "token", "bad", "phone_no", PHONE)));
		login();
		assertEquals(1, result(me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10")));
		// A valid token is refused when it is paired with another phone, so the token only works
		// with the phone it was issued for.
		assertEquals(-2, result(call("Cart_getCartList.action", "token", token, "phone_no", "13900000002")));
	}

	@Test
	public void pagesEndWithAnEmptyList() throws Exception {
		// Shop 1 holds 12 goods, so pages of 9 give 9, then 3, then an empty page, which is how
		// the end of that list shows.
		int[] sizes = {9, 3, 0};
		for (int i = 0; i < 3; i++)
			assertEquals(sizes[i], call("Commodity_getCommoditiesByShop.action", "shop_id", "1", "commodity_type", "", "order_key", "1",
					"pageindex", String.valueOf(i + 1), "pagesize", "9").getAsJsonArray("data").size());
		// Notices mark the end with is_next instead. The first page of 10 flags more, and the
		// second flags none and holds the last 2.
		JsonObject first = call("Notice_getNoticeList.action", "pageindex", "1", "pagesize", "10");
		JsonObject second = call("Notice_getNoticeList.action", "pageindex", "2", "pagesize", "10");
		assertEquals(1, first.get("is_next").getAsInt());
		assertEquals(0, second.get("is_next").getAsInt());
		assertEquals(2, second.getAsJsonArray("data").size());
		assertEquals(0, call("Commodity_queryCommodityByMarkets.action", "clon", "0", "clat", "0", "key", "",
				"pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());
	}

	@Test
	public void firstAddressIsDefaultAndCartGroupsPerShop() throws Exception {
		login();
		// Before any address exists, the default lookup returns an empty data array rather than an
		// error.
		assertEquals(0, me("User_getDefaultDelivery.action").getAsJsonArray("data").size());
		address("张三");
		address("李四");
		JsonArray list = me("User_getDeliveryList.action").getAsJsonArray("data");
		// The first address added becomes the default and the second does not. Setting the second
		// as default makes it the one returned.
		assertEquals("1", list.get(0).getAsJsonObject().get("isdefault").getAsString());
		assertEquals("0", list.get(1).getAsJsonObject().get("isdefault").getAsString());
		assertEquals(1, result(me("User_setDefaultDelivery.action", "addr_id", list.get(1).getAsJsonObject().get("addr_id").getAsString())));
		assertEquals("李四", me("User_getDefaultDelivery.action").getAsJsonArray("data").get(0).getAsJsonObject().get("receiver").getAsString());

		// The same commodity, shop and spec added twice merges into one line (1 + 2 = 3). The 1kg
		// spec makes a separate line, so shop 1 has two lines and shop 2 its own group.
		me("Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "500g", "quantity", "1");
		me("Cart_addCart.action", "commodity_id", "13", "shop_id", "2", "spec", "500g", "quantity", "1");
		me("Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "500g", "quantity", "2");
		me("Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "1kg", "quantity", "1");
		JsonArray groups = me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data");
		assertEquals(2, groups.size());
		JsonObject shop1 = groups.get(0).getAsJsonObject();
		assertEquals("老王蔬菜店", shop1.get("shop_name").getAsString());
		assertEquals(2, shop1.getAsJsonArray("datas").size());
		assertEquals("3", shop1.getAsJsonArray("datas").get(0).getAsJsonObject().get("quantity").getAsString());
	}

	@Test
	public void orderMovesThroughItsStatuses() throws Exception {
		login();
		me("Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "500g", "quantity", "2");
		me("Cart_addCart.action", "commodity_id", "2", "shop_id", "1", "spec", "500g", "quantity", "1");
		me("Cart_addCart.action", "commodity_id", "13", "shop_id", "2", "spec", "500g", "quantity", "1");
		JsonArray groups = me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data");
		JsonArray lines = groups.get(0).getAsJsonObject().getAsJsonArray("datas");
		// The two shop-1 cart ids are joined with a comma into one cart_ids value, and other is
		// the shop-2 line.
		String ids = lines.get(0).getAsJsonObject().get("cart_id").getAsString() + "," + lines.get(1).getAsJsonObject().get("cart_id").getAsString();
		String other = groups.get(1).getAsJsonObject().getAsJsonArray("datas").get(0).getAsJsonObject().get("cart_id").getAsString();
		// Without a default address the order is refused with a message. After one is added,
		// mixing lines from two shops is still refused with 0.
		assertEquals("请先设置默认地址", me("Order_addOrder.action", "cart_ids", ids).get("message").getAsString());
		address("张三");
		assertEquals(0, result(me("Order_addOrder.action", "cart_ids", ids + "," + other)));

		JsonObject order = me("Order_addOrder.action", "cart_ids", ids).getAsJsonObject("data");
		String id = order.get("order_id").getAsString();
		assertEquals("0", order.get("status").getAsString());
		// Two of commodity 1 and one of commodity 2 give total 3 and price 9.5. The later charge
		// amount is that price times 100, which is 950.
		assertEquals("9.5", order.get("last_total_price").getAsString());
		assertEquals("3", order.get("total").getAsString());
		assertEquals("张三", order.getAsJsonObject("deliveryBean").get("receiver").getAsString());
		String addr = order.getAsJsonObject("deliveryBean").get("addr_id").getAsString();
		// A new order with status 0 cannot be cancelled. Submitting it sets status 1, takes its
		// lines out of the cart so only the shop-2 group remains, and lists it once in
		// Order_getTBDOrderList.
		assertEquals(0, result(me("Order_cancelOrder.action", "order_id", id)));
		assertEquals(1, result(me("Order_submitOrder.action", "order_id", id, "addr_id", addr, "pay_type", "0", "message", "")));
		assertEquals("1", status(id));
		assertEquals(1, me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());
		assertEquals(1, me("Order_getTBDOrderList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());

		// confirmOrder, payOrder and shipOrder move the order on directly in the server, and the
		// refusals around them fix the order of steps. A charge is created only after confirming,
		// cancelling is refused once paid, and receiving is accepted only after shipping.
		assertEquals(0, result(me("Pay_create.action", "order_id", id, "ip", "203.0.113.20", "channel", "1")));
		server.confirmOrder(id);
		JsonObject charge = me("Pay_create.action", "order_id", id, "ip", "203.0.113.20", "channel", "1").getAsJsonObject("data");
		assertEquals(950, charge.get("amount").getAsInt());
		assertEquals(0, result(me("Order_receiveOrder.action", "order_id", id)));
		server.payOrder(id);
		assertEquals(0, result(me("Order_cancelOrder.action", "order_id", id)));
		server.shipOrder(id);
		assertEquals(1, result(me("Order_receiveOrder.action", "order_id", id)));
		assertEquals("11", status(id));
		// A second comment on the same commodity is refused. The status stays 11 until both
		// commodities of the order have comments, then becomes 12, and the order leaves
		// Order_getTBEOrderList.
		assertEquals(1, result(me("Comment_addComment.action", "order_id", id, "commodity_id", "1", "star", "4", "evaluate", "")));
		assertEquals(0, result(me("Comment_addComment.action", "order_id", id, "commodity_id", "1", "star", "4", "evaluate", "")));
		assertEquals("11", status(id));
		assertEquals(1, result(me("Comment_addComment.action", "order_id", id, "commodity_id", "2", "star", "5", "evaluate", "好")));
		assertEquals("12", status(id));
		assertEquals(0, me("Order_getTBEOrderList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());
	}

	@Test
	public void cancelAndStatusCounts() throws Exception {
		login();
		address("张三");
		// Two one-line orders from shop 3 are made and submitted. The second is confirmed before
		// it is cancelled, and here the cancel is accepted and sets status 5.
		me("Cart_addCart.action", "commodity_id", "19", "shop_id", "3", "spec", "500g", "quantity", "1");
		me("Cart_addCart.action", "commodity_id", "20", "shop_id", "3", "spec", "500g", "quantity", "1");
		JsonArray lines = me("Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").get(0)
				.getAsJsonObject().getAsJsonArray("datas");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			String cart = lines.get(i).getAsJsonObject().get("cart_id").getAsString();
			JsonObject o = me("Order_addOrder.action", "cart_ids", cart).getAsJsonObject("data");
			ids[i] = o.get("order_id").getAsString();
			me("Order_submitOrder.action", "order_id", ids[i], "addr_id", o.getAsJsonObject("deliveryBean").get("addr_id").getAsString(),
					"pay_type", "0", "message", "");
		}
		server.confirmOrder(ids[1]);
		assertEquals(1, result(me("Order_cancelOrder.action", "order_id", ids[1])));
		assertEquals("5", status(ids[1]));
		// Afterwards the first status count is 1 and the second is 0, while the full order list
		// still returns both orders.
		JsonArray stat = me("Order_getStatusStat.action").getAsJsonArray("data");
		assertEquals("1", stat.get(0).getAsJsonObject().get("count").getAsString());
		assertEquals("0", stat.get(1).getAsJsonObject().get("count").getAsString());
		assertEquals(2, me("Order_getOrderList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());
	}
}
