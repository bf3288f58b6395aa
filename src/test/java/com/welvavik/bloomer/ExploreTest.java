/*
 * Checks the Explore screen reached from the race board. It covers the people grid filtered by
 * gender and swiped, the pictures grid paged, refreshed and filtered, search of users and
 * pictures, and giving flowers by dropping one on a person or a picture. Each test sets up users
 * and posts through the server first, then logs in through the app with explore. The helpers read
 * the server's counts (received, balance) and the grid's post ids (shown, first) so a test can
 * compare the screen with the server. Checks go through waitUntil because the grids fill only
 * after their requests return.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppTestBase {

	/** Logs in through the app and opens Explore from the bottom menu's tab. */
	private static ListFacesExploreActivity explore(String phone) {
		RaceActivity race = login(phone);
		click(race, R.id.actionExplore);
		return next(race, ListFacesExploreActivity.class);
	}

	/**
	 * Reads another user's num_received_flower from the server, as the given token sees it.
	 */
	private static int received(String token, int uid) throws Exception {
		return get(token, "account/profile.fetch?user_id=" + uid).getJSONObject("user").getInt("num_received_flower");
	}

	/**
	 * The token owner's own flower balance.
	 */
	private static int balance(String token) throws Exception {
		return get(token, "account/profile.me?").getJSONObject("user").getInt("your_num_flower");
	}

	private static GridView pictures(Activity explore) {
		// The adapter and selection live on the grid inside the pull-to-refresh wrapper, not on
		// the wrapper.
		return ((PullToRefreshGridView) explore.findViewById(R.id.gridView)).getRefreshableView();
	}

	/** The post ids the pictures grid holds, in order. */
	private static List<String> shown(Activity explore) {
		List<String> ids = new ArrayList<>();
		GridView grid = pictures(explore);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((Face) grid.getAdapter().getItem(i)).getPostId());
		}
		return ids;
	}

	/**
	 * Null on an empty grid, so the equals checks inside waitUntil just stay false until items
	 * arrive.
	 */
	private static String first(Activity explore) {
		List<String> ids = shown(explore);
		return ids.isEmpty() ? null : ids.get(0);
	}

	private static void giveCustom(Activity explore, String amount) {
		click(explore, R.id.btnGiveFlowerCustom);
		type(explore, R.id.edInsertFlower, amount);
		click(explore, R.id.insertFlowerSubmit);
	}

	@Test
	public void peopleTabShowsFourOfTheChosenGenderSwipesAndOpensAProfile() throws Exception {
		// Five men for a page of four, so a swipe has another set to show.
		for (int i = 0; i < 5; i++) {
			registerUser("Minh" + i, 1);
		}
		String phone = registerUser("Ewa", 0), token = token(phone);
		ListFacesExploreActivity explore = explore(phone);
		GridView grid = (GridView) explore.findViewById(R.id.gridViewUser);
		waitUntil(() -> grid.getAdapter().getCount() == 4);
		Face first = (Face) grid.getAdapter().getItem(0);
		for (int i = 0; i < 4; i++) {
			int uid = ((Face) grid.getAdapter().getItem(i)).getId();
			assertEquals(1, get(token, "account/profile.fetch?user_id=" + uid).getJSONObject("user").getInt("gender"));
		}
		long t = SystemClock.uptimeMillis();
		// A leftward swipe at y 200, from x 300 to 20 within 20 ms, must replace the set; the
		// check compares the first item by object identity.
		explore.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		explore.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
		explore.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 200, 0));
		waitUntil(() -> grid.getAdapter().getCount() == 4 && grid.getAdapter().getItem(0) != first);

		// A woman registered after the first load must appear once the female button reloads the
		// grid.
		registerUser("Hana", 0);
		click(explore, R.id.buttonFemale);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		Face shownUser = (Face) grid.getAdapter().getItem(0);
		assertEquals(0, get(token, "account/profile.fetch?user_id=" + shownUser.getId()).getJSONObject("user").getInt("gender"));
		grid.getChildAt(0).findViewById(R.id.imgAvatar).performClick();
		assertEquals(shownUser.getId(), next(explore, OtherProfileActivity.class).getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void picturesTabShowsNewestFirstPagesOnScrollAndRefreshesOnPull() throws Exception {
		ListFacesExploreActivity explore = explore(registerUser("Ewa", 0));
		DisplayMetrics m = explore.getResources().getDisplayMetrics();
		// The page is three columns of square cells filling the screen height, plus one extra row.
		// For example, 480 by 800 pixels gives cells of 160, 5 rows, and 3 × 5 + 3 = 18 posts.
		int page = 3 * (m.heightPixels / (m.widthPixels / 3)) + 3;
		String poster = token(registerUser("Minh", 1));
		String[] posts = new String[page + 1];
		// Filled from the end, so posts is newest first like the grid, and the one beyond the page
		// is the oldest.
		for (int i = 0; i <= page; i++) {
			posts[page - i] = post(poster, "");
		}
		click(explore, R.id.layoutTabPicture);
		GridView grid = pictures(explore);
		waitUntil(() -> grid.getAdapter().getCount() == page);
		assertEquals(Arrays.asList(posts).subList(0, page), shown(explore));

		// Reaching the last item loads the next page, which starts with the oldest post.
		grid.setSelection(page - 1);
		waitUntil(() -> grid.getAdapter().getCount() > page);
		assertEquals(posts[page], shown(explore).get(page));

		String newest = post(poster, "");
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A pull down on the wrapper refreshes: the new post comes first and the grid shrinks back
		// to a single page.
		drag(explore.findViewById(R.id.gridView), 10, 40, 200);
		waitUntil(() -> newest.equals(first(explore)));
		assertEquals(page, grid.getAdapter().getCount());

		String hers = post(token(registerUser("Hana", 0)), "");
		click(explore, R.id.buttonFemale);
		waitUntil(() -> hers.equals(first(explore)));
	}

	@Test
	public void aPictureOpensItsDetailAndItsResultOkReloadsTheGrid() throws Exception {
		String poster = token(registerUser("Minh", 1));
		String older = post(poster, ""), gone = post(poster, "");
		ListFacesExploreActivity explore = explore(registerUser("Ewa", 0));
		click(explore, R.id.layoutTabPicture);
		// The newer post is first; deleting it on the server leaves the grid showing a post that
		// no longer exists.
		waitUntil(() -> gone.equals(first(explore)));
		new JsonParser(null).getDeleteJSONFromUrl(server.url() + "social/post.delete?post_id=" + gone + "&access_token=" + poster);

		pictures(explore).getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(explore).getNextStartedActivityForResult();
		assertEquals(gone, opened.intent.getStringExtra("post_id"));
		// The detail screen is built from the intent the grid started for a result. Its alert
		// about the missing post is confirmed and it finishes. Its result code and intent are then
		// handed back to the grid, which must reload without the deleted post.
		DetailPictureActivity detail = Robolectric.buildActivity(DetailPictureActivity.class, opened.intent).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(detail::isFinishing);
		shadowOf(explore).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitUntil(() -> older.equals(first(explore)));
		assertFalse(shown(explore).contains(gone));
	}

	@Test
	public void searchListsUsersOpensAProfileFiltersPicturesAndClears() throws Exception {
		// A fresh phone number makes the name unique to this test; it also holds spaces and an
		// ampersand.
		String name = "Hoa x" + newPhone() + " & Mai";
		String hoaPhone = registerUser(name, 1);
		// The users and posts below split into matches and non-matches. The upper-case name plus a
		// suffix still matches, but the name with "Lan" in place of "Mai" does not. Of the "Lan"
		// user's posts, only the one whose caption holds the name matches.
		registerUser(name.toUpperCase() + " Tran", 0);
		post(token(registerUser(name.replace("Mai", "Lan"), 1)), "");
		String lan = token(registerUser("Lan", 1));
		String byName = post(token(hoaPhone), ""), byCaption = post(lan, "Me and " + name), other = post(lan, "");
		ListFacesExploreActivity explore = explore(registerUser("Ewa", 0));

		click(explore, R.id.txtSearch);
		// Padding and letter case must not matter: the query matches both users whose names
		// contain it, of either gender.
		type(explore, R.id.txtSearch, " " + name.toLowerCase() + " ");
		click(explore, R.id.imgSearch);
		ListView list = (ListView) explore.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(((Face) list.getAdapter().getItem(0)).getName().toLowerCase().contains(name.toLowerCase()));
		Face first = (Face) list.getAdapter().getItem(0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(first.getId(), next(explore, OtherProfileActivity.class).getIntent().getIntExtra("uid", 0));

		click(explore, R.id.layoutTabPicture);
		waitUntil(() -> shown(explore).size() == 2);
		// Matched pictures come newest first: the caption match was posted after the poster-name
		// match.
		assertEquals(Arrays.asList(byCaption, byName), shown(explore));
		// Cancelling hides the user list and shows the grid again; pulling to refresh brings back
		// all posts, newest first.
		click(explore, R.id.txtSearchCancel);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, pictures(explore).getVisibility());
		drag(explore.findViewById(R.id.gridView), 10, 40, 200);
		waitUntil(() -> other.equals(first(explore)));

		// An empty search also shows every post.
		type(explore, R.id.txtSearch, "");
		click(explore, R.id.imgSearch);
		waitUntil(() -> other.equals(first(explore)));
	}

	@Test
	public void aFlowerDroppedOnAPersonIsGiven() throws Exception {
		registerUser("Minh", 1);
		String phone = registerUser("Ewa", 0), token = token(phone);
		ListFacesExploreActivity explore = explore(phone);
		GridView grid = (GridView) explore.findViewById(R.id.gridViewUser);
		waitUntil(() -> grid.getChildCount() > 0);
		int uid = ((Face) grid.getAdapter().getItem(0)).getId(), before = received(token, uid);

		// Dropping a flower on the avatar opens the give choices. Ten leaves 90 of the starting
		// 100 on screen and on the server, and the receiving user gets 10 more.
		drop(explore, grid.getChildAt(0).findViewById(R.id.imgAvatar));
		click(explore, R.id.btnGiveFlowerTen);
		waitForToast("Give flower successfully!");
		assertEquals("90", text(explore, R.id.txtNumberFlower));
		assertEquals(90, balance(token));
		assertEquals(before + 10, received(token, uid));
	}

	@Test
	public void aFlowerDroppedOnAPictureIsGivenToThePost() throws Exception {
		String posterPhone = registerUser("Minh", 1), poster = token(posterPhone);
		String picture = post(poster, "");
		String phone = registerUser("Ewa", 0);
		ListFacesExploreActivity explore = explore(phone);
		click(explore, R.id.layoutTabPicture);
		waitUntil(() -> shown(explore).size() > 0 && pictures(explore).getChildCount() > 0);
		assertEquals(picture, shown(explore).get(0));

		drop(explore, pictures(explore).getChildAt(0).findViewById(R.id.imgPhoto));
		// A custom amount of 7 leaves 93 and is added to both the post's count and the poster's
		// received total.
		giveCustom(explore, "7");
		waitForToast("Give flower successfully!");
		assertEquals("93", text(explore, R.id.txtNumberFlower));
		assertEquals(93, balance(token(phone)));
		assertEquals(7, get(poster, "social/post.fetch.a-post?post_id=" + picture).getJSONObject("post").getInt("num_flower"));
		assertEquals(7, get(poster, "account/profile.me?").getJSONObject("user").getInt("num_received_flower"));
	}

	@Test
	public void aRefusedAmountShowsTheServersMessageAndADeletedPostReloadsThePictures() throws Exception {
		String poster = token(registerUser("Minh", 1));
		String older = post(poster, ""), gone = post(poster, "");
		String phone = registerUser("Ewa", 0);
		ListFacesExploreActivity explore = explore(phone);
		click(explore, R.id.layoutTabPicture);
		waitUntil(() -> shown(explore).size() > 1 && pictures(explore).getChildCount() > 0);

		drop(explore, pictures(explore).getChildAt(0).findViewById(R.id.imgPhoto));
		// 500 is more than the 100 held, so the server's refusal appears in the not-enough frame
		// and the balance stays at 100.
		giveCustom(explore, "500");
		waitForText(explore, R.id.txtMessage, "You don't have enough flowers");
		assertEquals(View.VISIBLE, explore.findViewById(R.id.frameGiveFlowerNotEnough).getVisibility());
		assertEquals("100", text(explore, R.id.txtNumberFlower));

		// Giving to a post deleted on the server shows a deleted-picture alert. Confirming it
		// reloads the grid without that post, and no flowers are taken.
		new JsonParser(null).getDeleteJSONFromUrl(server.url() + "social/post.delete?post_id=" + gone + "&access_token=" + poster);
		drop(explore, pictures(explore).getChildAt(0).findViewById(R.id.imgPhoto));
		click(explore, R.id.btnGiveFlowerFive);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This picture has been deleted", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> older.equals(first(explore)));
		assertFalse(shown(explore).contains(gone));
		assertEquals(100, balance(token(phone)));
	}
}
