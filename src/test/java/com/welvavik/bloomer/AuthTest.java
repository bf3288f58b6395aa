package com.welvavik.bloomer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestBase {

	@Test
	public void signUpSendsACodeAndOpensTheCodeScreen() {
		MainActivity main = launch(MainActivity.class);
		String phone = newPhone();
		type(main, R.id.phone, phone);
		type(main, R.id.password, "secret1");
		click(main, R.id.btnSignUp);
		RegisterVerifyCodeActivity code = next(main, RegisterVerifyCodeActivity.class);
		assertEquals(6, server.lastCode(phone).length());
	}

	@Test
	public void loginOpensTheRaceBoard() throws Exception {
		String phone = registerUser("Lan", 0);
		RaceActivity race = login(phone);
		assertEquals("Lan", pref("screen_name"));
	}
}
