/*
 * Drives the race board screen under Robolectric against the shared server: ranking, race strip,
 * search, flower gifts by drag and drop, and the bottom menu. Racers get names from name that
 * differ per call, because the board is searched by name. shown finds a racer's views in the two
 * columns or the top slot, and rankAndFlowers turns them into text such as "#2 15". Tests that
 * change server state, such as the starting balance or a race's upcoming flag, restore it in
 * finally blocks. open is the way in: it waits for the board and for dialogs to settle before a
 * test acts.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RaceTest extends AppTestBase {
	/**
	 * Counter appended by name, so two calls in the same microsecond still give different names.
	 */
	private static int names;

	@Test
	public void boardRanksRacersByFlowersAndItsButtonsSwitchIt() throws Exception {
		String an = name("Ann"), bn = name("Bea"), gn = name("Gil");
		// top is the leader's flower count on race 1's gender-0 board before this test gives any.
		int top = board(token(registerUser(name("Tmp"), 0)), 0).getJSONObject(0).getInt("num_flower");
		int start = server.START_FLOWERS;
		// Gil starts with 2*top+10, enough for top+2, top+1 and 2 more, 2*top+5 in all; finally
		// restores the default for later registrations.
		server.START_FLOWERS = 2 * top + 10;
		String giver;
		try {
			giver = registerUser(gn, 1);
		} finally {
			server.START_FLOWERS = start;
		}
		String g = token(giver), a = token(registerUser(an, 0)), b = token(registerUser(bn, 0));
		call("account/profile.update.about-me", b, new JSONObject().put("account", new JSONObject().put("about_me", "Hi there")));
		// Ann at top+2 and Bea at top+1 both pass the old leader, so they rank #1 and #2.
		give(g, uid(a), top + 2);
		give(g, uid(b), top + 1);

		RaceActivity race = open(giver, gn);
		ViewPager covers = (ViewPager) race.findViewById(R.id.view_pager);
		Object mine = covers.getAdapter();
		// Gil is gender 1; the gender button shows the other board, where Ann leads, and replaces
		// the covers adapter, which mine lets the wait detect.
		click(race, R.id.btnChangeGender);
		waitForText(race, R.id.nameNumberOne, an);
		waitUntil(() -> covers.getAdapter() != mine && covers.getAdapter().getCount() == 1);
		assertEquals("#1 " + (top + 2), rankAndFlowers(race, an));
		assertEquals("#2 " + (top + 1), rankAndFlowers(race, bn));
		// Index 3 is the racer's row; its status button shows Bea's about_me.
		assertTrue(shown(race, bn)[3].findViewById(R.id.btnStatus).performClick());
		assertEquals("Hi there", text(race, R.id.txtStatus));

		// Two more make Bea top+3, above Ann's top+2, so after a pull their ranks swap.
		give(g, uid(b), 2);
		pull(race);
		waitForText(race, R.id.nameNumberOne, bn);
		assertEquals("#2 " + (top + 2), rankAndFlowers(race, an));

		click(race, R.id.avatarNumberOne);
		assertEquals(uid(b), started(race, OtherProfileActivity.class).getIntExtra("uid", 0));

		// The position button brings Gil's own entry back into view.
		click(race, R.id.btnMyPostition);
		waitUntil(() -> shown(race, gn) != null);
	}

	@Test
	public void upcomingRacesCannotBePickedAndARaceWithoutMeShowsTheBanner() throws Exception {
		String un = name("Una");
		RaceActivity race = open(registerUser(un, 0), un);
		ViewGroup strip = (ViewGroup) race.findViewById(R.id.layoutContentListRace);
		// Two races; the second, Summer, is upcoming, so clicking it does nothing.
		assertEquals(2, strip.getChildCount());
		assertEquals("Summer", text(strip.getChildAt(1), R.id.nameRace));
		assertFalse(strip.getChildAt(1).performClick());
		// Marking race 2 as not upcoming and pulling makes it pickable; finally marks it upcoming
		// again.
		server.setUpcoming(2, false);
		try {
			pull(race);
			waitUntil(() -> strip.getChildAt(1).isClickable() && showingDialogs() == 0);
			assertTrue(strip.getChildAt(1).performClick());
			// Una has not raced in race 2: the error banner shows while she is still shown on the
			// board.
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
		// tag is a unique number shared by all three names; the query must match Ivy's and Eve's
		// "& Co" but not Amy's "& Bo", with the '&' and spaces intact.
		String tag = name(""), ivy = "Ivy" + tag + " & Co", eve = "Eve" + tag + " & Co";
		String phone = registerUser(ivy, 0);
		String e = token(registerUser(eve, 0));
		registerUser("Amy" + tag + " & Bo", 0);
		RaceActivity race = open(phone, ivy);
		click(race, R.id.btnSearchUser);
		type(race, R.id.txtSearch, tag + " & Co");
		click(race, R.id.imgSearch);
		ListView list = (ListView) race.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		int rank = rank(e);
		// Eve's result is row 1, built straight from the adapter.
		View item = list.getAdapter().getView(1, null, list);
		assertEquals(eve + " #" + rank, text(item, R.id.txtName) + " " + text(item, R.id.txtRank));
		// Eve's board row before the jump; a different row object later shows that the board was
		// rebuilt at her rank.
		View old = shown(race, eve)[3];
		list.performItemClick(item, 1, 1);
		waitUntil(() -> shown(race, eve) != null && shown(race, eve)[3] != old);
		// Eve has no flowers, hence the 0.
		assertEquals("#" + rank + " 0", rankAndFlowers(race, eve));
		View board = race.findViewById(android.R.id.list), jumped = shown(race, eve)[3];
		assertTrue(board.getScrollY() > 0);
		// Reset to the top so the second jump has to scroll again.
		board.scrollTo(0, 0);
		click(race, R.id.btnSearchUser);
		// A '#' query searches by rank and jumps the same way.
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
		String r = token(registerUser(rn, 1));
		RaceActivity race = open(phone, rn);
		// before reads like "#57 0": Rex has no flowers yet.
		String before = rankAndFlowers(race, rn);
		// A drag let go away from every racer ends on the button, which loses its pressed look.
		View button = race.findViewById(R.id.frameFlower);
		long t = SystemClock.uptimeMillis();
		// Pressing the flower button and then ending a drag with no drop must leave the count's
		// text white.
		assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED }) {
			button.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build());
		}
		assertEquals(Color.WHITE, ((TextView) race.findViewById(R.id.txtNumberFlower)).getCurrentTextColor());
		// Index 2 is the racer's avatar, the drop target.
		drop(race, shown(race, rn)[2]);
		click(race, R.id.btnGiveFlowerTen);
		// Gus's balance drops from 100 to 90 on screen and in preferences, and Rex's count becomes
		// 10 under the same rank text.
		waitUntil(() -> text(race, R.id.txtNumberFlower).equals("90"));
		assertEquals("90", pref("num_flower"));
		assertEquals(before.replace(" 0", " 10"), rankAndFlowers(race, rn));
		assertEquals(10, get(token(phone), "account/profile.fetch?user_id=" + uid(r)).getJSONObject("user").getInt("num_received_flower"));

		View plus = shown(race, rn)[3].findViewById(R.id.imgAddFavourite);
		assertEquals(View.VISIBLE, plus.getVisibility());
		assertTrue(plus.performClick());
		waitForToast("Add favourite successfully!");
		click(race, R.id.btnRaceFavorite);
		// On the favourites board Rex leads and shows his overall rank, which the 10 flowers moved
		// above the rank read before the gift.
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
		// 101 is one over the starting 100; 0 and -5 are below one.
		String[][] cases = { { "101", "You don't have enough flowers" }, { "0", "Please give at least one flower" },
				{ "-5", "Please give at least one flower" } };
		View frame = race.findViewById(R.id.frameGiveFlowerNotEnough);
		for (String[] c : cases) {
			drop(race, shown(race, rn)[2]);
			click(race, R.id.btnGiveFlowerCustom);
			type(race, R.id.edInsertFlower, c[0]);
			click(race, R.id.insertFlowerSubmit);
			// The frame is hidden between cases, so it shows again only with this case's answer.
			waitUntil(() -> frame.getVisibility() == View.VISIBLE);
			waitForText(race, R.id.txtMessage, c[1]);
			// The frame hides itself after about three seconds.
			later(3100);
			assertEquals(View.GONE, frame.getVisibility());
		}
		// No case took flowers: the balance and Ray's 0 are unchanged, on the server too.
		assertEquals("100", text(race, R.id.txtNumberFlower));
		assertTrue(rankAndFlowers(race, rn).endsWith(" 0"));
		assertEquals(100, get(token(phone), "account/profile.me?").getJSONObject("user").getInt("your_num_flower"));
	}

	@Test
	public void bottomMenuOpensTheTabsAndShowsTheServersBalance() throws Exception {
		String mia = name("Mia"), phone = registerUser(mia, 0);
		RaceActivity race = open(phone, mia);
		// The race tab is the current one, so it is disabled and red.
		assertFalse(race.findViewById(R.id.actionRace).isEnabled());
		assertEquals(race.getResources().getColor(R.color.red), ((TextView) race.findViewById(R.id.txtRace)).getCurrentTextColor());
		int[] tabs = { R.id.actionExplore, R.id.actionStore, R.id.actionProfile };
		Class<?>[] screens = { ListFacesExploreActivity.class, BuyFlowerActivity.class, MyProfileActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			click(race, tabs[i]);
			started(race, screens[i]);
		}

		// Mia gives all 100 away directly through the server; pause and resume make the screen
		// fetch the balance again, now 0.
		give(token(phone), uid(token(registerUser(name("Leo"), 1))), 100);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(race);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(race);
		waitUntil(() -> text(race, R.id.txtNumberFlower).equals("0"));
		View button = race.findViewById(R.id.frameFlower);
		// With 0 flowers the button is disabled with its deactivated background, and a touch
		// leaves the count white.
		assertFalse(button.isEnabled());
		assertEquals(R.drawable.button_flower_deactivated, shadowOf(button.getBackground()).getCreatedFromResId());
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(Color.WHITE, ((TextView) race.findViewById(R.id.txtNumberFlower)).getCurrentTextColor());
	}

	/** Logs in and waits until the board shows the racer and every request has answered; the first-run dialog then goes. */
	private static RaceActivity open(String phone, String name) {
		RaceActivity race = login(phone);
		// Exactly one dialog shows once the board is in; after two seconds it must have gone
		// without any action.
		waitUntil(() -> shown(race, name) != null && showingDialogs() == 1);
		later(2000);
		assertEquals(0, showingDialogs());
		return race;
	}

	/** Pulls the board down from its top and lets go. */
	private static void pull(RaceActivity race) {
		// The board goes to its top first, so the drag counts as a pull-down.
		race.findViewById(android.R.id.list).scrollTo(0, 0);
		drag(race.findViewById(R.id.scroll), 10, 600, 600);
	}

	private static long showingDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count();
	}

	/** The board's rank, flowers and face for that name, and the row holding them; null when not shown. */
	private static View[] shown(RaceActivity race, String name) {
		// Left column, then right; failing both, the top slot, which holds the leader.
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

	private static String name(String prefix) {
		// Four digits from the microsecond clock, then the counter: at 27345 microseconds 27345 %
		// 9000 is 345, plus 1000 gives 1345, so the first call with "Ann" gives "Ann13450".
		return prefix + (System.nanoTime() / 1000 % 9000 + 1000) + (names++);
	}

	private static JSONArray board(String token, int gender) throws Exception {
		// Race 1's board for one gender.
		return get(token, "api/race.fetches?irace=1&gender=" + gender).getJSONArray("races");
	}

	/** The racer's rank on his board, from the server. */
	private static int rank(String token) throws Exception {
		return get(token, "account/profile.me?").getJSONObject("user").getInt("rank");
	}
}
