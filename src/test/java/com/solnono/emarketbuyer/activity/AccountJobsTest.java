package com.solnono.emarketbuyer.activity;

import static com.solnono.emarketbuyer.activity.BrowseJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.litesuits.common.data.DataKeeper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnono.emarketbuyer.R;
import com.solnono.emarketbuyer.Shop;
import com.solnono.emarketbuyer.Waits;
import com.solnono.emarketbuyer.control.AVImClientManager;
import com.solnono.emarketbuyer.control.buyerCommonHelp;
import com.solnono.emarketbuyer.server.BackendServer;
import com.solnono.emarketbuyer.util.CommonClass;
import com.solnono.emarketbuyer.util.PwdCrypto;

/** Log in, register, reset password, my account, personal info and settings, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private static final String PHONE = "13911110001";
	private BackendServer server;
	private DataKeeper keeper;

	@Before
	public void setUp() throws Exception {
		server = Shop.server();
		keeper = new DataKeeper(RuntimeEnvironment.getApplication(), "config");
		CommonClass.activityList.clear();
		buyerCommonHelp.sexIndex = 1;
		buyerCommonHelp.LoginPhone = null;
		Field id = AVImClientManager.class.getDeclaredField("clientId");
		id.setAccessible(true);
		id.set(AVImClientManager.getInstance(), null);
		Shop.devicePosition(39.915, 116.404);
	}

	@Test
	public void logIn() throws Exception {
		register(PHONE, "secret1");
		keeper.put("v_password", "0123abcd"); // kept by an earlier version
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.main_login_btn);
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_user_edit, PHONE);
		type(login, R.id.login_passwd_edit, "wrong");
		click(login, R.id.main_login_btn);
		waitToast("密码错误");
		assertFalse(login.isFinishing());
		assertEquals("", keeper.get("token", ""));

		type(login, R.id.login_passwd_edit, "secret1");
		click(login, R.id.main_login_btn);
		Waits.until(login::isFinishing);
		String token = keeper.get("token", "");
		assertEquals(PHONE, keeper.get("phone_no", ""));
		assertEquals(1, Shop.as(token, PHONE, "User_getUserData.action").get("result").getAsInt());
		assertEquals("B" + PHONE, AVImClientManager.getInstance().getClientId());
		// no password stays on the device, in any form
		assertEquals("", keeper.get("v_password", ""));
		assertFalse(login.getSharedPreferences("config", 0).getAll().toString().contains("secret1"));

		LoginActivity again = start(LoginActivity.class);
		assertEquals(PHONE, text(again, R.id.login_user_edit));
		assertEquals("", text(again, R.id.login_passwd_edit));
		Intent web = opened(again, again.findViewById(R.id.download_seller_iv));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.sellerapp.example"), web.getData());
		assertOpens(ForgetPasswordActivity.class, opened(again, again.findViewById(R.id.forget_passwd)));
		assertOpens(Register.class, opened(again, again.findViewById(R.id.fragment_title_tv03)));

		// without the stock browser, the download page opens in any browser
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = shadowOf(again.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.web", "Web"));
		shadowOf(again.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web.getData()), browser);
		assertEquals(web.getData(), opened(again, again.findViewById(R.id.download_seller_iv)).getData());
	}

	@Test
	public void register() throws Exception {
		Register reg = start(Register.class);
		click(reg, R.id.user_agreement);
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String agreement = Shop.call("Regist_getAgreement.action", "app_type", "b").get("agreement_content").getAsString();
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(agreement));

		assertNull(opened(reg, reg.findViewById(R.id.regist_next_btn)));
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_phone_input, PHONE);
		click(reg, R.id.regist_next_btn);
		Intent next = waitStarted(reg);
		assertOpens(SecretActivity.class, next);
		String code = server.lastSmsCode(PHONE);
		assertNotNull(code);

		SecretActivity secret = Robolectric.buildActivity(SecretActivity.class, next).setup().get();
		type(secret, R.id.verification_code_input, "x");
		type(secret, R.id.secret_input, "pw123");
		type(secret, R.id.secret_confirm_input, "pw123");
		click(secret, R.id.secret_submit_btn);
		waitToast("验证码错误");
		type(secret, R.id.verification_code_input, code);
		click(secret, R.id.secret_submit_btn);
		Intent toLogin = waitStarted(secret);
		assertOpens(LoginActivity.class, toLogin);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(secret.isFinishing() && reg.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.login_user_edit, PHONE);
		type(login, R.id.login_passwd_edit, "pw123");
		click(login, R.id.main_login_btn);
		Waits.until(login::isFinishing);
		assertEquals(PHONE, keeper.get("phone_no", ""));
	}

	@Test
	public void resetPassword() throws Exception {
		register(PHONE, "old1");
		ForgetPasswordActivity reset = start(ForgetPasswordActivity.class);
		type(reset, R.id.user_phone_edit, PHONE);
		click(reset, R.id.verification_code_get_btn);
		Waits.until(() -> server.lastSmsCode(PHONE) != null);
		type(reset, R.id.verification_code_input_1, server.lastSmsCode(PHONE));
		type(reset, R.id.secret_input_1, "new2");
		type(reset, R.id.secret_confirm_input_1, "new2");
		click(reset, R.id.password_submit_btn);
		Waits.until(reset::isFinishing);
		assertEquals(1, login(PHONE, "new2"));
		assertEquals(0, login(PHONE, "old1"));
	}

	/** The checks both password forms make before anything is sent, and the server's refusals they show. */
	@Test
	public void passwordFormsRefuseBadInput() throws Exception {
		buyerCommonHelp.LoginPhone = PHONE;
		SecretActivity secret = start(SecretActivity.class);
		click(secret, R.id.secret_submit_btn);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(secret, R.id.verification_code_input, "123456");
		type(secret, R.id.secret_input, "a");
		type(secret, R.id.secret_confirm_input, "b");
		click(secret, R.id.secret_submit_btn);
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());

		ForgetPasswordActivity reset = start(ForgetPasswordActivity.class);
		type(reset, R.id.user_phone_edit, PHONE);
		click(reset, R.id.verification_code_get_btn);
		waitToast("该手机号未注册");
		click(reset, R.id.password_submit_btn);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.verification_code_input_1, "x");
		click(reset, R.id.password_submit_btn);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.secret_input_1, "a");
		click(reset, R.id.password_submit_btn);
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		register(PHONE, "old1");
		type(reset, R.id.secret_confirm_input_1, "a");
		click(reset, R.id.password_submit_btn);
		waitToast("验证码错误");
		assertFalse(reset.isFinishing());
		assertEquals(1, login(PHONE, "old1"));
	}

	@Test
	public void myAccount() throws Exception {
		String token = Shop.loggedIn(server, PHONE, PwdCrypto.Encrypto("pw"));
		keeper.put("v_username", PHONE);
		Shop.as(token, PHONE, "User_modUserData.action", "user_name", "阿明", "sex", "M");
		Shop.as(token, PHONE, "User_addDelivery.action", "receiver", "阿明", "receiver_phone", PHONE, "province", "北京",
				"region", "北京市", "county", "东城区", "street", "东四街道", "address", "1号");
		order(token);
		server.confirmOrder(order(token));
		server.confirmOrder(order(token));
		String paid = order(token);
		server.confirmOrder(paid);
		server.payOrder(paid);
		String received = order(token);
		server.confirmOrder(received);
		server.payOrder(received);
		server.shipOrder(received);
		Shop.as(token, PHONE, "Order_receiveOrder.action", "order_id", received);

		HomePage home = start(HomePage.class);
		Intent toAccount = opened(home, home.findViewById(R.id.tv_title4));
		assertOpens(AccountActivity.class, toAccount);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, toAccount).setup().get();
		Waits.until(() -> "1".equals(text(account, R.id.num_tv5)));
		assertEquals("阿明", text(account, R.id.tv_name));
		assertEquals(PHONE, text(account, R.id.tv_phone));
		String[] counts = {text(account, R.id.num_tv1), text(account, R.id.num_tv2), text(account, R.id.num_tv3),
				text(account, R.id.num_tv4)};
		assertArrayEquals(new String[] {"1", "2", "1", "0"}, counts);
		ImageView avatar = (ImageView) account.findViewById(R.id.tf_pic);
		Waits.until(() -> avatar.getDrawable() instanceof BitmapDrawable);

		int[] rows = {R.id.order_layout01, R.id.order_layout02, R.id.order_layout03, R.id.order_layout04, R.id.order_layout05,
				R.id.order_layout06};
		int[] tabs = {0, 1, 2, 3, 4, 11};
		for (int i = 0; i < rows.length; i++) {
			Intent orders = opened(account, account.findViewById(rows[i]));
			assertOpens(OrderActivity.class, orders);
			assertEquals(tabs[i], orders.getIntExtra("order", -1));
		}
		assertOpens(ShoppingCartActivity.class, opened(account, account.findViewById(R.id.myaccount_cart)));
		Intent goods = opened(account, account.findViewById(R.id.myaccount_collection_goods));
		assertOpens(CollectionActivity.class, goods);
		assertEquals(R.id.collection_select_tv01, goods.getIntExtra("collection", 0));
		Intent shops = opened(account, account.findViewById(R.id.myaccount_collection_shops));
		assertOpens(CollectionActivity.class, shops);
		assertEquals(R.id.collection_select_tv02, shops.getIntExtra("collection", 0));
		assertOpens(MessageListActivity.class, opened(account, account.findViewById(R.id.myaccount_message)));
		assertOpens(PersonActivity.class, opened(account, account.findViewById(R.id.myaccount_head_layout)));
		assertOpens(SettingActivity.class, opened(account, account.findViewById(R.id.myaccount_setting)));

		assertTrue(account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(exit).getMessage().toString());
		assertFalse(account.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.settle(100);
		assertTrue(account.isFinishing() && home.isFinishing());
	}

	@Test
	public void personalInfo() throws Exception {
		String token = Shop.loggedIn(server, PHONE, PwdCrypto.Encrypto("pw"));
		PersonActivity person = start(PersonActivity.class);
		Waits.until(() -> "昵称未设置".equals(text(person, R.id.persornal_tv_name)));

		click(person, R.id.persornal_name_layout);
		View nameDialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		((EditText) nameDialog.findViewById(R.id.modify_edit)).setText("小明");
		nameDialog.findViewById(R.id.modify_btn_ok).performClick();
		Waits.until(() -> "小明".equals(user(token).get("user_name").getAsString()));

		click(person, R.id.persornal_sex_layout);
		AlertDialog sexDialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sexDialog).clickOnItem(0);
		sexDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> "M".equals(user(token).get("sex").getAsString()));
		assertEquals("小明", user(token).get("user_name").getAsString());

		PersonActivity again = start(PersonActivity.class);
		Waits.until(() -> "小明".equals(text(again, R.id.persornal_tv_name)));
		assertEquals("男", text(again, R.id.persornal_tv_sex));

		click(again, R.id.persornal_head_layout);
		Intent camera = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap shot = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent());
		waitToast("头像上传成功");
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photo.getPath(), size);
		assertEquals(1024, size.outWidth);
		assertEquals(768, size.outHeight);
		assertNotNull(((ImageView) again.findViewById(R.id.persornal_civ_head)).getDrawable());
		byte[] served = new URL(user(token).get("hp_thumb_url").getAsString()).openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(photo.toPath()), served);

		assertOpens(AddressActivity.class, opened(again, again.findViewById(R.id.persornal_address_layout)));
		assertOpens(ForgetPasswordActivity.class, opened(again, again.findViewById(R.id.persornal_password_layout)));
	}

	/** The sex dialog starts at the cached sex; a photo still uploads when the screen was recreated meanwhile. */
	@Test
	public void personalInfoAfterEarlierChoiceAndRecreation() throws Exception {
		String token = Shop.loggedIn(server, PHONE, PwdCrypto.Encrypto("pw"));
		Shop.as(token, PHONE, "User_modUserData.action", "user_name", "小红", "sex", "F");
		buyerCommonHelp.sexIndex = 0;
		ActivityController<PersonActivity> screen = Robolectric.buildActivity(PersonActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class)).setup();
		PersonActivity person = screen.get();
		Waits.until(() -> "小红".equals(text(person, R.id.persornal_tv_name)));
		click(person, R.id.persornal_sex_layout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.settle(0);
		assertEquals("女", text(person, R.id.persornal_tv_sex));

		click(person, R.id.persornal_head_layout);
		Intent camera = shadowOf(person).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		screen.recreate();
		screen.get().onActivityResult(1, Activity.RESULT_OK, new Intent());
		waitToast("头像上传成功");
	}

	@Test
	public void settings() throws Exception {
		Shop.loggedIn(server, PHONE, PwdCrypto.Encrypto("pw"));
		HomePage home = start(HomePage.class);
		SettingActivity setting = start(SettingActivity.class);

		String cached = "http://127.0.0.1:8080/img/cached.png";
		ImageLoader.getInstance().getDiskCache().save(cached, new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
		assertTrue(ImageLoader.getInstance().getDiskCache().get(cached).exists());
		click(setting, R.id.setting_activity_layout02);
		assertEquals("成功清除缓存", ShadowToast.getTextOfLatestToast());
		assertFalse(ImageLoader.getInstance().getDiskCache().get(cached).exists());

		click(setting, R.id.setting_activity_layout03);
		waitToast("现在使用的已是最新版本了");

		click(setting, R.id.setting_activity_layout04);
		View complain = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		((EditText) complain.findViewById(R.id.complain_phone)).setText("13800000001");
		((EditText) complain.findViewById(R.id.complain_content)).setText("缺斤少两");
		complain.findViewById(R.id.btn_ok).performClick();
		waitToast("您的投诉信息已收到，处理后将与您联系");
		List<String[]> stored = complaints();
		assertEquals(1, stored.size());
		assertArrayEquals(new String[] {PHONE, "13800000001", "缺斤少两"}, Arrays.copyOf(stored.get(0), 3));

		ShadowAlertDialog.reset();
		click(setting, R.id.setting_activity_layout05);
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String dispute = Shop.call("User_getDisputeAgreement.action").get("agreement_content").getAsString();
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(dispute));

		Intent toLogin = opened(setting, setting.findViewById(R.id.setting_activity_btn01));
		assertOpens(LoginActivity.class, toLogin);
		assertEquals("", keeper.get("token", "x"));
		assertEquals("", keeper.get("phone_no", "x"));
		assertTrue(home.isFinishing() && setting.isFinishing());

		AccountActivity account = start(AccountActivity.class);
		Intent again = waitStarted(account);
		assertOpens(LoginActivity.class, again);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(account.isFinishing());
	}

	// ---- helpers ----

	private void register(String phone, String password) throws Exception {
		Shop.call("Regist_getRegistSMS.action", "phone_no", phone, "smsType", "sms");
		Shop.call("Regist_regist.action", "phone_no", phone, "ver_code", server.lastSmsCode(phone), "password",
				PwdCrypto.Encrypto(password));
	}

	private static int login(String phone, String password) throws Exception {
		return Shop.call("Login_login.action", "phone_no", phone, "password", PwdCrypto.Encrypto(password)).get("result").getAsInt();
	}

	private static JsonObject user(String token) {
		try {
			return Shop.as(token, PHONE, "User_getUserData.action").getAsJsonArray("data").get(0).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** An order of one line, submitted to the seller (status 1). */
	private static String order(String token) throws Exception {
		Shop.as(token, PHONE, "Cart_addCart.action", "commodity_id", "1", "shop_id", "1", "spec", "500g", "quantity", "1");
		String cartId = Shop.as(token, PHONE, "Cart_getCartList.action", "pageindex", "1", "pagesize", "10").getAsJsonArray("data")
				.get(0).getAsJsonObject().getAsJsonArray("datas").get(0).getAsJsonObject().get("cart_id").getAsString();
		JsonObject o = Shop.as(token, PHONE, "Order_addOrder.action", "cart_ids", cartId).getAsJsonObject("data");
		String id = o.get("order_id").getAsString();
		Shop.as(token, PHONE, "Order_submitOrder.action", "order_id", id, "addr_id",
				o.getAsJsonObject("deliveryBean").get("addr_id").getAsString(), "pay_type", "0", "message", "");
		return id;
	}

	@SuppressWarnings("unchecked")
	private List<String[]> complaints() throws Exception {
		Field f = BackendServer.class.getDeclaredField("complaints");
		f.setAccessible(true);
		synchronized (server) {
			return new ArrayList<String[]>((List<String[]>) f.get(server));
		}
	}

	private static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		Waits.settle(0);
	}

	private static void waitToast(String text) {
		Waits.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen a click opens at once, or null. */
	private static Intent opened(Activity a, View v) {
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		v.performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent waitStarted(Activity a) {
		Intent[] next = new Intent[1];
		Waits.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static String texts(View v) {
		StringBuilder all = new StringBuilder();
		if (v instanceof TextView) {
			all.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
