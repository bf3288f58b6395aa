package com.welvavik.bloomer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.server.BloomerServer;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the server stand-in once, points the app at it, and drives screens as a user does:
 * requests run on real threads and post to the main looper, which is idled until a condition holds.
 */
public abstract class AppTestBase {
	protected static final String PASSWORD = "secret1";
	protected static BloomerServer server;
	private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

	@Before
	public void pointAtServer() {
		if (server == null) {
			server = new BloomerServer(0);
			server.start();
		}
		Config.PRE_SERVER = Config.PRE_SERVER_CHAT = Config.PRE_SERVER_PHOTO = server.url();
		// A device has an ANDROID_ID (the app's device_token); Robolectric's is null.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "3f2a9c1b7e5d4086");
	}

	/** A phone number no other test has used. */
	protected static String newPhone() {
		return "90" + (1000000 + PHONES.incrementAndGet());
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Idles the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for `from` to start an activity of the class, and opens it with that intent. */
	protected static <T extends Activity> T next(final Activity from, Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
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
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Waits until the view is shown with the text. */
	protected static void waitForText(final Activity activity, final int id, final String text) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView view = (TextView) activity.findViewById(id);
				return view.getVisibility() == View.VISIBLE && view.getText().toString().contains(text);
			}
		});
	}

	protected static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getAll().get(key) + "";
	}

	/** Registers an account through the server's own sign-up calls and returns its phone. */
	protected static String registerUser(String name, int gender) throws Exception {
		String phone = newPhone();
		JsonParser http = new JsonParser(null);
		JSONObject sent = http.getPostJSONFromUrl(server.url() + "oauth/auth.register.send_code",
				credential("+84-" + phone + "+|+" + PASSWORD));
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
		String key = StringUtils.generateSessionKey(8);
		return new JSONObject().put("credential", new CipherCrypt(Config.APP_KEY, key).encryptText(plain))
				.put("secret_client", new CipherCrypt().encryptText(key)).put("app_id", Config.APP_ID);
	}

	/** Logs in through the login screen and opens the race board it starts. */
	protected static RaceActivity login(String phone) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.phone, phone);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.btnLogin);
		return next(login, RaceActivity.class);
	}
}
