/*
 * BloomerServer: the stand-in for the app's server, one plain program on the JDK's com.sun.net.httpserver and Gson,
 * all state in memory, seeded with races and flower packages from seed.json beside it (on the test class path).
 * One HttpServer serves Config.PRE_SERVER, PRE_SERVER_CHAT and PRE_SERVER_PHOTO; tests start it in-process and
 * read its SMS codes (lastCode), pushes (outbox), waiting pulls (pulls) and use its hooks (expireTokens,
 * expireChatSessions, closeRace, reopenRace, setUpcoming, clockOffset). Its rules:
 * - Replies: HTTP 200, application/json; charset=utf-8, pretty-printed over several lines: {"status":"success",...} or
 *   {"status":"fail","error":{"msg":..[,"code":n][,"expire_time":-1]}}. expire_time -1 (never with a code) = access
 *   token past TOKEN_TTL seconds (refresh with R, then resend); 463 = unknown token; 419 = logged out; 480 = deleted
 *   or unknown post. The token comes from the query, the body, body.auth or a multipart part; device_token is kept.
 * - Accounts: pending (send_code) -> verified (verify_code, a session that may only register, refresh or log out) ->
 *   registered (START_FLOWERS flowers, a chat credential). Only registered accounts appear anywhere. SMS codes: random
 *   6 digits, printed, 600 s; one sign-up code per phone per 60 s. R lives until logout; a refresh retires the old
 *   access token (still accepted by the chat session refresh). Credentials: CipherCrypt as the app.
 * - Flowers: only flower.give moves them: giver balance -n, receiver received and race flowers +n (and the post's);
 *   ledgers giver->user and giver->post (none for self-gifts). Purchases credit a package once per receipt.
 * - Races: home race = first seed race neither upcoming nor closed; every registered account races there on its
 *   gender's board, ranked by race flowers desc, uid asc; colours #1 #FFC107, #2 #B0BEC5, #3 #CD7F32, else #FFFFFF.
 *   closeRace freezes the ranks into the achievements and resets race flowers; a gender change resets them too.
 * - Chat between A and B: A != B, no block either way, and given(A->B) >= B.chatting or given(B->A) >= A.chatting or
 *   they already have a room. Chat sessions live CHAT_TTL s; a dead one gets success + redirect_uri
 *   (message.send: fail + redirect_uri); ajax/session.refresh takes any token ever issued to a live login.
 *   message.pull holds up to PULL_HOLD s for messages not sent by the same user from the same device (any of its
 *   sessions, so a resend after a session refresh does not come back to a pull still waiting on the old one).
 * - Notifications bGFPost, bCOMPost, upPic, bCC are stored and pushed; chat messages are pushed only. Pushes go to
 *   the outbox (with the receiver's notification_token), none when his notifications are off or he has no token.
 * - Lists: the cursor is the id of the last item shown; newest first unless order_by/sort is asc.
 * - Purchases: start -> pending T id; success credits once; transaction.check closes a pending one after 15 min.
 */
package com.welvavik.bloomer.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BloomerServer {
	/** Lifetime of an access token, of a chat session (seconds); flowers given at registration; long-poll hold. */
	public int TOKEN_TTL = 3600, CHAT_TTL = 3600, START_FLOWERS = 100, PULL_HOLD = 25;
	/** Seconds added to the server clock (tests). */
	public volatile long clockOffset;
	/** Push stand-in: every push sent, as its data map plus "notification_token". */
	public final List<Map<String, String>> outbox = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static final Charset UTF8 = Charset.forName("UTF-8"), LATIN = Charset.forName("ISO-8859-1");
	private static final String JSON = "application/json; charset=utf-8";
	private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean running;
	private long seq;
	private int codeSeq;
	private final Map<Integer, User> users = new TreeMap<>();
	private final Map<String, User> phones = new HashMap<>();
	private final Map<String, Code> pending = new HashMap<>();
	private final Map<Integer, Code> codes = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Map<String, Session> tokens = new HashMap<>(), refreshes = new HashMap<>();
	private final Map<String, Chat> chats = new HashMap<>();
	private final Map<String, Photo> photos = new LinkedHashMap<>();
	private final Map<String, Post> posts = new LinkedHashMap<>();
	private final List<Note> notes = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<Race> races = new ArrayList<>();
	private final List<Rank> history = new ArrayList<>();
	private final List<Pack> packs = new ArrayList<>();
	private final Map<String, Txn> txns = new HashMap<>();
	private byte[] defaultAvatar, defaultCover;

	static class User {
		int uid, gender, balance, received, race, chatting = 1;
		String phone, password, name = "", about = "", chatCred, push = "", avatar;
		boolean registered, notify = true;
		long seen;
		List<String> covers = new ArrayList<>();
		LinkedHashSet<Integer> favs = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
		Map<Integer, Integer> given = new HashMap<>();
	}

	static class Session {
		User user;
		String device, token, refresh;
		long expires;
		boolean out;
	}

	static class Code {
		int id;
		String phone, password, code;
		long sent;
		User user;
		boolean verified, used;
	}

	static class Photo {
		String id;
		User owner;
		int ty;
		byte[] jpg, small, cover;
	}

	static class Post {
		String id, caption;
		User owner;
		Photo photo;
		int flowers;
		long time;
		boolean deleted;
		List<Comment> comments = new ArrayList<>();
		Map<Integer, Integer> givers = new HashMap<>();
	}

	static class Comment {
		String id, text;
		User user;
	}

	static class Note {
		String id, type, message, postId;
		User to, actor;
		long time;
		boolean read;
	}

	static class Chat {
		String id, device;
		User user;
		long expires;
		boolean revoked;
		int pulls;
		Map<Integer, Long> marks = new HashMap<>();
	}

	static class Msg {
		long seq, time;
		User from, to;
		String body, chat;
		boolean read;
	}

	static class Race {
		int irace;
		String name, color, closedOn = "";
		boolean upcoming, closed;
	}

	static class Rank {
		String id;
		Race race;
		User user;
		int rank;
	}

	static class Pack {
		String sku;
		int id, money, flower;
	}

	static class Txn {
		String id, state = "pending", order, receipt, reason;
		User user;
		Pack pack;
		long time;
	}

	/** A refusal: its reply is sent as is. */
	static class Fail extends RuntimeException {
		final JsonObject reply;

		Fail(JsonObject error) {
			super(null, null, false, false);
			reply = o("status", "fail", "error", error);
		}
	}

	/** What the app sent: query values (decoded), body (JSON, form or multipart parts), the chat header, a file. */
	static class Req {
		final String path, header;
		final Map<String, String> query;
		final JsonObject body;
		byte[] file;

		Req(String path, String header, Map<String, String> query, JsonObject body) {
			this.path = path;
			this.header = header == null ? "" : header;
			this.query = query;
			this.body = body;
		}

		String s(String k) {
			String v = query.get(k);
			JsonElement e = body.get(k);
			if (v == null && e != null && !e.isJsonNull()) {
				v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
			}
			return v;
		}

		String s(String k, String d) {
			String v = s(k);
			return v == null ? d : v;
		}

		double d(String k, double d) {
			try {
				return Double.parseDouble(s(k).trim());
			} catch (RuntimeException e) {
				return d;
			}
		}

		int i(String k, int d) {
			return (int) Math.round(d(k, d));
		}

		Req sub(String k) {
			JsonElement e = body.get(k);
			return new Req(path, header, new HashMap<String, String>(), e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject());
		}

		String token() {
			String t = s("access_token");
			return t != null ? t : sub("auth").s("access_token");
		}
	}

	/** Binds 127.0.0.1:port (0 = any free port) and reads the seed; start() serves. */
	public BloomerServer(int port) {
		try {
			// Binds the loopback address only, so in this stub just programs on the same machine
			// can connect, unlike the app's real server, which phones reach over the network.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			InputStream in = BloomerServer.class.getResourceAsStream("seed.json");
			JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, UTF8)).getAsJsonObject();
			for (JsonElement e : seed.getAsJsonArray("races")) {
				JsonObject j = e.getAsJsonObject();
				Race r = new Race();
				r.irace = j.get("irace").getAsInt();
				r.name = j.get("name").getAsString();
				r.color = j.get("color").getAsString();
				r.upcoming = j.has("upcoming") && j.get("upcoming").getAsBoolean();
				r.closed = j.has("closed") && j.get("closed").getAsBoolean();
				races.add(r);
			}
			for (JsonElement e : seed.getAsJsonArray("packages")) {
				JsonObject j = e.getAsJsonObject();
				Pack p = new Pack();
				p.id = packs.size() + 1;
				p.sku = j.get("sku").getAsString();
				p.money = j.get("money").getAsInt();
				p.flower = j.get("flower").getAsInt();
				packs.add(p);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public void start() {
		running = true;
		http.start();
	}

	public void stop() {
		synchronized (this) {
			running = false;
			notifyAll();
		}
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The last code "sent" to a phone ("+84-912345678" or "912345678"), sign-up or forgotten password. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone.startsWith("+84-") ? phone : "+84-" + phone);
	}

	/** Every access token issued so far is past its lifetime from now on. */
	public synchronized void expireTokens() {
		for (Session s : tokens.values()) {
			s.expires = now() - 1;
		}
	}

	/** How many message pulls wait on the chat session now. */
	public synchronized int pulls(String session) {
		Chat c = chats.get(session);
		return c == null ? 0 : c.pulls;
	}

	/** Every chat session is past its lifetime from now on. */
	public synchronized void expireChatSessions() {
		for (Chat c : chats.values()) {
			c.expires = now() - 1;
		}
	}

	/** Closes a race: the home race's ranks are frozen into the achievements and race flowers start again at 0. */
	public synchronized void closeRace(int irace) {
		for (Race x : races) {
			if (x.irace == irace && !x.closed) {
				boolean home = x == home();
				for (int g = 0; home && g < 2; g++) {
					List<User> b = board(irace, g);
					for (int i = 0; i < b.size(); i++) {
						Rank k = new Rank();
						k.id = id('H');
						k.race = x;
						k.user = b.get(i);
						k.rank = i + 1;
						history.add(k);
					}
				}
				x.closed = true;
				x.closedOn = new SimpleDateFormat("dd/MM/yyyy").format(new Date(now() * 1000));
				for (User u : users.values()) {
					u.race = home ? 0 : u.race;
				}
			}
		}
	}

	/** Makes a race upcoming again (true) or open now (false), as a new month would (tests). */
	public synchronized void setUpcoming(int irace, boolean upcoming) {
		for (Race x : races) {
			if (x.irace == irace) {
				x.upcoming = upcoming;
			}
		}
	}

	/** Opens a closed race again (tests); the ranks closeRace froze stay in the achievements. */
	public synchronized void reopenRace(int irace) {
		for (Race x : races) {
			if (x.irace == irace) {
				x.closed = false;
			}
		}
	}

	/** Starts on port args[0] (8585 by default) for a person running it alone. */
	public static void main(String[] args) {
		BloomerServer server = new BloomerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8585);
		server.start();
		System.out.println("Bloomer server stand-in at " + server.url());
	}

	// ---- HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			Req r = read(x);
			JsonObject out = null;
			byte[] image = null;
			synchronized (this) {
				if (r.path.matches("picture/(hprofile-xp-11|himage|cover)/.*")) {
					image = image(r.path);
				} else {
					try {
						out = api(r);
					} catch (Fail f) {
						out = f.reply;
					} catch (RuntimeException e) {
						e.printStackTrace();
						out = fail("Server error: " + e).reply;
					}
				}
			}
			if (out != null) {
				send(x, 200, JSON, PRETTY.toJson(out).getBytes(UTF8));
			} else if (image != null) {
				send(x, 200, "image/jpeg", image);
			} else {
				send(x, 404, JSON, fail("Not found: " + r.path).reply.toString().getBytes(UTF8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, data.length);
		x.getResponseBody().write(data);
	}

	private Req read(HttpExchange x) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = x.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		byte[] data = buf.toByteArray();
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		JsonObject body = new JsonObject();
		byte[] file = null;
		String text = new String(data, UTF8).trim();
		if (text.startsWith("{")) {
			try {
				body = JsonParser.parseString(text).getAsJsonObject();
			} catch (RuntimeException e) {
				body = new JsonObject();
			}
		} else if (type.startsWith("multipart/form-data")) {
			byte[] delim = ("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(LATIN);
			for (int pos = indexOf(data, delim, 0), next; pos >= 0; pos = next) {
				int start = pos + delim.length + 2;
				int head = indexOf(data, "\r\n\r\n".getBytes(LATIN), start);
				next = indexOf(data, delim, start);
				if (head < 0 || next < 0) {
					break;
				}
				Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(new String(data, start, head - start, UTF8));
				byte[] part = Arrays.copyOfRange(data, head + 4, Math.max(head + 4, next - 2));
				if (!m.find()) {
					continue;
				} else if (m.group(1).equals("upl")) {
					file = part;
				} else {
					body.addProperty(m.group(1), new String(part, UTF8));
				}
			}
		} else {
			for (Map.Entry<String, String> e : form(text).entrySet()) {
				body.addProperty(e.getKey(), e.getValue());
			}
		}
		Req r = new Req(x.getRequestURI().getRawPath().replaceFirst("^/+", ""), x.getRequestHeaders().getFirst("Authorization"),
				form(x.getRequestURI().getRawQuery()), body);
		r.file = file;
		return r;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- JSON and small helpers

	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else {
				o.add(k, v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
			}
		}
		return o;
	}

	static JsonObject ok(Object... kv) {
		return merge(o("status", "success"), o(kv));
	}

	static <T> JsonArray arr(Collection<T> items, Function<T, JsonElement> f) {
		JsonArray a = new JsonArray();
		for (T t : items) {
			a.add(f.apply(t));
		}
		return a;
	}

	static Fail fail(String msg) {
		return new Fail(o("msg", msg));
	}

	static Fail fail(String msg, int code) {
		return new Fail(o("msg", msg, "code", code));
	}

	/** Items after the cursor (an id of the list) in list order (ids carry a rising number), at most max. */
	static <T> List<T> page(Collection<T> all, Function<T, String> id, Predicate<T> keep, boolean asc, String cursor, int max) {
		List<T> l = new ArrayList<>(all);
		if (!asc) {
			Collections.reverse(l);
		}
		long c = seqOf(cursor);
		List<T> out = new ArrayList<>();
		for (T t : l) {
			long s = seqOf(id.apply(t));
			if (out.size() < (max < 1 ? 20 : max) && keep.test(t) && (c < 0 || (asc ? s > c : s < c))) {
				out.add(t);
			}
		}
		return out;
	}

	static long seqOf(String id) {
		try {
			return Long.parseLong(id.substring(1));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	long now() {
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	private String id(char prefix) {
		return prefix + String.valueOf(++seq);
	}

	private String token() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			b.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
		}
		return b.toString();
	}

	private String avatar(User u) {
		return url() + "picture/himage/" + u.uid + "/s?v=" + (u.avatar == null ? "0" : u.avatar);
	}

	private String photoUrl(String id) {
		return url() + "picture/hprofile-xp-11/" + id + "-o.jpg";
	}

	// ---- credentials and sessions

	private static String decrypt(String secret, String data) {
		try {
			return new CipherCrypt(Config.APP_KEY, new CipherCrypt().decryptText(secret)).decryptText(data);
		} catch (Exception e) {
			throw fail("Invalid credential");
		}
	}

	private static String enc(String s) {
		try {
			return new CipherCrypt().encryptText(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The credential's plain text split on "+|+" into two parts. */
	private static String[] credential(Req r) {
		if (!Config.APP_ID.equals(r.s("app_id"))) {
			throw fail("Unknown application");
		}
		String[] c = decrypt(r.s("secret_client", ""), r.s("credential", "")).split("\\+\\|\\+", 2);
		return c.length == 2 ? c : new String[] { c[0], "" };
	}

	private void sms(Code c) {
		c.code = String.format("%06d", random.nextInt(1000000));
		c.sent = now();
		lastCodes.put(c.phone, c.code);
		// No text message leaves this stub: the six-digit code is only printed here and kept in
		// lastCodes for lastCode to return, unlike a real sign-up, where the code reaches the
		// phone by SMS.
		System.out.println("SMS to " + c.phone + ": your Bloomer code is " + c.code);
	}

	private Session login(User u, String device) {
		Session s = new Session();
		s.user = u;
		s.device = device == null || device.isEmpty() ? token() : device;
		s.refresh = token();
		refreshes.put(s.refresh, s);
		newAccess(s);
		return s;
	}

	private void newAccess(Session s) {
		s.token = token();
		s.expires = now() + TOKEN_TTL;
		tokens.put(s.token, s);
	}

	private Session session(Req r, boolean expiredOk) {
		String t = r.token();
		Session s = t == null ? null : tokens.get(t);
		if (s == null) {
			throw fail("Unknown access token, please log in", 463);
		} else if (s.out) {
			throw fail("You have logged out", 419);
		} else if (!expiredOk && (!t.equals(s.token) || s.expires <= now())) {
			throw new Fail(o("msg", "Your access token has expired", "expire_time", -1));
		}
		return s;
	}

	/** The caller's registered account. */
	private User auth(Req r) {
		User u = session(r, false).user;
		if (!u.registered) {
			throw fail("Please complete your registration");
		}
		return u;
	}

	private User user(int uid) {
		User u = users.get(uid);
		if (u == null || !u.registered) {
			throw fail("This user does not exist");
		}
		return u;
	}

	private Post post(String id) {
		Post p = id == null ? null : posts.get(id);
		if (p == null || p.deleted) {
			throw fail("This picture has been deleted", 480);
		}
		return p;
	}

	private JsonObject loginReply(Session s) {
		User u = s.user;
		return o("user", o("uid", u.uid, "screen_name", u.name, "num_flower", u.balance, "gender", u.gender), "auth",
				o("device_token", s.device, "access_token", s.token, "cridential_ejab", enc(u.chatCred), "refresh_token", enc(s.refresh)));
	}

	// ---- races and rules

	private Race home() {
		for (Race x : races) {
			if (!x.upcoming && !x.closed) {
				return x;
			}
		}
		return null;
	}

	private List<User> board(int irace, int gender) {
		List<User> b = new ArrayList<>();
		Race h = home();
		for (User u : users.values()) {
			if (h != null && h.irace == irace && u.registered && u.gender == gender) {
				b.add(u);
			}
		}
		Collections.sort(b, (a, c) -> a.race != c.race ? c.race - a.race : a.uid - c.uid);
		return b;
	}

	private int rank(User u) {
		Race h = home();
		return h == null || !u.registered ? 0 : board(h.irace, u.gender).indexOf(u) + 1;
	}

	static String color(int rank) {
		return rank == 1 ? "#FFC107" : rank == 2 ? "#B0BEC5" : rank == 3 ? "#CD7F32" : "#FFFFFF";
	}

	private JsonObject racer(List<User> b, int i) {
		User u = b.get(i);
		return o("uid", u.uid, "name", u.name, "about_me", u.about, "avatar", avatar(u), "num_flower", u.race, "rank",
				o("rank", i + 1, "color_code", color(i + 1)));
	}

	/** Rank 1, then ranks max(2, r-10)..r+10; [] if r is not on the board. */
	private JsonArray around(List<User> b, int r) {
		JsonArray a = new JsonArray();
		for (int k = 1; r >= 1 && r <= b.size() && k <= Math.min(r + 10, b.size()); k = k == 1 ? Math.max(2, r - 10) : k + 1) {
			a.add(racer(b, k - 1));
		}
		return a;
	}

	private static int given(User a, User b) {
		Integer n = a.given.get(b.uid);
		return n == null ? 0 : n;
	}

	private boolean canChat(User a, User b, boolean blockTest) {
		if (a == b || blockTest && (a.blocks.contains(b.uid) || b.blocks.contains(a.uid))) {
			return false;
		}
		return given(a, b) >= b.chatting || given(b, a) >= a.chatting || !room(a, b.uid).isEmpty();
	}

	private void gender(User u, int g) {
		if (g != 0 && g != 1) {
			throw fail("Please choose a gender");
		} else if (g != u.gender) {
			u.gender = g;
			u.race = 0;
		}
	}

	private static String name(String s) {
		s = s == null ? "" : s.trim();
		if (s.isEmpty() || s.length() > 50) {
			throw fail("Your name must have 1 to 50 characters");
		}
		return s;
	}

	/** Givers to a user (or post) with their totals, most first. */
	private List<Map.Entry<User, Integer>> sponsors(Map<Integer, Integer> gifts) {
		List<Map.Entry<User, Integer>> l = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : gifts.entrySet()) {
			l.add(new AbstractMap.SimpleEntry<>(users.get(e.getKey()), e.getValue()));
		}
		Collections.sort(l, (a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().uid - b.getKey().uid : b.getValue() - a.getValue());
		return l;
	}

	private Map<Integer, Integer> giftsTo(User u) {
		Map<Integer, Integer> m = new HashMap<>();
		for (User g : users.values()) {
			if (g.given.containsKey(u.uid)) {
				m.put(g.uid, g.given.get(u.uid));
			}
		}
		return m;
	}

	private JsonArray sponsorRows(User me, Map<Integer, Integer> gifts) {
		JsonArray a = new JsonArray();
		for (Map.Entry<User, Integer> e : sponsors(gifts)) {
			User g = e.getKey();
			JsonObject row = o("screen_name", g.name, "num_flower", e.getValue(), "uid", g.uid, "avatar", avatar(g), "isActiveProfile", g.registered);
			if (g != me) {
				row.addProperty("is_chat", canChat(me, g, false));
			}
			a.add(row);
		}
		return a;
	}

	private JsonObject face(Post p) {
		String photo = photoUrl(p.photo.id);
		return o("uid", p.owner.uid, "name", p.owner.name, "photo", photo, "uri_photo", photo, "avatar", avatar(p.owner), "num_flower",
				p.flowers, "timestamp", p.time, "post_id", p.id, "content_post", p.caption, "photo_id", p.photo.id);
	}

	/** Stores a notification for the feed and pushes it. */
	private void note(User to, User actor, String type, String message, String postId) {
		Note n = new Note();
		n.id = id('N');
		n.to = to;
		n.actor = actor;
		n.type = type;
		n.message = message;
		n.postId = postId;
		n.time = now();
		notes.add(n);
		push(to, actor, type, message, postId);
	}

	private void push(User to, User actor, String type, String message, String postId) {
		if (to.notify && !to.push.isEmpty()) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("notification_token", to.push);
			m.put("message", message.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			m.put("screen_name", actor.name);
			m.put("type", type);
			m.put("uid", String.valueOf(actor.uid));
			m.put("post_id", postId == null ? "" : postId);
			outbox.add(m);
			System.out.println("push " + m);
		}
	}

	// ---- chat helpers

	private List<Msg> room(User me, int partner) {
		List<Msg> l = new ArrayList<>();
		for (Msg m : msgs) {
			if (m.from == me && m.to.uid == partner || m.to == me && m.from.uid == partner) {
				l.add(m);
			}
		}
		return l;
	}

	private Chat chat(Req r) {
		return chats.get(r.header.split(":", -1)[0]);
	}

	private boolean live(Chat c) {
		return c != null && !c.revoked && c.expires > now();
	}

	private String redirect(Req r) {
		return url() + "ajax/session.refresh?sid=" + r.header.split(":", -1)[0].replaceAll("[^A-Za-z0-9]", "");
	}

	private Chat newChat(User u, String device, Chat old) {
		Chat c = new Chat();
		c.id = token();
		c.user = u;
		c.device = device;
		c.expires = now() + CHAT_TTL;
		if (old != null) {
			c.marks.putAll(old.marks);
		}
		chats.put(c.id, c);
		return c;
	}

	private JsonObject alert(User u) {
		int m = 0, n = 0;
		for (Msg x : msgs) {
			m += x.to == u && !x.read ? 1 : 0;
		}
		for (Note x : notes) {
			n += x.to == u && !x.read ? 1 : 0;
		}
		return o("total", m + n, "message", m, "notification", n);
	}

	private JsonElement msg(Msg m) {
		return o("sender_id", m.from.uid, "body", m.body, "avatar", avatar(m.from), "timestamp", m.time);
	}

	/** Room messages after the session's mark that this user did not send from this session's device. */
	private List<Msg> fresh(Chat c, int roster) {
		List<Msg> room = room(c.user, roster), l = new ArrayList<>();
		if (!c.marks.containsKey(roster)) {
			c.marks.put(roster, room.isEmpty() ? 0 : room.get(room.size() - 1).seq);
		}
		for (Msg m : room) {
			if (m.seq > c.marks.get(roster) && !(m.from == c.user && c.device.equals(chats.get(m.chat).device))) {
				l.add(m);
			}
		}
		return l;
	}

	// ---- images

	private byte[] image(String path) {
		Matcher m;
		if ((m = Pattern.compile("picture/hprofile-xp-11/(\\w+)-o\\.jpg").matcher(path)).matches()) {
			Photo ph = photos.get(m.group(1));
			return m.group(1).equals("0") ? defaults(true) : ph == null ? null : ph.jpg;
		} else if ((m = Pattern.compile("picture/himage/(\\d+)/([so])").matcher(path)).matches()) {
			User u = users.get(num(m.group(1)));
			Photo ph = u == null || u.avatar == null ? null : photos.get(u.avatar);
			if (ph == null) {
				return defaults(true);
			} else if (m.group(2).equals("s") && ph.small == null) {
				BufferedImage img = decode(ph.jpg);
				double f = Math.min(1, 200.0 / Math.max(img.getWidth(), img.getHeight()));
				ph.small = jpeg(img, (int) Math.max(1, img.getWidth() * f), (int) Math.max(1, img.getHeight() * f));
			}
			return m.group(2).equals("s") ? ph.small : ph.jpg;
		} else if ((m = Pattern.compile("picture/cover/(\\w+)\\.jpg").matcher(path)).matches()) {
			Photo ph = photos.get(m.group(1));
			if (m.group(1).equals("default")) {
				return defaults(false);
			} else if (ph != null && ph.cover == null) {
				ph.cover = band(ph, 0, 0);
			}
			return ph == null ? null : ph.cover;
		}
		return null;
	}

	private static BufferedImage decode(byte[] data) {
		try {
			return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] jpeg(BufferedImage img, int w, int h) {
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(rgb, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The 5:3 full-width band whose top is y in an image shown wscreen pixels wide (0 = its own width). */
	private static byte[] band(Photo ph, double y, double wscreen) {
		BufferedImage img = decode(ph.jpg);
		int w = img.getWidth(), h = img.getHeight(), bh = Math.max(1, Math.min(h, w * 3 / 5));
		int top = (int) Math.max(0, Math.min(h - bh, Math.round(y * (wscreen > 0 ? w / wscreen : 1))));
		BufferedImage sub = img.getSubimage(0, top, w, bh);
		return jpeg(sub, w, bh);
	}

	/** The default avatar (a grey square with a light disc) or the default cover (plain pink, 5:3). */
	private byte[] defaults(boolean avatar) {
		if (defaultAvatar == null) {
			BufferedImage a = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), c = new BufferedImage(600, 360, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = a.createGraphics();
			g.setColor(new Color(0xBDBDBD));
			g.fillRect(0, 0, 200, 200);
			g.setColor(new Color(0xEEEEEE));
			g.fillOval(50, 40, 100, 100);
			g.dispose();
			g = c.createGraphics();
			g.setColor(new Color(0xF8BBD0));
			g.fillRect(0, 0, 600, 360);
			g.dispose();
			defaultAvatar = jpeg(a, 200, 200);
			defaultCover = jpeg(c, 600, 360);
		}
		return avatar ? defaultAvatar : defaultCover;
	}

	// ---- the API

	private JsonObject api(Req r) {
		String path = r.path;
		switch (path) {
		// auth and account
		case "oauth/auth.register.send_code": {
			String[] c = credential(r);
			if (!c[0].matches("\\+84-\\d+")) {
				throw fail("Please enter a valid phone number");
			} else if (c[1].isEmpty()) {
				throw fail("Please enter a password");
			} else if (phones.containsKey(c[0])) {
				throw fail("This phone number is already registered");
			}
			Code p = pending.get(c[0]);
			if (p != null && now() - p.sent < 60) {
				throw fail("Please wait a minute before asking for a new code");
			} else if (p == null) {
				p = new Code();
				p.id = ++codeSeq;
				p.phone = c[0];
				pending.put(p.phone, p);
				codes.put(p.id, p);
			}
			p.password = c[1];
			sms(p);
			return ok("m_id", p.id);
		}
		case "oauth/auth.register.verify_code": {
			String[] c = credential(r);
			Code p = codes.get(num(c[0]));
			if (p == null || p.user != null || p.used) {
				throw fail("Please sign up again");
			} else if (!c[1].trim().equals(p.code)) {
				throw fail("The code is not correct");
			} else if (now() - p.sent > 600) {
				throw fail("The code has expired, please ask for a new one");
			} else if (phones.containsKey(p.phone)) {
				throw fail("This phone number is already registered");
			}
			User u = new User();
			u.uid = users.size() + 1;
			u.phone = p.phone;
			u.password = p.password;
			u.push = r.s("notification_token", "");
			users.put(u.uid, u);
			phones.put(u.phone, u);
			pending.remove(p.phone);
			p.used = true;
			Session s = login(u, r.s("device_token", ""));
			return ok("auth", o("access_token", s.token, "refresh_token", s.refresh));
		}
		case "oauth/auth.register": {
			Session s = session(r, false);
			User u = s.user;
			if (u.registered) {
				throw fail("You are already registered");
			}
			String name = name(r.s("screen_name"));
			gender(u, r.i("gender", -1));
			u.name = name;
			u.registered = true;
			u.balance = START_FLOWERS;
			u.chatCred = token();
			return merge(ok(), loginReply(s));
		}
		case "oauth/auth.authorize": {
			String[] c = credential(r);
			User u = phones.get(c[0]);
			if (u == null || !u.password.equals(c[1])) {
				throw fail("Wrong phone number or password");
			}
			String push = r.s("notification_token", "");
			u.push = push.isEmpty() ? u.push : push;
			Session s = login(u, r.s("device_token", ""));
			if (!u.registered) {
				return o("status", "verified", "auth", o("access_token", s.token, "refresh_token", s.refresh));
			}
			Race h = home();
			JsonObject out = merge(ok(), loginReply(s));
			out.add("race", h == null ? o("is_model", false) : o("is_model", true, "irace", h.irace));
			return out;
		}
		case "oauth/auth.refresh_token": {
			Session s = refreshes.get(decrypt(r.s("secret_client", ""), r.s("refresh_token", "")));
			if (s == null || s.out) {
				throw fail(s == null ? "Unknown refresh token, please log in again" : "You have logged out");
			}
			newAccess(s);
			return ok("access_token", s.token);
		}
		case "oauth/auth.logout": {
			Session s = session(r, true);
			s.out = true;
			for (Chat c : chats.values()) {
				c.revoked |= c.user == s.user && c.device.equals(s.device);
			}
			return ok();
		}
		case "account/account.forget.who": {
			User u = phones.get(r.s("field", ""));
			if (u == null || !u.registered) {
				throw fail("No account uses this phone number");
			}
			Code f = new Code();
			f.id = ++codeSeq;
			f.user = u;
			f.phone = u.phone;
			codes.put(f.id, f);
			sms(f);
			return ok("f_id", f.id, "uid", u.uid, "avatar", avatar(u));
		}
		case "account/account.forget.verify_code": {
			Code f = codes.get(r.i("f_id", -1));
			if (f == null || f.user == null || f.used) {
				throw fail("Please start again");
			} else if (!r.s("active_code", "").trim().equals(f.code)) {
				throw fail("The code is not correct");
			} else if (now() - f.sent > 600) {
				throw fail("The code has expired, please start again");
			}
			f.verified = true;
			return ok();
		}
		case "account/account.forget.change_pass": {
			String[] c = credential(r);
			Code f = codes.get(num(c[0]));
			if (f == null || f.user == null || !f.verified || f.used) {
				throw fail("Please verify your phone number first");
			} else if (c[1].isEmpty()) {
				throw fail("Please enter a password");
			}
			f.user.password = c[1];
			f.used = true;
			return ok();
		}
		case "account/profile.me": {
			User me = auth(r);
			return ok("user", o("uid", me.uid, "name", me.name, "email", "", "mobile", me.phone, "avatar", avatar(me), "gender", me.gender,
					"chatting", me.chatting, "your_num_flower", me.balance, "num_received_flower", me.received, "rank", rank(me), "about_me",
					me.about, "living_in", "", "birthday", "", "sponsors", giftsTo(me).size(), "photo_id", me.avatar == null ? "0" : me.avatar));
		}
		case "account/profile.fetch": {
			User me = auth(r), u = user(r.i("user_id", me.uid));
			int rk = rank(u);
			return ok("user", o("uid", u.uid, "name", u.name, "avatar", avatar(u), "about_me", u.about, "gender", u.gender, "num_received_flower",
					u.received, "rank", o("rank", rk, "color_code", color(rk)), "isFav", me.favs.contains(u.uid), "isSponsor", given(me, u) > 0,
					"is_chat", canChat(me, u, false), "remain_flower", me == u ? 0 : Math.max(0, u.chatting - given(me, u)), "living_in", "",
					"sponsors", giftsTo(u).size(), "photo_id", u.avatar == null ? "0" : u.avatar));
		}
		case "account/profile.update": {
			User me = auth(r);
			Req a = r.sub("account");
			String name = a.s("screen_name") == null ? me.name : name(a.s("screen_name"));
			if (a.s("gender") != null) {
				gender(me, a.i("gender", -1));
			}
			me.name = name;
			return ok();
		}
		case "account/profile.update.about-me": {
			User me = auth(r);
			String about = r.sub("account").s("about_me", "");
			if (about.length() > 200) {
				throw fail("About me can have at most 200 characters");
			}
			me.about = about;
			return ok();
		}
		case "account/profile.change-gender":
			gender(auth(r), r.i("gender", -1));
			return ok();
		// race
		case "service/racename.fetches": {
			JsonArray a = new JsonArray();
			for (boolean upcoming : new boolean[] { false, true }) {
				for (Race x : races) {
					if (!x.closed && x.upcoming == upcoming) {
						a.add(o("irace", x.irace, "isComming", x.upcoming, "race_name", x.name, "color_race", x.color));
					}
				}
			}
			return ok("race_names", a);
		}
		case "api/race.fetches":
		case "api/race.fetches.byme":
		case "api/race.favorites":
		case "api/race.search": {
			User me = auth(r);
			List<User> b = board(r.i("irace", -1), r.i("gender", -1));
			JsonArray a = new JsonArray();
			if (path.equals("api/race.fetches.byme")) {
				a = around(b, b.indexOf(me) + 1);
			} else if (path.equals("api/race.search")) {
				String t = r.s("term", "").trim();
				t = t.startsWith("%23") ? "#" + t.substring(3) : t;
				if (t.startsWith("#")) {
					return ok("races", around(b, num(t.substring(1))), "users", new JsonArray());
				}
				for (int i = 0; i < b.size() && a.size() < 20; i++) {
					User u = b.get(i);
					if (u.name.toLowerCase().contains(t.toLowerCase())) {
						a.add(o("uid", u.uid, "name", u.name, "avatar", avatar(u), "rank", i + 1));
					}
				}
				return ok("users", a, "races", new JsonArray());
			}
			for (int i = 0; i < b.size(); i++) {
				if (path.equals("api/race.fetches") ? i < 30 : me.favs.contains(b.get(i).uid)) {
					a.add(racer(b, i));
				}
			}
			return ok("races", a);
		}
		case "picture/covers.load": {
			User me = auth(r);
			JsonArray a = arr(user(r.i("user_id", me.uid)).covers, id -> o("photo_id", id, "plarge", photoUrl(id), "pcover",
					url() + "picture/cover/" + id + ".jpg"));
			if (a.size() == 0) {
				a.add(o("photo_id", null, "plarge", url() + "picture/cover/default.jpg", "pcover", url() + "picture/cover/default.jpg"));
			}
			return ok("photos", a);
		}
		// explore and search
		case "api/face.explorer":
		case "api/face.search":
		case "api/face.favorites":
		case "social/post.fetch.posts-user": {
			User me = auth(r);
			int g = r.i("gender", -1), max = r.i(path.startsWith("api/face.") && !path.endsWith("favorites") ? "offset" : "max", 20);
			String t = r.s("term", "").toLowerCase();
			User u = path.startsWith("social/") ? user(r.i("user_id", me.uid)) : null;
			Predicate<Post> keep = path.endsWith("favorites") ? p -> me.favs.contains(p.owner.uid) : u != null ? p -> p.owner == u
					: p -> (g < 0 || p.owner.gender == g) && (path.endsWith("explorer") || p.owner.name.toLowerCase().contains(t)
							|| p.caption.toLowerCase().contains(t));
			return ok("faces", arr(page(posts.values(), p -> p.id, p -> !p.deleted && keep.test(p), "asc".equals(r.s("order_by")),
					r.s("post_id", ""), max), this::face));
		}
		case "api/people.randoms": {
			User me = auth(r);
			List<User> l = new ArrayList<>();
			for (User u : users.values()) {
				if (u.registered && u != me && u.gender == r.i("gender", -1)) {
					l.add(u);
				}
			}
			Collections.shuffle(l, random);
			return ok("users", arr(l.subList(0, Math.min(4, l.size())), u -> o("uid", u.uid, "avatar", avatar(u))));
		}
		case "api/user.search": {
			auth(r);
			List<User> l = new ArrayList<>();
			for (User u : users.values()) {
				if (u.registered && l.size() < 30 && u.name.toLowerCase().contains(r.s("term", "").trim().toLowerCase())) {
					l.add(u);
				}
			}
			return ok("users", arr(l, u -> o("uid", u.uid, "screen_name", u.name, "avatar", avatar(u))));
		}
		// posts, pictures, comments
		case "social/post.fetch.a-post": {
			auth(r);
			Post p = post(r.s("post_id"));
			return ok("post", o("account", o("uid", p.owner.uid, "screen_name", p.owner.name, "avatar", avatar(p.owner)), "content_post",
					p.caption, "num_flower", p.flowers, "photo", photoUrl(p.photo.id), "post_id", p.id, "photo_id", p.photo.id, "timestamp", p.time));
		}
		case "social/post.edit.caption":
		case "social/post.delete": {
			User me = auth(r);
			Post p = post(r.s("post_id"));
			if (p.owner != me) {
				throw fail("This is not your picture");
			} else if (path.equals("social/post.delete")) {
				p.deleted = true;
			} else {
				p.caption = r.s("content_post", "");
			}
			return ok();
		}
		case "social/post.comments.fetch": {
			auth(r);
			List<Comment> l = new ArrayList<>(post(r.s("post_id")).comments);
			if (!"asc".equals(r.s("sort"))) {
				Collections.reverse(l);
			}
			return ok("comments", arr(l, c -> o("__comment_id", c.id, "name", c.user.name, "__content", c.text, "avatar", avatar(c.user))));
		}
		case "social/post.comment": {
			User me = auth(r);
			Post p = post(r.s("post_id"));
			Comment c = new Comment();
			c.text = r.s("__content", "").trim();
			if (c.text.isEmpty()) {
				throw fail("Please write a comment");
			}
			c.id = id('C');
			c.user = me;
			p.comments.add(c);
			if (p.owner != me) {
				note(p.owner, me, "bCOMPost", "<b>" + esc(me.name) + "</b> commented on your picture", p.id);
			}
			return ok("__comment_id", c.id);
		}
		case "social/post.comment.delete": {
			User me = auth(r);
			Post p = post(r.s("post_id"));
			for (Comment c : p.comments) {
				if (c.id.equals(r.s("comment_id"))) {
					if (me != p.owner && me != c.user) {
						throw fail("You can't delete this comment");
					}
					p.comments.remove(c);
					return ok();
				}
			}
			throw fail("This comment does not exist");
		}
		case "picture/photo.attached": {
			User me = auth(r);
			BufferedImage img = decode(r.file);
			if (img == null) {
				throw fail("Please choose a picture");
			}
			Photo ph = new Photo();
			ph.id = id('F');
			ph.owner = me;
			ph.ty = r.i("__ty", 0) == 1 ? 1 : 0;
			ph.jpg = jpeg(img, img.getWidth(), img.getHeight());
			photos.put(ph.id, ph);
			me.avatar = ph.ty == 1 ? ph.id : me.avatar;
			return ok("photo_id", ph.id, "photo", photoUrl(ph.id), "avatar", avatar(me));
		}
		case "social/post.create": {
			User me = auth(r);
			Photo ph = photos.get(r.s("photo_id", ""));
			if (ph == null || ph.owner != me || ph.ty != 0) {
				throw fail("Please upload the picture first");
			}
			for (Post q : posts.values()) {
				if (q.photo == ph) {
					throw fail("This picture is already posted");
				}
			}
			Post p = new Post();
			p.id = id('P');
			p.owner = me;
			p.photo = ph;
			p.caption = r.s("content_post", "");
			p.time = now();
			posts.put(p.id, p);
			for (User u : users.values()) {
				if (u.favs.contains(me.uid)) {
					note(u, me, "upPic", "<b>" + esc(me.name) + "</b> posted a new picture", p.id);
				}
			}
			return ok("post_id", p.id);
		}
		case "picture/galaries.load": {
			User me = auth(r), u = user(r.i("user_id", me.uid));
			return ok("photos", arr(page(photos.values(), p -> p.id, p -> p.owner == u && p.ty == 0, "asc".equals(r.s("order_by")),
					r.s("photo_id", ""), r.i("max", 20)), ph -> o("photo_id", ph.id, "photo", photoUrl(ph.id))));
		}
		case "picture/cover.add": {
			User me = auth(r);
			JsonElement e = r.body.get("photos");
			if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() > 3) {
				throw fail("Please choose up to 3 pictures");
			}
			List<String> ids = new ArrayList<>();
			for (JsonElement x : e.getAsJsonArray()) {
				Photo ph = x.isJsonPrimitive() ? photos.get(x.getAsString()) : null;
				if (ph == null || ph.owner != me) {
					throw fail("This picture is not yours");
				}
				ids.add(ph.id);
			}
			for (String id : ids) {
				Photo ph = photos.get(id);
				ph.cover = me.covers.contains(id) && ph.cover != null ? ph.cover : band(ph, 0, 0);
			}
			me.covers = ids;
			return ok();
		}
		case "picture/photo.cover.crop": {
			User me = auth(r);
			String id = r.s("photo_id", "");
			if (!me.covers.contains(id)) {
				throw fail("This picture is not one of your covers");
			}
			photos.get(id).cover = band(photos.get(id), r.d("y", 0), r.d("wscreen", 0));
			return ok();
		}
		// favourites and blocks
		case "service/favourite.add":
		case "service/favourite.remove":
		case "service/block.add":
		case "service/block.remove": {
			User me = auth(r), u = user(r.i("uid", 0));
			boolean fav = path.contains("favourite");
			if (u == me) {
				throw fail(fav ? "You can't favourite yourself" : "You can't block yourself");
			}
			LinkedHashSet<Integer> set = fav ? me.favs : me.blocks;
			if (path.endsWith("add")) {
				set.add(u.uid);
			} else {
				set.remove(u.uid);
			}
			return ok();
		}
		case "api/race.favorites.one": {
			User me = auth(r);
			List<Integer> l = new ArrayList<>(me.favs);
			Collections.reverse(l);
			JsonArray a = new JsonArray();
			for (int uid : l) {
				User u = users.get(uid);
				int rk = rank(u);
				JsonObject row = o("uid", u.uid, "name", u.name, "avatar", avatar(u), "num_flower", u.received);
				if (rk > 0) {
					row.add("rank", o("rank", rk, "color_code", color(rk)));
					row.addProperty("race", home().name);
				}
				a.add(row);
			}
			return ok("races", a);
		}
		case "service/block.fetch":
			return ok("blockers", arr(auth(r).blocks, uid -> o("uid", uid, "screen_name", users.get(uid).name)));
		// flowers
		case "service/flower.give": {
			User me = auth(r);
			int n = r.i("num_flower", 0);
			Post p = "post".equals(r.s("type")) ? post(r.s("post_id")) : null;
			User to = p != null ? p.owner : user(r.i("receiver", 0));
			if (n < 1) {
				throw fail("Please give at least one flower");
			} else if (n > me.balance) {
				throw fail("You don't have enough flowers");
			}
			int before = given(me, to);
			me.balance -= n;
			to.received += n;
			to.race += n;
			if (p != null) {
				p.flowers += n;
			}
			if (to != me) {
				me.given.put(to.uid, before + n);
				if (p != null) {
					p.givers.put(me.uid, p.givers.containsKey(me.uid) ? p.givers.get(me.uid) + n : n);
					note(to, me, "bGFPost", "<b>" + esc(me.name) + "</b> gave " + n + " flowers to your picture", p.id);
				}
				if (before < to.chatting && before + n >= to.chatting) {
					note(me, to, "bCC", "You can now chat with <b>" + esc(to.name) + "</b>", null);
				}
			}
			return ok("my_nflower", me.balance, "num_flower", p != null ? p.flowers : to.race, "model_nflower", to.received, "isFav",
					me.favs.contains(to.uid));
		}
		// chat
		case "ajax/message.connect": {
			String[] h = r.header.split(":", -1);
			String cred = h.length < 3 ? "" : decrypt(h[0], h[1]);
			for (User u : users.values()) {
				if (u.registered && cred.equals(u.chatCred)) {
					u.seen = now();
					for (Chat c : chats.values()) {
						if (c.user == u && c.device.equals(h[2]) && live(c)) {
							return ok("auth_session", c.id);
						}
					}
					return ok("auth_session", newChat(u, h[2], null).id);
				}
			}
			throw fail("Unknown chat credential");
		}
		case "ajax/message.presence": {
			Chat c = chat(r);
			if (!live(c)) {
				return ok("redirect_uri", redirect(r));
			}
			c.user.seen = now();
			int roster = r.i("roster_id", 0);
			List<Msg> room = room(c.user, roster);
			for (Msg m : room) {
				m.read |= m.to == c.user;
			}
			c.marks.put(roster, room.isEmpty() ? 0 : room.get(room.size() - 1).seq);
			List<Msg> last = new ArrayList<>(room.subList(Math.max(0, room.size() - 50), room.size()));
			Collections.reverse(last);
			return ok("payload", arr(last, this::msg));
		}
		case "ajax/message.pull": {
			Chat c = chat(r);
			if (!live(c)) {
				return ok("alert", alert(c == null ? null : c.user), "redirect_uri", redirect(r));
			}
			int roster = r.i("roster_id", 0);
			long end = System.currentTimeMillis() + PULL_HOLD * 1000L;
			List<Msg> l;
			c.pulls++;
			while ((l = fresh(c, roster)).isEmpty() && running && System.currentTimeMillis() < end) {
				c.user.seen = now();
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			c.pulls--;
			c.user.seen = now();
			List<Msg> room = room(c.user, roster);
			for (Msg m : l) {
				m.read |= m.to == c.user;
			}
			c.marks.put(roster, room.isEmpty() ? 0 : room.get(room.size() - 1).seq);
			return ok("payload", arr(l, this::msg), "alert", alert(c.user));
		}
		case "ajax/message.send": {
			Chat c = chat(r);
			if (!live(c)) {
				Fail f = fail("Session expired");
				f.reply.addProperty("redirect_uri", redirect(r));
				throw f;
			}
			User me = c.user, to = user(r.i("__rev", 0));
			me.seen = now();
			String body = r.s("__message", "");
			if (body.trim().isEmpty()) {
				throw fail("Please write a message");
			} else if (to == me || me.blocks.contains(to.uid) || to.blocks.contains(me.uid)) {
				throw fail("You can't chat with " + to.name);
			} else if (!canChat(me, to, true)) {
				throw fail("Give " + to.name + " " + (to.chatting - given(me, to)) + " more flowers to chat");
			}
			Msg m = new Msg();
			m.seq = ++seq;
			m.from = me;
			m.to = to;
			m.body = body;
			m.chat = c.id;
			m.time = now();
			msgs.add(m);
			push(to, me, "chat", body, null);
			notifyAll();
			return ok();
		}
		case "ajax/notification.pull": {
			Chat c = chat(r);
			if (!live(c)) {
				return ok("redirect_uri", redirect(r));
			}
			c.user.seen = now();
			return ok("alert", alert(c.user));
		}
		case "ajax/session.refresh": {
			Session s = tokens.get(r.s("access_token", ""));
			if (s == null || s.out || !s.user.registered) {
				throw fail(s == null ? "Unknown access token" : "Please log in again");
			}
			Chat old = chats.get(r.s("sid", ""));
			old = old != null && old.user == s.user ? old : null;
			if (old != null) {
				old.revoked = true;
			}
			return ok("auth_session", newChat(s.user, r.s("device_token", s.device), old).id);
		}
		case "social/rooms.fetch": {
			User me = auth(r);
			Map<Integer, Msg> last = new LinkedHashMap<>();
			Map<Integer, Boolean> unread = new HashMap<>();
			for (Msg m : msgs) {
				if (m.from == me || m.to == me) {
					User u = m.from == me ? m.to : m.from;
					last.remove(u.uid);
					last.put(u.uid, m);
					unread.put(u.uid, unread.containsKey(u.uid) && unread.get(u.uid) || m.to == me && !m.read);
				}
			}
			List<Msg> l = new ArrayList<>(last.values());
			Collections.reverse(l);
			return ok("rooms", arr(l, m -> {
				User u = m.from == me ? m.to : m.from;
				boolean block = me.blocks.contains(u.uid) || u.blocks.contains(me.uid);
				JsonObject roster = o("uid", u.uid, "screen_name", u.name, "is_online", now() - u.seen <= 90, "avatar", avatar(u), "is_block", block);
				if (block) {
					roster.addProperty("blocker", me.blocks.contains(u.uid) ? me.uid : u.uid);
				}
				JsonArray rosters = new JsonArray();
				rosters.add(roster);
				return o("rosters", rosters, "message", o("body", m.body), "read", unread.get(u.uid) ? 0 : 1, "timestamp", m.time);
			}));
		}
		// notifications
		case "social/notifications.fetch": {
			User me = auth(r);
			String cursor = r.s("notification_id", "");
			JsonArray a = arr(page(notes, n -> n.id, n -> n.to == me, false, cursor, 20), n -> {
				JsonObject j = o("notification_id", n.id, "timestamp", n.time, "message", n.message, "type", n.type, "screen_name",
						n.actor.name, "user_id", n.actor.uid, "avatar", avatar(n.actor));
				if (n.postId != null) {
					j.addProperty("post_id", n.postId);
				}
				return j;
			});
			for (Note n : notes) {
				n.read |= cursor.isEmpty() && n.to == me;
			}
			return ok("notifications", a);
		}
		// settings
		case "setting/update": {
			User me = auth(r);
			Req s = r.sub("setting");
			if (s.s("chatting") != null) {
				int v = s.i("chatting", 0);
				if (!Arrays.asList(1, 10, 100, 1000, 10000).contains(v)) {
					throw fail("The chat setting must be 1, 10, 100, 1000 or 10000");
				}
				me.chatting = v;
			}
			if (s.s("notification") != null) {
				me.notify = Boolean.parseBoolean(s.s("notification"));
			}
			return ok();
		}
		// store
		case "payment/package.fetch":
			auth(r);
			return ok("payments", arr(packs, p -> o("productIdentifier", p.sku, "money", p.money, "payment_id", p.id, "flower", p.flower)));
		case "payment/buy.flower":
		case "payment/transaction.check": {
			User me = auth(r);
			String state = r.s("state", "");
			if (state.equals("purchasing_start")) {
				for (Pack p : packs) {
					if (p.sku.equals(r.s("productIdentifier"))) {
						Txn t = new Txn();
						t.id = id('T');
						t.user = me;
						t.pack = p;
						t.time = now();
						txns.put(t.id, t);
						return ok("transactionIdentifier", t.id);
					}
				}
				throw fail("Unknown product");
			}
			Txn t = txns.get(r.s("transactionIdentifier", ""));
			t = t != null && t.user == me ? t : null;
			if (path.equals("payment/transaction.check")) {
				if (t != null && t.state.equals("pending") && now() - t.time > 900) {
					t.state = "expired";
				}
				return ok("isDel", t == null || !t.state.equals("pending"));
			} else if (t == null) {
				throw fail("Unknown transaction");
			} else if (state.equals("purchased_success") && t.state.equals("pending")) {
				String order = r.s("transactionIdentifierStore", ""), receipt = r.s("purchaseToken", "");
				boolean used = order.isEmpty() || receipt.isEmpty();
				for (Txn x : txns.values()) {
					used |= order.equals(x.order) || receipt.equals(x.receipt);
				}
				t.state = used ? "failed" : "done";
				t.reason = used ? "receipt missing or used" : null;
				t.order = used ? null : order;
				t.receipt = used ? null : receipt;
				me.balance += used ? 0 : t.pack.flower;
			} else if (state.equals("purchased_failed")) {
				t.reason = r.s("transactionFailBy", "");
				t.state = t.state.equals("pending") ? "failed" : t.state;
			} else if (!state.equals("purchased_success")) {
				throw fail("Unknown state");
			}
			return ok("isDel", true, "num_flower", me.balance);
		}
		// sponsors
		case "sponsor/sponsors.fetch": {
			User me = auth(r);
			return ok("sponsors", sponsorRows(me, giftsTo(user(r.i("user_id", me.uid)))));
		}
		case "sponsor/sponsors.post.fetch": {
			User me = auth(r);
			return ok("sponsors", sponsorRows(me, post(r.s("post_id")).givers));
		}
		// achievements
		case "api/achievements": {
			User me = auth(r), u = user(r.i("user_id", me.uid));
			String cursor = r.s("hrank", "");
			JsonObject out = ok("history_rank", arr(page(history, k -> k.id, k -> k.user == u, false, cursor, 10),
					k -> o("race", k.race.name, "rank", k.rank, "date_closed", k.race.closedOn, "hRank", k.id)));
			Race h = home();
			if (cursor.isEmpty()) {
				out.add("active_ranks", h == null ? new JsonArray()
						: arr(Collections.singletonList(u), x -> o("race", h.name, "rank", rank(x), "num_flower", x.race, "irace", h.irace)));
			}
			return out;
		}
		default:
			return null;
		}
	}

	private static JsonObject merge(JsonObject a, JsonObject b) {
		for (Map.Entry<String, JsonElement> e : b.entrySet()) {
			a.add(e.getKey(), e.getValue());
		}
		return a;
	}
}
