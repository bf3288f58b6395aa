/*
 * Drives the older screens (a user's profile, favourites, sponsors, explore, gender and name
 * editing) under Robolectric against the test server of AppTestBase. Each test first registers
 * users and sets up posts or gifts with direct server calls, then logs one user in and launches
 * the screen with the extras its code reads. It then checks what the screen shows and what the
 * server and the stored preferences hold afterwards. Gifts are read back at their source through
 * flowers, and screens opened from a button are caught with started.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.welvavik.bloomer.Class.Face;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens only older screens start, opened by the host with the extras their code reads. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest extends AppTestBase {

	/**
	 * On this screen the ten button moves five flowers. With a balance B, the header must show B -
	 * 5, the stored num_flower must read the same and the picture must hold 5. After the gift the
	 * gift buttons hide while the grid stays usable.
	 */
	@Test
	public void profileShowsHeaderAndPicturesAsGridAndListAndGivesFlowersToAPicture() throws Exception {
		// registerUser returns what login takes, and token turns it into the access token the
		// server calls need; only the owner's token is kept.
		String viewer = registerUser("Vic", 0), owner = token(registerUser("Olga", 0));
		String picture = post(owner, "");
		login(viewer);
		int balance = Integer.parseInt(pref("num_flower"));
		ProfileActivity profile = profile(uid(owner));
		GridView grid = (GridView) profile.findViewById(R.id.gridView);
		// Waits for both the single picture and the owner's flower count, which must start with 0
		// because nobody has given to Olga yet.
		waitUntil(() -> grid.getChildCount() == 1 && text(profile, R.id.profileFlower).startsWith("0"));
		assertEquals("Olga", text(profile, R.id.profileUserName));
		// The rank is read from the server rather than fixed, since it depends on the other users
		// there; the header shows it as #rank followed by @Monthly rank.
		int rank = get(owner, "account/profile.fetch?user_id=" + uid(owner)).getJSONObject("user").getJSONObject("rank").getInt("rank");
		assertEquals("#" + rank + " @Monthly rank", text(profile, R.id.profileRank));
		// The list must show the same one picture before the view switches back, so the gift below
		// goes through the grid.
		click(profile, R.id.btnListView);
		assertEquals(1, ((ListView) profile.findViewById(R.id.listView)).getCount());
		click(profile, R.id.btnGridView);

		drop(profile, grid.getChildAt(0).findViewById(R.id.imgPhoto));
		click(profile, R.id.btnGiveFlowerTen);
		waitUntil(() -> text(profile, R.id.txtNumberFlower).equals(String.valueOf(balance - 5)));
		assertEquals(5, flowers(owner, picture));
		assertEquals(String.valueOf(balance - 5), pref("num_flower"));
		assertEquals(View.GONE, profile.findViewById(R.id.btnGiveFlowerTen).getVisibility());
		assertTrue(grid.isEnabled());
	}

	/**
	 * A request for 100000 flowers is refused by the server. Its message shows in a frame, neither
	 * balance moves, and the frame must be hidden again once the clock has moved 3100 ms.
	 */
	@Test
	public void aGiftBeyondTheBalanceShowsTheServersMessageAndChangesNothing() throws Exception {
		String viewer = registerUser("Nia", 1), owner = token(registerUser("Paz", 0));
		String picture = post(owner, "");
		login(viewer);
		String balance = pref("num_flower");
		ProfileActivity profile = profile(uid(owner));
		click(profile, R.id.btnListView);
		ListView list = (ListView) profile.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 1);
		drop(profile, list.getChildAt(0).findViewById(R.id.imgPhoto));
		click(profile, R.id.btnGiveFlowerCustom);
		type(profile, R.id.edInsertFlower, "100000");
		click(profile, R.id.insertFlowerSubmit);
		waitForText(profile, R.id.txtMessage, "You don't have enough flowers");
		assertEquals(View.VISIBLE, profile.findViewById(R.id.frameGiveFlowerNotEnough).getVisibility());
		assertEquals(balance, text(profile, R.id.txtNumberFlower));
		assertEquals(0, flowers(owner, picture));
		later(3100);
		assertEquals(View.GONE, profile.findViewById(R.id.frameGiveFlowerNotEnough).getVisibility());
	}

	/**
	 * Fourteen posts are more than the first page, so the list first shows fewer; selecting its
	 * last row loads the rest until all 14 are there, newest first. In the grid the five button
	 * moves one flower (balance B becomes B - 1 and the newest post holds 1). The explore button
	 * then passes the lowered balance on as a string extra.
	 */
	@Test
	public void favouritesLoadPagedAsListAndGridTakeFlowersAndOpenExplore() throws Exception {
		String viewer = registerUser("Fay", 1), owner = token(registerUser("Gil", 0));
		// Makes Gil a favourite of Fay, so Gil's posts fill Fay's favourites.
		call("service/favourite.add", token(viewer), new JSONObject().put("uid", uid(owner)));
		String newest = null;
		// post returns the post id, so newest ends as the last one posted, which the list must
		// show first.
		for (int i = 0; i < 14; i++) {
			newest = post(owner, "");
		}
		login(viewer);
		int balance = Integer.parseInt(pref("num_flower"));
		ListFacesFavotiteActivity favourites = launch(ListFacesFavotiteActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.listview);
		waitUntil(() -> list.getCount() > 0 && list.getChildCount() > 0);
		assertTrue(list.getCount() < 14);
		assertEquals(newest, ((Face) list.getItemAtPosition(0)).getPostId());
		assertEquals("Gil", text(list.getChildAt(0), R.id.txtName));
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> list.getCount() == 14);

		click(favourites, R.id.tabGrid);
		GridView grid = (GridView) favourites.findViewById(R.id.gridView);
		waitUntil(() -> grid.getChildCount() > 0);
		// Scrolls the grid back to the top and runs the pending main-thread work, so child 0 is
		// the newest post again before the drop.
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drop(favourites, grid.getChildAt(0).findViewById(R.id.imgPhoto));
		click(favourites, R.id.btnGiveFlowerFive);
		waitUntil(() -> text(favourites, R.id.txtNumberFlower).equals(String.valueOf(balance - 1)));
		assertEquals(1, flowers(owner, newest));
		assertEquals(View.GONE, favourites.findViewById(R.id.btnGiveFlowerFive).getVisibility());
		assertTrue(grid.isEnabled());
		// The gift must not reload or trim the paged list: all 14 posts stay.
		assertEquals(14, list.getCount());

		click(favourites, R.id.btnExplore);
		assertEquals(String.valueOf(balance - 1), started(favourites, ListFacesExploreActivity.class).getStringExtra("num_flower"));
	}

	/**
	 * Bo gave 5 and Abe gave 2, so Bo heads the list showing 5. Tapping a row opens that sponsor's
	 * profile through the uid extra, and the two buttons open favourites and explore.
	 */
	@Test
	public void mySponsorsAreListedMostFirstAndOpenTheirProfileFavouritesAndExplore() throws Exception {
		String viewer = registerUser("Sue", 0);
		int me = uid(token(viewer));
		String abe = token(registerUser("Abe", 1)), bo = token(registerUser("Bo", 1));
		// The two amounts differ, so the order of the list can come only from them.
		give(abe, me, 2);
		give(bo, me, 5);
		login(viewer);
		MySponsorActivity sponsors = launch(MySponsorActivity.class);
		ListView list = (ListView) sponsors.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("Bo", text(list.getChildAt(0), R.id.txtName));
		assertEquals("5", text(list.getChildAt(0), R.id.txtFlower));
		assertEquals("Abe", text(list.getChildAt(1), R.id.txtName));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(uid(bo), started(sponsors, ProfileActivity.class).getIntExtra("uid", 0));
		click(sponsors, R.id.btnFavorite);
		started(sponsors, ListFacesFavotiteActivity.class);
		click(sponsors, R.id.btnExplore);
		started(sponsors, ListFacesExploreActivity.class);
	}

	/**
	 * The flower count arrives as a string extra and is passed on unchanged, so 42 must reach the
	 * explore list.
	 */
	@Test
	public void exploreButtonOpensExploreWithTheFlowerCount() throws Exception {
		login(registerUser("Eli", 1));
		ExploreActivity explore = launch(ExploreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class).putExtra("num_flower", "42"));
		click(explore, R.id.btnRandomFace);
		assertEquals("42", started(explore, ListFacesExploreActivity.class).getStringExtra("num_flower"));
	}

	/**
	 * Gender 0 checks Female when the screen opens. Checking Male unchecks it, and Done stores 1
	 * on the server and the string "1" in the preferences.
	 */
	@Test
	public void chosenGenderIsSavedOnTheServerAndLocally() throws Exception {
		login(registerUser("Kim", 0));
		UpdateGenderActivity screen = launch(UpdateGenderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UpdateGenderActivity.class).putExtra("gender", 0));
		CheckBox female = (CheckBox) screen.findViewById(R.id.checkBoxFemale);
		assertTrue(female.isChecked());
		screen.findViewById(R.id.checkBoxMale).performClick();
		assertFalse(female.isChecked());
		click(screen, R.id.txtDone);
		waitForToast("Update successfully!");
		assertEquals(1, me().getInt("gender"));
		assertEquals("1", pref("gender"));
	}

	/**
	 * The three extras fill the header and the editable name. The new name must reach both the
	 * server's name and the stored screen_name.
	 */
	@Test
	public void updateNameShowsNameAndMobileAndSavesTheNewName() throws Exception {
		String phone = registerUser("Lou", 1);
		login(phone);
		UpdateNameActivity screen = launch(UpdateNameActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UpdateNameActivity.class).putExtra("name", "Lou").putExtra("mobile", phone).putExtra("email", ""));
		assertEquals("Lou", text(screen, R.id.txtName));
		assertEquals(phone, text(screen, R.id.txtMobile));
		assertEquals("Lou", text(screen, R.id.displayName));
		type(screen, R.id.displayName, "Louis");
		click(screen, R.id.txtDone);
		waitForToast("Update successfully!");
		assertEquals("Louis", me().getString("name"));
		assertEquals("Louis", pref("screen_name"));
	}

	/**
	 * Opens the profile of the given user id through the uid extra.
	 */
	private static ProfileActivity profile(int uid) {
		return launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", uid));
	}

	/**
	 * Reads a post's flower count from the server, so gifts are checked where they are stored and
	 * not only on screen.
	 */
	private static int flowers(String token, String post) throws Exception {
		return call("social/post.fetch.a-post", token, new JSONObject().put("post_id", post)).getJSONObject("post").getInt("num_flower");
	}
}
