/*
 * Supplies the shared setup and helpers of the app's Robolectric tests. Before each test, the
 * static server is started if needed and Config's base URLs are pointed at it; after each test,
 * the AsyncTask pool is drained. UI drivers (launch, next, type, click, drag, drop) act on real
 * screens and wait by idling the main looper through waitUntil. Direct server calls (registerUser,
 * token, get, call, photo) use JsonParser with no context, which skips the connectivity check, to
 * set up data without the UI.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavik.bloomer.server.BloomerServer;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Starts the server stand-in once, points the app at it, and drives screens as a user does:
 * requests run on real threads and post to the main looper, which is idled until a condition holds.
 */
public abstract class AppTestBase {
	protected static final String PASSWORD = "secret1";
	/**
	 * Static, so one server serves every test class in the JVM; only the first test starts it.
	 */
	protected static BloomerServer server;
	/**
	 * Seeded from the clock, then incremented; a seed of 4217 makes the first newPhone
	 * "901004218".
	 */
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

	@Before
	public void pointAtServer() {
		if (server == null) {
			server = new BloomerServer(0);
			server.start();
		}
		// All three are set because CHAT and PHOTO copied PRE_SERVER when Config loaded. Request
		// objects read these fields when they are built, so this must run before any screen opens.
		Config.PRE_SERVER = Config.PRE_SERVER_CHAT = Config.PRE_SERVER_PHOTO = server.url();
		// A device has an ANDROID_ID (the app's device_token); Robolectric's is null.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "3f2a9c1b7e5d4086");
	}

	/** Lets the requests a test leaves running answer within it, so that none lands in the next test's start. */
	@After
	public void letRequestsAnswer() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both the active count and the queue are checked, since a task may be queued but not yet
		// running. waitUntil idles the looper meanwhile, so the tasks' onPostExecute runs here.
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** A phone number no other test has used. */
	protected static String newPhone() {
		return "90" + (1000000 + PHONES.incrementAndGet());
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			// fail() throws AssertionError, which is an Error, so a timeout passes through the
			// catch below unchanged; only exceptions from the condition get wrapped.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				// The pause gives worker threads time to finish and post their results before the
				// next idle.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// One more idle runs whatever the last change posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for `from` to start an activity of the class, and opens it with that intent. */
	protected static <T extends Activity> T next(final Activity from, Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes each intent it returns, so intents for other
				// classes seen while waiting are dropped.
				Intent intent = shadowOf(from).getNextStartedActivity();
				if (intent != null && intent.getComponent() != null
						&& intent.getComponent().getClassName().equals(cls.getName())) {
					started[0] = intent;
				}
				return started[0] != null;
			}
		});
		return launch(cls, started[0]);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so clicking a view without one
		// fails the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Waits until the view is shown with the text. */
	protected static void waitForText(final Activity activity, final int id, final String text) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView view = (TextView) activity.findViewById(id);
				// Only the view's own visibility is checked, and a partial text match is enough.
				return view.getVisibility() == View.VISIBLE && view.getText().toString().contains(text);
			}
		});
	}

	protected static String pref(String key) {
		// A missing key gives the text "null"; numbers come back as decimal text, so mobile_id 12
		// gives "12".
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getAll().get(key) + "";
	}

	/** Registers an account through the server's own sign-up calls and returns its phone. */
	protected static String registerUser(String name, int gender) throws Exception {
		String phone = newPhone();
		JsonParser http = new JsonParser(null);
		// The three sign-up calls must run in this order. send_code returns m_id; verify_code
		// takes it with the code the server last issued for the phone and returns an access token;
		// register uses that token to set the profile.
		JSONObject sent = http.getPostJSONFromUrl(server.url() + "oauth/auth.register.send_code",
				credential("+84-" + phone + "+|+" + PASSWORD));
		// Replies are not checked for status; a failed first or second step shows up as a
		// JSONException from getInt or getJSONObject.
		JSONObject verified = http.getPostJSONFromUrl(server.url() + "oauth/auth.register.verify_code",
				credential(sent.getInt("m_id") + "+|+" + server.lastCode(phone))
						.put("device_token", "test").put("notification_token", ""));
		http.getPostJSONFromUrl(server.url() + "oauth/auth.register", new JSONObject()
				.put("access_token", verified.getJSONObject("auth").getString("access_token"))
				.put("device_token", "test").put("gender", gender).put("screen_name", name));
		return phone;
	}

	/** The credential fields of the app's sign-up calls. */
	protected static JSONObject credential(String plain) throws Exception {
		// A fresh 8-character key serves as the IV of the credential cipher under APP_KEY, and is
		// itself sent, encrypted with the default cipher, as secret_client.
		String key = StringUtils.generateSessionKey(8);
		return new JSONObject().put("credential", new CipherCrypt(Config.APP_KEY, key).encryptText(plain))
				.put("secret_client", new CipherCrypt().encryptText(key)).put("app_id", Config.APP_ID);
	}

	/** Fills the login screen's fields and sends them; returns the screen. */
	protected static LoginActivity loginScreen(String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.phone, phone);
		type(login, R.id.password, password);
		click(login, R.id.btnLogin);
		return login;
	}

	/** Logs in through the login screen and opens the race board it starts. */
	protected static RaceActivity login(String phone) {
		return next(loginScreen(phone, PASSWORD), RaceActivity.class);
	}

	/** Logs in and opens My profile from the race board's bottom menu. */
	protected static MyProfileActivity myProfile(String phone) {
		RaceActivity race = login(phone);
		click(race, R.id.actionProfile);
		return next(race, MyProfileActivity.class);
	}

	/** Waits for `from` to start an activity and checks that it is of the class. */
	protected static Intent started(Activity from, Class<?> cls) {
		Intent[] started = new Intent[1];
		// Unlike next, this takes the first started activity whatever its class, so an unexpected
		// screen fails the assertion instead of being skipped.
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** The text of the screen's TextView. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a TextView inside the view (a row, a page). */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Whether a shown TextView in the tree holds the text. */
	protected static boolean shows(View v, String text) {
		// isShown also requires every ancestor to be visible; the search goes depth first and
		// stops at the first match.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a shown TextView of the screen holds the text. */
	protected static boolean shows(Activity activity, String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	/** Waits until the latest toast says the text. */
	protected static void waitForToast(String text) {
		// Only the latest toast is compared, so an older toast with the text does not satisfy the
		// wait.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs what the main looper has due in the next ms (its clock moves only when told). */
	protected static void later(long ms) {
		// Needed for delayed posts and animations; waitUntil's idle only runs what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Touches the screen's flower button (it turns pressed) and drags it onto the target; the amounts fan out. */
	protected static void drop(Activity screen, View target) {
		View button = screen.findViewById(R.id.frameFlower);
		button = button != null ? button : screen.findViewById(R.id.btnGiveFlower);
		long t = SystemClock.uptimeMillis();
		// The ACTION_DOWN at (5, 5) in the button's coordinates must be consumed, and the count
		// text turning red shows the press registered.
		assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.txtNumberFlower)).getCurrentTextColor());
		// A layout takes the drop only when it saw the drag start.
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
			target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
		}
		// Gives the fan-out 300 ms on the looper clock before both amount buttons are checked as
		// visible.
		later(300);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGiveFlowerTen).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGiveFlowerCustom).getVisibility());
	}

	/** A finger put down at the first height, moved through the others and lifted at the last. */
	protected static void drag(View view, int... ys) {
		// A smooth scroll still running (the clock stands still between idles) would keep the touch.
		later(1000);
		long t = SystemClock.uptimeMillis();
		// All events share x = 50 and are 10 ms apart in event time; drag(v, 400, 200) sends DOWN
		// at 400, MOVE at 200 and UP at 200. ys needs at least one value.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 10, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
	}

	/** An access token of the account, from the server's own login call. */
	protected static String token(String phone) throws Exception {
		// Logs in with the same credential fields as the app, without the login screen; throws
		// JSONException when the reply has no auth object.
		return new JsonParser(null).getPostJSONFromUrl(server.url() + "oauth/auth.authorize", credential("+84-" + phone + "+|+" + PASSWORD)
				.put("device_token", "test").put("notification_token", "")).getJSONObject("auth").getString("access_token");
	}

	/** GETs the path, whose query is begun, with the token. */
	protected static JSONObject get(String token, String path) {
		// The path must already open its query: "account/profile.me?" becomes
		// "account/profile.me?&access_token=" followed by the token, and encodeUrl leaves ?, & and
		// = unchanged.
		return new JsonParser(null).getJSONFromUrl(server.url() + path + "&access_token=" + token);
	}

	/** POSTs the body with the token and checks that the server took it. */
	protected static JSONObject call(String path, String token, JSONObject body) throws Exception {
		// put adds access_token to the caller's own body object; the assertion message shows the
		// whole reply.
		JSONObject reply = new JsonParser(null).getPostJSONFromUrl(server.url() + path, body.put("access_token", token));
		assertEquals(reply.toString(), "success", reply.getString("status"));
		return reply;
	}

	/** The uid of the token's account. */
	protected static int uid(String token) throws Exception {
		return get(token, "account/profile.me?").getJSONObject("user").getInt("uid");
	}

	/** The signed-in user as the server gives it (null while the token is expired). */
	protected static JSONObject me() {
		// Reads the token the app stored in preferences; with none stored, the query carries the
		// text "null".
		return get(pref("access_token"), "account/profile.me?").optJSONObject("user");
	}

	/** Gives the user flowers through the server's own call. */
	protected static void give(String token, int uid, int flowers) throws Exception {
		// Sends type "user" with the receiver's uid through call, so a refused gift fails the
		// test.
		call("service/flower.give", token, new JSONObject().put("num_flower", flowers).put("receiver", uid).put("type", "user"));
	}

	/** Uploads a picture as the app does (multipart picture/photo.attached) and returns its photo_id. */
	protected static String photo(String token, BufferedImage img) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		// Unlike UpdateAvatarRequest, this sends only the access_token and upl parts, with no
		// device_token or __ty.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "picture/photo.attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=PP");
		OutputStream out = c.getOutputStream();
		out.write(("--PP\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n" + token + "\r\n--PP\r\n"
				+ "Content-Disposition: form-data; name=\"upl\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		out.write(jpg.toByteArray());
		out.write("\r\n--PP--\r\n".getBytes("UTF-8"));
		// The "\\A" delimiter makes next() return the whole body; an error status makes
		// getInputStream throw, so a refused upload fails with an IOException.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("photo_id");
	}

	/** Posts a generated picture with the caption as UploadImageRequest does; returns the post id. */
	protected static String post(String token, String caption) throws Exception {
		// The picture is an all-black 8 by 8 JPEG uploaded first, and its photo_id goes into the
		// post.create body.
		return call("social/post.create", token, new JSONObject().put("photo_id", photo(token, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)))
				.put("content_post", caption)).getString("post_id");
	}
}
