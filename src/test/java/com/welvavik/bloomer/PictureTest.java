/*
 * Exercises the picture screens end to end under Robolectric against the server of AppTestBase:
 * uploads from the camera or the gallery, choosing and cropping banners, the gallery of one's own
 * posts, a picture's detail, caption editing, comments and a picture's sponsors. A screen started
 * for a result is built by hand from the intent its caller started. Its result is then fed back
 * with receiveResult, so the caller reloads as it would on a device. Failure paths are forced by
 * pointing Config.PRE_SERVER_PHOTO or Config.PRE_SERVER at an unreachable address, or by calling
 * server.expireTokens before a request. The helpers at the end build two-tone test images, drive
 * swipes and open the upload, gallery and crop screens.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.carousel.library.Carousel;
import com.welvavik.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends AppTestBase {

	/**
	 * Two uploads, one from the camera and one from the gallery, must each finish the upload
	 * screen and reload My profile's grid. The grid lists newest first, so By the lake is item 0,
	 * while the server's list holds At dawn at index 1. With the photo server unreachable, the
	 * screen must toast, stay open and leave the post count at two.
	 */
	@Test
	public void aPictureTakenOrPickedIsUploadedPostedAndMyGalleryReloads() throws Exception {
		String phone = registerUser("Ly", 0);
		MyProfileActivity my = myProfile(phone);
		GridView grid = (GridView) my.findViewById(R.id.gridView);
		upload(my, 0, "At dawn");
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		upload(my, 1, "By the lake");
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("By the lake", ((Face) grid.getAdapter().getItem(0)).getPostContent());
		JSONArray posts = get(token(phone), "social/post.fetch.posts-user?max=5").getJSONArray("faces");
		assertEquals("At dawn", posts.getJSONObject(1).getString("content_post"));

		// the photo server can't be reached: the screen says so, stays open and posts nothing
		Config.PRE_SERVER_PHOTO = "http://127.0.0.1:1/";
		UploadImageActivity offline = picked(my, 1, "Lost");
		click(offline, R.id.btnStartUploadImage);
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cannot reach the server"));
		assertFalse(offline.isFinishing());
		assertEquals(2, get(token(phone), "social/post.fetch.posts-user?max=5").getJSONArray("faces").length());
	}

	/**
	 * page + 1 photos are uploaded, so the chooser's first page of page photos leaves one out, and
	 * scrolling must then load it. Tapping the same photo twice must not add it twice. The save
	 * runs after the server expires the tokens, and the header then shows three pages for the two
	 * covers, stored in the order chosen.
	 */
	@Test
	public void bannersChosenFromMyPhotosAreSavedOnceEachAndShownInTheHeader() throws Exception {
		String phone = registerUser("Kim", 0), token = token(phone);
		int page = page();
		String[] photos = new String[page + 1];
		// Uploaded from the last index down, so photos[0] goes up last. For example, with page 54,
		// photos[54] is uploaded first and photos[0] last.
		for (int i = page; i >= 0; i--) {
			photos[i] = photo(token, image(50, 50));
		}
		MyProfileActivity my = myProfile(phone);
		click(my, R.id.layoutChooseBanner);
		// The chooser is started for a result; its intent is reused for both chooser instances
		// below.
		ShadowActivity.IntentForResult opened = shadowOf(my).getNextStartedActivityForResult();
		// the slots never came (the server couldn't be reached then) but the photos did: a photo
		// tapped fills nothing, and Done closes as Back does
		ActivityController<ChooseBannerActivity> opening = Robolectric.buildActivity(ChooseBannerActivity.class, opened.intent).create();
		// Only start, postCreate and resume run against the unreachable address, so only the
		// requests they make fail; the address is restored before the photos are awaited.
		Config.PRE_SERVER = "http://127.0.0.1:1/";
		opening.start().postCreate(null).resume();
		Config.PRE_SERVER = server.url();
		ChooseBannerActivity early = opening.visible().get();
		GridView photosFirst = (GridView) early.findViewById(R.id.gridView);
		waitUntil(() -> photosFirst.getChildCount() > 1);
		photosFirst.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		click(early, R.id.txtDone);
		assertTrue(early.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode());
		ChooseBannerActivity choose = Robolectric.buildActivity(ChooseBannerActivity.class, opened.intent).setup().get();
		Carousel carousel = (Carousel) choose.findViewById(R.id.carousel);
		GridView grid = (GridView) choose.findViewById(R.id.gridView);
		// Three carousel slots and a first page of exactly page photos must be in before any tap.
		waitUntil(() -> carousel.getChildCount() == 3 && grid.getAdapter().getCount() == page && grid.getChildCount() > 1);
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		swipe(carousel);
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		// Tapping photos[0] again after the swipe adds nothing, so the carousel stays on slot 1.
		// The next swipe moves to slot 2, where photos[1] goes in and shows as Photo 3.
		assertEquals(1, carousel.getSelectedItemPosition());
		swipe(carousel);
		grid.getChildAt(1).findViewById(R.id.imgPhoto).performClick();
		assertEquals("Photo 3", text(carousel.getChildAt(2), R.id.name));
		// Selecting the last cell loads the next page, which holds the one remaining photo.
		grid.setSelection(page - 1);
		waitUntil(() -> grid.getAdapter().getCount() == page + 1);
		// Tokens expire before Done, so the save must still reach the server with a lapsed token.
		server.expireTokens();
		click(choose, R.id.txtDone);
		// Hands the chooser's result back to My profile as the system would, which makes it reload
		// the header.
		shadowOf(my).receiveResult(opened.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		JSONArray covers = get(token(phone), "picture/covers.load?").getJSONArray("photos");
		assertEquals(photos[0], covers.getJSONObject(0).getString("photo_id"));
		assertEquals(photos[1], covers.getJSONObject(1).getString("photo_id"));
	}

	/**
	 * A 100 x 200 cover is cropped after its band rect is dragged. The saved crop is 60 pixels
	 * high and its middle pixel is dark, so the band came from the black lower half. After a drag
	 * on the profile's scroll view, the header must show the dark crop too.
	 */
	@Test
	public void aDraggedBandIsCroppedOnTheServerAndTheHeaderShowsIt() throws Exception {
		String phone = registerUser("Mo", 0), token = token(phone);
		String cover = photo(token, image(100, 200));
		call("picture/cover.add", token, new JSONObject().put("photos", new JSONArray().put(cover)));
		MyProfileActivity my = myProfile(phone);
		CropImageSliderActivity crop = crop(my);
		ImageView shown = (ImageView) crop.findViewById(R.id.image);
		waitUntil(() -> shown.getDrawable() != null);
		drag(crop.findViewById(R.id.dragRect), 10, 400);
		click(crop, R.id.btnCrop);
		waitUntil(crop::isFinishing);
		assertEquals("Crop image successfully!", ShadowToast.getTextOfLatestToast());
		BufferedImage saved = ImageIO.read(new URL(server.url() + "picture/cover/" + cover + ".jpg"));
		assertEquals(60, saved.getHeight());
		// & 0xFF takes the blue channel; a value under 40 means a pixel from the half where image
		// wrote 0.
		assertTrue((saved.getRGB(50, 30) & 0xFF) < 40);

		drag(my.findViewById(R.id.scroll), 10, 40, 300);
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		waitUntil(() -> {
			ImageView header = (ImageView) pager.findViewById(R.id.image_display);
			return header != null && header.getDrawable() instanceof BitmapDrawable
					&& Color.red(((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(50, 30)) < 40;
		});
	}

	/**
	 * A 100 x 40 cover is refused as soon as the crop screen opens: the screen closes itself with
	 * the app's toast, before any drag.
	 */
	@Test
	public void aCoverTooShortForABandShowsTheAppsMessage() throws Exception {
		String phone = registerUser("Mo", 0), token = token(phone);
		call("picture/cover.add", token, new JSONObject().put("photos", new JSONArray().put(photo(token, image(100, 40)))));
		CropImageSliderActivity crop = crop(myProfile(phone));
		waitUntil(crop::isFinishing);
		assertEquals("Can not crop this image, width of image must be larger than 2 time height of image!", ShadowToast.getTextOfLatestToast());
	}

	/** Swipes the header to its first banner and opens the crop screen from there. */
	private static CropImageSliderActivity crop(MyProfileActivity my) {
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		// Two pages with one cover on the server, so page 1 is that cover, and on it the crop
		// button must show.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		pager.setCurrentItem(1);
		assertEquals(View.VISIBLE, my.findViewById(R.id.btnCrop).getVisibility());
		click(my, R.id.btnCrop);
		return next(my, CropImageSliderActivity.class);
	}

	/**
	 * Covers the gallery of the user's own posts: the shortened caption and the first comments, a
	 * gift, paging through all posts and deleting the shown one. After the delete, My profile must
	 * reload without it.
	 */
	@Test
	public void theGallerySwipesThroughMyPostsLoadsMoreTakesFlowersAndDeletes() throws Exception {
		String phone = registerUser("An", 0), token = token(phone);
		int page = page();
		post(token, "the oldest");
		// The oldest post, page - 2 blank ones, short and the long caption make page + 1 posts.
		// The first load brings page of them, and swiping to the end must fetch the oldest as the
		// last one.
		for (int i = 0; i < page - 2; i++) {
			post(token, "");
		}
		post(token, "short");
		String shown = post(token, "A caption that runs on past thirty letters");
		String giver = token(registerUser("Bo", 1));
		// Five flowers and five comments go on the newest post, which the gallery opens on.
		call("service/flower.give", giver, new JSONObject().put("num_flower", 5).put("type", "post").put("post_id", shown));
		for (int i = 0; i < 5; i++) {
			call("social/post.comment", giver, new JSONObject().put("post_id", shown).put("__content", "c" + i));
		}
		MyProfileActivity my = myProfile(phone);
		GridView grid = (GridView) my.findViewById(R.id.gridView);
		waitUntil(() -> grid.getAdapter().getCount() == page);
		GalleryPictureProfileActivity gallery = gallery(my).get();
		// The caption is cut to its first 30 characters, A caption that runs on past th, followed
		// by |See more; tapping it shows the whole caption.
		waitForText(gallery, R.id.txtName, "A caption that runs on past th |See more");
		// Only four of the five comments are listed, with the link to all comments shown.
		waitUntil(() -> ((LinearLayout) gallery.findViewById(R.id.listComment)).getChildCount() == 4);
		// On this screen txtTime holds the post's flower count: the 5 given above, then 15 after
		// the ten button.
		assertEquals("5", text(gallery, R.id.txtTime));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.viewAllComment).getVisibility());
		click(gallery, R.id.txtName);
		assertEquals("A caption that runs on past thirty letters", text(gallery, R.id.txtContentPost));

		ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
		drop(gallery, pager);
		click(gallery, R.id.btnGiveFlowerTen);
		waitForText(gallery, R.id.txtTime, "15");
		swipeTo(pager, 1);
		assertEquals("short", text(gallery, R.id.txtName));
		swipeTo(pager, page - 1);
		// Reaching page - 1 loads more, which brings the one post that is left.
		waitUntil(() -> pager.getAdapter().getCount() == page + 1);
		swipeTo(pager, page);
		assertEquals("the oldest", text(gallery, R.id.txtName));

		swipeTo(pager, 0);
		click(gallery, R.id.imgReport);
		click(gallery, R.id.btnDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(gallery::isFinishing);
		// Tokens expire before My profile reloads, so the reload must work with a lapsed token.
		server.expireTokens();
		shadowOf(my).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), null);
		// The grid must now start with short, the post that followed the deleted one.
		waitUntil(() -> grid.getAdapter().getCount() > 0 && "short".equals(((Face) grid.getAdapter().getItem(0)).getPostContent()));
		assertEquals(480, get(token(phone), "social/post.fetch.a-post?post_id=" + shown).getJSONObject("error").getInt("code"));
		assertEquals(90, get(token(phone), "account/profile.me?").getJSONObject("user").getInt("your_num_flower"));
	}

	/**
	 * Reaches another user's picture through Explore's picture tab. The detail shows the caption,
	 * the owner and the comment, and the ten button raises the flower count from 0 to 10. Tapping
	 * the message area makes the owner a favourite on the server. Once the owner has deleted the
	 * post, a further gift must bring up the deleted dialog.
	 */
	@Test
	public void aPictureDetailShowsThePostTakesFlowersFavouritesTheOwnerAndSaysWhenItIsGone() throws Exception {
		String owner = token(registerUser("Minh", 1));
		String picture = post(owner, "Sunset");
		call("social/post.comment", owner, new JSONObject().put("post_id", picture).put("__content", "Mine"));
		String phone = registerUser("Ewa", 0);
		RaceActivity race = login(phone);
		click(race, R.id.actionExplore);
		ListFacesExploreActivity explore = next(race, ListFacesExploreActivity.class);
		click(explore, R.id.layoutTabPicture);
		GridView grid = ((PullToRefreshGridView) explore.findViewById(R.id.gridView)).getRefreshableView();
		// Waits until Minh's picture is the first cell, the one tapped below.
		waitUntil(() -> grid.getChildCount() > 0 && picture.equals(((Face) grid.getAdapter().getItem(0)).getPostId()));
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		DetailPictureActivity detail = Robolectric.buildActivity(DetailPictureActivity.class,
				shadowOf(explore).getNextStartedActivityForResult().intent).setup().get();
		waitForText(detail, R.id.txtName, "Sunset");
		waitUntil(() -> ((LinearLayout) detail.findViewById(R.id.listComment)).getChildCount() == 1);
		assertEquals("Minh", text(detail, R.id.txtTitle));
		assertEquals("0", text(detail, R.id.txtTime));

		drop(detail, detail.findViewById(R.id.imgPhoto));
		click(detail, R.id.btnGiveFlowerTen);
		waitForText(detail, R.id.txtTime, "10");
		click(detail, R.id.layoutTapMessage);
		int uid = uid(owner);
		String me = token(phone);
		// Polls the server until the owner shows as a favourite of Ewa.
		waitUntil(() -> get(me, "account/profile.fetch?user_id=" + uid).getJSONObject("user").getBoolean("isFav"));

		// Deletes the post with the owner's token through the app's parser, while the detail stays
		// open with stale data.
		new JsonParser(null).getDeleteJSONFromUrl(server.url() + "social/post.delete?post_id=" + picture + "&access_token=" + owner);
		drop(detail, detail.findViewById(R.id.imgPhoto));
		click(detail, R.id.btnGiveFlowerFive);
		saysThePictureIsGone(detail);
		// The balance must reflect only the gift of ten; the failed five on the deleted picture
		// took nothing.
		assertEquals(90, get(me, "account/profile.me?").getJSONObject("user").getInt("your_num_flower"));
	}

	/**
	 * Nam's comment gives Hoa a notification, and tapping it opens the detail, whose delete button
	 * must become visible for the owner. Confirming the delete removes the post on the server and
	 * closes the screen with RESULT_OK.
	 */
	@Test
	public void myOwnPictureIsDeletedFromItsDetail() throws Exception {
		String phone = registerUser("Hoa", 0);
		String picture = post(token(phone), "Mine");
		call("social/post.comment", token(registerUser("Nam", 1)), new JSONObject().put("post_id", picture).put("__content", "Hi"));
		RaceActivity race = login(phone);
		click(race, R.id.btnAnnounce);
		ListNotificationActivity notes = next(race, ListNotificationActivity.class);
		ListView list = (ListView) notes.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		DetailPictureActivity detail = next(notes, DetailPictureActivity.class);
		waitUntil(() -> detail.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
		click(detail, R.id.imgReport);
		click(detail, R.id.btnDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(480, get(token(phone), "social/post.fetch.a-post?post_id=" + picture).getJSONObject("error").getInt("code"));
	}

	/**
	 * Two posts, so the gallery opens on Old words with Next words one swipe away.
	 */
	@Test
	public void anEditedCaptionIsSavedAndShownInTheGallery() throws Exception {
		String phone = registerUser("Vy", 0);
		post(token(phone), "Next words");
		String picture = post(token(phone), "Old words");
		ActivityController<GalleryPictureProfileActivity> shown = gallery(myProfile(phone));
		GalleryPictureProfileActivity gallery = shown.get();
		waitForText(gallery, R.id.txtName, "Old words");
		click(gallery, R.id.imgReport);
		click(gallery, R.id.btnEdit);
		ActivityController<EditCaptionActivity> editing = Robolectric.buildActivity(EditCaptionActivity.class,
				shadowOf(gallery).getNextStartedActivityForResult().intent).setup();
		EditCaptionActivity edit = editing.get();
		// The gallery is paused and stopped as it would be behind the edit screen, and resumed
		// later so that it reloads.
		shown.pause().stop();
		waitUntil(() -> text(edit, R.id.content).equals("Old words"));
		type(edit, R.id.content, "New words");
		// the user looks away and back before saving; the edit stays once the requests have run
		editing.pause().stop().restart().resume();
		// The serial executor runs tasks in order, so once this empty task has run, every task
		// queued before it has finished too.
		AtomicBoolean ran = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
		waitUntil(ran::get);
		assertEquals("New words", text(edit, R.id.content));
		// The save, too, must work after the tokens lapse.
		server.expireTokens();
		click(edit, R.id.btnStartUploadImage);
		waitUntil(edit::isFinishing);
		assertEquals("Update caption successfully!", ShadowToast.getTextOfLatestToast());
		// Resuming the gallery must reload it and show the new caption in place, with the next
		// post unchanged.
		shown.restart().resume();
		waitForText(gallery, R.id.txtName, "New words");
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.view_pager);
		swipeTo(pager, 1);
		assertEquals("Next words", text(gallery, R.id.txtName));
		swipeTo(pager, 0);
		assertEquals("New words", text(gallery, R.id.txtName));
		assertEquals("New words", get(token(phone), "social/post.fetch.a-post?post_id=" + picture).getJSONObject("post").getString("content_post"));

		// the post is deleted while its caption is edited
		click(gallery, R.id.imgReport);
		click(gallery, R.id.btnEdit);
		EditCaptionActivity again = Robolectric.buildActivity(EditCaptionActivity.class,
				shadowOf(gallery).getNextStartedActivityForResult().intent).setup().get();
		waitUntil(() -> text(again, R.id.content).equals("New words"));
		// Deleted after the edit screen has loaded the caption, so only the save meets the missing
		// post.
		new JsonParser(null).getDeleteJSONFromUrl(server.url() + "social/post.delete?post_id=" + picture + "&access_token=" + token(phone));
		click(again, R.id.btnStartUploadImage);
		saysThePictureIsGone(again);
	}

	/**
	 * The list's first item is the post's caption, so one comment makes two items. An empty send
	 * only toasts, and a send after the tokens lapse still adds thanks as item 2. The owner then
	 * deletes item 1, the other user's comment, leaving thanks as the only comment on the server.
	 */
	@Test
	public void allCommentsListAddAndLetThePostsOwnerDeleteAny() throws Exception {
		String phone = registerUser("Ha", 0);
		String picture = post(token(phone), "Rain");
		call("social/post.comment", token(registerUser("Tuan", 1)), new JSONObject().put("post_id", picture).put("__content", "nice"));
		GalleryPictureProfileActivity gallery = gallery(myProfile(phone)).get();
		click(gallery, R.id.imgComment);
		FullCommentPostActivity all = next(gallery, FullCommentPostActivity.class);
		ListView list = (ListView) all.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		assertEquals("Rain", ((Comment) list.getAdapter().getItem(0)).getContent());

		click(all, R.id.btnSend);
		assertEquals("Please input comment", ShadowToast.getTextOfLatestToast());
		type(all, R.id.contentComment, "thanks");
		server.expireTokens();
		click(all, R.id.btnSend);
		waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		assertEquals("thanks", ((Comment) list.getAdapter().getItem(2)).getContent());

		list.performItemClick(list.getChildAt(1), 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		JSONArray left = get(token(phone), "social/post.comments.fetch?post_id=" + picture).getJSONArray("comments");
		assertEquals(1, left.length());
		assertEquals("thanks", left.getJSONObject(0).getString("__content"));
	}

	/**
	 * Many gave 12 and Few gave 5, so Many's row comes first; tapping it opens Many's profile by
	 * uid.
	 */
	@Test
	public void aPicturesSponsorsShowWithTheirFlowersAndOpenTheirProfiles() throws Exception {
		String phone = registerUser("Lien", 0);
		String picture = post(token(phone), "");
		String few = token(registerUser("Few", 1)), many = token(registerUser("Many", 1));
		call("service/flower.give", few, new JSONObject().put("num_flower", 5).put("type", "post").put("post_id", picture));
		call("service/flower.give", many, new JSONObject().put("num_flower", 12).put("type", "post").put("post_id", picture));
		GalleryPictureProfileActivity gallery = gallery(myProfile(phone)).get();
		click(gallery, R.id.imgSponsor);
		FullSponsorPhotoActivity sponsors = next(gallery, FullSponsorPhotoActivity.class);
		LinearLayout rows = (LinearLayout) sponsors.findViewById(R.id.content_race_sponsor);
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals("Many", text(rows.getChildAt(0), R.id.txtName));
		assertEquals("12", text(rows.getChildAt(0), R.id.txtContent));
		assertEquals("5", text(rows.getChildAt(1), R.id.txtContent));
		rows.getChildAt(0).performClick();
		assertEquals(uid(many), next(sponsors, OtherProfileActivity.class).getIntent().getIntExtra("uid", 0));
	}

	/** Taps the first picture of My profile's grid, which opens the gallery on it. */
	private static ActivityController<GalleryPictureProfileActivity> gallery(MyProfileActivity my) {
		GridView grid = (GridView) my.findViewById(R.id.gridView);
		waitUntil(() -> grid.getChildCount() > 0);
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		// The gallery is started for a result, so it is built from that intent and fully set up.
		return Robolectric.buildActivity(GalleryPictureProfileActivity.class, shadowOf(my).getNextStartedActivityForResult().intent).setup();
	}

	/** The screen's dialog says the picture was deleted; its Yes closes the screen with RESULT_OK, so the caller reloads. */
	private static void saysThePictureIsGone(Activity screen) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("This picture has been deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** Swipes the pager to the page and lets it settle (the clock moves only when told). */
	private static void swipeTo(ViewPager pager, int page) {
		pager.setCurrentItem(page, true);
		// Smooth scrolling runs on the paused main looper's clock; moving the clock a second lets
		// the scroll run its course.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll applies the scroller's position directly, since no draw pass calls it
		// here.
		pager.computeScroll();
		pager.computeScroll();
		// Runs whatever the page change posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The profile's page of pictures: rows of a third of the width that fill the screen, one more, three times. */
	private static int page() {
		DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// Integer division throughout: a width of 480 and a height of 800 give 160-pixel rows, 800
		// / 160 = 5, 3 * 5 + 3 = 18 and 3 * 18 = 54.
		return 3 * (3 * (m.heightPixels / (m.widthPixels / 3)) + 3);
	}

	/** A finger swiped from right to left over the carousel. */
	private static void swipe(View view) {
		long t = SystemClock.uptimeMillis();
		// Down at x 250, through 150, up at 50 within 20 ms, all at y 50: a fast leftward fling.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	/** Posts a picture through My profile's upload button: item 0 takes it with the camera, 1 picks it from the gallery. */
	private static void upload(MyProfileActivity my, int item, String caption) throws Exception {
		UploadImageActivity upload = picked(my, item, caption);
		click(upload, R.id.btnStartUploadImage);
		waitUntil(upload::isFinishing);
		// The upload's result is passed back, so My profile reloads its grid.
		shadowOf(my).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(), null);
	}

	/** Opens the upload screen from My profile's upload button with a picture (item as in upload) and the caption. */
	private static UploadImageActivity picked(MyProfileActivity my, int item, String caption) throws Exception {
		click(my, R.id.btnUploadPicture);
		// Choosing item 0 or 1 in the source dialog decides which app is started for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult opened = shadowOf(my).getNextStartedActivityForResult();
		UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, opened.intent).setup().get();
		// The upload screen starts the camera or the gallery itself while it is set up; that
		// request is answered below.
		ShadowActivity.IntentForResult host = shadowOf(upload).getNextStartedActivityForResult();
		Intent data = new Intent();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		// For the camera, the picture must go to the file named in EXTRA_OUTPUT, and the result
		// carries no data. For the gallery, the result's data is the file's uri.
		if (item == 0) {
			picture = new File(((Uri) host.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		} else {
			data.setData(Uri.fromFile(picture));
		}
		// Written before the result arrives, so the screen finds the file when it reads it.
		ImageIO.write(image(60, 40), "jpg", picture);
		shadowOf(upload).receiveResult(host.intent, Activity.RESULT_OK, data);
		type(upload, R.id.content, caption);
		// The preview showing a drawable proves the picture was read.
		waitUntil(() -> ((ImageView) upload.findViewById(R.id.previewImage)).getDrawable() != null);
		return upload;
	}

	/** A picture w x h, its top half white and its bottom half black. */
	private static BufferedImage image(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// h / 2 rounds down, so for h = 5 rows 0 and 1 are white and rows 2 to 4 are
				// black.
				img.setRGB(x, y, y < h / 2 ? 0xFFFFFF : 0);
			}
		}
		return img;
	}
}
