package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.utils.JsonParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RaceTest extends AppTestBase {
	private static int names;

	@Test
	public void boardRanksRacersByFlowersAndItsButtonsSwitchIt() throws Exception {
		String an = name("Ann"), bn = name("Bea"), gn = name("Gil");
		int top = board(session(registerUser(name("Tmp"), 0)), 0).getJSONObject(0).getInt("num_flower");
		int start = server.START_FLOWERS;
		server.START_FLOWERS = 2 * top + 10;
		String giver;
		try {
			giver = registerUser(gn, 1);
		} finally {
			server.START_FLOWERS = start;
		}
		JSONObject g = session(giver), a = session(registerUser(an, 0)), b = session(registerUser(bn, 0));
		post("account/profile.update.about-me", new JSONObject().put("auth", new JSONObject().put("access_token", token(b)))
				.put("account", new JSONObject().put("about_me", "Hi there")));
		give(g, a, top + 2);
		give(g, b, top + 1);

		RaceActivity race = open(giver, gn);
		ViewPager covers = (ViewPager) race.findViewById(R.id.view_pager);
		Object mine = covers.getAdapter();
		click(race, R.id.btnChangeGender);
		waitForText(race, R.id.nameNumberOne, an);
		waitUntil(() -> covers.getAdapter() != mine && covers.getAdapter().getCount() == 1);
		assertEquals("#1 " + (top + 2), rankAndFlowers(race, an));
		assertEquals("#2 " + (top + 1), rankAndFlowers(race, bn));
		assertTrue(shown(race, bn)[3].findViewById(R.id.btnStatus).performClick());
		assertEquals("Hi there", text(race, R.id.txtStatus));

		give(g, b, 2);
		pull(race);
		waitForText(race, R.id.nameNumberOne, bn);
		assertEquals("#2 " + (top + 2), rankAndFlowers(race, an));

		click(race, R.id.avatarNumberOne);
		Intent profile = shadowOf(race).getNextStartedActivity();
		assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(uid(b), profile.getIntExtra("uid", 0));

		click(race, R.id.btnMyPostition);
		waitUntil(() -> shown(race, gn) != null);
	}

	@Test
	public void upcomingRacesCannotBePickedAndARaceWithoutMeShowsTheBanner() throws Exception {
		String un = name("Una");
		RaceActivity race = open(registerUser(un, 0), un);
		ViewGroup strip = (ViewGroup) race.findViewById(R.id.layoutContentListRace);
		assertEquals(2, strip.getChildCount());
		assertEquals("Summer", text(strip.getChildAt(1), R.id.nameRace));
		assertFalse(strip.getChildAt(1).performClick());
		server.setUpcoming(2, false);
		try {
			pull(race);
			waitUntil(() -> strip.getChildAt(1).isClickable() && showingDialogs() == 0);
			assertTrue(strip.getChildAt(1).performClick());
			waitUntil(() -> race.findViewById(R.id.layoutMessageError).getVisibility() == View.VISIBLE);
			assertNotNull(shown(race, un));
			click(race, R.id.btnTopThree);
			waitUntil(() -> race.findViewById(R.id.layoutEmptyRace).getVisibility() == View.VISIBLE);
		} finally {
			server.setUpcoming(2, true);
		}
	}

	@Test
	public void searchListsRacersByNameAndJumpsToARank() throws Exception {
		String tag = name(""), ivy = "Ivy" + tag, eve = "Eve" + tag;
		String phone = registerUser(ivy, 0);
		JSONObject e = session(registerUser(eve, 0));
		RaceActivity race = open(phone, ivy);
		click(race, R.id.btnSearchUser);
		type(race, R.id.txtSearch, tag);
		click(race, R.id.imgSearch);
		ListView list = (ListView) race.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		int rank = rank(e);
		View item = list.getAdapter().getView(1, null, list);
		assertEquals(eve + " #" + rank, text(item, R.id.txtName) + " " + text(item, R.id.txtRank));
		View old = shown(race, eve)[3];
		list.performItemClick(item, 1, 1);
		waitUntil(() -> shown(race, eve) != null && shown(race, eve)[3] != old);
		assertEquals("#" + rank + " 0", rankAndFlowers(race, eve));
		View board = race.findViewById(android.R.id.list), jumped = shown(race, eve)[3];
		assertTrue(board.getScrollY() > 0);
		board.scrollTo(0, 0);
		click(race, R.id.btnSearchUser);
		type(race, R.id.txtSearch, "#" + rank);
		click(race, R.id.imgSearch);
		waitUntil(() -> shown(race, eve) != null && shown(race, eve)[3] != jumped);
		assertEquals("#" + rank + " 0", rankAndFlowers(race, eve));
		assertTrue(board.getScrollY() > 0);
	}

	@Test
	public void flowersDroppedOnARacerMoveBothCountsAndItCanBeFavourited() throws Exception {
		String gn = name("Gus"), rn = name("Rex");
		String phone = registerUser(gn, 1);
		JSONObject r = session(registerUser(rn, 1));
		RaceActivity race = open(phone, rn);
		String before = rankAndFlowers(race, rn);
		drop(race, rn);
		click(race, R.id.btnGiveFlowerTen);
		waitUntil(() -> text(race, R.id.txtNumberFlower).equals("90"));
		assertEquals("90", pref("num_flower"));
		assertEquals(before.replace(" 0", " 10"), rankAndFlowers(race, rn));
		assertEquals(10, get("account/profile.fetch?user_id=" + uid(r), session(phone)).getJSONObject("user").getInt("num_received_flower"));

		View plus = shown(race, rn)[3].findViewById(R.id.imgAddFavourite);
		assertEquals(View.VISIBLE, plus.getVisibility());
		assertTrue(plus.performClick());
		waitUntil(() -> "Add favourite successfully!".equals(ShadowToast.getTextOfLatestToast()));
		click(race, R.id.btnRaceFavorite);
		waitForText(race, R.id.nameNumberOne, rn);
		int now = Integer.parseInt(text(race, R.id.rankNumberOne).substring(1));
		assertTrue(now < Integer.parseInt(before.substring(1, before.indexOf(' '))));
		assertEquals(rank(r), now);
	}

	@Test
	public void giftsOverTheBalanceOrBelowOneShowTheServersMessage() throws Exception {
		String gn = name("Hal"), rn = name("Ray");
		String phone = registerUser(gn, 1);
		registerUser(rn, 1);
		RaceActivity race = open(phone, rn);
		String[][] cases = { { "101", "You don't have enough flowers" }, { "0", "Please give at least one flower" },
				{ "-5", "Please give at least one flower" } };
		for (String[] c : cases) {
			drop(race, rn);
			click(race, R.id.btnGiveFlowerCustom);
			type(race, R.id.edInsertFlower, c[0]);
			click(race, R.id.insertFlowerSubmit);
			waitForText(race, R.id.txtMessage, c[1]);
			assertEquals(View.VISIBLE, race.findViewById(R.id.frameGiveFlowerNotEnough).getVisibility());
			later(3100);
		}
		assertEquals("100", text(race, R.id.txtNumberFlower));
		assertTrue(rankAndFlowers(race, rn).endsWith(" 0"));
		assertEquals(100, get("account/profile.me?", session(phone)).getJSONObject("user").getInt("your_num_flower"));
	}

	@Test
	public void bottomMenuOpensTheTabsAndShowsTheServersBalance() throws Exception {
		String mia = name("Mia"), phone = registerUser(mia, 0);
		RaceActivity race = open(phone, mia);
		assertFalse(race.findViewById(R.id.actionRace).isEnabled());
		assertEquals(race.getResources().getColor(R.color.red), ((TextView) race.findViewById(R.id.txtRace)).getCurrentTextColor());
		int[] tabs = { R.id.actionExplore, R.id.actionStore, R.id.actionProfile };
		Class<?>[] screens = { ListFacesExploreActivity.class, BuyFlowerActivity.class, MyProfileActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			click(race, tabs[i]);
			assertEquals(screens[i].getName(), shadowOf(race).getNextStartedActivity().getComponent().getClassName());
		}

		give(session(phone), session(registerUser(name("Leo"), 1)), 100);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(race);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(race);
		waitUntil(() -> text(race, R.id.txtNumberFlower).equals("0"));
		View button = race.findViewById(R.id.frameFlower);
		assertFalse(button.isEnabled());
		assertEquals(R.drawable.button_flower_deactivated, shadowOf(button.getBackground()).getCreatedFromResId());
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(Color.WHITE, ((TextView) race.findViewById(R.id.txtNumberFlower)).getCurrentTextColor());
	}

	/** Logs in and waits until the board shows the racer and every request has answered; the first-run dialog then goes. */
	private static RaceActivity open(String phone, String name) {
		RaceActivity race = login(phone);
		waitUntil(() -> shown(race, name) != null && showingDialogs() == 1);
		later(2000);
		assertEquals(0, showingDialogs());
		return race;
	}

	/** Touches the bottom menu's flower button and drops it on the racer's face; waits for the picker. */
	private static void drop(RaceActivity race, String name) {
		View button = race.findViewById(R.id.frameFlower);
		long t = SystemClock.uptimeMillis();
		assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		shown(race, name)[2].dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
		later(300);
		assertEquals(View.VISIBLE, race.findViewById(R.id.btnGiveFlowerCustom).getVisibility());
	}

	/** Pulls the board down from its top and lets go. */
	private static void pull(RaceActivity race) {
		View scroll = race.findViewById(R.id.scroll);
		race.findViewById(android.R.id.list).scrollTo(0, 0);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 50, i == 0 ? 10 : 600, 0));
		}
	}

	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static long showingDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count();
	}

	/** The board's rank, flowers and face for that name, and the row holding them; null when not shown. */
	private static View[] shown(RaceActivity race, String name) {
		for (int id : new int[] { R.id.parentListRaceLeft, R.id.parentListRaceRight }) {
			ViewGroup l = (ViewGroup) race.findViewById(id);
			for (int i = 0; i < l.getChildCount(); i++) {
				View v = l.getChildAt(i);
				if (name.equals(text(v, R.id.txtName))) {
					return new View[] { v.findViewById(R.id.txtRank), v.findViewById(R.id.txtFlower), v.findViewById(R.id.avatar), v };
				}
			}
		}
		return !name.equals(text(race, R.id.nameNumberOne)) ? null : new View[] { race.findViewById(R.id.rankNumberOne),
				race.findViewById(R.id.flowerTop), race.findViewById(R.id.avatarNumberOne), race.findViewById(R.id.layoutInfoTopOne) };
	}

	private static String rankAndFlowers(RaceActivity race, String name) {
		View[] v = shown(race, name);
		return v == null ? null : ((TextView) v[0]).getText() + " " + ((TextView) v[1]).getText();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(RaceActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String name(String prefix) {
		return prefix + (System.nanoTime() / 1000 % 9000 + 1000) + (names++);
	}

	/** Logs in through the server's own call, as from another device. */
	private static JSONObject session(String phone) throws Exception {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + "oauth/auth.authorize",
				credential("+84-" + phone + "+|+" + PASSWORD).put("device_token", "other").put("notification_token", ""));
	}

	private static int uid(JSONObject session) throws Exception {
		return session.getJSONObject("user").getInt("uid");
	}

	private static String token(JSONObject session) throws Exception {
		return session.getJSONObject("auth").getString("access_token");
	}

	private static JSONObject post(String path, JSONObject body) {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + path, body);
	}

	private static JSONObject get(String pathAndQuery, JSONObject session) throws Exception {
		return new JsonParser(null).getJSONFromUrl(server.url() + pathAndQuery + "&device_token=other&access_token=" + token(session));
	}

	private static void give(JSONObject from, JSONObject to, int n) throws Exception {
		JSONObject reply = post("service/flower.give", new JSONObject().put("access_token", token(from)).put("num_flower", n).put("receiver", uid(to)).put("type", "user"));
		assertEquals(reply.toString(), "success", reply.getString("status"));
	}

	private static JSONArray board(JSONObject session, int gender) throws Exception {
		return get("api/race.fetches?irace=1&gender=" + gender, session).getJSONArray("races");
	}

	/** The racer's rank on his board, from the server. */
	private static int rank(JSONObject session) throws Exception {
		return get("account/profile.me?", session).getJSONObject("user").getInt("rank");
	}
}
