/*
 * Updates a new-notification badge: on each broadcast it makes the count view visible and fills
 * both views from the bundle that ChatNotificationServices sends.
 */
package com.welvavik.bloomer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ChatNotificationBroadcastReceiver extends BroadcastReceiver{
	private TextView txtNumberNotification;
	private TextView txtNotificationType;
	
	public ChatNotificationBroadcastReceiver(TextView ptxtNumberNotification, TextView ptxtNotificationType){
		txtNumberNotification = ptxtNumberNotification;
		txtNotificationType = ptxtNotificationType;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects a bundle under "EXTRA_KEY_NEW" holding "number" and "type" strings. When
		// ChatNotificationServices sends it, type is "CHAT" or "NOTIFICATION".
		Bundle result = intent.getBundleExtra("EXTRA_KEY_NEW");
		String number = result.getString("number");
		String type = result.getString("type");
		txtNumberNotification.setVisibility(View.VISIBLE);
		txtNumberNotification.setText(number);
		txtNotificationType.setText(type);		
	}
}
