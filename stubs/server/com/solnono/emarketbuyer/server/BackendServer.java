package com.solnono.emarketbuyer.server;

// Stands in for the shop's backend server that CommonHttp talks to (the *.action calls), together with
// its image host, the IP lookup service, the SMS gateway (codes go to the log) and, through ImService, the IM cloud.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;

public class BackendServer {
	public static final String BASE_URL = "http://127.0.0.1:8080/";
	/**
	 * Search radius in metres, the unit distance() returns; near() leaves out markets and shops
	 * more than 20 km from the client's clon/clat.
	 */
	static final double RADIUS = 20000;
	/**
	 * Actions served without a login. Any other action gets result -2 without one, and so do these
	 * when a token and phone_no are sent but don't match.
	 */
	static final List<String> PUBLIC = Arrays.asList("Market_queryCenterByMap", "Market_queryShopsByIDs",
			"Commodity_queryCommodityByMarkets", "Commodity_getCommoditiesByShop", "Commodity_getTypeListByShopID",
			"Commodity_getCommodityByID", "Shop_getShopDataByID", "Shop_getTypeList", "Notice_getNoticeList",
			"Regist_getAgreement", "Regist_getRegistSMS", "Regist_getNormalSMS", "Regist_regist", "Login_login",
			"Login_updatePass", "User_getDisputeAgreement");
	/**
	 * Time keys written into every order reply, with "" for a step the order has not reached.
	 */
	static final String[] TIMES = {"create_time", "submit_time", "confirm_time", "pay_time", "send_time", "receive_time", "mod_time"};
	private static BackendServer shared;

	public final ImService im = new ImService(this);
	/**
	 * System property key under which the serving instance leaves its stop Runnable; system
	 * properties are JVM-wide, unlike the static field shared, which each class loader has its own
	 * copy of.
	 */
	private static final String SHARED_STOP = "emarketbuyer.backend.stop";
	/**
	 * One Runnable per instance, so shared() can tell by identity whether the property holds this
	 * instance's own stop or another sandbox's.
	 */
	private final Runnable stopper = this::stop;
	/**
	 * serializeNulls makes a JsonNull member, such as User_getNoticeByPhone's data for an unknown
	 * seller, still appear as "data": null. With HTML escaping off, characters such as = and < are
	 * written as they are.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final Random random = new Random();
	private final Seed seed;
	/**
	 * Generated PNGs by image name, kept across reset() since they depend only on the name.
	 */
	private final Map<String, byte[]> placeholders = new HashMap<String, byte[]>();
	private HttpServer http;
	private ExecutorService pool;

	/**
	 * Single counter behind every generated id (users, addresses, cart lines, orders, collections,
	 * avatar names), so ids are unique across kinds. reset() sets it back to 0, so the first id
	 * after a reset is "1".
	 */
	private int seq;
	private Map<String, User> users;
	/**
	 * tokens maps an access token to its phone; smsCodes keeps only the latest code sent to each
	 * phone.
	 */
	private Map<String, String> tokens, smsCodes;
	/**
	 * Uploaded avatar bytes by file name; serve returns them under /img/ ahead of any placeholder.
	 */
	private Map<String, byte[]> uploads;
	private List<Address> addresses;
	private List<CartLine> cart;
	private List<Order> orders;
	private List<Collect> collects;
	private List<Comment> comments;
	/**
	 * Each entry holds the complaining phone, complainto, content and the time it was received.
	 */
	private List<String[]> complaints;

	public BackendServer() {
		// seed.json is read from the classpath beside this class, and Gson fills the nested data
		// classes from it by field name. The catalogue is never changed afterwards, so reset()
		// leaves it alone.
		seed = gson.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Seed.class);
		reset();
	}

	/**
	 * One serving instance per sandbox. Robolectric loads this class again in each of its sandboxes, so
	 * the instance that holds the port leaves its stop under a system property for the next one.
	 */
	public static synchronized BackendServer shared() {
		// The instance is created once per class loader. If the property holds a stop from another
		// loader's instance, running it frees port 8080 before this instance binds it. start()
		// does nothing when the server is already running, so repeated calls are cheap.
		if (shared == null) shared = new BackendServer();
		Object holder = System.getProperties().get(SHARED_STOP);
		if (holder != shared.stopper && holder instanceof Runnable) ((Runnable) holder).run();
		System.getProperties().put(SHARED_STOP, shared.stopper);
		shared.start();
		return shared;
	}

	/**
	 * Standalone entry point; start() throws IllegalStateException if the port is already taken.
	 */
	public static void main(String[] args) {
		new BackendServer().start();
		System.out.println("Backend stand-in listening on " + BASE_URL);
	}

	public synchronized void start() {
		// Idempotent: a running server is left as it is.
		if (http != null) return;
		try {
			// create() and bind() are separate so that a bind failure can reset http to null,
			// which lets a later start() try again; the failure is rethrown unchecked.
			http = HttpServer.create();
			http.bind(new InetSocketAddress("127.0.0.1", 8080), 0);
		} catch (IOException e) {
			http = null;
			throw new IllegalStateException(e);
		}
		// Four daemon worker threads handle exchanges in parallel, so all shared state relies on
		// the instance lock.
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		// HttpServer routes a path to the context with the longest matching prefix, so /im/...
		// goes to im and everything else goes to serve.
		http.createContext("/", this::serve);
		http.createContext("/im/", im);
		http.start();
	}

	public synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		// shutdownNow interrupts workers that are still running; clearing http lets start() bind
		// again.
		pool.shutdownNow();
		http = null;
	}

	public synchronized void reset() {
		// Drops all per-user state and im's state but keeps seed and placeholders. Tokens issued
		// earlier are gone, so clients must log in again.
		seq = 0;
		users = new HashMap<String, User>();
		tokens = new HashMap<String, String>();
		smsCodes = new HashMap<String, String>();
		uploads = new HashMap<String, byte[]>();
		addresses = new ArrayList<Address>();
		cart = new ArrayList<CartLine>();
		orders = new ArrayList<Order>();
		collects = new ArrayList<Collect>();
		comments = new ArrayList<Comment>();
		complaints = new ArrayList<String[]>();
		im.reset();
	}

	// The seller app's and the payment service's steps.
	public synchronized void confirmOrder(String orderId) { must(move(order(orderId), "confirm_time", "2", "1"), orderId); }
	/**
	 * Test hooks for steps taken outside the buyer app. Confirm moves status 1 to 2, pay moves 2,
	 * 200 or 201 to 3, and ship moves 3 to 4, each stamping its time; an unknown id or a wrong
	 * status throws IllegalStateException.
	 */
	public synchronized void payOrder(String orderId) { must(move(order(orderId), "pay_time", "3", "2", "200", "201"), orderId); }
	public synchronized void shipOrder(String orderId) { must(move(order(orderId), "send_time", "4", "3"), orderId); }

	/**
	 * Lets a test read the code that sms() generated; gives null once registration or a password
	 * change has used it.
	 */
	public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

	public synchronized String orderStatus(String orderId) {
		Order o = order(orderId);
		return o == null ? null : o.status;
	}

	private void must(boolean moved, String orderId) {
		if (!moved) throw new IllegalStateException("order " + orderId + " cannot take this step");
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			// Answers the caller's own IP as plain text.
			if (path.equals("/ip")) {
				send(ex, 200, "text/plain; charset=UTF-8", ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Strips "/img/" (5 characters). Uploaded files win over placeholders, and any other
			// name gets a generated image.
			if (path.startsWith("/img/")) {
				String name = path.substring(5);
				byte[] up;
				synchronized (this) {
					up = uploads.get(name);
				}
				if (up != null) send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", up);
				else send(ex, 200, "image/png", placeholder(name));
				return;
			}
			if (!path.endsWith(".action")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Drops the leading slash and the 7-character ".action": "/Login_login.action" gives
			// "Login_login".
			String action = path.substring(1, path.length() - 7);
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			// Query parameters go in first and body parameters second, so a key sent in both
			// places takes the body's value.
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, p, files);
			else form(new String(body, StandardCharsets.UTF_8), p);
			// Message_getList skips dispatch and its lock, since messageList takes the lock itself
			// only around its own lookups. An unknown action gives null and a 404.
			JsonObject reply = action.equals("Message_getList") ? messageList(p) : dispatch(action, p, files);
			if (reply == null) send(ex, 404, "text/plain", "no such action".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Any exception thrown while handling becomes a 500 carrying the exception text;
			// finally closes the exchange in every case.
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		// Headers must be set before sendResponseHeaders, which fixes the response length to the
		// byte count written next.
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/**
	 * Parses urlencoded pairs into p: a key without '=' gets "", + decodes to a space, and a
	 * repeated key keeps its last value.
	 */
	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		// The boundary is the text after "boundary=" up to any ';', without quotes; every part
		// starts with "--" followed by it.
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// The \b keeps the name pattern from matching the "name=" inside "filename=", because an
		// 'e' comes before it there.
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
		// Each pass takes one part: its header runs from after the delimiter and CRLF to the blank
		// line, and its data runs from after that blank line to the CRLF before the next
		// delimiter. The loop ends when no later delimiter follows, as at the closing
		// "--boundary--", or when a header has no blank line before the next delimiter.
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start), headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			// Math.max keeps the copy range valid for a part whose data is empty.
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher n = name.matcher(head), f = file.matcher(head);
			// A part with a filename puts its bytes in files and the file name in p under the same
			// field name, which User_modUserHPImg uses for the extension. A plain field goes into
			// p as UTF-8 text.
			if (n.find()) {
				if (f.find()) {
					files.put(n.group(1), data);
					p.put(n.group(1), f.group(1));
				} else {
					p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	/**
	 * Plain byte-by-byte search for b inside a, starting at from; gives -1 when b is absent or
	 * longer than what remains.
	 */
	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * One 96×96 single-colour PNG per name, cached. The hue is the low 16 bits of the name's
	 * hashCode divided by 65536, so it lies in [0, 1) and the same name always gives the same
	 * colour.
	 */
	private synchronized byte[] placeholder(String name) throws IOException {
		byte[] png = placeholders.get(name);
		if (png == null) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.35f, 0.9f);
			for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			placeholders.put(name, png);
		}
		return png;
	}

	// ---- envelope, auth, paging ----

	private JsonObject reply(int result, String message, JsonElement data) {
		// Every action reply uses this envelope: result is 1 for success, 0 for a refused request
		// and -2 for a missing or invalid login.
		JsonObject o = new JsonObject();
		o.addProperty("result", result);
		o.addProperty("message", message);
		o.add("data", data);
		return o;
	}

	private JsonObject ok(String message, JsonElement data) { return reply(1, message, data); }
	private JsonObject ok(JsonElement data) { return reply(1, "成功", data); }
	/**
	 * Replies without data still carry data as an empty string.
	 */
	private JsonObject ok(String message) { return reply(1, message, new JsonPrimitive("")); }
	private JsonObject fail(String message) { return reply(0, message, new JsonPrimitive("")); }

	private static boolean empty(String s) { return s == null || s.isEmpty(); }
	private static String nz(String s) { return s == null ? "" : s; }

	/**
	 * Returns the logged-in phone only when both token and phone_no are sent, the token was issued
	 * to that phone and the user still exists; otherwise returns null.
	 */
	private String login(Map<String, String> p) {
		String t = p.get("token"), ph = p.get("phone_no");
		if (empty(t) || empty(ph) || !ph.equals(tokens.get(t)) || !users.containsKey(ph)) return null;
		return ph;
	}

	/**
	 * Pages are 1-based, with size 10 by default; values that are missing, unparsable or below 1
	 * take the defaults. With 23 items and size 10, page 3 gives items 20–22 and is_next 0, while
	 * page 5 gives an empty array because from and to are both clamped to 23.
	 */
	private JsonObject page(List<JsonObject> all, Map<String, String> p) {
		long size = num(p.get("pagesize"), 10), index = num(p.get("pageindex"), 1);
		if (size < 1) size = 10;
		if (index < 1) index = 1;
		int from = (int) Math.min((index - 1) * size, all.size()), to = (int) Math.min(from + size, all.size());
		JsonArray a = new JsonArray();
		for (JsonObject o : all.subList(from, to)) a.add(o);
		JsonObject r = ok(a);
		// is_next sits beside data in the envelope, not inside it.
		r.addProperty("is_next", to < all.size() ? 1 : 0);
		return r;
	}

	/**
	 * Null input fails on trim and, like any unparsable text, yields def.
	 */
	private static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Great-circle distance in metres between the client's clon/clat and the given point, by the
	 * haversine formula with an earth radius of 6371000 m. Any missing or unparsable coordinate
	 * gives NaN.
	 */
	private static double distance(Map<String, String> p, String lon, String lat) {
		try {
			double lon1 = Math.toRadians(Double.parseDouble(p.get("clon"))), lat1 = Math.toRadians(Double.parseDouble(p.get("clat")));
			double lon2 = Math.toRadians(Double.parseDouble(lon)), lat2 = Math.toRadians(Double.parseDouble(lat));
			double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
			return 2 * 6371000 * Math.asin(Math.sqrt(h));
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/**
	 * NaN counts as near, so a request without a location matches everything. comparingDouble then
	 * treats all NaNs as equal, and the stable sort keeps seed order.
	 */
	private static boolean near(double d) { return Double.isNaN(d) || d <= RADIUS; }

	/**
	 * An empty key matches any text; otherwise this is a plain substring test.
	 */
	private static boolean has(String text, String key) { return empty(key) || (text != null && text.contains(key)); }

	/**
	 * Strips trailing zeros and prints without an exponent: 25.00 gives "25", 3.50 gives "3.5",
	 * and 100 gives "100" rather than 1E+2; zero gives "0".
	 */
	private static String money(BigDecimal v) { return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString(); }

	private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	private String next() { return String.valueOf(++seq); }

	/**
	 * Builds a JSON object from alternating key and value arguments, so the count must be even.
	 * JsonElements go in as they are, numbers and booleans as JSON primitives, null as "" and
	 * anything else as its toString().
	 */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
			else o.addProperty((String) kv[i], v == null ? "" : v.toString());
		}
		return o;
	}

	// ---- catalogue ----

	private static String img(String name) { return BASE_URL + "img/" + name; }

	/**
	 * Each image entry repeats the name as both id and name, and points the full and thumbnail
	 * URLs at the same /img/ address.
	 */
	private JsonArray images(List<String> names) {
		JsonArray a = new JsonArray();
		for (String n : names) a.add(obj("img_id", n, "img_name", n, "img_url", img(n), "thumb_url", img(n)));
		return a;
	}

	private Market market(String id) {
		for (Market m : seed.markets) if (m.market_id.equals(id)) return m;
		return null;
	}

	private Shop shop(String id) {
		for (Shop s : seed.shops) if (s.shop_id.equals(id)) return s;
		return null;
	}

	private Commodity commodity(String id) {
		for (Commodity c : seed.commodities) if (c.commodity_id.equals(id)) return c;
		return null;
	}

	private String typeName(String id) {
		for (Type t : seed.types) if (t.type_id.equals(id)) return t.type_name;
		return "";
	}

	private Seller seller(String phone) {
		for (Seller s : seed.sellers) if (s.phone_no.equals(phone)) return s;
		return null;
	}

	/**
	 * Seeded count plus one for each collection of this commodity by any user.
	 */
	private int likes(Commodity c) {
		int n = c.likevolumne;
		for (Collect k : collects) if (c.commodity_id.equals(k.commodity_id)) n++;
		return n;
	}

	/**
	 * Seeded count plus quantities from orders in status 3, 4, 11 or 12, so unsubmitted, unpaid
	 * and cancelled (5) orders don't count.
	 */
	private int sales(Commodity c) {
		int n = c.salevolume;
		for (Order o : orders)
			if (Arrays.asList("3", "4", "11", "12").contains(o.status))
				for (OrderLine l : o.lines) if (l.commodity_id.equals(c.commodity_id)) n += l.quantity;
		return n;
	}

	/**
	 * likes adds every shop collection (those without a commodity) to the seeded like_cnt, and
	 * total counts the shop's seeded commodities. Each seeded shop needs an existing market, or
	 * market(...) returns null and this throws.
	 */
	private JsonObject shopJson(Shop s) {
		int likes = s.like_cnt, total = 0;
		for (Collect k : collects) if (k.commodity_id == null && k.shop_id.equals(s.shop_id)) likes++;
		for (Commodity c : seed.commodities) if (c.shop_id.equals(s.shop_id)) total++;
		return obj("shop_id", s.shop_id, "shop_name", s.shop_name, "shop_address", s.shop_address, "star", s.star,
				"like_cnt", String.valueOf(likes), "lon", s.lon, "lat", s.lat, "logo_url", img(s.logo), "logo_thumb_url", img(s.logo),
				"market_id", s.market_id, "market_name", market(s.market_id).market_name, "phone_no", s.phone_no, "total", String.valueOf(total));
	}

	/**
	 * Times and status are fixed; salevolume and likevolumne grow as orders and collections are
	 * added.
	 */
	private JsonObject commodityJson(Commodity c) {
		Shop s = shop(c.shop_id);
		return obj("commodity_id", c.commodity_id, "shop_id", c.shop_id, "shop_name", s.shop_name,
				"market_name", market(s.market_id).market_name, "seller_phone_no", s.phone_no, "type_id", c.type_id,
				"type_name", typeName(c.type_id), "comments", c.comments, "status", "0", "create_time", "2023-11-20 09:00:00",
				"onshelf_time", "2023-11-20 09:00:00", "lastmod_time", "2023-11-20 09:00:00", "salevolume", String.valueOf(sales(c)),
				"likevolumne", String.valueOf(likes(c)), "img_url", images(c.img), "spec", gson.toJsonTree(c.spec));
	}

	/**
	 * Every item carries total, the full match count before paging.
	 */
	private JsonObject commodities(List<Commodity> list, Map<String, String> p) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (Commodity c : list) all.add(commodityJson(c));
		for (JsonObject o : all) o.addProperty("total", all.size());
		return page(all, p);
	}

	/**
	 * Shared shape for buyer and seller profiles; avatar URLs point at /img/.
	 */
	private JsonObject person(String id, String phone, String name, String sex, String email, String hp) {
		return obj("user_id", id, "phone_no", phone, "user_name", name, "sex", sex, "age", "", "pay_account", "", "isRN", "0",
				"isValid", "1", "rn_name", "", "email", email, "hp_img_url", img(hp), "hp_thumb_url", img(hp));
	}

	private JsonObject userJson(User u) { return person(u.user_id, u.phone_no, u.user_name, u.sex, u.email, u.hp_img); }

	/**
	 * Sellers have no stored id, so theirs is "s" plus their phone.
	 */
	private JsonObject sellerJson(Seller s) { return person("s" + s.phone_no, s.phone_no, s.user_name, s.sex, "", s.hp_img); }

	/**
	 * Wraps one object as a one-element array, or gives an empty array for null, so a lookup of a
	 * missing record still answers success with no items.
	 */
	private JsonArray list(JsonObject o) {
		JsonArray a = new JsonArray();
		if (o != null) a.add(o);
		return a;
	}

	// ---- user data ----

	private Address address(String phone, String id) {
		// Addresses are matched by owner as well, so one user can't reach another's address by id.
		for (Address a : addresses) if (a.phone_no.equals(phone) && a.addr_id.equals(id)) return a;
		return null;
	}

	/**
	 * The owner must still be in users, which holds for every stored address because reset()
	 * clears both.
	 */
	private JsonObject addressJson(Address a) {
		return obj("addr_id", a.addr_id, "receiver", a.receiver, "receiver_phone", a.receiver_phone, "province", a.province,
				"region", a.region, "county", a.county, "street", a.street, "address", a.address, "postcode", "", "billno", "",
				"isdefault", a.isdefault ? "1" : "0", "user_id", users.get(a.phone_no).user_id, "phone_no", a.phone_no);
	}

	/**
	 * Returns an error message, or null on success. All checks run before any assignment, so a
	 * failed User_modDelivery leaves the old address unchanged; optional parts become "".
	 */
	private String fillAddress(Address a, Map<String, String> p) {
		if (empty(p.get("receiver")) || empty(p.get("receiver_phone")) || empty(p.get("address"))) return "收货人、联系电话和详细地址不能为空";
		a.receiver = p.get("receiver");
		a.receiver_phone = p.get("receiver_phone");
		a.province = nz(p.get("province"));
		a.region = nz(p.get("region"));
		a.county = nz(p.get("county"));
		a.street = nz(p.get("street"));
		a.address = p.get("address");
		return null;
	}

	/**
	 * First of the phone's addresses flagged as default; User_addDelivery and
	 * User_setDefaultDelivery keep at most one flagged.
	 */
	private Address defaultAddress(String phone) {
		for (Address a : addresses) if (a.phone_no.equals(phone) && a.isdefault) return a;
		return null;
	}

	private CartLine cartLine(String phone, String id) {
		for (CartLine l : cart) if (l.phone_no.equals(phone) && l.cart_id.equals(id)) return l;
		return null;
	}

	/**
	 * Price of the spec with this code, as a decimal string, or null when the commodity has no
	 * such spec.
	 */
	private String specPrice(Commodity c, String code) {
		for (Spec s : c.spec) if (s.code.equals(code)) return s.price;
		return null;
	}

	private Order order(String id) {
		for (Order o : orders) if (o.order_id.equals(id)) return o;
		return null;
	}

	/**
	 * Moves o to status to only if its current status is one of from, stamping the named time and
	 * mod_time. Returns false for null or for a status not listed.
	 */
	private boolean move(Order o, String time, String to, String... from) {
		if (o == null || !Arrays.asList(from).contains(o.status)) return false;
		o.status = to;
		o.times.put(time, now());
		o.times.put("mod_time", now());
		return true;
	}

	/**
	 * Line sums and order sums come from prices copied into the order, so later seed or cart
	 * changes don't alter them. img_url uses the first line's first image, which relies on
	 * Order_addOrder never storing an order without lines. deliveryBean is the address snapshot
	 * taken at add or submit time.
	 */
	private JsonObject orderJson(Order o) {
		Shop s = shop(o.shop_id);
		JsonArray lines = new JsonArray();
		for (OrderLine l : o.lines) {
			Commodity c = commodity(l.commodity_id);
			String sum = money(new BigDecimal(l.price).multiply(BigDecimal.valueOf(l.quantity)));
			lines.add(obj("order_id", o.order_id, "cart_id", l.cart_id, "commodity_id", l.commodity_id, "shop_id", o.shop_id,
					"shop_name", s.shop_name, "comments", c.comments, "spec", l.spec, "price", l.price, "quantity", String.valueOf(l.quantity),
					"total", sum, "total_price", sum, "img_url", images(c.img), "add_time", o.times.get("create_time"),
					"user_id", users.get(o.phone_no).user_id, "phone_no", o.phone_no));
		}
		JsonObject j = obj("order_id", o.order_id, "status", o.status, "shop_id", o.shop_id, "shop_name", s.shop_name,
				"seller_phone_no", s.phone_no, "user_id", users.get(o.phone_no).user_id, "phone_no", o.phone_no,
				"price", o.price, "total", String.valueOf(o.total), "total_price", o.total_price, "delivery", o.delivery,
				"last_price", o.price, "last_total_price", o.total_price, "message", o.message, "pay_type", o.pay_type,
				"img_url", img(commodity(o.lines.get(0).commodity_id).img.get(0)), "cartBeans", lines, "deliveryBean", o.address);
		for (String t : TIMES) j.addProperty(t, nz(o.times.get(t)));
		return j;
	}

	/**
	 * Newest first. With no statuses, every order except unsubmitted ones (status 0) is listed;
	 * otherwise only orders in the given statuses are.
	 */
	private JsonObject orders(String phone, Map<String, String> p, String... statuses) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (o.phone_no.equals(phone) && (statuses.length == 0 ? !o.status.equals("0") : Arrays.asList(statuses).contains(o.status)))
				all.add(orderJson(o));
		}
		return page(all, p);
	}

	/**
	 * Six digits with leading zeros (42 gives "000042"). A new code replaces the previous one and
	 * is printed to standard output instead of being sent.
	 */
	private String sms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[SMS] " + phone + " 验证码 " + code);
		return code;
	}

	/**
	 * The lock is held only for the login check and for filling in peer details, not while im
	 * builds the conversation list.
	 */
	private JsonObject messageList(Map<String, String> p) {
		String phone;
		synchronized (this) {
			phone = login(p);
		}
		if (phone == null) return reply(-2, "请先登录", new JsonPrimitive(""));
		JsonArray list = im.conversations("B" + phone);
		synchronized (this) {
			for (JsonElement e : list) {
				JsonObject c = e.getAsJsonObject();
				// Peer ids are a phone with a one-letter prefix, which substring(1) removes. The
				// name falls back from seller name to a non-empty buyer name to the bare phone,
				// and the avatar from seller to buyer to avatar.png.
				String peer = c.get("to").getAsString().substring(1);
				Seller s = seller(peer);
				User u = users.get(peer);
				String name = s != null ? s.user_name : u != null && !u.user_name.isEmpty() ? u.user_name : peer;
				String hp = img(s != null ? s.hp_img : u != null ? u.hp_img : "avatar.png");
				c.addProperty("from", "B" + phone);
				c.addProperty("to_name", name);
				c.addProperty("to_hp_thumb_url", hp);
				c.addProperty("to_hp_img_url", hp);
			}
		}
		return ok(list);
	}

	// ---- actions ----

	private synchronized JsonObject dispatch(String action, Map<String, String> p, Map<String, byte[]> files) {
		// me is the logged-in phone or null; phone is the raw phone_no parameter, which the
		// registration and login actions use without a token.
		String me = login(p);
		boolean sent = !empty(p.get("token")) && !empty(p.get("phone_no"));
		// Sending a token and phone_no that don't match fails even for public actions, instead of
		// being served anonymously.
		if (me == null && (sent || !PUBLIC.contains(action))) return reply(-2, "请先登录", new JsonPrimitive(""));
		// user is non-null for every non-public action, since those require a login.
		User user = me == null ? null : users.get(me);
		String phone = p.get("phone_no");
		switch (action) {
		// Markets within RADIUS, nearest first, each serialized from its seed fields.
		case "Market_queryCenterByMap": {
			List<Market> found = new ArrayList<Market>();
			for (Market m : seed.markets) if (near(distance(p, m.lon, m.lat))) found.add(m);
			found.sort(Comparator.comparingDouble(m -> distance(p, m.lon, m.lat)));
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (Market m : found) all.add(gson.toJsonTree(m).getAsJsonObject());
			return page(all, p);
		}
		// A shop passes the type filter when no type_id is given or when it sells at least one
		// commodity of that type. key is searched in the shop name, market name and address.
		case "Market_queryShopsByIDs": {
			List<Shop> found = new ArrayList<Shop>();
			for (Shop s : seed.shops) {
				boolean typed = empty(p.get("type_id"));
				for (Commodity c : seed.commodities) if (c.shop_id.equals(s.shop_id) && c.type_id.equals(p.get("type_id"))) typed = true;
				String text = s.shop_name + " " + market(s.market_id).market_name + " " + s.shop_address;
				if (typed && has(text, p.get("key")) && near(distance(p, s.lon, s.lat))) found.add(s);
			}
			found.sort(Comparator.comparingDouble(s -> distance(p, s.lon, s.lat)));
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (Shop s : found) all.add(shopJson(s));
			return page(all, p);
		}
		// key is searched in the commodity text, shop name and type name, and the distance used is
		// the shop's.
		case "Commodity_queryCommodityByMarkets": {
			List<Commodity> found = new ArrayList<Commodity>();
			for (Commodity c : seed.commodities) {
				Shop s = shop(c.shop_id);
				String text = c.comments + " " + s.shop_name + " " + typeName(c.type_id);
				if ((empty(p.get("type_id")) || c.type_id.equals(p.get("type_id"))) && has(text, p.get("key")) && near(distance(p, s.lon, s.lat)))
					found.add(c);
			}
			// order_key 1 sorts by sales and 2 by likes, both highest first; anything else sorts
			// by nearest shop.
			if ("1".equals(p.get("order_key"))) found.sort(Comparator.comparingInt(c -> -sales(c)));
			else if ("2".equals(p.get("order_key"))) found.sort(Comparator.comparingInt(c -> -likes(c)));
			else found.sort(Comparator.comparingDouble(c -> distance(p, shop(c.shop_id).lon, shop(c.shop_id).lat)));
			return commodities(found, p);
		}
		// Only the given shop's commodities, filtered by commodity_type when it is sent.
		case "Commodity_getCommoditiesByShop": {
			List<Commodity> found = new ArrayList<Commodity>();
			for (Commodity c : seed.commodities)
				if (c.shop_id.equals(p.get("shop_id")) && (empty(p.get("commodity_type")) || c.type_id.equals(p.get("commodity_type")))) found.add(c);
			String key = nz(p.get("order_key"));
			// Here order_key 2 means sales and 3 means likes, unlike in the market query; the
			// default sorts by sales plus likes, highest first.
			if (key.equals("2")) found.sort(Comparator.comparingInt(c -> -sales(c)));
			else if (key.equals("3")) found.sort(Comparator.comparingInt(c -> -likes(c)));
			else found.sort(Comparator.comparingInt(c -> -sales(c) - likes(c)));
			return commodities(found, p);
		}
		// shop_id is optional, but when it is sent it must match the commodity's shop.
		case "Commodity_getCommodityByID": {
			Commodity c = commodity(nz(p.get("commodity_id")));
			if (c == null || !(empty(p.get("shop_id")) || c.shop_id.equals(p.get("shop_id")))) return fail("商品不存在");
			JsonObject o = commodityJson(c);
			o.addProperty("total", 1);
			return ok(list(o));
		}
		// Shop_getTypeList counts across all commodities and lists every type, even with cnt 0.
		// The shop form counts only that shop's commodities and omits empty types.
		case "Commodity_getTypeListByShopID":
		case "Shop_getTypeList": {
			JsonArray a = new JsonArray();
			for (Type t : seed.types) {
				int n = 0;
				for (Commodity c : seed.commodities)
					if (c.type_id.equals(t.type_id) && (action.equals("Shop_getTypeList") || c.shop_id.equals(p.get("shop_id")))) n++;
				if (n > 0 || action.equals("Shop_getTypeList")) a.add(obj("type_id", t.type_id, "type_name", t.type_name, "cnt", String.valueOf(n)));
			}
			return ok(a);
		}
		// An unknown shop still answers success with an empty list.
		case "Shop_getShopDataByID": {
			Shop s = shop(nz(p.get("shop_id")));
			return ok(list(s == null ? null : shopJson(s)));
		}
		// Ids count down, so the first seeded notice gets the highest id: with 3 notices they are
		// 3, 2, 1.
		case "Notice_getNoticeList": {
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (int i = 0; i < seed.notices.size(); i++) {
				Notice n = seed.notices.get(i);
				all.add(obj("notice_id", seed.notices.size() - i, "user_id", 0, "is_read", 0, "totalRow", seed.notices.size(),
						"title", n.title, "add_time", n.add_time, "comments", n.comments, "user_name", ""));
			}
			return page(all, p);
		}
		// The text goes in a top-level agreement_content field, and data stays "".
		case "Regist_getAgreement":
		case "User_getDisputeAgreement": {
			JsonObject r = ok("");
			r.addProperty("agreement_content", action.startsWith("Regist") ? seed.register_agreement : seed.dispute_agreement);
			return r;
		}
		// The phone must be 11 digits starting with 1. Registration codes go only to new numbers,
		// and other codes only to registered ones.
		case "Regist_getRegistSMS":
		case "Regist_getNormalSMS": {
			if (phone == null || !phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
			boolean regist = action.equals("Regist_getRegistSMS");
			if (regist && users.containsKey(phone)) return fail("该手机号已注册");
			if (!regist && !users.containsKey(phone)) return fail("该手机号未注册");
			sms(phone);
			return ok("验证码已发送");
		}
		// The code must equal the last one sent to this phone and is removed on success, so it
		// works only once; the password is stored as sent.
		case "Regist_regist": {
			if (phone == null || !phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
			if (users.containsKey(phone)) return fail("该手机号已注册");
			if (empty(p.get("ver_code")) || !p.get("ver_code").equals(smsCodes.get(phone))) return fail("验证码错误");
			if (empty(p.get("password"))) return fail("密码不能为空");
			User u = new User();
			u.user_id = next();
			u.phone_no = phone;
			u.password = p.get("password");
			u.email = nz(p.get("email_add"));
			users.put(phone, u);
			smsCodes.remove(phone);
			return ok("注册成功");
		}
		// Needs the phone's latest SMS code, which Regist_getNormalSMS sends, and consumes it as
		// registration does.
		case "Login_updatePass": {
			User u = users.get(nz(phone));
			if (u == null) return fail("该手机号未注册");
			if (empty(p.get("ver_code")) || !p.get("ver_code").equals(smsCodes.get(phone))) return fail("验证码错误");
			if (empty(p.get("password"))) return fail("密码不能为空");
			u.password = p.get("password");
			smsCodes.remove(phone);
			return ok("密码修改成功");
		}
		// Each login issues a new 32-hex-digit token and keeps older tokens valid; the token is
		// returned at the top level as accesstoken.
		case "Login_login": {
			User u = users.get(nz(phone));
			if (u == null) return fail("用户不存在");
			if (!u.password.equals(p.get("password"))) return fail("密码错误");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, phone);
			JsonObject r = ok("登录成功");
			r.addProperty("accesstoken", token);
			return r;
		}
		case "User_getUserData":
			return ok(list(userJson(user)));
		// user_type s or b, in either case, chooses a seller or buyer lookup by query_phone;
		// anything else fails.
		case "User_getUserData1": {
			String q = nz(p.get("query_phone"));
			Seller s = seller(q);
			User u = users.get(q);
			if ("s".equalsIgnoreCase(p.get("user_type")) && s != null) return ok(list(sellerJson(s)));
			if ("b".equalsIgnoreCase(p.get("user_type")) && u != null) return ok(list(userJson(u)));
			return fail("用户不存在");
		}
		// Both fields are overwritten, so an omitted one becomes "".
		case "User_modUserData":
			user.user_name = nz(p.get("user_name"));
			user.sex = nz(p.get("sex"));
			return ok("修改成功");
		// Needs a multipart part named file, and the extension comes from its filename (.jpg when
		// it has none). Each upload gets a fresh name of the form hp_<phone>_<id><ext>, which
		// serve returns as image/png or image/jpeg by that extension.
		case "User_modUserHPImg": {
			byte[] data = files.get("file");
			if (data == null || data.length == 0) return fail("请选择头像图片");
			String name = p.get("file"), ext = name.lastIndexOf('.') < 0 ? ".jpg" : name.substring(name.lastIndexOf('.'));
			user.hp_img = "hp_" + me + "_" + next() + ext;
			uploads.put(user.hp_img, data);
			return ok("头像上传成功");
		}
		// An unknown seller gives data null rather than a failure.
		case "User_getNoticeByPhone": {
			Seller s = seller(nz(p.get("query_phone")));
			if (s == null) return ok(JsonNull.INSTANCE);
			return ok(obj("notice_id", "1", "user_id", "s" + s.phone_no, "phone_no", s.phone_no, "notice_msg", s.notice_msg,
					"add_time", "2023-11-20 09:00:00", "totalRow", "1"));
		}
		case "User_getDeliveryList": {
			JsonArray a = new JsonArray();
			for (Address d : addresses) if (d.phone_no.equals(me)) a.add(addressJson(d));
			return ok(a);
		}
		case "User_getDefaultDelivery": {
			Address d = defaultAddress(me);
			return ok(list(d == null ? null : addressJson(d)));
		}
		// A user's first address becomes the default; the new address comes back as data.
		case "User_addDelivery": {
			Address d = new Address();
			String error = fillAddress(d, p);
			if (error != null) return fail(error);
			d.addr_id = next();
			d.phone_no = me;
			d.isdefault = defaultAddress(me) == null;
			addresses.add(d);
			return ok("地址添加成功", addressJson(d));
		}
		case "User_modDelivery": {
			Address d = address(me, nz(p.get("addr_id")));
			if (d == null) return fail("收货地址不存在");
			String error = fillAddress(d, p);
			return error != null ? fail(error) : ok("地址修改成功", addressJson(d));
		}
		// Deleting the default leaves the user without one until another is set or a new address
		// is added. Setting a default clears the flag on all of the user's other addresses.
		case "User_delDelivery":
		case "User_setDefaultDelivery": {
			Address d = address(me, nz(p.get("addr_id")));
			if (d == null) return fail("收货地址不存在");
			if (action.equals("User_delDelivery")) {
				addresses.remove(d);
				return ok("删除成功");
			}
			for (Address a : addresses) if (a.phone_no.equals(me)) a.isdefault = a == d;
			return ok("设置成功");
		}
		// The spec must exist and quantity must be at least 1. Adding the same commodity and spec
		// again raises the existing line's quantity and keeps its cart_id.
		case "Cart_addCart": {
			Commodity c = commodity(nz(p.get("commodity_id")));
			if (c == null || !(empty(p.get("shop_id")) || c.shop_id.equals(p.get("shop_id")))) return fail("商品不存在");
			if (specPrice(c, nz(p.get("spec"))) == null) return fail("商品规格不存在");
			int q = (int) num(p.get("quantity"), 0);
			if (q < 1) return fail("购买数量不正确");
			for (CartLine l : cart)
				if (l.phone_no.equals(me) && l.commodity_id.equals(c.commodity_id) && l.spec.equals(p.get("spec"))) {
					l.quantity += q;
					l.mod_time = now();
					return ok("已加入购物车");
				}
			CartLine l = new CartLine();
			l.cart_id = next();
			l.phone_no = me;
			l.commodity_id = c.commodity_id;
			l.spec = p.get("spec");
			l.quantity = q;
			l.add_time = l.mod_time = now();
			cart.add(l);
			return ok("已加入购物车");
		}
		// Lines are grouped by the commodity's shop in order of first appearance, and paging
		// counts shops, not lines. total is each group's sum of current spec price × quantity: 2 ×
		// 12.5 plus 1 × 3 gives "28".
		case "Cart_getCartList": {
			Map<String, List<CartLine>> groups = new LinkedHashMap<String, List<CartLine>>();
			for (CartLine l : cart) {
				if (!l.phone_no.equals(me)) continue;
				String shop = commodity(l.commodity_id).shop_id;
				if (!groups.containsKey(shop)) groups.put(shop, new ArrayList<CartLine>());
				groups.get(shop).add(l);
			}
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (Map.Entry<String, List<CartLine>> g : groups.entrySet()) {
				Shop s = shop(g.getKey());
				BigDecimal total = BigDecimal.ZERO;
				JsonArray datas = new JsonArray();
				for (CartLine l : g.getValue()) {
					Commodity c = commodity(l.commodity_id);
					String price = specPrice(c, l.spec);
					total = total.add(new BigDecimal(price).multiply(BigDecimal.valueOf(l.quantity)));
					datas.add(obj("cart_id", l.cart_id, "quantity", String.valueOf(l.quantity), "price", price, "comments", c.comments,
							"spec", l.spec, "commodity_id", c.commodity_id, "shop_id", s.shop_id, "shop_name", s.shop_name,
							"user_id", user.user_id, "phone_no", me, "add_time", l.add_time, "mod_time", l.mod_time, "img_url", images(c.img)));
				}
				all.add(obj("shop_id", s.shop_id, "shop_name", s.shop_name, "total", money(total), "datas", datas));
			}
			return page(all, p);
		}
		// quantity 0 removes the line. Missing, negative or unparsable values fail, since the
		// default -1 is below 0.
		case "Cart_modQuantity": {
			CartLine l = cartLine(me, nz(p.get("cart_id")));
			if (l == null) return fail("购物车中没有该商品");
			int q = (int) num(p.get("quantity"), -1);
			if (q < 0) return fail("购买数量不正确");
			if (q == 0) cart.remove(l);
			l.quantity = q;
			l.mod_time = now();
			return ok("修改成功");
		}
		// Removes only the caller's lines.
		case "Cart_clearCart":
			for (Iterator<CartLine> it = cart.iterator(); it.hasNext(); ) if (it.next().phone_no.equals(me)) it.remove();
			return ok("成功清空购物车");
		// Adding is idempotent: an existing matching collection answers success without creating a
		// duplicate. A commodity collection also records its shop, and a shop collection has a
		// null commodity_id, which is how the two kinds are told apart.
		case "Collect_addCommodity":
		case "Collect_addShop": {
			boolean goods = action.equals("Collect_addCommodity");
			Commodity c = goods ? commodity(nz(p.get("commodity_id"))) : null;
			Shop s = goods ? (c == null ? null : shop(c.shop_id)) : shop(nz(p.get("shop_id")));
			if (s == null) return fail(goods ? "商品不存在" : "店铺不存在");
			for (Collect k : collects)
				if (k.phone_no.equals(me) && k.shop_id.equals(s.shop_id) && (goods ? c.commodity_id.equals(k.commodity_id) : k.commodity_id == null))
					return ok("收藏成功");
			Collect k = new Collect();
			k.collection_id = next();
			k.phone_no = me;
			k.shop_id = s.shop_id;
			k.commodity_id = goods ? c.commodity_id : null;
			collects.add(k);
			return ok("收藏成功");
		}
		// Newest first; the test goods == (commodity_id == null) skips the other kind.
		case "Collect_getCommodities":
		case "Collect_getShops": {
			boolean goods = action.equals("Collect_getCommodities");
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (int i = collects.size() - 1; i >= 0; i--) {
				Collect k = collects.get(i);
				if (!k.phone_no.equals(me) || goods == (k.commodity_id == null)) continue;
				Shop s = shop(k.shop_id);
				JsonObject o = obj("collection_id", k.collection_id, "user_id", user.user_id, "shop_id", s.shop_id, "shop_name", s.shop_name,
						"market_id", s.market_id, "market_name", market(s.market_id).market_name, "phone_no", s.phone_no);
				if (goods) {
					Commodity c = commodity(k.commodity_id);
					o.addProperty("commodity_id", c.commodity_id);
					o.addProperty("comments", c.comments);
					o.add("img_url", images(c.img));
				} else {
					o.addProperty("logo_url", img(s.logo));
					o.addProperty("logo_thumb_url", img(s.logo));
					o.addProperty("shop_star", s.star);
				}
				all.add(o);
			}
			return page(all, p);
		}
		// collect_id is a comma-separated list of ids, and unknown ids are ignored.
		// Collect_clearCommodities ignores that list and removes all of the caller's commodity
		// collections; every form answers success.
		case "Collect_delCommodity":
		case "Collect_delShop":
		case "Collect_clearCommodities": {
			boolean goods = !action.equals("Collect_delShop");
			Set<String> ids = new HashSet<String>(Arrays.asList(nz(p.get("collect_id")).split(",")));
			for (Iterator<Collect> it = collects.iterator(); it.hasNext(); ) {
				Collect k = it.next();
				if (k.phone_no.equals(me) && goods == (k.commodity_id != null) && (action.equals("Collect_clearCommodities") || ids.contains(k.collection_id)))
					it.remove();
			}
			return ok("删除成功");
		}
		// cart_ids is a comma list with blanks skipped. Every id must be one of the caller's cart
		// lines, all from one shop, and a default address must exist. The order starts at status 0
		// with prices copied from the current specs and stays out of the order lists until
		// submitted; its cart lines remain in the cart until then.
		case "Order_addOrder": {
			List<CartLine> lines = new ArrayList<CartLine>();
			for (String id : nz(p.get("cart_ids")).split(",")) {
				if (id.trim().isEmpty()) continue;
				CartLine l = cartLine(me, id.trim());
				if (l == null) return fail("购物车中没有该商品");
				lines.add(l);
			}
			if (lines.isEmpty()) return fail("请选择要结算的商品");
			String shopId = commodity(lines.get(0).commodity_id).shop_id;
			for (CartLine l : lines) if (!commodity(l.commodity_id).shop_id.equals(shopId)) return fail("只能结算同一店铺的商品");
			Address d = defaultAddress(me);
			if (d == null) return fail("请先设置默认地址");
			Order o = new Order();
			o.order_id = next();
			o.phone_no = me;
			o.shop_id = shopId;
			o.status = "0";
			o.address = addressJson(d);
			BigDecimal price = BigDecimal.ZERO;
			for (CartLine l : lines) {
				OrderLine ol = new OrderLine();
				ol.cart_id = l.cart_id;
				ol.commodity_id = l.commodity_id;
				ol.spec = l.spec;
				ol.price = specPrice(commodity(l.commodity_id), l.spec);
				ol.quantity = l.quantity;
				o.lines.add(ol);
				// total is the item count: 2 × A plus 1 × B gives 3.
				o.total += l.quantity;
				price = price.add(new BigDecimal(ol.price).multiply(BigDecimal.valueOf(l.quantity)));
			}
			o.price = money(price);
			o.delivery = "0";
			// Delivery is always 0, so total_price equals price.
			o.total_price = money(price.add(new BigDecimal(o.delivery)));
			o.times.put("create_time", now());
			o.times.put("mod_time", now());
			orders.add(o);
			return ok(orderJson(o));
		}
		// addr_id can name any of the caller's addresses, not only the default. Only status 0
		// moves to 1, so submitting twice fails.
		case "Order_submitOrder": {
			Order o = order(nz(p.get("order_id")));
			if (o == null || !o.phone_no.equals(me)) return fail("订单不存在");
			Address d = address(me, nz(p.get("addr_id")));
			if (d == null) return fail("请先设置默认地址");
			if (!move(o, "submit_time", "1", "0")) return fail("订单已提交");
			o.address = addressJson(d);
			o.pay_type = nz(p.get("pay_type"));
			o.message = nz(p.get("message"));
			// Removes the ordered lines from the cart; a line already gone gives null, which
			// remove ignores.
			for (OrderLine l : o.lines) cart.remove(cartLine(me, l.cart_id));
			return ok("订单已提交");
		}
		// Cancel works from status 1, 2, 200 or 201, sets 5 and stamps only mod_time; receive
		// works only from 4 and sets 11.
		case "Order_cancelOrder":
		case "Order_receiveOrder":
		case "Order_getOrder": {
			Order o = order(nz(p.get("order_id")));
			if (o == null || !o.phone_no.equals(me)) return fail("订单不存在");
			if (action.equals("Order_getOrder")) return ok(orderJson(o));
			if (action.equals("Order_cancelOrder"))
				return move(o, "mod_time", "5", "1", "2", "200", "201") ? ok("订单取消成功") : fail("当前订单状态不能取消");
			return move(o, "receive_time", "11", "4") ? ok("您已确认收货") : fail("订单尚未发货，不能确认收货");
		}
		case "Order_getOrderList":
			return orders(me, p);
		// Each list filters by status: TBD 1, TBP 2, 200 and 201, TBS 3, TBR 4, TBE 11.
		case "Order_getTBDOrderList":
			return orders(me, p, "1");
		case "Order_getTBPOrderList":
			return orders(me, p, "2", "200", "201");
		case "Order_getTBSOrderList":
			return orders(me, p, "3");
		case "Order_getTBROrderList":
			return orders(me, p, "4");
		case "Order_getTBEOrderList":
			return orders(me, p, "11");
		// Counts per status in this fixed order, zeros included; statuses 0, 5 and 12 are not
		// reported.
		case "Order_getStatusStat": {
			JsonArray a = new JsonArray();
			for (String st : new String[] {"1", "2", "200", "201", "3", "4", "11"}) {
				int n = 0;
				for (Order o : orders) if (o.phone_no.equals(me) && o.status.equals(st)) n++;
				a.add(obj("status", st, "count", String.valueOf(n)));
			}
			return ok(a);
		}
		// Only received orders (status 11) take comments, one per distinct commodity, with 1 to 5
		// stars.
		case "Comment_addComment": {
			Order o = order(nz(p.get("order_id")));
			if (o == null || !o.phone_no.equals(me)) return fail("订单不存在");
			if (!o.status.equals("11")) return fail("当前订单状态不能评价");
			Set<String> rated = new HashSet<String>(), all = new HashSet<String>();
			for (OrderLine l : o.lines) all.add(l.commodity_id);
			for (Comment c : comments) if (c.order_id.equals(o.order_id)) rated.add(c.commodity_id);
			String id = nz(p.get("commodity_id"));
			if (!all.contains(id)) return fail("订单中没有该商品");
			if (rated.contains(id)) return fail("该商品已评价");
			long star = num(p.get("star"), 0);
			if (star < 1 || star > 5) return fail("请选择1到5星");
			Comment c = new Comment();
			c.order_id = o.order_id;
			c.commodity_id = id;
			c.phone_no = me;
			c.star = (int) star;
			c.evaluate = nz(p.get("evaluate"));
			c.time = now();
			comments.add(c);
			rated.add(id);
			// When every distinct commodity has a comment, the order moves to 12. For an order of
			// A and B, rating A keeps it at 11, rating B then sets 12, and after that further
			// comments fail the status check.
			if (rated.equals(all)) move(o, "mod_time", "12", "11");
			return ok("评价成功");
		}
		case "Complain_addComplain":
			if (empty(p.get("complainto")) || empty(p.get("content"))) return fail("投诉对象和内容不能为空");
			complaints.add(new String[] {me, p.get("complainto"), p.get("content"), now()});
			return ok("您的投诉信息已收到，处理后将与您联系");
		// Builds a charge for an order in status 2, 200 or 201 without changing the order; channel
		// 1 is alipay and 2 is wx. The order becomes paid only through payOrder.
		case "Pay_create": {
			Order o = order(nz(p.get("order_id")));
			if (o == null || !o.phone_no.equals(me)) return fail("订单不存在");
			if (!Arrays.asList("2", "200", "201").contains(o.status)) return fail("当前订单状态不能付款");
			String channel = "1".equals(p.get("channel")) ? "alipay" : "2".equals(p.get("channel")) ? "wx" : null;
			if (channel == null) return fail("不支持的支付方式");
			StringBuilder body = new StringBuilder();
			for (OrderLine l : o.lines) body.append(body.length() == 0 ? "" : ",").append(commodity(l.commodity_id).comments);
			long created = System.currentTimeMillis() / 1000;
			// amount is in cents, so total_price "28.5" gives 2850; time_expire is one hour after
			// created, both in seconds.
			return ok(obj("id", "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24), "object", "charge",
					"created", created, "livemode", false, "paid", false, "channel", channel, "order_no", o.order_id,
					"client_ip", nz(p.get("ip")), "amount", new BigDecimal(o.total_price).movePointRight(2).intValue(), "currency", "cny",
					"subject", shop(o.shop_id).shop_name, "body", body.toString(), "time_expire", created + 3600));
		}
		// Unknown actions give null, which serve turns into a 404.
		default:
			return null;
		}
	}

	// ---- data ----

	static class Seed {
		/**
		 * Field names match the seed.json keys that Gson fills by name.
		 */
		String register_agreement, dispute_agreement;
		List<Market> markets;
		List<Seller> sellers;
		List<Shop> shops;
		List<Type> types;
		List<Commodity> commodities;
		List<Notice> notices;
	}

	static class Market { String market_id, market_name, lon, lat; }
	static class Seller { String phone_no, user_name, sex, hp_img, notice_msg; }
	static class Shop { String shop_id, market_id, phone_no, shop_name, star, logo, shop_address, lon, lat; int like_cnt; }
	static class Type { String type_id, type_name; }
	/**
	 * price is a decimal string, parsed with BigDecimal wherever sums are made.
	 */
	static class Spec { String code, price; }
	static class Commodity { String commodity_id, shop_id, type_id, comments; int salevolume, likevolumne; List<Spec> spec; List<String> img; }
	static class Notice { String title, add_time, comments; }

	/**
	 * The defaults make a new user serialize empty profile fields and the avatar.png placeholder.
	 */
	static class User { String user_id, phone_no, password, user_name = "", sex = "", email = "", hp_img = "avatar.png"; }
	static class Address { String addr_id, phone_no, receiver, receiver_phone, province, region, county, street, address; boolean isdefault; }
	static class CartLine { String cart_id, phone_no, commodity_id, spec, add_time, mod_time; int quantity; }
	static class Collect { String collection_id, phone_no, shop_id, commodity_id; }
	static class Comment { String order_id, commodity_id, phone_no, evaluate, time; int star; }
	static class OrderLine { String cart_id, commodity_id, spec, price; int quantity; }

	/**
	 * Status codes used: 0 added, 1 submitted, 2 confirmed, 200 and 201 also payable, 3 paid, 4
	 * shipped, 11 received, 12 fully rated and 5 cancelled. times holds only the steps reached,
	 * keyed by TIMES names.
	 */
	static class Order {
		String order_id, phone_no, shop_id, status, price, total_price, delivery, message = "", pay_type = "";
		int total;
		JsonObject address;
		List<OrderLine> lines = new ArrayList<OrderLine>();
		Map<String, String> times = new HashMap<String, String>();
	}
}
