/*
 * Drives the own-profile and other-profile screens under Robolectric against the shared `server`,
 * checking what they show and what reaches the server. Each test first seeds state by direct
 * server calls: users, posts, covers, gifts, favourites or race history. It then opens a screen
 * and waits for views to fill before asserting, since loading is asynchronous. openOtherProfile
 * reaches another user's screen through the viewer's Sponsors tab, so a test must first give the
 * viewer flowers from exactly one user. pagesAgainAfterAPull checks gallery paging and
 * pull-to-refresh on either screen, and border and scrollToBottom reach private view or framework
 * members by reflection.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {

	@Test
	public void myProfileShowsHeaderAndPagedGalleryAsGridOrListAndRefreshes() throws Exception {
		String phone = registerUser("Mai", 0);
		String token = token(phone);
		// Mai ends with 46 posts, "one" the oldest; the gallery's first page holds 45, so the
		// oldest arrives only by paging.
		String oldest = post(token, "one");
		for (int i = 0; i < 45; i++) {
			post(token, "p" + i);
		}
		// The oldest post's photo becomes a cover, which gives the pager a second page beside the
		// info page.
		call("picture/cover.add", token, new JSONObject().put("photos", new JSONArray().put(photoOf(token, oldest))));
		// Ben's 7 flowers are the count the header must show.
		give(token(registerUser("Ben", 1)), uid(token), 7);
		final MyProfileActivity my = myProfile(phone);
		final ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		final GridView grid = (GridView) my.findViewById(R.id.gridView);
		waitUntil(() -> pager.getChildCount() > 0 && grid.getCount() == 45);
		View info = pager.getChildAt(0);
		assertEquals("Mai", text(info, R.id.name));
		assertEquals("7", text(info, R.id.flower));
		// The avatar ring must take the rank's colour_code from the server; it is read from the
		// view's private paint.
		assertEquals(Color.parseColor(profile(token, 0).getJSONObject("rank").getString("color_code")), border(info.findViewById(R.id.avatar)));
		// One cover plus the info page; the last test, with two covers, expects 3.
		assertEquals(2, pager.getAdapter().getCount());

		// btnGridView switches to the full-picture list, the label then offers the grid back, and
		// tapping the label restores the grid.
		click(my, R.id.btnGridView);
		later(300);
		assertEquals(View.VISIBLE, my.findViewById(R.id.listView).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals("Grid pictures", text(my, R.id.txtBtnGridView));
		click(my, R.id.txtBtnGridView);
		later(300);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("View full pictures", text(my, R.id.txtBtnGridView));

		pagesAgainAfterAPull(my, token);
		// After the shared paging run there are 47 posts; position 46 is the last, and it must be
		// the oldest, so newest-to-oldest order holds across pages.
		assertEquals(oldest, ((Face) grid.getItemAtPosition(46)).getPostId());
	}

	@Test
	public void statusIsSavedOnTheServerAndTooLongIsRefused() throws Exception {
		String phone = registerUser("Lan", 0);
		MyProfileActivity my = myProfile(phone);
		waitUntil(() -> ((ViewPager) my.findViewById(R.id.view_pager)).getChildCount() > 0);
		click(my, R.id.layoutEditStatus);
		assertEquals("Done", text(my, R.id.txtLayoutEditStatus));
		// 201 characters, one over the 200 limit: new char[201] is all NUL characters, each
		// replaced by 'a'.
		type(my, R.id.txtStatus, new String(new char[201]).replace('\0', 'a'));
		click(my, R.id.layoutEditStatus);
		assertEquals("Status is too long (maximum is 200 characters)", ShadowToast.getTextOfLatestToast());
		// The refusal happens before any request: edit mode stays and the server still has an
		// empty about_me.
		assertEquals("Done", text(my, R.id.txtLayoutEditStatus));
		assertEquals("", profile(token(phone), 0).getString("about_me"));

		type(my, R.id.txtStatus, "Hello there");
		click(my, R.id.layoutEditStatus);
		waitForToast("Update successfully!");
		assertEquals("Hello there", profile(token(phone), 0).getString("about_me"));
		// A successful save leaves edit mode and keeps the typed text in the field.
		assertEquals("Edit Status", text(my, R.id.txtLayoutEditStatus));
		assertEquals("Hello there", text(my, R.id.txtStatus));

		// an expired token is refreshed and the status sent again
		click(my, R.id.layoutEditStatus);
		type(my, R.id.txtStatus, "Again");
		server.expireTokens();
		click(my, R.id.layoutEditStatus);
		waitUntil(() -> "Again".equals(profile(token(phone), 0).getString("about_me")));
	}

	@Test
	public void favouritesListThePeopleAndUnfavouriteRemovesTheRightRows() throws Exception {
		String phone = registerUser("Fay", 0);
		String token = token(phone);
		// Favourites are added in the order Ann, Bob, Cid; the list shows them newest first, Cid
		// at row 0 and Ann at row 2.
		int ann = uid(token(registerUser("Ann", 1))), bob = uid(token(registerUser("Bob", 1))), cid = uid(token(registerUser("Cid", 1)));
		for (int uid : new int[] { ann, bob, cid }) {
			call("service/favourite.add", token, new JSONObject().put("uid", uid));
		}
		// Only Ann gets flowers, so her row's 3 tells her apart.
		give(token, ann, 3);
		MyProfileActivity my = myProfile(phone);
		click(my, R.id.imgFavorite);
		final ViewGroup rows = (ViewGroup) my.findViewById(R.id.content_race_favorite);
		waitUntil(() -> rows.getChildCount() == 3);
		assertEquals("Cid", text(rows.getChildAt(0), R.id.txtName));
		View annRow = rows.getChildAt(2);
		assertEquals("Ann", text(annRow, R.id.txtName));
		assertEquals("3", text(annRow, R.id.txtContent));
		assertEquals("# " + profile(token, ann).getJSONObject("rank").getInt("rank") + " @ Monthly", text(annRow, R.id.txtRank));

		// Removing Cid leaves Bob, Ann; the second removal then takes row 1, Ann, so rows must
		// shift and the right user must go.
		unfavourite(rows.getChildAt(0));
		waitUntil(() -> rows.getChildCount() == 2);
		unfavourite(rows.getChildAt(1));
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("Bob", text(rows.getChildAt(0), R.id.txtName));
		JSONArray left = call("api/race.favorites.one", token, new JSONObject()).getJSONArray("races");
		assertEquals(1, left.length());
		assertEquals(bob, left.getJSONObject(0).getInt("uid"));
	}

	@Test
	public void sponsorsShowTheirGiftsAndOpenTheirProfileOrChat() throws Exception {
		String phone = registerUser("Sue", 0);
		int sue = uid(token(phone));
		// Gil gives first but less; the list orders by amount, Hal's 9 above Gil's 5.
		give(token(registerUser("Gil", 1)), sue, 5);
		String hal = token(registerUser("Hal", 1));
		give(hal, sue, 9);
		MyProfileActivity my = myProfile(phone);
		click(my, R.id.imgSponsor);
		ViewGroup rows = (ViewGroup) my.findViewById(R.id.content_race_sponsor);
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals("Hal", text(rows.getChildAt(0), R.id.txtName));
		assertEquals("9", text(rows.getChildAt(0), R.id.txtContent));
		assertEquals("Gil", text(rows.getChildAt(1), R.id.txtName));
		assertEquals("5", text(rows.getChildAt(1), R.id.txtContent));

		// The row opens the profile and the chat icon opens chat; both carry Hal's uid and name,
		// the chat one under user_name.
		assertTrue(rows.getChildAt(0).performClick());
		Intent profile = started(my, OtherProfileActivity.class);
		assertEquals(uid(hal), profile.getIntExtra("uid", 0));
		assertEquals("Hal", profile.getStringExtra("name"));
		assertTrue(rows.getChildAt(0).findViewById(R.id.imgChat).performClick());
		Intent chat = started(my, ChatActivity.class);
		assertEquals(uid(hal), chat.getIntExtra("uid", 0));
		assertEquals("Hal", chat.getStringExtra("user_name"));
	}

	@Test
	public void achievementsShowActiveAndPagedClosedRacesOnceAndGoToTheRace() throws Exception {
		String phone = registerUser("Zoe", 0);
		// Eleven close-and-reopen cycles of race 1 give Zoe a closed-race history; finally reopens
		// it so race 1 stays open for later tests even if a step throws.
		try {
			for (int i = 0; i < 11; i++) {
				server.closeRace(1);
				server.reopenRace(1);
			}
		} finally {
			server.reopenRace(1);
		}
		String token = token(phone);
		give(token(registerUser("Kai", 1)), uid(token), 5);
		MyProfileActivity my = myProfile(phone);
		waitUntil(() -> ((ViewPager) my.findViewById(R.id.view_pager)).getChildCount() > 0);
		assertTrue(my.findViewById(R.id.actionTop).findViewById(R.id.imgAchievement).performClick());
		final ViewGroup active = (ViewGroup) my.findViewById(R.id.content_race_archieve_active);
		final ViewGroup closed = (ViewGroup) my.findViewById(R.id.content_race_archieve_closed);
		// The first page shows 11 closed races; one load more adds one to make 12, and a further
		// load brings none and hides the button.
		waitUntil(() -> active.getChildCount() == 1 && closed.getChildCount() == 11);
		View race = active.getChildAt(0);
		assertEquals("Monthly", text(race, R.id.txtName));
		assertEquals("# " + profile(token, 0).getJSONObject("rank").getInt("rank"), text(race, R.id.txtRank));
		assertEquals("5", text(race, R.id.txtFlower));
		assertTrue(text(closed.getChildAt(0), R.id.txtFlower).startsWith("Race closed in "));

		click(my, R.id.closedRace);
		assertEquals(View.VISIBLE, closed.getVisibility());
		click(my, R.id.loadMoreAchievement);
		waitUntil(() -> closed.getChildCount() == 12);
		click(my, R.id.loadMoreAchievement);
		waitUntil(() -> my.findViewById(R.id.loadMoreAchievement).getVisibility() == View.GONE);
		assertEquals(12, closed.getChildCount());

		// Going to the race opens race 1 on Zoe's gender board, 0, where Kai's 5 flowers put her
		// first.
		assertTrue(race.findViewById(R.id.imgGotoRace).performClick());
		RaceActivity board = next(my, RaceActivity.class);
		assertEquals(1, board.getIntent().getIntExtra("irace", 0));
		assertEquals(0, board.getIntent().getIntExtra("gender", -1));
		waitForText(board, R.id.nameNumberOne, "Zoe");
	}

	@Test
	public void otherProfileShowsTheUserAndTogglesFavouriteAndUnlocksChat() throws Exception {
		String viewer = registerUser("Vic", 0), tomPhone = registerUser("Tom", 1);
		String vic = token(viewer), tom = token(tomPhone);
		// 46 posts, one more than the first gallery page, as pagesAgainAfterAPull expects.
		for (int i = 0; i < 46; i++) {
			post(tom, "tom's");
		}
		// Both users require 100 flowers from a chatter; Vic gives Tom only 10, so Tom's screen
		// asks for 90 more.
		call("setting/update", vic, new JSONObject().put("setting", new JSONObject().put("chatting", 100)));
		call("setting/update", tom, new JSONObject().put("setting", new JSONObject().put("chatting", 100)));
		// Tom's single flower makes him Vic's only sponsor, the row openOtherProfile taps.
		give(tom, uid(vic), 1);
		give(vic, uid(tom), 10);
		give(token(registerUser("Sam", 0)), uid(tom), 4);
		OtherProfileActivity other = openOtherProfile(viewer);
		final ViewPager pager = (ViewPager) other.findViewById(R.id.view_pager);
		final GridView grid = (GridView) other.findViewById(R.id.gridView);
		waitUntil(() -> pager.getChildCount() > 0 && grid.getCount() == 45);
		assertEquals("Tom", text(pager.getChildAt(0), R.id.name));
		// 14 is Vic's 10 plus Sam's 4.
		assertEquals("14", text(pager.getChildAt(0), R.id.flower));

		// Favourite is enabled because Vic has given Tom flowers; the last test shows it disabled
		// before any gift.
		assertTrue(other.findViewById(R.id.layoutAddFavourite).isEnabled());
		assertEquals("Favourite", text(other, R.id.txtAddFavourite));
		click(other, R.id.layoutAddFavourite);
		waitForText(other, R.id.txtAddFavourite, "Unfavourite");
		assertEquals(1, call("api/race.favorites.one", vic, new JSONObject()).getJSONArray("races").length());
		click(other, R.id.layoutAddFavourite);
		waitForText(other, R.id.txtAddFavourite, "Favourite");
		assertEquals(0, call("api/race.favorites.one", vic, new JSONObject()).getJSONArray("races").length());

		click(other, R.id.imgChat);
		waitForText(other, R.id.txtErrorFavorite, "Just give him 90 \nmore flowers!");
		// Lowering Tom's threshold to 10 lets Vic's 10 flowers unlock chat.
		call("setting/update", tom, new JSONObject().put("setting", new JSONObject().put("chatting", 10)));
		click(other, R.id.imgChat);
		Intent chat = started(other, ChatActivity.class);
		assertEquals(uid(tom), chat.getIntExtra("uid", 0));
		assertEquals("Tom", chat.getStringExtra("user_name"));
		// Paging runs with Tom's token, since the gallery shown is his.
		pagesAgainAfterAPull(other, tom);

		click(other, R.id.imgSponsor);
		final ViewGroup sponsors = (ViewGroup) other.findViewById(R.id.content_race_sponsor);
		waitUntil(() -> sponsors.getChildCount() == 2);
		// Sponsors by amount: Vic's 10 above Sam's 4.
		assertEquals("Vic", text(sponsors.getChildAt(0), R.id.txtName));
		assertEquals("Sam", text(sponsors.getChildAt(1), R.id.txtName));
		click(other, R.id.imgAchievement);
		final ViewGroup active = (ViewGroup) other.findViewById(R.id.content_race_archieve_active);
		waitUntil(() -> active.getChildCount() == 1);
		assertEquals("14", text(active.getChildAt(0), R.id.txtFlower));
		final PullToRefreshBase<?> pull = (PullToRefreshBase<?>) other.findViewById(R.id.scroll);
		// A pull-down reloads the screen; the active list must then still hold one row, not a
		// second copy.
		drag(pull, 10, 107, 205, 302, 400);
		assertTrue(pull.isRefreshing());
		waitUntil(() -> !pull.isRefreshing());
		assertEquals(1, active.getChildCount());

		// Opening the other-profile screen on one's own uid finishes it and starts
		// MyProfileActivity instead.
		Intent own = new Intent(RuntimeEnvironment.getApplication(), OtherProfileActivity.class).putExtra("uid", uid(token(viewer))).putExtra("name", "Vic");
		OtherProfileActivity self = launch(OtherProfileActivity.class, own);
		assertTrue(self.isFinishing());
		started(self, MyProfileActivity.class);
	}

	@Test
	public void flowersDroppedOnAPictureOrTheAvatarReachTheServerAndTapFavouritesTheOwner() throws Exception {
		String viewer = registerUser("Uma", 0);
		String rex = token(registerUser("Rex", 1)), uma = token(viewer);
		String picture = post(rex, "rex");
		// One post and two 8x8 covers, so the pager ends with three pages: info plus two covers.
		call("picture/cover.add", rex, new JSONObject().put("photos", new JSONArray()
				.put(photo(rex, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB))).put(photo(rex, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)))));
		// Rex's flower makes him Uma's only sponsor.
		give(rex, uid(uma), 1);
		final OtherProfileActivity other = openOtherProfile(viewer);
		final ListView list = (ListView) other.findViewById(R.id.listView);
		waitUntil(() -> list.getCount() == 1);
		// Favourite stays disabled until Uma has given Rex flowers; it is enabled by the end.
		assertFalse(other.findViewById(R.id.layoutAddFavourite).isEnabled());
		// The list view is used so each row shows its post's flower count and the tap message.
		click(other, R.id.btnGridView);
		later(300);
		drop(other, list.getChildAt(0).findViewById(R.id.imgPhoto));
		click(other, R.id.btnGiveFlowerTen);
		final View row = list.getChildAt(0);
		// The row shows 10 and the tap message once the gift is accepted; Uma's balance goes from
		// 100 to 90.
		waitUntil(() -> text(row, R.id.txtTime).equals("10") && row.findViewById(R.id.layoutTapMessage).getVisibility() == View.VISIBLE);
		assertEquals(10, call("social/post.fetch.a-post", uma, new JSONObject().put("post_id", picture)).getJSONObject("post").getInt("num_flower"));
		assertEquals("90", text(other, R.id.txtNumberFlower));
		// Tapping the message favourites the post's owner, Rex.
		assertTrue(row.findViewById(R.id.layoutTapMessage).performClick());
		waitUntil(() -> call("api/race.favorites.one", uma, new JSONObject()).getJSONArray("races").length() == 1);
		assertEquals(uid(rex), call("api/race.favorites.one", uma, new JSONObject()).getJSONArray("races").getJSONObject(0).getInt("uid"));

		// Back on the info page after the banners, it is no longer the pager's first child.
		final ViewPager pager = (ViewPager) other.findViewById(R.id.view_pager);
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		for (int page : new int[] { 2, 0 }) {
			pager.setCurrentItem(page, false);
			later(500);
		}
		drop(other, other.findViewById(R.id.layoutAvatar));
		click(other, R.id.btnGiveFlowerFive);
		// The avatar gift moves Rex's header count from 10 to 11 and Uma's balance from 90 to 89.
		waitUntil(() -> text(pager, R.id.flower).equals("11"));
		assertTrue(other.findViewById(R.id.layoutAddFavourite).isEnabled());
		assertEquals(11, profile(uma, uid(rex)).getInt("num_received_flower"));
		assertEquals("89", text(other, R.id.txtNumberFlower));
	}

	/** Opens the profile of the viewer's only sponsor from his Sponsors tab. */
	private static OtherProfileActivity openOtherProfile(String phone) {
		MyProfileActivity my = myProfile(phone);
		click(my, R.id.imgSponsor);
		final ViewGroup rows = (ViewGroup) my.findViewById(R.id.content_race_sponsor);
		// Exactly one row is expected, so the viewer must have flowers from one user only.
		waitUntil(() -> rows.getChildCount() == 1);
		assertTrue(rows.getChildAt(0).performClick());
		return next(my, OtherProfileActivity.class);
	}

	private static void unfavourite(View row) {
		assertTrue(row.findViewById(R.id.imgUnfavorite).performClick());
		// Removal goes through a confirmation; its positive button is pressed on the latest alert
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Pages the gallery of 46 posts to its end (then an empty page), posts one more and pulls: the list starts again and pages to all 47, each after the token expired; back at the top. */
	private static void pagesAgainAfterAPull(Activity screen, String token) throws Exception {
		final GridView grid = (GridView) screen.findViewById(R.id.gridView);
		ScrollView scroll = (ScrollView) screen.findViewById(android.R.id.list);
		// The first scroll fetches the second page, the one remaining post, making 46.
		scrollToBottom(scroll);
		waitUntil(() -> grid.getCount() == 46);
		// A second scroll asks past the end; once the latest dialog has closed, that empty answer
		// is in and the count stays 46.
		scrollToBottom(scroll);
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A new post makes 47 in all, newest first.
		final String newest = post(token, "new");
		// Back at the top so the drag is taken as a pull to refresh.
		scroll.scrollTo(0, 0);
		// Expired tokens make the refresh renew its token before loading.
		server.expireTokens();
		drag(screen.findViewById(R.id.scroll), 10, 107, 205, 302, 400);
		// The refresh restarts at page one: 45 items with the new post first.
		waitUntil(() -> grid.getCount() == 45 && ((Face) grid.getItemAtPosition(0)).getPostId().equals(newest));
		// Expired again, so the next page request must renew as well.
		server.expireTokens();
		scrollToBottom(scroll);
		// The second page now brings the last two: 47.
		waitUntil(() -> grid.getCount() == 47);
		scroll.scrollTo(0, 0);
	}

	/** Scrolls to the end as a finger does; the frames that follow end its fling and tell the scroll listeners (Robolectric draws none). */
	private static void scrollToBottom(ScrollView scroll) throws Exception {
		drag(scroll, 300, 250, 200, 150, 100);
		later(3000);
		scroll.computeScroll();
		scroll.computeScroll();
		// A target of the child's full height lies past the maximum, which ScrollView clamps to
		// the real bottom.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		// dispatchOnScrollChanged is not public, so it is called by reflection; it is what
		// scroll-changed listeners hear.
		Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		dispatch.setAccessible(true);
		dispatch.invoke(scroll.getViewTreeObserver());
	}

	/** The ring colour of a CircleImageView. */
	private static int border(View avatar) throws Exception {
		// Reads CircleImageView's private borderPaint; a renamed field fails here with
		// NoSuchFieldException.
		Field paint = CircleImageView.class.getDeclaredField("borderPaint");
		paint.setAccessible(true);
		return ((Paint) paint.get(avatar)).getColor();
	}

	/** account/profile.fetch of a user (0: oneself). */
	private static JSONObject profile(String token, int uid) throws Exception {
		// Any uid above 0 is sent as user_id; 0 or a negative sends an empty body.
		return call("account/profile.fetch", token, uid > 0 ? new JSONObject().put("user_id", uid) : new JSONObject()).getJSONObject("user");
	}

	private static String photoOf(String token, String postId) throws Exception {
		// The post's photo_id, the value picture/cover.add takes to make that picture a cover.
		return call("social/post.fetch.a-post", token, new JSONObject().put("post_id", postId)).getJSONObject("post").getString("photo_id");
	}
}
