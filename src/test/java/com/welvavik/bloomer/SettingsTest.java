/*
 * Robolectric tests that drive the settings, block list, gender change, logout and flower store
 * screens through their views, then check the outcome on screen and through server calls such as
 * me(), call and get. Each test registers and logs in fresh users with AppTestBase helpers. It
 * reaches SettingsActivity through the settings helper below. It waits with waitUntil, waitForText
 * or waitForToast, because the app's requests answer later on the main looper. Purchases are
 * steered through the IabHelper billing class, which answers unpaid unless a test switches it to
 * paid, and through the default shared preferences, where the app keeps the pending transaction
 * fields.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welvavik.bloomer.Class.BloomerJson;
import com.welvavik.bloomer.billing.IabHelper;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;
import com.welvavik.cropimage.library.CropImageActivity;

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
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsShowTheAccountAndSaveANewName() throws Exception {
		String phone = registerUser("Mai", 0);
		SettingsActivity settings = settings(login(phone));
		// The phone number appearing in txtPhone shows that the account has loaded into the screen
		// before anything is edited.
		waitForText(settings, R.id.txtPhone, phone);
		click(settings, R.id.imgChangeName);
		// The name is typed with padding spaces, so the save must trim them: the copy on the
		// server is expected to read Mai Anh.
		type(settings, R.id.txtName, "  Mai Anh ");
		((EditText) settings.findViewById(R.id.txtName)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The done key on the keyboard submits here, while the next test submits with a second
		// click on imgChangeName; after the save the field is locked again.
		waitForToast("Update successfully!");
		assertFalse(settings.findViewById(R.id.txtName).isEnabled());
		assertEquals("Mai Anh", me().getString("name"));
	}

	@Test
	public void aBlankNameIsNotSentAndAnExpiredTokenIsRefreshed() throws Exception {
		String phone = registerUser("Hoa", 0);
		SettingsActivity settings = settings(login(phone));
		waitForText(settings, R.id.txtName, "Hoa");
		click(settings, R.id.imgChangeName);
		type(settings, R.id.txtName, "  ");
		// The first click on imgChangeName opens the field for editing and the second submits it;
		// text of only spaces counts as blank, so nothing is sent, a toast asks for a name and the
		// field stays open for the retry.
		click(settings, R.id.imgChangeName);
		assertEquals("Please input your name!", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.findViewById(R.id.txtName).isEnabled());
		// Tokens are expired just before each save, so the change reaches the server only if the
		// app gets a new token and repeats the request; the chat slider below is checked the same
		// way.
		server.expireTokens();
		type(settings, R.id.txtName, "Hoa Mi");
		click(settings, R.id.imgChangeName);
		waitUntil(() -> me() != null && me().getString("name").equals("Hoa Mi"));
		server.expireTokens();
		// btnChatSetting shows the slider; progress 4 is expected to store a chatting threshold of
		// 10000, just as progress 2 stores 100 in the slider test further down.
		click(settings, R.id.btnChatSetting);
		((SeekBar) settings.findViewById(R.id.itemSeekBar)).setProgress(4);
		waitUntil(() -> me() != null && me().getInt("chatting") == 10000);
	}

	@Test
	public void theAvatarChangesThroughTheChooserAndTheCrop() throws Exception {
		SettingsActivity settings = settings(login(registerUser("Lan", 0)));
		waitForText(settings, R.id.txtName, "Lan");
		click(settings, R.id.editAvatar);
		// Item 1 of the avatar chooser is the pick from storage: the intent it starts for a result
		// must be ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity host = shadowOf(settings);
		ShadowActivity.IntentForResult pick = host.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A solid red picture, 120 by 80, is written as a JPEG and handed back as the picked file.
		BufferedImage red = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 80; y++) {
				red.setRGB(x, y, 0xFF0000);
			}
		}
		File picture = File.createTempFile("pick", ".jpg");
		ImageIO.write(red, "jpg", picture);
		host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// A one-element array lets the lambda keep the intent it peeks at; peeking leaves the
		// intent queued, and the wait ends only once that intent targets CropImageActivity.
		ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
		waitUntil(() -> (crop[0] = host.peekNextStartedActivityForResult()).intent.getComponent() != null
				&& crop[0].intent.getComponent().getClassName().equals(CropImageActivity.class.getName()));
		// The crop screen runs for real on that intent, and its result code and intent are passed
		// back to the settings screen as its answer.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop[0].intent).setup().get();
		host.receiveResult(crop[0].intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// photo_id leaves 0 once the cropped picture has been stored for the account.
		waitUntil(() -> !me().getString("photo_id").equals("0"));
		ImageView avatar = (ImageView) settings.findViewById(R.id.avatar);
		// The bitmap on screen is expected to be 80 wide, the height of the 120 by 80 source.
		waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 80);
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// The centre pixel must still read as red; the bounds of red above 200 and green below 60
		// leave room for JPEG losses.
		assertTrue(Color.red(shown.getPixel(40, 40)) > 200 && Color.green(shown.getPixel(40, 40)) < 60);
		// Robolectric keeps started-for-result intents in one queue for the whole app, so the
		// intents left by the pick and the crop are drained first; otherwise the check on the
		// rebuilt screen would see them.
		while (host.getNextStartedActivityForResult() != null) {
		}
		Bundle state = new Bundle();
		// The state is saved after the flow has finished, and a screen rebuilt from that state
		// must not start the chooser or the crop again.
		settings.onSaveInstanceState(state);
		SettingsActivity turned = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
		assertNull(shadowOf(turned).getNextStartedActivityForResult());
	}

	@Test
	public void theChatSliderSetsTheThresholdOtherProfileUses() throws Exception {
		String her = registerUser("Thu", 0), him = registerUser("Nam", 1);
		SettingsActivity settings = settings(login(her));
		waitForText(settings, R.id.txtName, "Thu");
		click(settings, R.id.btnChatSetting);
		((SeekBar) settings.findViewById(R.id.itemSeekBar)).setProgress(2);
		waitForToast("Update successfully");
		assertEquals(100, me().getInt("chatting"));
		// pref uid still holds her id because the login as him comes after; that id opens her
		// profile.
		int uid = Integer.parseInt(pref("uid"));
		login(him);
		OtherProfileActivity profile = launch(OtherProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				OtherProfileActivity.class).putExtra("uid", uid).putExtra("name", "Thu"));
		click(profile, R.id.imgChat);
		// Her threshold of 100, set with progress 2 above, reaches the other user as the prompt he
		// sees when he taps chat on her profile.
		waitUntil(() -> shows(profile, "Just give her 100"));
	}

	@Test
	public void unblockingAfterTheConfirmLetsThemChatAgain() throws Exception {
		String other = registerUser("Vy", 0);
		int uid = uid(token(other));
		SettingsActivity settings = settings(login(registerUser("Khoa", 1)));
		give(pref("access_token"), uid, 1);
		call("service/block.add", pref("access_token"), new JSONObject().put("uid", uid));
		for (String name : new String[] { "Ly", "Mai" }) {
			call("service/block.add", pref("access_token"), new JSONObject().put("uid", uid(token(registerUser(name, 0)))));
		}
		// The signed-in user has blocked the first user, so a chat message to that user is
		// refused.
		assertEquals("fail", chat(uid).getString("status"));
		click(settings, R.id.layoutBlockList);
		BlockListActivity blocks = next(settings, BlockListActivity.class);
		ListView list = (ListView) blocks.findViewById(R.id.listView);
		// The rows are expected in the order the blocks were added, so the first user blocked is
		// at the top.
		waitUntil(() -> list.getChildCount() == 3);
		assertEquals("Vy", text(list.getChildAt(0), R.id.txtName));
		// Two rows confirmed before either answer comes back: each answer removes its own row.
		for (int row = 0; row < 2; row++) {
			// Row 1 is still the second user blocked, because the first row is removed only when
			// its answer comes back.
			assertTrue(list.getChildAt(row).findViewById(R.id.txtUnblock).performClick());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Both the adapter count and the child views are checked, so the list must be redrawn
		// after the data changes and not only shortened in the adapter.
		waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		assertEquals("Mai", text(list.getChildAt(0), R.id.txtName));
		// The server's block list keeps only the last user, and the chat that was refused above
		// now goes through.
		assertEquals(1, get(pref("access_token"), "service/block.fetch?").getJSONArray("blockers").length());
		assertEquals("success", chat(uid).getString("status"));
	}

	@Test
	public void changingGenderMovesTheBoards() throws Exception {
		RaceActivity race = login(registerUser("Linh", 0));
		SettingsActivity settings = settings(race);
		click(settings, R.id.layoutChangeMyGender);
		ChangeGenderActivity change = next(settings, ChangeGenderActivity.class);
		click(change, R.id.layoutChangeGender);
		// Confirming the dialog sends the change, and the change screen finishes once the answer
		// has come back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> change.isFinishing());
		// Gender 0 becomes 1, kept as the string "1" in the preferences and as a number on the
		// server.
		assertEquals("1", pref("gender"));
		assertEquals(1, me().getInt("gender"));
		click(race, R.id.actionExplore);
		ListFacesExploreActivity explore = next(race, ListFacesExploreActivity.class);
		// resId reads which drawable resource the image was created from: after the change,
		// explore is expected to show button_femalerace_pressed on buttonMale, and the race board
		// btn_malerace_pressed once it has updated.
		assertEquals(R.drawable.button_femalerace_pressed, resId(explore, R.id.buttonMale));
		click(explore, R.id.actionRace);
		RaceActivity board = next(explore, RaceActivity.class);
		waitUntil(() -> resId(board, R.id.btnChangeGender) == R.drawable.btn_malerace_pressed);
	}

	@Test
	public void logoutEndsTheSessionAndStopsTheChatService() throws Exception {
		SettingsActivity settings = settings(login(registerUser("Tam", 1)));
		// The host reports the chat service the login started as running.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// Robolectric's ActivityManager reports no running services until a list is set, so the
		// service started at login is entered by its component.
		running.service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// Both are read before logout clears the session; afterwards uid reads as the string null.
		String token = pref("access_token"), device = pref("device_token");
		click(settings, R.id.btnLogout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to logout ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LoginActivity login = next(settings, LoginActivity.class);
		assertEquals("null", pref("uid"));
		// Backing out of login brings the settings back; with no session they close instead of trapping the user.
		login.onBackPressed();
		// Robolectric does not resume the earlier activity when the one in front is backed out of,
		// so the resume of the settings screen is called by hand.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
		assertTrue(settings.isFinishing());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(ChatNotificationServices.class.getName(), stopped.getComponent().getClassName());
		// The old token and device are refused on profile.me with error 419, so the session was
		// ended on the server as well.
		JSONObject after = new JsonParser(null).getJSONFromUrl(server.url() + "account/profile.me?access_token=" + token
				+ "&device_token=" + device);
		assertEquals(419, after.getJSONObject("error").getInt("code"));
	}

	@Test
	public void logoutWithAnUnfinishedPurchaseSendsToTheStoreWhichClosesIt() throws Exception {
		SettingsActivity settings = settings(login(registerUser("Quan", 1)));
		String t = startTransaction("flower_100");
		// The transaction is recorded on the server as failed but left in the preferences; with it
		// there, logout is expected to refuse.
		call("payment/buy.flower", pref("access_token"), new JSONObject().put("state", "purchased_failed").put("transactionIdentifier", t));
		prefs().edit().putString("transactionIdentifier", t).commit();
		click(settings, R.id.btnLogout);
		AlertDialog refuse = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(refuse).getMessage().toString().contains("unfinished transactions"));
		// The positive button opens the store, which closes the pending transaction, removes it
		// from the preferences and stays open.
		refuse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BuyFlowerActivity store = next(settings, BuyFlowerActivity.class);
		waitForToast("Transaction successful, you can logout now");
		assertFalse(prefs().contains("transactionIdentifier"));
		assertFalse(store.isFinishing());
	}

	@Test
	public void anUnpaidPurchaseIsRecordedFailedAndCanBeBoughtAgain() throws Exception {
		RaceActivity race = login(registerUser("Son", 1));
		click(race, R.id.actionStore);
		BuyFlowerActivity store = next(race, BuyFlowerActivity.class);
		ListView list = (ListView) store.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 3);
		// Row 1 is the 550-flower package, priced at 5 VND.
		assertEquals("550", text(list.getChildAt(1), R.id.txtFlower));
		assertEquals("5 VND", text(list.getChildAt(1), R.id.txtMoney));
		String[] started = new String[1];
		// The identifier is written and removed within one flow, too fast for a polling wait, so a
		// listener records it; a removal also calls the listener with the key, and the contains
		// check skips that call.
		SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) -> {
			if (key.equals("transactionIdentifier") && p.contains(key)) {
				started[0] = p.getString(key, "");
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(watch);
		// The billing class answers unpaid, so the app reports Purchase failed and removes the
		// transaction from the preferences.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitForToast("Purchase failed");
		waitUntil(() -> !prefs().contains("transactionIdentifier"));
		// A success sent later for the recorded transaction is still answered, here with
		// num_flower 100.
		JSONObject late = call("payment/buy.flower", pref("access_token"), new JSONObject().put("state", "purchased_success")
				.put("transactionIdentifier", started[0]).put("transactionIdentifierStore", "o1").put("purchaseToken", "r1"));
		assertEquals(100, late.getInt("num_flower"));
		String first = started[0];
		// Buying again must start a transaction with a new identifier, which is cleared again when
		// the purchase answers unpaid.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitUntil(() -> !started[0].equals(first) && !prefs().contains("transactionIdentifier"));
		prefs().unregisterOnSharedPreferenceChangeListener(watch);
	}

	@Test
	public void aPaidPurchaseCreditsThePackageOnce() throws Exception {
		RaceActivity race = login(registerUser("Phuc", 1));
		click(race, R.id.actionStore);
		BuyFlowerActivity store = next(race, BuyFlowerActivity.class);
		ListView list = (ListView) store.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 3);
		JSONObject[] receipt = new JSONObject[1];
		SharedPreferences.OnSharedPreferenceChangeListener watch = (p, key) -> {
			if (key.equals("purchaseToken") && p.contains(key)) {
				// A snapshot of every preference at the moment the purchase token is written,
				// which holds the receipt fields the app saved.
				receipt[0] = new JSONObject(p.getAll());
			}
		};
		prefs().registerOnSharedPreferenceChangeListener(watch);
		// The paid switch is static, so it is turned off in finally; otherwise a failed wait would
		// leave every later purchase answering paid.
		IabHelper.answerPaidForTests(true);
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			waitForText(store, R.id.txtFlower, "200");
		} finally {
			IabHelper.answerPaidForTests(false);
			prefs().unregisterOnSharedPreferenceChangeListener(watch);
		}
		assertEquals("Purchase successful.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("transactionIdentifier"));
		// The app's receipt is sent again as a success, but num_flower stays 200 and so does
		// your_num_flower, so the package is credited only once.
		receipt[0].put("state", "purchased_success");
		assertEquals(200, call("payment/buy.flower", pref("access_token"), receipt[0]).getInt("num_flower"));
		assertEquals(200, me().getInt("your_num_flower"));
	}

	@Test
	public void theStoreResendsAPaidReceiptOnResume() throws Exception {
		RaceActivity race = login(registerUser("Duc", 1));
		String t = startTransaction("flower_100");
		// A paid receipt is left in the preferences, as if the app had stopped before sending it.
		prefs().edit().putString("transactionIdentifier", t).putString("transactionIdentifierStore", "ord-" + t)
				.putString("transactionDate", "1").putString("transactionPackage", "p").putString("purchaseToken", "tok-" + t).commit();
		click(race, R.id.actionStore);
		BuyFlowerActivity store = next(race, BuyFlowerActivity.class);
		// Opening the store sends the receipt: the account gets 200 flowers and purchaseToken is
		// cleared.
		waitForText(store, R.id.txtFlower, "200");
		assertFalse(prefs().contains("purchaseToken"));
		assertEquals(200, me().getInt("your_num_flower"));
	}

	/**
	 * Opens the settings screen with the race screen's settings button and returns the activity
	 * that click started.
	 */
	private static SettingsActivity settings(RaceActivity race) {
		click(race, R.id.btnSetting);
		return next(race, SettingsActivity.class);
	}

	/**
	 * The default preferences file, where the app keeps the pending transaction fields that these
	 * tests read and watch.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The drawable resource the ImageView's picture was created from, as Robolectric records it.
	 */
	private static int resId(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Opens a purchase of sku on the server and returns the transactionIdentifier the server
	 * assigns to it.
	 */
	private static String startTransaction(String sku) throws Exception {
		return call("payment/buy.flower", pref("access_token"), new JSONObject().put("state", "purchasing_start").put("productIdentifier", sku))
				.getString("transactionIdentifier");
	}

	/** Sends a chat message to the user through the signed-in user's own chat session. */
	private static JSONObject chat(int uid) throws Exception {
		// The connect argument joins three parts with colons: a random 8-character session key
		// encrypted with the default CipherCrypt, the cridential_ejab pref encrypted with a cipher
		// built from Config.APP_KEY and that key, and the device token; the auth_session it
		// returns, joined with the device token again, authorises the send to __rev.
		String key = StringUtils.generateSessionKey(8), device = pref("device_token");
		JSONObject session = BloomerJson.executeHttpGetJson(server.url() + "ajax/message.connect", new CipherCrypt().encryptText(key)
				+ ":" + new CipherCrypt(Config.APP_KEY, key).encryptText(pref("cridential_ejab")) + ":" + device);
		return BloomerJson.executeHttpPostSendMessage(server.url() + "ajax/message.send", session.getString("auth_session") + ":" + device,
				new JSONObject().put("__message", "hi").put("__rev", uid).put("timestamp", 1).put("timestamp_relative", "now"));
	}
}
