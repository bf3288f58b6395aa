/*
 * Billing stand-in for the in-app billing helper: it reaches no store and answers unpaid. Setup
 * and consumption succeed; a purchase flow fails ("user cancelled") and gives no Purchase. Only a
 * test's own call to answerPaidForTests(true) makes it answer paid. Results are posted to the main
 * looper, as a real flow's result comes back later.
 */
package com.welvavik.bloomer.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private static volatile boolean paid;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed;
	private int pendingRequestCode = -1;

	/** The key is not used: the stand-in checks no signature. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: makes later purchase flows answer paid (true) or unpaid (false). */
	public static void answerPaidForTests(boolean answerPaid) {
		paid = answerPaid;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	/**
	 * Answers the flow: unpaid, a failed result and no Purchase; paid (tests only), a Purchase of
	 * sku with a fresh order id and token, and extraData as its payload.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		final boolean answerPaid = paid;
		final String packageName = act.getPackageName();
		pendingRequestCode = requestCode;
		// Unlike the sample billing helper, which starts the Play purchase screen for a result and
		// reports from handleActivityResult, this stub starts no activity.
		post(new Runnable() {
			@Override
			public void run() {
				pendingRequestCode = -1;
				if (!answerPaid) {
					listener.onIabPurchaseFinished(new IabResult(1, "User cancelled: no billing service"), null);
					return;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("orderId", UUID.randomUUID().toString());
					json.put("packageName", packageName);
					json.put("productId", sku);
					json.put("purchaseTime", System.currentTimeMillis());
					json.put("purchaseToken", UUID.randomUUID().toString());
					json.put("developerPayload", extraData);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(json.toString(), extraData));
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume."));
			}
		});
	}

	/** True only for the result of its own pending purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true without calling any listener, unlike the sample helper, which parses the
		// result intent and reports the purchase from here.
		return pendingRequestCode != -1 && requestCode == pendingRequestCode;
	}

	/** After this, no result is delivered any more. */
	public void dispose() {
		disposed = true;
		pendingRequestCode = -1;
	}

	private void post(final Runnable task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					task.run();
				}
			}
		});
	}
}
