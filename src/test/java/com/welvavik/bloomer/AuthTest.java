/*
 * Drives sign-up, code checking, gender and name entry, login, password reset and access-token
 * handling through the real screens under Robolectric, against the base class's `server`. It
 * checks which screens are reached and what the default shared preferences hold. The private
 * helpers chain: signUpScreen fills and submits the first screen, signUp requires the code screen
 * to follow, enterCode requires the gender screen, and chooseGender picks a gender, fills the name
 * and submits. Each helper returns the screen the next step needs. Tests that move
 * `server.clockOffset` put it back to 0 in `finally` so later tests run on the real clock.
 */
package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestBase {

	/**
	 * Returns the first screen itself, not the next one, so a test can read the error text when
	 * the server refuses the sign-up.
	 */
	private static MainActivity signUpScreen(String phone, String password) {
		MainActivity main = launch(MainActivity.class);
		type(main, R.id.phone, phone);
		type(main, R.id.password, password);
		click(main, R.id.btnSignUp);
		return main;
	}

	/**
	 * Uses the shared PASSWORD so later logins of the same phone can reuse it; `next` fails unless
	 * the code screen was started.
	 */
	private static RegisterVerifyCodeActivity signUp(String phone) {
		return next(signUpScreen(phone, PASSWORD), RegisterVerifyCodeActivity.class);
	}

	private static ChooseGenderActivity enterCode(RegisterVerifyCodeActivity screen, String code) {
		type(screen, R.id.code, code);
		click(screen, R.id.btnEnter);
		return next(screen, ChooseGenderActivity.class);
	}

	/**
	 * The gender is only sent once the bottom bar is tapped. The returned screen is the one after
	 * submitting the name, so callers use `next` on it to require the race board.
	 */
	private static InfomationRegisterActivity chooseGender(ChooseGenderActivity screen, int genderView, String name) {
		click(screen, genderView);
		click(screen, R.id.layoutBottom);
		InfomationRegisterActivity info = next(screen, InfomationRegisterActivity.class);
		type(info, R.id.displayName, name);
		click(info, R.id.btnRegister);
		return info;
	}

	/**
	 * commit, not apply, so the value is written before the next activity launch reads it.
	 */
	private static void putPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	@Test
	public void signUpSendsACodeAndOpensTheCodeScreen() {
		String phone = newPhone();
		signUp(phone);
		assertEquals(6, server.lastCode(phone).length());
	}

	@Test
	public void signUpShowsTheServersMessageForAKnownNumberAndWaitsAMinute() throws Exception {
		// registerUser returns the phone of a finished account, so this sign-up is refused with
		// the server's message shown in txrError.
		MainActivity main = signUpScreen(registerUser("Known", 0), PASSWORD);
		waitForText(main, R.id.txrError, "This phone number is already registered");
		// A successful sign-up followed at once by another is refused with the one-minute wait
		// message.
		signUp(newPhone());
		main = signUpScreen(newPhone(), PASSWORD);
		waitForText(main, R.id.txrError, "Please wait up for 1 minutes");
	}

	@Test
	public void codeOpensTheGenderChoiceAndResendReplacesIt() {
		String phone = newPhone();
		RegisterVerifyCodeActivity screen = signUp(phone);
		String first = server.lastCode(phone);
		// Picks a code certain to differ from the real one: "111111" only when the real code is
		// "000000".
		type(screen, R.id.code, "000000".equals(first) ? "111111" : "000000");
		click(screen, R.id.btnEnter);
		waitForText(screen, R.id.txrError, "The code is not correct");
		try {
			// Both resend limits are moved past a minute. The server clock goes forward 61
			// seconds, and the app's last_sent, kept in whole seconds, is back-dated by 61 (a
			// current time of 1000 s stores 939).
			server.clockOffset = 61;
			PreferenceManager.getDefaultSharedPreferences(screen).edit()
					.putInt("last_sent", (int) (System.currentTimeMillis() / 1000L) - 61).commit();
			click(screen, R.id.layoutBottom);
			waitForToast("A new code has been sent");
		} finally {
			server.clockOffset = 0;
		}
		assertNotEquals(first, server.lastCode(phone));
		// Clears the earlier error so the next waitForText sees a new message rather than the one
		// left from the first wrong code.
		type(screen, R.id.txrError, "");
		// After a resend the first code no longer works; only the latest one is accepted.
		type(screen, R.id.code, first);
		click(screen, R.id.btnEnter);
		waitForText(screen, R.id.txrError, "The code is not correct");
		enterCode(screen, server.lastCode(phone));
	}

	@Test
	public void registrationStoresTheSessionAndOpensTheRaceBoard() {
		String phone = newPhone();
		ChooseGenderActivity gender = enterCode(signUp(phone), server.lastCode(phone));
		next(chooseGender(gender, R.id.imgFemale, "Lan"), RaceActivity.class);
		// The female pick is stored as "0"; the male pick in another test stores "1".
		assertEquals("Lan", pref("screen_name"));
		assertEquals("0", pref("gender"));
		assertEquals(server.START_FLOWERS + "", pref("num_flower"));
		// A cleared session value reads back as the string "null", as the logout test shows, so
		// each key must hold a real value.
		for (String key : new String[] { "uid", "access_token", "refresh_token", "cridential_ejab", "device_token" }) {
			assertNotEquals(key, "null", pref(key));
		}
		// Registration must also start the chat notification service.
		assertEquals(ChatNotificationServices.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		next(loginScreen(phone, PASSWORD), RaceActivity.class);
	}

	@Test
	public void loginOpensTheRaceBoardAndAWrongPasswordShowsTheServersMessage() throws Exception {
		String phone = registerUser("Lan", 0);
		waitForText(loginScreen(phone, "wrong"), R.id.txrError, "Wrong phone number or password");
		login(phone);
		assertEquals("Lan", pref("screen_name"));
	}

	@Test
	public void aVerifiedAccountLogsInToTheGenderChoiceAndRegisters() {
		String phone = newPhone();
		enterCode(signUp(phone), server.lastCode(phone));
		// With the stored session gone, logging in to an account that passed the code step but
		// never registered a profile leads to the gender choice, not the race board.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		ChooseGenderActivity gender = next(loginScreen(phone, PASSWORD), ChooseGenderActivity.class);
		next(chooseGender(gender, R.id.imgMale, "Minh"), RaceActivity.class);
		assertEquals("1", pref("gender"));
		next(loginScreen(phone, PASSWORD), RaceActivity.class);
		assertEquals("Minh", pref("screen_name"));
	}

	@Test
	public void theGenderChoiceSendsThePickEachTimeTheBarIsTapped() {
		// as a verified login with an avatar opens it
		ChooseGenderActivity screen = launch(ChooseGenderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChooseGenderActivity.class).putExtra("avatar_url", server.url() + "picture/hprofile-xp-11/0-o.jpg"));
		click(screen, R.id.imgMale);
		// Each tap of the bar must start the info screen with the male gender (1), so the first
		// tap must not use up the pick.
		for (int i = 0; i < 2; i++) {
			click(screen, R.id.layoutBottom);
			assertEquals(1, started(screen, InfomationRegisterActivity.class).getIntExtra("gender", -1));
		}
	}

	@Test
	public void forgotPasswordSetsANewPassword() throws Exception {
		String phone = registerUser("Lan", 0);
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.txtFogotPass);
		FogotPassStepOneActivity one = next(login, FogotPassStepOneActivity.class);
		// A leading 1 makes a number no account uses.
		type(one, R.id.field, "1" + phone);
		click(one, R.id.txtDone);
		waitForText(one, R.id.txrError, "No account uses this phone number");
		type(one, R.id.field, phone);
		click(one, R.id.txtDone);
		ForgotPassStepTwoActivity two = next(one, ForgotPassStepTwoActivity.class);
		type(two, R.id.code, "x");
		click(two, R.id.txtDone);
		waitForText(two, R.id.txrError, "The code is not correct");
		type(two, R.id.code, server.lastCode(phone));
		click(two, R.id.txtDone);
		FogotPassStepThreeActivity three = next(two, FogotPassStepThreeActivity.class);
		type(three, R.id.password, "newpass");
		type(three, R.id.passwordConfirm, "newpass");
		// Changing the password after the confirmation makes the two differ, so the submit is
		// refused with a toast until they match again.
		type(three, R.id.password, "newpast");
		click(three, R.id.txtDone);
		waitForToast("Please enter correct data");
		type(three, R.id.password, "newpass");
		click(three, R.id.txtDone);
		next(three, LoginActivity.class);
		// Once reset, the old password is refused and the new one logs in.
		waitForText(loginScreen(phone, PASSWORD), R.id.txrError, "Wrong phone number or password");
		next(loginScreen(phone, "newpass"), RaceActivity.class);
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheRequestSentAgain() {
		String phone = newPhone();
		ChooseGenderActivity gender = enterCode(signUp(phone), server.lastCode(phone));
		String verified = pref("access_token");
		try {
			// With the server clock one token lifetime past the token issued at verification,
			// submitting the profile must refresh the token and resend the request. A new
			// access_token shows the refresh happened.
			server.clockOffset = server.TOKEN_TTL + 1;
			next(chooseGender(gender, R.id.imgFemale, "Lan"), RaceActivity.class);
			assertNotEquals(verified, pref("access_token"));
			// Doubling the offset expires the refreshed token too, so the settings screen's
			// profile load must refresh again before it shows the name.
			server.clockOffset = 2 * (server.TOKEN_TTL + 1);
			String old = pref("access_token");
			SettingsActivity settings = launch(SettingsActivity.class);
			waitForText(settings, R.id.txtName, "Lan");
			assertNotEquals(old, pref("access_token"));
		} finally {
			server.clockOffset = 0;
		}
	}

	@Test
	public void aLoggedOutOrUnknownTokenClearsTheSessionAndOpensLogin() throws Exception {
		login(registerUser("Lan", 0));
		// Logs the session out on the server directly, so the app still holds a token the server
		// no longer accepts.
		new JsonParser(null).getJSONFromUrl(server.url() + "oauth/auth.logout?access_token=" + pref("access_token"));
		next(launch(SettingsActivity.class), LoginActivity.class);
		assertEquals("null", pref("uid"));
		login(registerUser("Lan", 0));
		// A token the server never issued is handled like a logged-out one: login opens and uid is
		// cleared.
		putPref("access_token", "unknown");
		next(launch(SettingsActivity.class), LoginActivity.class);
		assertEquals("null", pref("uid"));
	}
}
