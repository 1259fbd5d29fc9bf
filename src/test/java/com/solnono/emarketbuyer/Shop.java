package com.solnono.emarketbuyer;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.litesuits.common.data.DataKeeper;
import com.solnono.emarketbuyer.server.BackendServer;

/** What the tests need around the screens: the backend stand-in, a user's account, the device's position. */
public final class Shop {

	private Shop() {
	}

	/** The shared backend stand-in, seeded afresh. */
	public static BackendServer server() {
		BackendServer server = BackendServer.shared();
		server.reset();
		return server;
	}

	/** Posts an action to the backend stand-in as the app would, and returns the reply. */
	public static JsonObject call(String action, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder("para1=1");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.BASE_URL + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Registers the phone with the backend stand-in, logs it in and stores token and phone_no as LoginActivity does. */
	public static String loggedIn(BackendServer server, String phone, String password) throws Exception {
		call("Regist_getRegistSMS.action", "phone_no", phone, "smsType", "sms");
		call("Regist_regist.action", "phone_no", phone, "ver_code", server.lastSmsCode(phone), "password", password);
		String token = call("Login_login.action", "phone_no", phone, "password", password).get("accesstoken").getAsString();
		DataKeeper keeper = new DataKeeper(RuntimeEnvironment.getApplication(), "config");
		keeper.put("token", token);
		keeper.put("phone_no", phone);
		return token;
	}

	/** Calls an action as the logged-in user. */
	public static JsonObject as(String token, String phone, String action, String... keysAndValues) throws Exception {
		String[] all = new String[keysAndValues.length + 4];
		all[0] = "token";
		all[1] = token;
		all[2] = "phone_no";
		all[3] = phone;
		System.arraycopy(keysAndValues, 0, all, 4, keysAndValues.length);
		return call(action, all);
	}

	/** The device reports a GPS fix, as a phone would. */
	public static void devicePosition(double latitude, double longitude) {
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAccuracy(30);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
	}
}
