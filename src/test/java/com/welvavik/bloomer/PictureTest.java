package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.carousel.library.Carousel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends AppTestBase {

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
	}

	@Test
	public void bannersChosenFromMyPhotosAreSavedOnceEachAndShownInTheHeader() throws Exception {
		String phone = registerUser("Kim", 0), token = token(phone);
		DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		int page = 3 * (3 * (m.heightPixels / (m.widthPixels / 3)) + 3);
		String[] photos = new String[page + 1];
		for (int i = page; i >= 0; i--) {
			photos[i] = photo(token, image(50, 50, 0));
		}
		MyProfileActivity my = myProfile(phone);
		click(my, R.id.layoutChooseBanner);
		ShadowActivity.IntentForResult opened = shadowOf(my).getNextStartedActivityForResult();
		ChooseBannerActivity choose = Robolectric.buildActivity(ChooseBannerActivity.class, opened.intent).setup().get();
		Carousel carousel = (Carousel) choose.findViewById(R.id.carousel);
		GridView grid = (GridView) choose.findViewById(R.id.gridView);
		waitUntil(() -> carousel.getChildCount() == 3 && grid.getAdapter().getCount() == page && grid.getChildCount() > 1);
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		swipe(carousel);
		grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		assertEquals(1, carousel.getSelectedItemPosition());
		swipe(carousel);
		grid.getChildAt(1).findViewById(R.id.imgPhoto).performClick();
		assertEquals("Photo 3", ((TextView) carousel.getChildAt(2).findViewById(R.id.name)).getText().toString());
		grid.setSelection(page - 1);
		waitUntil(() -> grid.getAdapter().getCount() == page + 1);
		server.expireTokens();
		click(choose, R.id.txtDone);
		shadowOf(my).receiveResult(opened.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		JSONArray covers = get(token(phone), "picture/covers.load?").getJSONArray("photos");
		assertEquals(photos[0], covers.getJSONObject(0).getString("photo_id"));
		assertEquals(photos[1], covers.getJSONObject(1).getString("photo_id"));
	}

	@Test
	public void aDraggedBandIsCroppedOnTheServerAndTheHeaderShowsIt() throws Exception {
		String phone = registerUser("Mo", 0), token = token(phone);
		String cover = photo(token, image(100, 200, 0x000000));
		call(token, "picture/cover.add", new JSONObject().put("photos", new JSONArray().put(cover)));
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
		assertTrue((saved.getRGB(50, 30) & 0xFF) < 40);

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View pv = my.findViewById(R.id.scroll);
		java.lang.reflect.Field pf = com.welvavik.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("pulling"); pf.setAccessible(true);
		long t0 = SystemClock.uptimeMillis();
		for (int[] e : new int[][] {{0,10},{2,40},{2,300},{1,300}}) {
			boolean r = pv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, e[0], 50, e[1], 0));
			System.out.println("DBGE " + e[0] + " " + r + " pulling=" + pf.get(pv) + " trY=" + ((com.welvavik.pulltorefresh.library.PullToRefreshScrollView) pv).getRefreshableView().getTranslationY());
		}
		System.out.println("DBGP " + ((com.welvavik.pulltorefresh.library.PullToRefreshScrollView) my.findViewById(R.id.scroll)).isRefreshing() + " y=" + ((com.welvavik.pulltorefresh.library.PullToRefreshScrollView) my.findViewById(R.id.scroll)).getRefreshableView().getScrollY() + " sh=" + my.findViewById(R.id.scroll).isShown()+ " " + my.isFinishing() + " dec=" + my.getWindow().getDecorView().getHeight());
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		waitUntil(() -> {
			ImageView header = (ImageView) pager.findViewById(R.id.image_display);
			System.out.println("DBG " + header + " " + (header == null ? null : header.getDrawable()) + " " + (header != null && header.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() + "x" + ((BitmapDrawable) header.getDrawable()).getBitmap().getHeight() + " " + Integer.toHexString(((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(50, 30)) : ""));
			return header != null && header.getDrawable() instanceof BitmapDrawable
					&& Color.red(((BitmapDrawable) header.getDrawable()).getBitmap().getPixel(50, 30)) < 40;
		});
	}

	@Test
	public void aCoverTooShortForABandShowsTheAppsMessage() throws Exception {
		String phone = registerUser("Mo", 0), token = token(phone);
		call(token, "picture/cover.add", new JSONObject().put("photos", new JSONArray().put(photo(token, image(100, 40, 0)))));
		CropImageSliderActivity crop = crop(myProfile(phone));
		waitUntil(crop::isFinishing);
		assertEquals("Can not crop this image, width of image must be larger than 2 time height of image!", ShadowToast.getTextOfLatestToast());
	}

	/** Swipes the header to its first banner and opens the crop screen from there. */
	private static CropImageSliderActivity crop(MyProfileActivity my) {
		ViewPager pager = (ViewPager) my.findViewById(R.id.view_pager);
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		pager.setCurrentItem(1);
		assertEquals(View.VISIBLE, my.findViewById(R.id.btnCrop).getVisibility());
		click(my, R.id.btnCrop);
		return next(my, CropImageSliderActivity.class);
	}

	/** A finger put down at the first height, moved through the others and lifted at the last. */
	private static void drag(View view, int... ys) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 10, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
	}

	/** A finger swiped from right to left over the carousel. */
	private static void swipe(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	/** Posts a picture through My profile's upload button: item 0 takes it with the camera, 1 picks it from the gallery. */
	private static void upload(MyProfileActivity my, int item, String caption) throws Exception {
		click(my, R.id.btnUploadPicture);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowActivity.IntentForResult opened = shadowOf(my).getNextStartedActivityForResult();
		UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, opened.intent).setup().get();
		ShadowActivity.IntentForResult host = shadowOf(upload).getNextStartedActivityForResult();
		Intent data = new Intent();
		if (item == 0) {
			Uri out = host.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			ImageIO.write(image(60, 40, 0), "jpg", new File(out.getPath()));
		} else {
			data.setData(Uri.fromFile(jpeg(60, 40)));
		}
		shadowOf(upload).receiveResult(host.intent, Activity.RESULT_OK, data);
		type(upload, R.id.content, caption);
		waitUntil(() -> ((ImageView) upload.findViewById(R.id.previewImage)).getDrawable() != null);
		click(upload, R.id.btnStartUploadImage);
		waitUntil(upload::isFinishing);
		shadowOf(my).receiveResult(opened.intent, shadowOf(upload).getResultCode(), null);
	}

	/** Logs in and opens My profile from the race board's bottom menu. */
	private static MyProfileActivity myProfile(String phone) {
		RaceActivity race = login(phone);
		click(race, R.id.actionProfile);
		return next(race, MyProfileActivity.class);
	}

	/** A picture w x h, its top half white and its bottom half of the colour. */
	private static BufferedImage image(int w, int h, int bottom) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, y < h / 2 ? 0xFFFFFF : bottom);
			}
		}
		return img;
	}

	/** A JPEG in the app's cache dir, as a picked picture. */
	private static File jpeg(int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		ImageIO.write(image(w, h, 0), "jpg", f);
		return f;
	}

	/** An access token of the account, from the server's own login call. */
	private static String token(String phone) throws Exception {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + "oauth/auth.authorize", credential("+84-" + phone + "+|+" + PASSWORD)
				.put("device_token", "test").put("notification_token", "")).getJSONObject("auth").getString("access_token");
	}

	private static JSONObject get(String token, String path) {
		return new JsonParser(null).getJSONFromUrl(server.url() + path + "&access_token=" + token);
	}

	private static JSONObject call(String token, String path, JSONObject body) throws Exception {
		return new JsonParser(null).getPostJSONFromUrl(server.url() + path, body.put("access_token", token));
	}

	/** Uploads a picture as the app does (multipart picture/photo.attached) and returns its photo_id. */
	private static String photo(String token, BufferedImage img) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "picture/photo.attached").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=PP");
		OutputStream out = c.getOutputStream();
		out.write(("--PP\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n" + token + "\r\n--PP\r\n"
				+ "Content-Disposition: form-data; name=\"upl\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		out.write(jpg.toByteArray());
		out.write("\r\n--PP--\r\n".getBytes("UTF-8"));
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("photo_id");
	}

	/** Posts a picture with the caption through the server's own calls; returns the post id. */
	private static String post(String token, String caption, BufferedImage img) throws Exception {
		return call(token, "social/post.create", new JSONObject().put("photo_id", photo(token, img)).put("content_post", caption))
				.getString("post_id");
	}
}
