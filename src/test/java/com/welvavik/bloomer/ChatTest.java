/*
 * Exercises the chat list, the chat screen's pulls and session renewal, blocking, the unread
 * badge, the notifications list and push delivery. The app runs logged in as one user, while Peer
 * objects act as other users straight through the server's HTTP calls from the test thread. peer
 * logs an account in and opens its chat session, and send and presence use that session. Pushes
 * recorded in `server.outbox` are found with outbox, turned into the handler's start by delivered,
 * and run by pushed, which returns what the notification opens. Tests that open a ChatActivity or
 * change `server.PULL_HOLD` stop it and restore the hold in `finally`.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welvavik.bloomer.Class.BloomerJson;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.services.GcmMessageHandler;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

	@Test
	public void chatListShowsRoomsNewestFirstAndOpensTheChat() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1)), carl = peer(registerUser("Carl", 1));
		// A flower from one user to the other comes before each chat here; the notifications test
		// shows such a gift yields a "You can now chat" row.
		give(me.token, bob.uid, 1);
		give(me.token, carl.uid, 1);
		send(bob, me.uid, "hello from Bob");
		send(carl, me.uid, "hello from Carl");
		login(me.phone);
		final ListChatActivity list = launch(ListChatActivity.class);
		final ListView rooms = (ListView) list.findViewById(R.id.listView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rooms.getChildCount() == 2;
			}
		});
		// Rooms are ordered by their last message, so the room with the later message is row 0;
		// the older row shows its time as "seconds ago".
		assertTrue(shows(rooms.getChildAt(0), "Carl") && shows(rooms.getChildAt(0), "hello from Carl"));
		assertTrue(shows(rooms.getChildAt(1), "Bob") && shows(rooms.getChildAt(1), "seconds ago"));
		waitForText(list, R.id.numFlower, "1");
		// Tapping a row must start ChatActivity with that peer's uid and name as extras.
		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		Intent chat = started(list, ChatActivity.class);
		assertEquals(carl.uid, chat.getIntExtra("uid", 0));
		assertEquals("Carl", chat.getStringExtra("user_name"));
	}

	@Test
	public void chatShowsHistorySendsReceivesAndRenewsItsSession() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		give(bob.token, me.uid, 1);
		send(bob, me.uid, "hello Ann");
		login(me.phone);
		int hold = server.PULL_HOLD;
		// A one-second hold makes each pull return quickly so the steps below don't wait on long
		// pulls; the old value is put back in `finally`.
		server.PULL_HOLD = 1;
		ActivityController<ChatActivity> controller = openChat(bob);
		try {
			final ChatActivity chat = controller.get();
			waitUntil(() -> shows(chat, "hello Ann"));
			type(chat, R.id.contentChat, "hi Bob");
			click(chat, R.id.btnSend);
			waitUntil(() -> shows(chat, "sent"));
			// The sent text must reach the server, as seen from the peer's side of the
			// conversation.
			assertTrue(presence(bob, me.uid).contains("hi Bob"));
			send(bob, me.uid, "how are you");
			waitUntil(() -> shows(chat, "how are you"));
			final String session = pref("auth_session");
			// Expiring every chat session forces the app to connect again, which shows as a new
			// auth_session in the preferences.
			server.expireChatSessions();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !pref("auth_session").equals(session);
				}
			});
			// The peer's session expired too, so a new Peer is connected for it.
			send(peer(bob.phone), me.uid, "still here");
			waitUntil(() -> shows(chat, "still here"));

			// sent as the session expires, while a pull waits on it: resent, and shown once
			server.PULL_HOLD = 25;
			Thread.sleep(1500);
			server.expireChatSessions();
			type(chat, R.id.contentChat, "hi");
			click(chat, R.id.btnSend);
			// The quotes match the JSON string "hi" exactly, not the earlier "hi Bob".
			waitUntil(() -> presence(peer(bob.phone), me.uid).contains("\"hi\""));
			// Gives a duplicate delivery time to arrive and be laid out before the bubbles are
			// counted.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup bubbles = (ViewGroup) chat.findViewById(R.id.layoutContentChat);
			int shown = 0;
			// Counts bubbles whose text is exactly "hi": the message must be resent after the
			// session loss but shown only once.
			for (int i = 0; i < bubbles.getChildCount(); i++) {
				shown += text(bubbles.getChildAt(i), R.id.txtComment).equals("hi") ? 1 : 0;
			}
			assertEquals(1, shown);
		} finally {
			// Stopping the chat ends its pulling before the hold goes back, so no pull is left
			// running.
			controller.pause().stop();
			server.PULL_HOLD = hold;
		}
	}

	@Test
	public void comingBackWhileAPullWaitsKeepsOnePullGoing() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		give(bob.token, me.uid, 1);
		login(me.phone);
		ActivityController<ChatActivity> controller = openChat(bob);
		try {
			// Waits for the chat's first pull, which the server counts per session.
			waitUntil(() -> server.pulls(pref("auth_session")) == 1);
			// the chat list opened from the action bar, and back
			controller.pause().stop().restart().start().resume();
			// For two seconds every check asserts that only one pull is open. The lambda fails at
			// once if coming back started a second pull, and returns true when the time is up.
			long end = System.currentTimeMillis() + 2000;
			waitUntil(() -> {
				assertEquals(1, server.pulls(pref("auth_session")));
				return System.currentTimeMillis() > end;
			});
			// The single pull left running must still deliver new messages.
			send(bob, me.uid, "welcome back");
			waitUntil(() -> shows(controller.get(), "welcome back"));
		} finally {
			controller.pause().stop();
		}
	}

	@Test
	public void aChatOpenedOverAnotherChatShowsItsMessages() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1)), carl = peer(registerUser("Carl", 1));
		give(bob.token, me.uid, 1);
		give(carl.token, me.uid, 1);
		send(carl, me.uid, "hello from Carl");
		login(me.phone);
		ActivityController<ChatActivity> first = openChat(bob);
		waitUntil(() -> server.pulls(pref("auth_session")) == 1);
		// a chat push tapped: the new chat starts before the first one stops
		first.pause();
		ActivityController<ChatActivity> second = openChat(carl);
		first.stop();
		try {
			ChatActivity chat = second.get();
			waitUntil(() -> shows(chat, "hello from Carl"));
			send(carl, me.uid, "are you there");
			waitUntil(() -> shows(chat, "are you there"));
		} finally {
			second.pause().stop();
		}
	}

	@Test
	public void blockingFromTheChatStopsItBothWaysAndListsTheUser() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		give(bob.token, me.uid, 1);
		send(bob, me.uid, "hello Ann");
		login(me.phone);
		ActivityController<ChatActivity> controller = openChat(bob);
		try {
			ChatActivity chat = controller.get();
			waitUntil(() -> shows(chat, "hello Ann"));
			// performClick returns true only when a listener ran, so this requires the action
			// bar's block button to be wired; the next click goes through the activity's own view
			// lookup.
			assertTrue(chat.getSupportActionBar().getCustomView().findViewById(R.id.btnBlock).performClick());
			click(chat, R.id.btnBlock);
			waitForText(chat, R.id.txtBlock, "remove this person from the block list");
			// Once blocked, the message entry is hidden and sends fail in both directions.
			assertEquals(View.GONE, chat.findViewById(R.id.layoutActionChat).getVisibility());
			assertEquals("fail", send(bob, me.uid, "are you there").getString("status"));
			assertEquals("fail", send(me, bob.uid, "bye").getString("status"));
			BlockListActivity blocks = launch(BlockListActivity.class);
			waitUntil(() -> shows(blocks, "Bob"));
		} finally {
			controller.pause().stop();
		}
	}

	@Test
	public void unreadBadgeCountsEveryMinuteOnTheScreenInFront() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		give(me.token, bob.uid, 1);
		RaceActivity race = login(me.phone);
		// Robolectric only records service starts, so the test marks the service as running in the
		// activity manager's shadow and runs its start command itself.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ChatNotificationServices.class.getName(), start.getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = start.getComponent();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		Robolectric.buildService(ChatNotificationServices.class, start).create().startCommand(0, 1);
		waitForText(race, R.id.txtNumberNotification, "1");
		click(race, R.id.btnAnnounce);
		started(race, ListNotificationActivity.class);
		// The chat list is brought to the front again by a stop and restart, and its badge must
		// keep counting.
		ActivityController<ListChatActivity> list = Robolectric.buildActivity(ListChatActivity.class).setup();
		list.pause().stop().restart().start().resume();
		send(bob, me.uid, "hello Ann");
		// Moves a minute on, the interval at which the badge is counted.
		later(60000);
		waitForText(list.get(), R.id.txtNumberNotification, "2");
		String session = pref("auth_session");
		// After all chat sessions expire, the count must still rise and the app must hold a new
		// session; the peer reconnects before sending.
		server.expireChatSessions();
		send(bob = peer(bob.phone), me.uid, "are you there");
		later(60000);
		waitForText(list.get(), R.id.txtNumberNotification, "3");
		assertNotEquals(session, pref("auth_session"));
		// From the chat list the announce button opens the chat list, while from the race board it
		// opens the notifications list.
		click(list.get(), R.id.btnAnnounce);
		started(list.get(), ListChatActivity.class);
	}

	@Test
	public void notificationsListNewestFirstInPagesAndOpenThePostOrTheChat() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		// Following the second user makes that user's new post produce a notification for the
		// first.
		call("service/favourite.add", me.token, new JSONObject().put("uid", bob.uid));
		post(bob.token, "");
		String post = post(me.token, "");
		// Twenty gifts, one comment, a chat opening and a followed user's post make 23
		// notifications. The first page holds 20, and reaching row 19 loads the other 3.
		for (int i = 0; i < 20; i++) {
			call("service/flower.give", bob.token, new JSONObject().put("num_flower", 1).put("type", "post").put("post_id", post));
		}
		call("social/post.comment", bob.token, new JSONObject().put("post_id", post).put("__content", "nice"));
		give(me.token, bob.uid, 1);
		login(me.phone);
		final ListNotificationActivity notes = launch(ListNotificationActivity.class);
		final ListView rows = (ListView) notes.findViewById(R.id.listView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A child count above 2 means rows are laid out, so getChildAt below finds views.
				return rows.getAdapter().getCount() == 20 && rows.getChildCount() > 2;
			}
		});
		// Newest first: the chat opening, made last, is row 0 and the comment is row 1; the
		// followed user's post, the oldest, comes last.
		assertTrue(shows(rows.getChildAt(0), "You can now chat with Bob"));
		assertTrue(shows(rows.getChildAt(1), "Bob commented on your picture"));
		rows.setSelection(19);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 23;
			}
		});
		rows.setSelection(22);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(rows.getChildAt(rows.getChildCount() - 1), "Bob posted a new picture"));
		// The row above the last is the first gift to the post, which must open that post's
		// detail.
		rows.getChildAt(rows.getChildCount() - 2).performClick();
		Intent open = started(notes, DetailPictureActivity.class);
		assertEquals(post, open.getStringExtra("post_id"));
		rows.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The chat-opening row opens the chat with the giver's uid.
		rows.getChildAt(0).performClick();
		open = started(notes, ChatActivity.class);
		assertEquals(bob.uid, open.getIntExtra("uid", 0));
	}

	@Test
	public void pushShowsANotificationOpeningThePostTheChatOrTheBoard() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		String post = post(me.token, "");
		call("service/flower.give", bob.token, new JSONObject().put("num_flower", 2).put("type", "post").put("post_id", post));
		send(bob, me.uid, "hello Ann");
		// The gift push, typed "bGFPost", must show a notification whose intent opens the gifted
		// post.
		Intent open = pushed(outbox(me, "bGFPost"), "Bob gave 2 flowers to your picture");
		assertEquals(DetailPictureActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(post, open.getStringExtra("post_id"));
		String second = post(me.token, "");
		call("service/flower.give", bob.token, new JSONObject().put("num_flower", 3).put("type", "post").put("post_id", second));
		// A later gift on a newer post must open the newer post, not reuse the earlier push's post
		// id.
		assertEquals(second, pushed(outbox(me, "bGFPost"), "Bob gave 3 flowers to your picture").getStringExtra("post_id"));
		open = pushed(outbox(me, "chat"), "hello Ann");
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob.uid, open.getIntExtra("uid", 0));
		Map<String, String> other = outbox(me, "chat");
		// The same chat push with its type changed to "race" must open the race board instead.
		other.put("type", "race");
		assertEquals(RaceActivity.class.getName(), pushed(other, "hello Ann").getComponent().getClassName());
		Peer carl = peer(registerUser("Carl", 1));
		give(carl.token, me.uid, 1);
		send(carl, me.uid, "hello from Carl");
		// A chat push from another peer must open the chat with that peer.
		assertEquals(carl.uid, pushed(outbox(me, "chat"), "hello from Carl").getIntExtra("uid", 0));
	}

	@Test
	public void aPushQueuedBehindAnotherIsShownToo() throws Exception {
		Peer me = peer(registerUser("Ann", 0)), bob = peer(registerUser("Bob", 1));
		String post = post(me.token, "");
		call("service/flower.give", bob.token, new JSONObject().put("num_flower", 2).put("type", "post").put("post_id", post));
		send(bob, me.uid, "hello Ann");
		// Both are queued before the main thread shows the first; showing it must not stop the handler.
		Intent gift = delivered(outbox(me, "bGFPost")), chat = delivered(outbox(me, "chat"));
		GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class).create().get();
		// onHandleIntent is called directly, twice on one handler instance, so both notifications
		// are queued on the main looper before either is shown.
		ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent", ClassParameter.from(Intent.class, gift));
		ReflectionHelpers.callInstanceMethod(handler, "onHandleIntent", ClassParameter.from(Intent.class, chat));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Running just the first queued task shows one notification; the handler must not have
		// stopped itself by then.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(shadowOf(handler).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
		// Both notifications use id 0, so the later chat push replaces the gift's.
		assertEquals("hello Ann", String.valueOf(shadowOf(nm).getNotification(0).tickerText));
		nm.cancelAll();
	}

	/** A user acting through the server's own calls from the test thread (device "peer"). */
	static class Peer {
		/**
		 * token is the access token; session and push are the chat session and notification token
		 * used by the calls below.
		 */
		String phone, token, session, push;
		int uid;
	}

	/** Logs the account in through the server's calls and connects it to the chat server. */
	static Peer peer(String phone) throws Exception {
		Peer p = new Peer();
		p.phone = phone;
		// A notification token unique to each phone lets outbox pick out the pushes sent to this
		// peer.
		p.push = "push-" + phone;
		JSONObject login = new JsonParser(null).getPostJSONFromUrl(server.url() + "oauth/auth.authorize",
				credential("+84-" + phone + "+|+" + PASSWORD).put("device_token", "peer").put("notification_token", p.push));
		p.uid = login.getJSONObject("user").getInt("uid");
		p.token = login.getJSONObject("auth").getString("access_token");
		// The chat credential is the login's cridential_ejab, decrypted with the default
		// CipherCrypt and encrypted again under Config.APP_KEY with a fresh key. That key goes
		// along encrypted with the default CipherCrypt, followed by the credential and the device
		// name, joined by colons.
		String key = StringUtils.generateSessionKey(8);
		String cred = new CipherCrypt(Config.APP_KEY, key).encryptText(
				new CipherCrypt().decryptText(login.getJSONObject("auth").getString("cridential_ejab")));
		p.session = BloomerJson.executeHttpGetJson(server.url() + "ajax/message.connect",
				new CipherCrypt().encryptText(key) + ":" + cred + ":peer").getString("auth_session");
		return p;
	}

	/**
	 * Posts one message to uid `to` over the peer's chat session, with a timestamp in seconds, and
	 * returns the server's reply, whose status the blocking test checks.
	 */
	static JSONObject send(Peer p, int to, String text) throws Exception {
		return BloomerJson.executeHttpPostSendMessage(server.url() + "ajax/message.send", p.session + ":peer",
				new JSONObject().put("__message", text).put("__rev", to).put("timestamp", System.currentTimeMillis() / 1000)
						.put("timestamp_relative", ""));
	}

	/**
	 * Returned as text so tests can search it for a message.
	 */
	static String presence(Peer p, int roster) {
		return BloomerJson.executeHttpGetJson(server.url() + "ajax/message.presence?roster_id=" + roster, p.session + ":peer").toString();
	}

	/** Opens the chat with the peer as the chat list's tap does. */
	static ActivityController<ChatActivity> openChat(Peer with) {
		// setup runs create, start and resume, so the chat begins pulling before the controller is
		// returned.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("uid", with.uid)
				.putExtra("user_name", "Bob");
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	/** The last push of the type the server sent to the peer's device. */
	static Map<String, String> outbox(Peer to, String type) {
		// The loop keeps the last match and returns null when none matches. The copy lets callers
		// change it without touching the server's list, which stays locked while it is read.
		Map<String, String> found = null;
		synchronized (server.outbox) {
			for (Map<String, String> m : server.outbox) {
				if (m.get("notification_token").equals(to.push) && m.get("type").equals(type)) {
					found = new HashMap<String, String>(m);
				}
			}
		}
		return found;
	}

	/** Delivers the push as the push service does and returns what its notification opens. */
	static Intent pushed(Map<String, String> data, final String text) {
		Context app = RuntimeEnvironment.getApplication();
		// startCommand runs the handler's start, since Robolectric only records service starts.
		Robolectric.buildService(GcmMessageHandler.class, delivered(data)).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for notification 0 to carry the expected ticker text, so an earlier
				// notification does not count.
				Notification n = shadowOf(nm).getNotification(0);
				return n != null && text.equals(String.valueOf(n.tickerText));
			}
		});
		Notification n = shadowOf(nm).getNotification(0);
		// Cancelling lets the next call wait for its own notification.
		nm.cancelAll();
		// The saved intent of the notification's content PendingIntent is what a tap would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Delivers the push to the app's receiver as the push service does and returns the handler's start. */
	static Intent delivered(Map<String, String> data) {
		// The data becomes extras of the push broadcast aimed at the app's package category, as
		// the push service delivers it.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welvavik.bloomer");
		for (Map.Entry<String, String> e : data.entrySet()) {
			message.putExtra(e.getKey(), e.getValue());
		}
		RuntimeEnvironment.getApplication().sendBroadcast(message);
		// Idling the main looper runs the receiver; the service start it makes is checked to be
		// the handler and returned without being run.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handler = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmMessageHandler.class.getName(), handler.getComponent().getClassName());
		return handler;
	}
}
