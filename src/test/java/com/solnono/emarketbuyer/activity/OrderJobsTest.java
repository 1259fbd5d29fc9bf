/*
 * Runs the buyer's cart, checkout, order list and detail, payment, evaluation and address screens
 * under Robolectric against the in-process BackendServer. Data is mostly set up over HTTP with
 * Shop.as and the token from setUp. Seller-side steps go through server.confirmOrder, payOrder and
 * shipOrder, and the screens are then built and inspected. Static state held by CommonClass,
 * AddressActivity and PaymentActivity is reset before each test so that no test leaks into the
 * next. Views are found by walking only the shown part of the window after idling the main looper,
 * so list rows come back in screen order and only while they are laid out.
 */
package com.solnono.emarketbuyer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lee.pullrefresh.ui.PullToRefreshExpandableListView;
import com.litesuits.common.data.DataKeeper;
import com.pingplusplus.android.PaymentActivity;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.server.BackendServer;
import com.solnono.emarketbuyer.util.CommonClass;

/** The buyer's cart, orders, payment, evaluation and addresses, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderJobsTest {
	/**
	 * Used both as the login account and as the receiver phone of every address the helpers add,
	 * so screens showing a phone are compared with it.
	 */
	private static final String PHONE = "13900000013";
	private BackendServer server;
	/**
	 * Set by Shop.loggedIn in setUp and sent on every Shop.as call, so all the helpers act as the
	 * same buyer.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		// These statics outlive any one activity: the activity list, the address rows and the
		// default/edit indexes are reset to empty and -1 here.
		CommonClass.activityList.clear();
		AddressActivity.AddressData.clear();
		AddressActivity.default_address = -1;
		AddressActivity.edit_address = -1;
		// Null is the state the first payment in the payment test runs with; that test sets
		// "success" itself later.
		PaymentActivity.testResult = null;
		server = Shop.server();
		token = Shop.loggedIn(server, PHONE, "pw");
	}

	/**
	 * Cart with two shops: ticking, per-shop sums, quantity changes that delete lines, and
	 * clearing.
	 */
	@Test
	public void cartTicksSumsChangesQuantitiesAndClears() throws Exception {
		// By the cart helper's shop rule, commodities 1 and 5 go to shop 1 and 13 to shop 2,
		// giving two groups and three lines.
		cart("1", 2);
		cart("5", 1);
		cart("13", 1);
		final ShoppingCartActivity a = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
		Waits.until(() -> texts(a, R.id.pro_shop_name).size() == 2);
		assertEquals(Arrays.asList("老王蔬菜店", "鲜果时光"), texts(a, R.id.pro_shop_name));
		assertEquals(Arrays.asList("西红柿", "青椒", "红富士苹果"), texts(a, R.id.pro_info));

		// Ticking 青椒 alone gives ￥4.2 in shop 1's sum; price_sum has one entry per shop group, so
		// shop 2 shows ￥0.0.
		views(a, R.id.pro_button).get(1).performClick();
		assertEquals(Arrays.asList("￥4.2", "￥0.0"), texts(a, R.id.price_sum));
		views(a, R.id.pro_select_shop).get(0).performClick();
		// Ticking the shop ticks all its lines: the two 西红柿 add 7.0, for 4.2 + 7.0 = 11.2.
		assertEquals(Arrays.asList("￥11.2", "￥0.0"), texts(a, R.id.price_sum));

		views(a, R.id.add_btn).get(0).performClick();
		Waits.until(() -> texts(a, R.id.pro_count).get(0).equals("3"));
		// A third 西红柿 at 3.5 each: 10.5 + 4.2 = 14.7.
		assertEquals("￥14.7", texts(a, R.id.price_sum).get(0));
		// Reducing 青椒 from quantity 1 removes the line, which leaves 10.5.
		views(a, R.id.pro_reduce).get(1).performClick();
		Waits.until(() -> texts(a, R.id.pro_info).size() == 2);
		assertEquals("￥10.5", texts(a, R.id.price_sum).get(0));
		// Index 1 is now 红富士苹果, the only line of shop 2, so reducing it removes the whole group.
		views(a, R.id.pro_reduce).get(1).performClick();
		Waits.until(() -> texts(a, R.id.pro_shop_name).size() == 1);
		JsonArray groups = serverCart();
		assertEquals(1, groups.size());
		JsonArray left = groups.get(0).getAsJsonObject().getAsJsonArray("datas");
		// The server keeps one group with one line of quantity 3, matching the screen.
		assertEquals("1 3", left.size() + " " + id(left, 0, "quantity"));

		// The right title icon opens a confirm dialog, and only its OK button clears the cart on
		// the screen and on the server.
		a.findViewById(R.id.fragment_title_iv02).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		Waits.until(() -> "成功清空购物车".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, texts(a, R.id.pro_shop_name).size());
		assertEquals(0, serverCart().size());
	}

	/**
	 * 结算 checks, in order: a default address, then some ticked line, then a single shop.
	 */
	@Test
	public void settleNeedsTicksOneShopAndADefaultAddress() throws Exception {
		cart("1", 1);
		cart("2", 1);
		cart("13", 1);
		final ShoppingCartActivity a = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
		Waits.until(() -> texts(a, R.id.pro_shop_name).size() == 2);
		ExpandableListView list = ((PullToRefreshExpandableListView) a.findViewById(R.id.cart_list01)).getRefreshableView();
		// Tapping a shop header starts nothing and leaves all three lines listed.
		list.performItemClick(views(a, R.id.pro_shop_name).get(0), 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(3, texts(a, R.id.pro_info).size());

		settle(a, "请选择或添加收货地址");
		// Consumes the AddressActivity intent, so the later started() call sees only the confirm
		// screen.
		started(a, AddressActivity.class);
		address("张三");
		settle(a, "请选择需要购买的商品");
		views(a, R.id.pro_select_shop).get(0).performClick();
		views(a, R.id.pro_button).get(2).performClick();
		// Shop 1's two lines plus 红富士苹果 from shop 2 span two shops, so settling is refused.
		settle(a, "请选择单一店铺生成订单");
		views(a, R.id.pro_button).get(2).performClick();
		a.findViewById(R.id.settle_bt).performClick();
		Waits.until(a::isFinishing);
		Intent firm = started(a, FirmOrderActivity.class);
		JsonArray lines = serverCart().get(0).getAsJsonObject().getAsJsonArray("datas");
		// The "order" extra lists the ticked shop's cart ids in cart order, joined by a comma.
		assertEquals(id(lines, 0, "cart_id") + "," + id(lines, 1, "cart_id"), firm.getStringExtra("order"));
	}

	/**
	 * The confirm screen shows the default address and the lines, submits with a note and hands
	 * over to the waiting screen.
	 */
	@Test
	public void confirmOrderSubmitsWithANoteAndWaits() throws Exception {
		// The address is added first so the confirm screen has a default address to show.
		address("张三");
		cart("1", 2);
		cart("2", 1);
		JsonArray lines = serverCart().get(0).getAsJsonObject().getAsJsonArray("datas");
		Intent intent = new Intent().putExtra("order", id(lines, 0, "cart_id") + "," + id(lines, 1, "cart_id"));
		final FirmOrderActivity a = Robolectric.buildActivity(FirmOrderActivity.class, intent).setup().get();
		Waits.until(() -> texts(a, R.id.order_item_info).size() == 2);
		assertEquals("张三", text(a, R.id.firm_order_name));
		assertEquals(PHONE, text(a, R.id.firm_order_phone));
		assertEquals("北京北京市东城区东四街道1号", text(a, R.id.firm_order_detail));
		assertEquals(Arrays.asList("西红柿", "黄瓜"), texts(a, R.id.order_item_info));
		assertEquals(Arrays.asList("X2", "X1"), texts(a, R.id.order_item_num));
		assertEquals("共3件商品,运费0元", text(a, R.id.order_item_total_num));
		// Two 西红柿 at 3.5 plus one 黄瓜 at 2.5 gives 9.5, with no freight added.
		assertEquals("￥9.5", text(a, R.id.order_item_sum));
		assertEquals("￥9.5", text(a, R.id.order_sum_all_tv));

		((TextView) a.findViewById(R.id.message_edit)).setText("请尽快送达");
		a.findViewById(R.id.order_confirm_bt).performClick();
		Waits.until(a::isFinishing);
		Intent wait = started(a, WaitFirmActivity.class);
		String id = wait.getStringExtra("WaitOrder");
		JsonObject order = getOrder(id);
		// After the submit the server holds the order with status "1" and the typed note, and the
		// cart is emptied.
		assertEquals("1", order.get("status").getAsString());
		assertEquals("请尽快送达", order.get("message").getAsString());
		assertEquals(0, serverCart().size());

		final WaitFirmActivity w = Robolectric.buildActivity(WaitFirmActivity.class, wait).setup().get();
		Waits.until(() -> texts(w, R.id.order_item_info).size() == 2);
		assertEquals("老王蔬菜店", text(w, R.id.order_shop_name));
		assertEquals("￥9.5", text(w, R.id.order_item_sum));
		assertEquals("请尽快送达", text(w, R.id.seller_message_sum));
		w.findViewById(R.id.confirm_my_order_btn).performClick();
		// The waiting screen's button opens the order list with the extra "order" set to 1.
		assertEquals(1, started(w, OrderActivity.class).getIntExtra("order", -1));

		// A second instance is built from the same intent because the first one has already
		// started another screen.
		final WaitFirmActivity w2 = Robolectric.buildActivity(WaitFirmActivity.class, wait).setup().get();
		Waits.until(() -> texts(w2, R.id.order_item_info).size() == 2);
		w2.findViewById(R.id.confirm_cancle_btn).performClick();
		Waits.until(w2::isFinishing);
		assertEquals("订单取消成功", ShadowToast.getTextOfLatestToast());
		// Cancelling leaves status "5", the same value the detail screen's cancel produces later.
		assertEquals("5", server.orderStatus(id));
	}

	/**
	 * Four orders at different stages: the list order, each tab's filter, the shipped order's
	 * detail with receipt, and the cancel of an unconfirmed order.
	 */
	@Test
	public void ordersListPerTabAndTheDetailCancelsAndReceives() throws Exception {
		address("张三");
		// Each order is taken one stage further than the one before it, so each tab holds exactly
		// one.
		String waiting = submitted("1");
		String unpaid = submitted("2");
		server.confirmOrder(unpaid);
		String paid = submitted("5");
		server.confirmOrder(paid);
		server.payOrder(paid);
		String shipped = submitted("3", "6");
		server.confirmOrder(shipped);
		server.payOrder(shipped);
		server.shipOrder(shipped);
		final OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 0)).setup().get();
		Waits.until(() -> texts(a, R.id.order_state).size() == 4);
		// With "order" set to 0 all four are listed, newest first, so their states appear in
		// reverse order of creation.
		assertEquals(Arrays.asList("待收货", "待发货", "待付款", "待确认"), texts(a, R.id.order_state));
		int[] tabs = {R.id.wait_confirm_tv, R.id.wait_pay_tv, R.id.wait_send_tv, R.id.wait_call_back_tv};
		String[] labels = {"待确认", "待付款", "待发货", "待收货"};
		for (int i = 0; i < tabs.length; i++) {
			final List<String> only = Arrays.asList(labels[i]);
			a.findViewById(tabs[i]).performClick();
			Waits.until(() -> texts(a, R.id.order_state).equals(only));
		}
		// The last tab leaves the shipped order, commodities 3 and 6, in view.
		assertEquals(Arrays.asList("土豆", "茄子"), texts(a, R.id.order_item_info));
		assertEquals("￥5.6", text(a, R.id.order_item_sum));
		ExpandableListView list = ((PullToRefreshExpandableListView) a.findViewById(R.id.order_list01)).getRefreshableView();
		list.performItemClick(views(a, R.id.order_shop_name).get(0), 0, 0);
		Intent detail = started(a, OrderDetailActivity.class);
		assertEquals(shipped, detail.getStringExtra("order_detail"));

		final OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
		Waits.until(() -> texts(d, R.id.order_item_info).size() == 2);
		JsonObject o = getOrder(shipped);
		assertEquals(Arrays.asList("张三", PHONE, "北京北京市东城区东四街道1号", "待收货", shipped, o.get("submit_time").getAsString(),
				o.get("pay_time").getAsString(), o.get("send_time").getAsString(), "老王蔬菜店", "共2件商品", "￥5.6"),
				texts(d, R.id.order_detail_name, R.id.order_detail_phone, R.id.order_detail_detail, R.id.order_detail_state,
						R.id.order_detail_order_id, R.id.order_detail_order_time, R.id.order_detail_pay_time, R.id.order_detail_time_delivery,
						R.id.order_detail_shop_name, R.id.order_total_num, R.id.order_pay_sum));
		// texts() skips hidden views, so this shows that btn01 is hidden and only btn02 offers
		// receipt.
		assertEquals(Arrays.asList("确认收货"), texts(d, R.id.order_detail_btn01, R.id.order_detail_btn02));
		d.findViewById(R.id.order_detail_btn02).performClick();
		Waits.until(() -> texts(d, R.id.order_detail_btn02).equals(Arrays.asList("评价")));
		assertEquals("您已确认收货", ShadowToast.getTextOfLatestToast());
		// Receipt moves the order to status "11" and turns btn02 into 评价.
		assertEquals("11", server.orderStatus(shipped));
		assertEquals("待评价", text(d, R.id.order_detail_state));
		d.findViewById(R.id.conversation_layout01).performClick();
		assertEquals("S13800000001", started(d, ChatActivity.class).getStringExtra("MemberId"));
		d.findViewById(R.id.order_detail_layout).performClick();
		assertEquals("1", started(d, ShopActivity.class).getStringExtra("shop"));

		// The unconfirmed order: btn02 is not clickable, and btn01 cancels it.
		final OrderDetailActivity w = Robolectric.buildActivity(OrderDetailActivity.class,
				new Intent().putExtra("order_detail", waiting)).setup().get();
		Waits.until(() -> "待确认".equals(text(w, R.id.order_detail_state)));
		assertFalse(w.findViewById(R.id.order_detail_btn02).isClickable());
		w.findViewById(R.id.order_detail_btn01).performClick();
		Waits.until(() -> "已取消".equals(text(w, R.id.order_detail_state)));
		assertEquals("5", server.orderStatus(waiting));
		// After the cancel only btn02 is shown, as 返回, and it closes the screen.
		assertEquals(Arrays.asList("返回"), texts(w, R.id.order_detail_btn01, R.id.order_detail_btn02));
		w.findViewById(R.id.order_detail_btn02).performClick();
		assertTrue(w.isFinishing());
	}

	/**
	 * Payment goes from detail to checkout to PaymentActivity; only a "success" result leads to
	 * PaySuccessActivity.
	 */
	@Test
	public void payHandsTheChargeToThePaymentServiceAndOnlySuccessShowsPaySuccess() throws Exception {
		address("张三");
		String id = submitted("1", "2");
		server.confirmOrder(id);
		final OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("order_detail", id))
				.setup().get();
		Waits.until(() -> texts(d, R.id.order_detail_btn02).equals(Arrays.asList("付款")));
		d.findViewById(R.id.order_detail_btn02).performClick();
		assertTrue(d.isFinishing());
		CheckStandActivity c = open(d, CheckStandActivity.class);
		assertEquals("西红柿 黄瓜 ", text(c, R.id.checkstand_activity_tv01));
		// One 西红柿 at 3.5 and one 黄瓜 at 2.5 give the 6 shown.
		assertEquals("6", text(c, R.id.checkstand_activity_tv04));

		c.findViewById(R.id.checkstand_activity_btn01).performClick();
		JsonObject charge = JsonParser.parseString(pay(c).getStringExtra(PaymentActivity.EXTRA_CHARGE)).getAsJsonObject();
		assertEquals(id, charge.get("order_no").getAsString());
		// The charge carries the order id, and 600 for the 6 shown, so the amount is sent in
		// hundredths.
		assertEquals(600, charge.get("amount").getAsInt());
		// With testResult still null, the checkout shows 支付未完成 and stays open.
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());

		PaymentActivity.testResult = "success";
		c.findViewById(R.id.checkstand_activity_btn02).performClick();
		// The second button starts payment again, and this time the result makes the checkout
		// finish and open PaySuccessActivity with the id and amount.
		pay(c);
		assertTrue(c.isFinishing());
		PaySuccessActivity p = open(c, PaySuccessActivity.class);
		assertEquals(Arrays.asList(id, "6"), texts(p, R.id.success_activity_tv01, R.id.success_activity_tv02));
	}

	/**
	 * Evaluation saves a star count and an optional comment for each commodity.
	 */
	@Test
	public void evaluateStoresStarsAndCommentPerCommodity() throws Exception {
		address("张三");
		String id = received("1", "2");
		final OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("order_detail", id))
				.setup().get();
		Waits.until(() -> texts(d, R.id.order_detail_btn02).equals(Arrays.asList("评价")));
		d.findViewById(R.id.order_detail_btn02).performClick();
		final EvaluateActivity e = open(d, EvaluateActivity.class);
		assertEquals("老王蔬菜店", text(e, R.id.evaluate_shop_name));
		assertEquals(Arrays.asList("西红柿", "黄瓜"), texts(e, R.id.evaluate_item_info));
		// Tapping the third star on row 0 stores 3; row 1's stars are not touched, yet 5 is stored
		// for it, so 5 is the starting value.
		views(e, R.id.evaluate_item_image03).get(0).performClick();
		((TextView) views(e, R.id.evaluate_item_edit).get(1)).setText("很新鲜");
		e.findViewById(R.id.evaluate_btn01).performClick();
		Waits.until(e::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals("12", server.orderStatus(id));
		// The map is sorted by commodity id, and its values are "star evaluate": row 0 has no
		// text, hence "3 ".
		assertEquals("{1=3 , 2=5 很新鲜}", storedComments().toString());
	}

	/**
	 * Addresses: moving the default, deleting, editing in place and adding, checked on the screen
	 * and on the server.
	 */
	@Test
	public void addressesMoveTheDefaultDeleteEditAndAdd() throws Exception {
		address("张三");
		address("李四");
		address("王五");
		final AddressActivity a = Robolectric.buildActivity(AddressActivity.class, new Intent()).setup().get();
		Waits.until(() -> texts(a, R.id.item_address_name).size() == 3);
		// The first address added is the default.
		assertEquals(Arrays.asList("张三"), defaults(a));
		views(a, R.id.item_address_select).get(1).performClick();
		Waits.until(() -> defaults(a).equals(Arrays.asList("李四")));
		assertEquals("李四", id(Shop.as(token, PHONE, "User_getDefaultDelivery.action").getAsJsonArray("data"), 0, "receiver"));
		views(a, R.id.item_address_delete).get(0).performClick();
		Waits.until(() -> texts(a, R.id.item_address_name).size() == 2);
		// The deleted row was 张三's, and the remaining ones keep their order.
		assertEquals(Arrays.asList("李四", "王五"), receivers());

		views(a, R.id.item_address_edit).get(1).performClick();
		assertTrue(a.isFinishing());
		// Editing finishes the list and opens NewAddress filled in from 王五's row.
		final NewAddress n = open(a, NewAddress.class);
		TextView receiver = (TextView) n.findViewById(R.id.address_user_edit);
		assertEquals("王五", receiver.getText().toString());
		receiver.setText("");
		n.findViewById(R.id.fragment_title_tv03).performClick();
		// An empty receiver is refused with a toast, and the screen stays open.
		assertEquals("请填写收货人、手机号码和详细地址", ShadowToast.getTextOfLatestToast());
		receiver.setText("王小五");
		n.findViewById(R.id.fragment_title_tv03).performClick();
		Waits.until(n::isFinishing);
		// The saved edit replaces 王五 in the same position instead of adding a row.
		assertEquals(Arrays.asList("李四", "王小五"), receivers());
		final AddressActivity b = open(n, AddressActivity.class);
		Waits.until(() -> texts(b, R.id.item_address_name).equals(Arrays.asList("李四", "王小五")));

		b.findViewById(R.id.fragment_title_tv03).performClick();
		final NewAddress m = open(b, NewAddress.class);
		((TextView) m.findViewById(R.id.address_user_edit)).setText("赵六");
		((TextView) m.findViewById(R.id.address_phone_edit)).setText("13900000099");
		((TextView) m.findViewById(R.id.address_detail_address_edit)).setText("2号");
		m.findViewById(R.id.fragment_title_tv03).performClick();
		Waits.until(m::isFinishing);
		final AddressActivity c = open(m, AddressActivity.class);
		Waits.until(() -> texts(c, R.id.item_address_name).equals(Arrays.asList("李四", "王小五", "赵六")));
		// Adding an address leaves the default on 李四.
		assertEquals(Arrays.asList("李四"), defaults(c));
		assertEquals(Arrays.asList("李四", "王小五", "赵六"), receivers());
	}

	/** A default row not yet drawn loses its mark to the tapped row, and two quick deletes take the rows tapped. */
	@Test
	@Config(qualifiers = "h400dp")
	public void addressesKeepOneDefaultOffScreenAndDeleteTheRowsTapped() throws Exception {
		// The h400dp height lays out only some rows, so 赵六, made default over HTTP, starts off
		// screen.
		for (String r : Arrays.asList("张三", "李四", "王五", "赵六")) address(r);
		JsonArray held = Shop.as(token, PHONE, "User_getDeliveryList.action").getAsJsonArray("data");
		Shop.as(token, PHONE, "User_setDefaultDelivery.action", "addr_id", id(held, 3, "addr_id"));
		final AddressActivity a = Robolectric.buildActivity(AddressActivity.class, new Intent()).setup().get();
		Waits.until(() -> texts(a, R.id.item_address_name).size() > 0);
		assertFalse(texts(a, R.id.item_address_name).contains("赵六"));
		views(a, R.id.item_address_select).get(0).performClick();
		Waits.until(() -> defaults(a).equals(Arrays.asList("张三")));
		final ListView list = (ListView) a.findViewById(R.id.item_address_lv);
		list.setSelection(3);
		// Once scrolled into view, 赵六's row has no mark, so the tap on 张三 cleared a default that
		// had not been drawn yet.
		assertEquals(Arrays.asList(), defaults(a));

		// The list is taken once and both deletes are tapped back to back; the result must still
		// be those two rows, even though the first delete shifts positions.
		List<View> delete = views(a, R.id.item_address_delete);
		delete.get(delete.size() - 2).performClick();
		delete.get(delete.size() - 1).performClick();
		Waits.until(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("张三", "李四"), receivers());
		assertEquals(Arrays.asList("张三", "李四"), texts(a, R.id.item_address_name));
	}

	/**
	 * A quantity change moves the sum only when its line is ticked.
	 */
	@Test
	public void cartSumMovesOnlyWithTickedLines() throws Exception {
		// Commodities 19 and 20 both fall into shop "3", so a single price_sum covers them.
		cart("19", 1);
		cart("20", 2);
		final ShoppingCartActivity a = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
		Waits.until(() -> texts(a, R.id.pro_info).size() == 2);
		assertEquals(Arrays.asList("￥16.5", "￥19.8"), texts(a, R.id.pro_shopPrice));
		views(a, R.id.pro_button).get(1).performClick();
		// pro_shopPrice is a unit price: 19.8 × 2 = 39.6.
		assertEquals("￥39.6", text(a, R.id.price_sum));
		views(a, R.id.add_btn).get(0).performClick();
		Waits.until(() -> texts(a, R.id.pro_count).equals(Arrays.asList("2", "2")));
		// Adding to the unticked first line leaves the sum at 39.6.
		assertEquals("￥39.6", text(a, R.id.price_sum));
		views(a, R.id.pro_reduce).get(1).performClick();
		Waits.until(() -> texts(a, R.id.pro_count).equals(Arrays.asList("2", "1")));
		assertEquals("￥19.8", text(a, R.id.price_sum));
		views(a, R.id.pro_button).get(1).performClick();
		assertEquals("￥0.0", text(a, R.id.price_sum));
		views(a, R.id.pro_select_shop).get(0).performClick();
		// Ticking the shop gives 16.5 × 2 + 19.8 = 52.8, in the shop sum and in the total.
		assertEquals(Arrays.asList("￥52.8", "￥52.8"), texts(a, R.id.price_sum, R.id.pro_sum_all_tv));
		views(a, R.id.pro_select_shop).get(0).performClick();
		assertEquals(Arrays.asList("￥0.0", "￥0.0"), texts(a, R.id.price_sum, R.id.pro_sum_all_tv));
	}

	/**
	 * A stored token the server rejects makes each screen toast 请先登录 and start LoginActivity
	 * without finishing.
	 */
	@Test
	public void aStaleLoginSendsTheScreensToLogin() throws Exception {
		new DataKeeper(RuntimeEnvironment.getApplication(), "config").put("token", "stale");
		List<Intent> screens = Arrays.asList(new Intent().setClass(RuntimeEnvironment.getApplication(), ShoppingCartActivity.class),
				new Intent().setClass(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("order", 0),
				new Intent().setClass(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("order_detail", "1"),
				new Intent().setClass(RuntimeEnvironment.getApplication(), AddressActivity.class));
		for (Intent i : screens) {
			// The toasts are reset per screen so the wait only sees the one this screen shows.
			ShadowToast.reset();
			Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			Waits.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
			started(a, LoginActivity.class);
			assertFalse(a.isFinishing());
		}
	}

	/**
	 * A cart line already ordered makes the confirm screen close with a toast and create no second
	 * order.
	 */
	@Test
	public void confirmScreenClosesWhenItsLinesAreAlreadyOrdered() throws Exception {
		address("张三");
		String id = submitted("1");
		String line = id(getOrder(id).getAsJsonArray("cartBeans"), 0, "cart_id");
		FirmOrderActivity a = Robolectric.buildActivity(FirmOrderActivity.class, new Intent().putExtra("order", line)).setup().get();
		Waits.until(a::isFinishing);
		assertEquals("购物车中没有该商品", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Shop.as(token, PHONE, "Order_getOrderList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data").size());
	}

	/**
	 * When the server refuses a comment, the screen must stay open with its button usable again.
	 */
	@Test
	public void evaluateStaysOpenWhenACommentIsRefused() throws Exception {
		address("张三");
		String id = received("1", "2");
		// A comment for commodity 1 is stored before the screen submits, so the screen's own
		// submit for it is refused.
		Shop.as(token, PHONE, "Comment_addComment.action", "order_id", id, "commodity_id", "1", "star", "4", "evaluate", "");
		EvaluateActivity e = Robolectric.buildActivity(EvaluateActivity.class, new Intent().putExtra("OrderId", getOrder(id).toString()))
				.setup().get();
		ShadowToast.reset();
		e.findViewById(R.id.evaluate_btn01).performClick();
		// The order still reaches status "12"; the settle lets any further toast show before the
		// count is checked.
		Waits.until(() -> "12".equals(server.orderStatus(id)));
		Waits.settle(500);
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		assertTrue(e.findViewById(R.id.evaluate_btn01).isClickable());
	}

	/**
	 * Scrolling to the end of the order list loads page two, which here holds only the oldest
	 * order.
	 */
	@Test
	public void orderListLoadsTheNextPageAtItsEnd() throws Exception {
		address("张三");
		String first = submitted("1");
		for (int i = 0; i < 10; i++) submitted("1");
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 0)).setup().get();
		final ExpandableListView list = ((PullToRefreshExpandableListView) a.findViewById(R.id.order_list01)).getRefreshableView();
		Waits.until(() -> list.getExpandableListAdapter().getGroupCount() == 10);
		list.setSelection(list.getCount() - 1);
		Waits.until(() -> list.getExpandableListAdapter().getGroupCount() == 11);
		Waits.settle(300);
		assertEquals(11, list.getExpandableListAdapter().getGroupCount());
		// Newest come first, so the first order submitted sits at index 10, the only entry on page
		// two.
		assertEquals(first, ((OrderActivity.OrderParentHolder) list.getExpandableListAdapter().getGroup(10)).order_id);
	}

	// ---- helpers ----

	private void cart(String commodity, int quantity) throws Exception {
		// The shop comes from the commodity id: up to 12 is shop "1", up to 18 is "2", anything
		// above is "3"; so "13" gives "2" and "19" gives "3".
		String shop = Integer.parseInt(commodity) <= 12 ? "1" : Integer.parseInt(commodity) <= 18 ? "2" : "3";
		assertEquals(1, Shop.as(token, PHONE, "Cart_addCart.action", "commodity_id", commodity, "shop_id", shop, "spec", "500g",
				"quantity", String.valueOf(quantity)).get("result").getAsInt());
	}

	private JsonArray serverCart() throws Exception {
		// Only the first page of up to ten shop groups; each group lists its lines under "datas".
		return Shop.as(token, PHONE, "Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data");
	}

	private void address(String receiver) throws Exception {
		// Every address shares the phone and location, so only the receiver tells them apart, and
		// the shown detail is the concatenation 北京北京市东城区东四街道1号.
		assertEquals(1, Shop.as(token, PHONE, "User_addDelivery.action", "receiver", receiver, "receiver_phone", PHONE, "province", "北京",
				"region", "北京市", "county", "东城区", "street", "东四街道", "address", "1号").get("result").getAsInt());
	}

	private JsonObject getOrder(String id) throws Exception {
		return Shop.as(token, PHONE, "Order_getOrder.action", "order_id", id).getAsJsonObject("data");
	}

	private static String id(JsonArray a, int i, String key) {
		// Reads any key of element i as a string; it is used for receivers and quantities as well
		// as ids.
		return a.get(i).getAsJsonObject().get(key).getAsString();
	}

	/** Taps 结算 and waits for its message. */
	private static void settle(Activity a, String message) {
		// Resetting first stops an earlier toast with the same text from ending the wait.
		ShadowToast.reset();
		a.findViewById(R.id.settle_bt).performClick();
		Waits.until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(Activity a, int id) {
		List<String> all = texts(a, id);
		// Fails unless exactly one shown view has this id.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** An order of shop 1 with one of each commodity, made and submitted over HTTP as the confirm screen does. */
	private String submitted(String... commodities) throws Exception {
		// Joins every line of cart group 0, for example "4,5", so it relies on the cart holding no
		// other lines in that group.
		StringBuilder ids = new StringBuilder();
		for (String c : commodities) cart(c, 1);
		JsonArray lines = serverCart().get(0).getAsJsonObject().getAsJsonArray("datas");
		for (int i = 0; i < lines.size(); i++) ids.append(i == 0 ? "" : ",").append(id(lines, i, "cart_id"));
		// The addOrder reply carries the default address's addr_id, which the submit reuses, so an
		// address must exist before this is called.
		JsonObject o = Shop.as(token, PHONE, "Order_addOrder.action", "cart_ids", ids.toString()).getAsJsonObject("data");
		String id = o.get("order_id").getAsString();
		assertEquals(1, Shop.as(token, PHONE, "Order_submitOrder.action", "order_id", id, "addr_id",
				o.getAsJsonObject("deliveryBean").get("addr_id").getAsString(), "pay_type", "0", "message", "").get("result").getAsInt());
		return id;
	}

	/** A submitted order taken through the seller's and the payment's steps and received. */
	private String received(String... commodities) throws Exception {
		String id = submitted(commodities);
		server.confirmOrder(id);
		server.payOrder(id);
		server.shipOrder(id);
		// After the seller confirms, pays and ships, the buyer's receipt must succeed (result 1).
		assertEquals(1, Shop.as(token, PHONE, "Order_receiveOrder.action", "order_id", id).get("result").getAsInt());
		return id;
	}

	/** Runs the payment screen the checkout started, as the phone would, and hands its answer back. */
	private static Intent pay(CheckStandActivity c) {
		ShadowActivity.IntentForResult r;
		// Entries with a negative request code are skipped, so only the launch that the checkout
		// made with a real request code is run.
		do {
			Waits.until(() -> shadowOf(c).peekNextStartedActivityForResult() != null);
			r = shadowOf(c).getNextStartedActivityForResult();
		} while (r.requestCode < 0);
		Activity p = Robolectric.buildActivity(PaymentActivity.class, r.intent).setup().get();
		// PaymentActivity's result code and intent are handed back to the checkout, as
		// onActivityResult would receive them.
		shadowOf(c).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return r.intent;
	}

	/** commodity_id → "star evaluate" of the comments the server holds. */
	private Map<String, String> storedComments() throws Exception {
		// Reads BackendServer's private comments list by reflection, because the check needs the
		// stored star and text.
		Field f = BackendServer.class.getDeclaredField("comments");
		f.setAccessible(true);
		Map<String, String> out = new TreeMap<String, String>();
		for (Object c : (List<?>) f.get(server)) out.put(field(c, "commodity_id"), field(c, "star") + " " + field(c, "evaluate"));
		return out;
	}

	private static String field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// String.valueOf turns a null field into "null" rather than throwing.
		return String.valueOf(f.get(o));
	}

	private List<String> receivers() throws Exception {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : Shop.as(token, PHONE, "User_getDeliveryList.action").getAsJsonArray("data"))
			out.add(e.getAsJsonObject().get("receiver").getAsString());
		return out;
	}

	/** The receivers of the address rows that show the default mark. */
	private static List<String> defaults(Activity a) {
		List<String> out = new ArrayList<String>();
		for (View mark : views(a, R.id.item_address_default))
			out.add(((TextView) ((View) mark.getParent().getParent()).findViewById(R.id.item_address_name)).getText().toString());
		return out;
	}

	/** The intent of the screen started last, checked to be that screen. */
	private static Intent started(Activity from, Class<?> screen) {
		// Consumes the intent, so each call sees the next screen started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens the screen started last, with the intent it was started with. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
	}

	/** The shown views with this id, in screen order, after the pending layout has run. */
	private static List<View> views(Activity a, int id) {
		// Idling 50 ms runs pending layout and posted work, so the walk sees rows that were just
		// bound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		List<View> out = new ArrayList<View>();
		collect(a.getWindow().getDecorView(), id, out);
		return out;
	}

	private static void collect(View v, int id, List<View> out) {
		// A hidden view ends the walk of its whole subtree, so rows scrolled away and gone views
		// are never returned.
		if (!v.isShown()) return;
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	private static List<String> texts(Activity a, int... ids) {
		List<String> out = new ArrayList<String>();
		// The results come per id in argument order, each in screen order, so texts(d, btn01,
		// btn02) lists only the buttons shown.
		for (int id : ids)
			for (View v : views(a, id)) out.add(((TextView) v).getText().toString());
		return out;
	}

	/**
	 * A page that fails while the server is stopped must not stop the list from loading that page
	 * later.
	 */
	@Test
	public void listsLoadAgainAfterAFailedPage() throws Exception {
		address("张三");
		for (int i = 0; i < 11; i++) submitted("1");
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 0)).setup().get();
		final ExpandableListView list = ((PullToRefreshExpandableListView) a.findViewById(R.id.order_list01)).getRefreshableView();
		Waits.until(() -> list.getExpandableListAdapter().getGroupCount() == 10);
		server.stop();
		list.setSelection(list.getCount() - 1);
		// The failed next-page load shows one toast; opening the cart while stopped shows the
		// second.
		Waits.until(() -> ShadowToast.shownToastCount() == 1);
		ShoppingCartActivity c = Robolectric.buildActivity(ShoppingCartActivity.class, new Intent()).setup().get();
		Waits.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		// the pull view's children: header, list, footer
		assertFalse("cart footer still loading", ((ViewGroup) c.findViewById(R.id.cart_list01)).getChildAt(2).isShown());
		// Scrolling to the top and back to the end asks for page two again, and it now arrives.
		server.start();
		list.setSelection(0);
		Waits.settle(200);
		list.setSelection(list.getCount() - 1);
		Waits.until(() -> list.getExpandableListAdapter().getGroupCount() == 11);
	}

	/**
	 * One order waits and one is confirmed; after switching tabs only the 待付款 order may show.
	 */
	@Test
	public void aTabSwitchDropsTheReplyForTheTabBefore() throws Exception {
		address("张三");
		submitted("1");
		server.confirmOrder(submitted("2"));
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("order", 0)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the 全部 request is out, its reply not yet handled
		a.findViewById(R.id.wait_pay_tv).performClick();
		Waits.until(() -> !texts(a, R.id.order_state).isEmpty());
		Waits.settle(300);
		// After the settle, only the new tab's order is shown, so the earlier tab's reply did not
		// add its orders.
		assertEquals(Arrays.asList("待付款"), texts(a, R.id.order_state));
	}

	/**
	 * At h640dp six rows do not all fit, so row 0's views are reused while scrolled away and must
	 * come back with their input.
	 */
	@Test
	@Config(qualifiers = "h640dp")
	public void evaluateRowsScrolledBackKeepTheirStarsAndText() throws Exception {
		address("张三");
		String id = received("1", "2", "3", "5", "6", "8");
		EvaluateActivity e = Robolectric.buildActivity(EvaluateActivity.class, new Intent().putExtra("OrderId", getOrder(id).toString()))
				.setup().get();
		views(e, R.id.evaluate_item_image03).get(0).performClick();
		((TextView) views(e, R.id.evaluate_item_edit).get(0)).setText("很新鲜");
		ListView list = (ListView) e.findViewById(R.id.evaluate_list01);
		list.setSelection(5);
		// At position 5 the first shown row is no longer 西红柿, so row 0 has been scrolled away.
		assertNotEquals("西红柿", texts(e, R.id.evaluate_item_info).get(0));
		list.setSelection(0);
		assertEquals("很新鲜", texts(e, R.id.evaluate_item_edit).get(0));
		ImageView star4 = (ImageView) views(e, R.id.evaluate_item_image04).get(0);
		// Back at the top, row 0 still has its text, and its fourth star is drawn from
		// btn_collect1.
		assertEquals(R.drawable.btn_collect1, shadowOf(star4.getDrawable()).getCreatedFromResId());
	}
}
