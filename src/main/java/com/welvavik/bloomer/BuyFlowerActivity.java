/*
 * Lists flower packages fetched from the server and sells them through in-app billing, keeping
 * each purchase in step with the server through keys in the default SharedPreferences. Tapping a
 * package first registers a transaction with the server, and the returned transactionIdentifier is
 * stored and then passed as the developer payload to the billing purchase flow. The billing result
 * is checked against that stored identifier: a failure is reported to the server, while a success
 * has its order fields saved and sent, and the purchase is then consumed. When the server answers
 * with isDel true, the flower count is updated and the stored transaction keys are cleared. Until
 * that happens, onResume checks the pending transaction again, and a new purchase cannot start.
 */
package com.welvavik.bloomer;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.PackagePurchase;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListPackageAdapter;
import com.welvavik.bloomer.billing.IabHelper;
import com.welvavik.bloomer.billing.IabResult;
import com.welvavik.bloomer.billing.Purchase;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.CheckTransactionRequest;
import com.welvavik.bloomer.request.ListProductStoreRequest;
import com.welvavik.bloomer.request.PuchaseFailedTransactionRequest;
import com.welvavik.bloomer.request.PuchaseSuccessTransactionRequest;
import com.welvavik.bloomer.request.RegisterTransactionRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyFlowerActivity extends DefaultAuthActivity {

	/**
	 * Backing list for listPackageAdapter; getListProduct fills it, and the item click listener
	 * indexes it by list position.
	 */
	private ArrayList<PackagePurchase> arrayPackage;
	/**
	 * Billing helper created in onCreate, used to launch purchases, consume them and receive
	 * activity results, then disposed and set to null in onDestroy.
	 */
	IabHelper mHelper;
	static final String TAG = "BILLING";
	MenuBottomFragment menuBottomFragment;
	private TextView txtFlower, txtNumberNotification, txtNotificationType;
	SharedPreferences sharedpreferences;
	private String device_token, access_token;
	private ListPackageAdapter listPackageAdapter;
	private ListView listView;
	Bundle b;

	private LinearLayout layoutMain;
	/**
	 * Read from the launching intent's actionLogout extra and passed to checkTransaction from
	 * onResume; reset to false once a pending transaction is confirmed finished.
	 */
	private boolean actionLogout = false;
	private ScrollView scrollView;
	private LinearLayout mainContent;
	private ImageView btnSetting;

	/**
	 * Registered with intentFilter in onResume and unregistered in onStop; it is handed the two
	 * action-bar notification views.
	 */
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
	private IntentFilter intentFilter;

	/**
	 * Receives the billing outcome after onActivityResult forwards it to mHelper. A failed result,
	 * or a payload that does not match the stored transactionIdentifier, goes to setPuchaseFailed
	 * and returns without consuming. Only a verified purchase is saved, reported to the server and
	 * consumed.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			if (result.isFailure()) {
				Toast.makeText(BuyFlowerActivity.this, "Purchase failed",
						Toast.LENGTH_SHORT).show();
				setPuchaseFailed(result.toString());
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				Toast.makeText(BuyFlowerActivity.this,
						"Error purchasing. Authenticity verification failed.",
						Toast.LENGTH_SHORT).show();
				setPuchaseFailed("Error purchasing. Authenticity verification failed.");
				return;
			} else {
				savePuchaseSusscess(purchase.getOriginalJson());
			}
			Log.d(TAG, "Purchase successful.");
			Log.d(TAG,
					"removeAdsPurchase was succesful.. starting consumption.");
			// Runs after savePuchaseSusscess has stored the order fields, so the server report
			// does not depend on consumption succeeding.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	/**
	 * Only logs; the flower count comes from the server response in executePurchaseSusscess, not
	 * from consumption.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Setup finishes asynchronously; on failure the activity shows a toast and finishes, and
		// the result is still logged afterwards.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Toast.makeText(
							BuyFlowerActivity.this,
							"Error! you must make sure your google account logged",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				Log.d(TAG, "Result of In-app Billing setting : " + result);
			}
		});
		setContentView(R.layout.activity_purchase);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_buyflower);

		View actionBarView = getSupportActionBar().getCustomView();
		// Must run before the chat receiver is built below, because it assigns
		// txtNumberNotification and txtNotificationType.
		findViewActionBar(actionBarView);

		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		b = getIntent().getExtras();
		if (b != null && b.containsKey("actionLogout")) {
			actionLogout = b.getBoolean("actionLogout");
		}

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		listView = (ListView) findViewById(R.id.listView);
		arrayPackage = new ArrayList<PackagePurchase>();
		listPackageAdapter = new ListPackageAdapter(this, R.layout.item_package,
				arrayPackage);
		listView.setAdapter(listPackageAdapter);
		// A tap starts the purchase workflow for the package at that position, using its product
		// identifier as the billing sku.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				PackagePurchase pkage = arrayPackage.get(position);
				regiterTransactionIdentifier(pkage.getProductIdentifier());
			}
		});

		menuBottomFragment = new MenuBottomFragment();
		switchContentMenuBottomFragment(menuBottomFragment,
				"menu_bottom_fragment");

		txtFlower = (TextView) findViewById(R.id.txtFlower);
		txtFlower.setText(sharedpreferences.getString("num_flower", "0")
				+ " flowers");

		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		// Bottom padding equals menu_bottom_height(), leaving room for the fragment placed in
		// R.id.menuBottom.
		layoutMain.setPadding(0, 0, 0, menu_bottom_height());

		mainContent = (LinearLayout) findViewById(R.id.mainContent);
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
				R.drawable.flowerstore_icon);
		BitmapDrawable storeflower = (BitmapDrawable) getResources().getDrawable(
				R.drawable.storeflower);
		android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Top margin is the full store banner height plus two thirds of the icon height, using
		// integer division: a 200px banner and a 100px icon give 200 + 200/3 = 266.
		int mTop = storeflower.getBitmap().getHeight()
				+ bd.getBitmap().getHeight() * 2 / 3;
		layoutParams.setMargins(10, mTop, 10, 0);
		mainContent.setLayoutParams(layoutParams);

		// Constructed after findViewActionBar, so the two notification TextViews passed in are
		// already assigned rather than null.
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(
				txtNumberNotification, txtNotificationType);
		intentFilter = new IntentFilter("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// Starts loading the package list; rows appear only when the server response arrives.
		getListProduct();
	}

	/**
	 * Binds the custom action bar: the settings button, the notification counter, the notification
	 * type marker and the announce button.
	 */
	private void findViewActionBar(View view) {
		btnSetting = (ImageButton) view.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent setting = new Intent(BuyFlowerActivity.this,
						SettingsActivity.class);
				startActivity(setting);
			}
		});

		txtNumberNotification = (TextView) view
				.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) view
				.findViewById(R.id.txtNotificationType);
		ImageButton btnAnnounce = (ImageButton) view
				.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				txtNumberNotification.setVisibility(View.GONE);
				// The text CHAT in the type view routes to the chat list and clears the marker;
				// any other text opens the notification list.
				if (txtNotificationType.getText().toString().equals("CHAT")) {
					txtNotificationType.setText(null);
					Intent chatList = new Intent(BuyFlowerActivity.this,
							ListChatActivity.class);
					startActivity(chatList);
				} else {
					Intent chatNotification = new Intent(BuyFlowerActivity.this,
							ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});
	}

	/**
	 * Empties the whole back stack first; popBackStackImmediate returns false once nothing is left
	 * to pop. It then replaces the R.id.menuBottom content and records it on the back stack unless
	 * it is a SwitchRaceFragment.
	 */
	private void switchContentMenuBottomFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.popBackStackImmediate()) {
		}
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.menuBottom, fragment, tag);
			if (!(fragment instanceof SwitchRaceFragment)) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	// workflow buy flower from google play
	private void regiterTransactionIdentifier(final String sku) {
		// The stored transactionIdentifier works as a lock. While it exists, a new purchase is
		// refused with a toast until deleteOldTransaction removes it after the server confirms
		// with isDel.
		if (!sharedpreferences.contains("transactionIdentifier")) {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("state", "purchasing_start");
				jsonobj.put("productIdentifier", sku);

				RegisterTransactionRequest registerTransactionRequest = new RegisterTransactionRequest(
						this, jsonobj) {

					// If the request calls doMainFunction, the whole registration runs again with
					// the same sku and re-reads the tokens from preferences.
					@Override
					protected void doMainFunction() {
						regiterTransactionIdentifier(sku);
						super.doMainFunction();
					}

					@Override
					protected void doSuccessFunction(JSONObject json)
							throws JSONException {
						Log.e("regiterTransactionIdentifier", json.toString());
						// The identifier is committed before purchase(sku) because purchase reads
						// it back as the developer payload. In the other order the payload would
						// be empty and verifyDeveloperPayload would reject the purchase.
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putString("transactionIdentifier",
								json.getString("transactionIdentifier"));
						editor.commit();
						purchase(sku);
						super.doSuccessFunction(json);
					}
				};
				registerTransactionRequest.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this,
					"You have some unfinished transactions, please wait...",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Parses the purchase's original JSON and stores orderId, purchaseTime, packageName and
	 * purchaseToken. Every getString runs before commit, so a missing field throws, is only
	 * logged, and leaves nothing stored or sent.
	 */
	protected void savePuchaseSusscess(String result) {
		Log.e("savePuchaseSusscess", result);
		JSONObject json;
		try {
			json = new JSONObject(result);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("transactionIdentifierStore",
					json.getString("orderId"));
			editor.putString("transactionDate", json.getString("purchaseTime"));
			editor.putString("transactionPackage", json.getString("packageName"));
			editor.putString("purchaseToken", json.getString("purchaseToken"));
			editor.commit();

			executePurchaseSusscess(false);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void executePurchaseSusscess(final boolean actLogout) {
		// Sends only when all five transaction keys are present; otherwise it does nothing. For
		// example, if checkTransaction calls this before any store order was saved, the
		// transactionIdentifier simply stays pending.
		if (sharedpreferences.contains("transactionIdentifierStore")
				&& sharedpreferences.contains("transactionIdentifier")
				&& sharedpreferences.contains("transactionDate")
				&& sharedpreferences.contains("transactionPackage")
				&& sharedpreferences.contains("purchaseToken")) {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");
			String transactionIdentifierStore = sharedpreferences.getString(
					"transactionIdentifierStore", "");
			String transactionIdentifier = sharedpreferences.getString(
					"transactionIdentifier", "");
			String transactionDate = sharedpreferences
					.getString("transactionDate", "");
			String transactionPackage = sharedpreferences.getString(
					"transactionPackage", "");
			String purchaseToken = sharedpreferences.getString("purchaseToken",
					"");

			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("state", "purchased_success");

				jsonobj.put("transactionIdentifierStore",
						transactionIdentifierStore);
				jsonobj.put("transactionIdentifier", transactionIdentifier);
				jsonobj.put("transactionDate", transactionDate);
				jsonobj.put("transactionPackage", transactionPackage);
				jsonobj.put("purchaseToken", purchaseToken);

				PuchaseSuccessTransactionRequest executePurchaseSusscess = new PuchaseSuccessTransactionRequest(
						this, jsonobj) {
					// A repeated call re-reads every field from preferences, so it sends whatever
					// is stored at that moment.
					@Override
					protected void doMainFunction() {
						executePurchaseSusscess(actLogout);
						super.doMainFunction();
					}

					@Override
					protected void doSuccessFunction(JSONObject json)
							throws JSONException {
						// When isDel is false, nothing is cleared, so the next onResume checks the
						// same transaction again.
						boolean isDel = json.getBoolean("isDel");
						if (isDel) {
							Log.e("PuchaseSuccessTransactionRequest", json.toString());
							Toast.makeText(BuyFlowerActivity.this,
									"Purchase successful.", Toast.LENGTH_LONG)
									.show();

							String number_flower = json.getString("num_flower");
							// Updates the bottom menu, this screen and the stored num_flower with
							// the count the server returned.
							menuBottomFragment.txtNumberFlower
									.setText(number_flower);
							txtFlower.setText(number_flower);
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("num_flower", number_flower);
							editor.commit();
							deleteOldTransaction();
							// Tells the user that logging out is now allowed only when this run
							// was started with the logout flag.
							if (actLogout) {
								actionLogout = false;
								Toast
										.makeText(
												BuyFlowerActivity.this,
												"Transaction successful, you can logout now",
												Toast.LENGTH_LONG).show();
							}
						}
						super.doSuccessFunction(json);
					}
				};
				executePurchaseSusscess.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void purchase(String sku) {
		// The payload is the server-issued transactionIdentifier, which verifyDeveloperPayload
		// later compares against.
		String payload = sharedpreferences.getString("transactionIdentifier", "");
		// 10000 is the request code given to the billing helper; the result returns through
		// onActivityResult.
		mHelper.launchPurchaseFlow(this, sku, 10000, mPurchaseFinishedListener,
				payload);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onStop.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);

		// A leftover transactionIdentifier means an earlier purchase was never confirmed, so its
		// state is requested on every resume.
		if (sharedpreferences.contains("transactionIdentifier")) {
			String transactionIdentifier = sharedpreferences.getString(
					"transactionIdentifier", "");
			checkTransaction(transactionIdentifier, actionLogout);
		}
	}

	/**
	 * Asks the server about a pending transaction. isDel true means it is finished, so the local
	 * keys are cleared. Otherwise the saved success data is sent again through
	 * executePurchaseSusscess, which itself needs all five keys.
	 */
	private void checkTransaction(final String transactionIdentifier, final boolean actLogout) {
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("transactionIdentifier", transactionIdentifier);

			CheckTransactionRequest checkTransactionRequest = new CheckTransactionRequest(
					this, jsonobj) {

				@Override
				protected void doMainFunction() {
					checkTransaction(transactionIdentifier, actLogout);
					super.doMainFunction();
				}

				@Override
				protected void doSuccessFunction(JSONObject json)
						throws JSONException {
					Log.e("checkTransaction", json.toString());
					boolean isDel = json.getBoolean("isDel");
					if (isDel) {
						if (actLogout) {
							actionLogout = false;
							Toast.makeText(
									BuyFlowerActivity.this,
									"Transaction successful, you can logout now",
									Toast.LENGTH_LONG).show();
						}
						deleteOldTransaction();
					} else {
						executePurchaseSusscess(actLogout);
					}
					super.doSuccessFunction(json);
				}
			};
			checkTransactionRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports a failed or unverified purchase with its reason, but only when a
	 * transactionIdentifier is stored. Local keys are cleared only if the server answers isDel
	 * true; otherwise the lock stays and onResume checks it again.
	 */
	protected void setPuchaseFailed(final String transactionFailBy) {
		if (sharedpreferences.contains("transactionIdentifier")) {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");
			String transactionIdentifier = sharedpreferences.getString(
					"transactionIdentifier", "");
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("state", "purchased_failed");
				jsonobj.put("transactionFailBy", transactionFailBy);
				jsonobj.put("transactionIdentifier", transactionIdentifier);

				PuchaseFailedTransactionRequest puchaseFailedTransactionRequest = new PuchaseFailedTransactionRequest(
						this, jsonobj) {

					@Override
					protected void doMainFunction() {
						setPuchaseFailed(transactionFailBy);
						super.doMainFunction();
					}

					@Override
					protected void doSuccessFunction(JSONObject json)
							throws JSONException {
						Log.e("setPuchaseFailed", json.toString());
						boolean isDel = json.getBoolean("isDel");
						if (isDel) {
							deleteOldTransaction();
						}
						super.doSuccessFunction(json);
					}
				};
				puchaseFailedTransactionRequest.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes all five transaction keys in one commit, which releases the purchase lock checked in
	 * regiterTransactionIdentifier.
	 */
	protected void deleteOldTransaction() {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		if (sharedpreferences.contains("transactionIdentifier")) {
			editor.remove("transactionIdentifier");
		}
		if (sharedpreferences.contains("transactionIdentifierStore")) {
			editor.remove("transactionIdentifierStore");
		}
		if (sharedpreferences.contains("transactionDate")) {
			editor.remove("transactionDate");
		}
		if (sharedpreferences.contains("transactionPackage")) {
			editor.remove("transactionPackage");
		}
		if (sharedpreferences.contains("purchaseToken")) {
			editor.remove("purchaseToken");
		}
		editor.commit();
	}

	/**
	 * Each payment object needs productIdentifier, money, payment_id and flower. Integer money and
	 * flower are turned into strings, for example 5 becomes "5". Rows are appended to
	 * arrayPackage, then the adapter is notified before Helper.getListViewSize is called, so the
	 * list sees the new rows.
	 */
	private void getListProduct() {
		ListProductStoreRequest listProductStoreRequest = new ListProductStoreRequest(
				this) {

			@Override
			protected void doMainFunction() {
				getListProduct();
				super.doMainFunction();
			}

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				JSONArray payments = json.getJSONArray("payments");
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < payments.length(); i++) {
					list.add(payments.getJSONObject(i).getString(
							"productIdentifier"));
					PackagePurchase pkage = new PackagePurchase();
					JSONObject payment = payments.getJSONObject(i);
					pkage.setProductIdentifier(payment
							.getString("productIdentifier"));
					pkage.setMoney(String.valueOf(payment.getInt("money")));
					pkage.setPaymentId(payment.getInt("payment_id"));
					pkage.setFlower(String.valueOf(payment.getInt("flower")));
					arrayPackage.add(pkage);
				}
				listPackageAdapter.notifyDataSetChanged();
				Helper.getListViewSize(listView);
				super.doSuccessFunction(json);
			}
		};
		listProductStoreRequest.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Balances the registerReceiver call made in onResume.
		if (chatNotificationBroadcastReceiver != null) {
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}

	/**
	 * Refreshes both flower displays from the stored num_flower; with nothing stored, the text
	 * reads "0 flowers".
	 */
	public void updateFlower() {
		txtFlower.setText(sharedpreferences.getString("num_flower", "0")
				+ " flowers");
		menuBottomFragment.updateNumberFlower();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the billing helper; the null assignment ensures dispose is never called twice
		// on the same helper.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		// Results the billing helper recognises are consumed there, which triggers
		// mPurchaseFinishedListener; all others go to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * An empty stored identifier always fails, even against an empty payload. A stored "abc"
	 * passes only for the payload "abc".
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		String expected = sharedpreferences.getString("transactionIdentifier", "");
		return expected.length() > 0 && expected.equals(payload);

	}

	/**
	 * Logs the message at error level and then passes it to alert.
	 */
	void complain(String message) {
		Log.e(TAG, "**** IN APP Purchase Error: " + message);
		alert(message);
	}

	/**
	 * Only writes the message to the debug log; no dialog is created here.
	 */
	void alert(String message) {
		Log.d(TAG, "Showing alert dialog: " + message);
	}
}
