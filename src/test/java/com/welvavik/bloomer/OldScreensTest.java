package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

import javax.imageio.ImageIO;

/** The screens only older screens start, opened by the host with the extras their code reads. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest extends AppTestBase {

	@Test
	public void profileShowsHeaderAndPicturesAsGridAndListAndGivesFlowersToAPicture() throws Exception {
		String viewer = registerUser("Vic", 0), owner = token(registerUser("Olga", 0));
		String picture = post(owner);
		login(viewer);
		int balance = Integer.parseInt(pref("num_flower"));
		ProfileActivity profile = profile(uid(owner));
		GridView grid = (GridView) profile.findViewById(R.id.gridView);
		waitUntil(() -> grid.getChildCount() == 1 && text(profile, R.id.profileFlower).startsWith("0"));
		assertEquals("Olga", text(profile, R.id.profileUserName));
		click(profile, R.id.btnListView);
		assertEquals(1, ((ListView) profile.findViewById(R.id.listView)).getCount());
		click(profile, R.id.btnGridView);

		drop(profile, grid.getChildAt(0).findViewById(R.id.imgPhoto));
		click(profile, R.id.btnGiveFlowerTen);
		waitUntil(() -> text(profile, R.id.txtNumberFlower).equals(String.valueOf(balance - 5)));
		assertEquals(5, flowers(owner, picture));
		assertEquals(String.valueOf(balance - 5), pref("num_flower"));
	}

	@Test
	public void aGiftBeyondTheBalanceShowsTheServersMessageAndChangesNothing() throws Exception {
		String viewer = registerUser("Nia", 1), owner = token(registerUser("Paz", 0));
		String picture = post(owner);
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(View.GONE, profile.findViewById(R.id.frameGiveFlowerNotEnough).getVisibility());
	}

	@Test
	public void favouritesLoadPagedAsListAndGridTakeFlowersAndOpenExplore() throws Exception {
		String viewer = registerUser("Fay", 1), owner = token(registerUser("Gil", 0));
		call("service/favourite.add", token(viewer), new JSONObject().put("uid", uid(owner)));
		String newest = null;
		for (int i = 0; i < 14; i++) {
			newest = post(owner);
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
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drop(favourites, grid.getChildAt(0).findViewById(R.id.imgPhoto));
		click(favourites, R.id.btnGiveFlowerFive);
		waitUntil(() -> text(favourites, R.id.txtNumberFlower).equals(String.valueOf(balance - 1)));
		assertEquals(1, flowers(owner, newest));
		assertEquals(14, list.getCount());

		click(favourites, R.id.btnExplore);
		assertEquals(String.valueOf(balance - 1), started(favourites, ListFacesExploreActivity.class).getStringExtra("num_flower"));
	}

	@Test
	public void mySponsorsAreListedMostFirstAndOpenTheirProfileFavouritesAndExplore() throws Exception {
		String viewer = registerUser("Sue", 0);
		int me = uid(token(viewer));
		String abe = token(registerUser("Abe", 1)), bo = token(registerUser("Bo", 1));
		call("service/flower.give", abe, new JSONObject().put("num_flower", 2).put("receiver", me).put("type", "user"));
		call("service/flower.give", bo, new JSONObject().put("num_flower", 5).put("receiver", me).put("type", "user"));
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

	@Test
	public void exploreButtonOpensExploreWithTheFlowerCount() throws Exception {
		login(registerUser("Eli", 1));
		ExploreActivity explore = launch(ExploreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class).putExtra("num_flower", "42"));
		click(explore, R.id.btnRandomFace);
		assertEquals("42", started(explore, ListFacesExploreActivity.class).getStringExtra("num_flower"));
	}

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
		waitUntil(() -> "Update successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, me().getInt("gender"));
		assertEquals("1", pref("gender"));
	}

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
		waitUntil(() -> "Update successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Louis", me().getString("name"));
		assertEquals("Louis", pref("screen_name"));
	}

	private static ProfileActivity profile(int uid) {
		return launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", uid));
	}

	/** Touches the screen's flower button (it turns pressed) and drops it on the target; the picker fans out. */
	private static void drop(Activity screen, View target) {
		long t = SystemClock.uptimeMillis();
		assertTrue(screen.findViewById(R.id.btnGiveFlower).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.txtNumberFlower)).getCurrentTextColor());
		target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGiveFlowerTen).getVisibility());
	}

	private static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String token(String phone) throws Exception {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + "oauth/auth.authorize", credential("+84-" + phone + "+|+" + PASSWORD)
				.put("device_token", "test").put("notification_token", "")).getJSONObject("auth").getString("access_token");
	}

	private static JSONObject call(String path, String token, JSONObject body) throws Exception {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + path, body.put("access_token", token).put("device_token", "test"));
	}

	private static int uid(String token) throws Exception {
		return call("account/profile.fetch", token, new JSONObject()).getJSONObject("user").getInt("uid");
	}

	/** The signed-in user's account as the server keeps it. */
	private static JSONObject me() throws Exception {
		return call("account/profile.fetch", pref("access_token"), new JSONObject()).getJSONObject("user");
	}

	private static int flowers(String token, String post) throws Exception {
		return call("social/post.fetch.a-post", token, new JSONObject().put("post_id", post)).getJSONObject("post").getInt("num_flower");
	}

	/** Posts a generated picture as UploadImageRequest does: picture/photo.attached, then social/post.create. */
	private static String post(String token) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "picture/photo.attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		OutputStream out = c.getOutputStream();
		out.write(("--B\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n" + token
				+ "\r\n--B\r\nContent-Disposition: form-data; name=\"upl\"; filename=\"a.jpg\"\r\n\r\n").getBytes("UTF-8"));
		out.write(jpg.toByteArray());
		out.write("\r\n--B--\r\n".getBytes("UTF-8"));
		String photo = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("photo_id");
		return call("social/post.create", token, new JSONObject().put("photo_id", photo).put("content_post", "")).getString("post_id");
	}
}
