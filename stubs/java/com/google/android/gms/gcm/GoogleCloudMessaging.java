/*
 * Push stand-in for Google Cloud Messaging: it reaches no push service. register returns a token
 * made at random once per install and kept in the app's own preferences file.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final SharedPreferences preferences;

	private GoogleCloudMessaging(Context context) {
		preferences = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	/** The install's token, the same on every call; the sender ids are not used. */
	public synchronized String register(String... senderIds) throws IOException {
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}

	/** Every message is a plain message. */
	public String getMessageType(Intent intent) {
		// Google's client reads the intent's message_type extra, which can also be
		// deleted_messages or send_error; this stub ignores the intent.
		return "gcm";
	}
}
