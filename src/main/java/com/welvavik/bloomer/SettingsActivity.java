/*
 * Shows and edits the signed-in user's profile and chat settings: name, email, phone, avatar,
 * gender and a five-stop slider whose stop n stands for 10^n. Each resume registers the chat
 * notification receiver and sends AccountSettingsRequest; updateInformation fills the views from a
 * user JSON object, and edits go out as JSON bodies whose "auth" object holds tokens re-read from
 * shared preferences. A new avatar goes from the choice dialog through ImageChooserManager and
 * onActivityResult to onImageChosen, then through a square crop to handleCrop and uploadAvatar.
 * Every request subclass here overrides doMainFunction to issue the same call again with the same
 * arguments before the base behavior runs.
 */
package com.welvavik.bloomer;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.AccountSettingsRequest;
import com.welvavik.bloomer.request.LogoutRequest;
import com.welvavik.bloomer.request.UpdateAvatarRequest;
import com.welvavik.bloomer.request.UpdateChatSettingRequest;
import com.welvavik.bloomer.request.UpdateProfileRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.com.bloomer.chooserimage.library.ChosenImage;
import com.welvavik.com.bloomer.chooserimage.library.ImageChooserListener;
import com.welvavik.com.bloomer.chooserimage.library.ImageChooserManager;
import com.welvavik.cropimage.library.Crop;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends DefaultAuthActivity implements View.OnClickListener, ImageChooserListener {

	/**
	 * Filled from the default display in onCreate before initializeVariables runs, because
	 * setStyleSeekBar sizes the slider from widthPixels.
	 */
	DisplayMetrics metrics;
	private Button btnAppSetting, btnSynchronize, btnLogout;
	private LinearLayout layoutMale, layoutFemale, layoutChangeMyGender;

	SharedPreferences sharedpreferences;
	/**
	 * Read in onCreate and read again before each request, so each body carries the values stored
	 * at send time.
	 */
	private String access_token, device_token;

	private CircleImageView avatar;
	/**
	 * Built once by captureImageInitialization in onCreate; the avatar and its edit label only
	 * show it.
	 */
	private AlertDialog dialog;

	//Image Choosing
	private int chooserType;
	/**
	 * Recreated on each pick; if the activity was recreated while the picker was open it is null,
	 * and onActivityResult rebuilds it from chooserType and filePath.
	 */
	private ImageChooserManager imageChooserManager;
	/**
	 * Path returned by choose(), saved and restored so reinitialize can find a pending camera or
	 * gallery result.
	 */
	private String filePath;
	/**
	 * Original path of the chosen image, kept so the crop can be started again after recreation.
	 */
	private String originalFilePath;
	/**
	 * True from onImageChosen until the next onActivityResult, that is, while a crop is pending;
	 * onRestoreInstanceState restarts the crop when it is true.
	 */
	private boolean isActivityResultOver = false;

	private ImageView imgChangeName;
	private EditText txtName;
	private TextView txtEmail, txtPhone, editAvatar;
	/**
	 * collapse uses it to set a section GONE once its height animation has ended.
	 */
	Handler handler = new Handler();
	/**
	 * Process-wide singleton; onCreate initializes it before any image is shown.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	private TextView txt1, txt10, txt100, txt1000, txt10000;
	/**
	 * Label colors for reached (red) and unreached (grey) stops, loaded in onCreate after
	 * initializeVariables and read by setValueSeekBar.
	 */
	private ColorStateList red, grey;
	private LinearLayout layout1, layout10, layout100, layout1000, layout10000;
	/**
	 * One dot per slider stop, placed by setStyleSeekBar and switched between red and empty by
	 * setValueSeekBar.
	 */
	private ImageView value1, value10, value100, value1000, value10000;
	private SeekBar seekBar;
	private LinearLayout layoutSeekBarContent;
	private Button btnAccountSetting, btnChatSetting;
	private LinearLayout layoutAccountSettingContent, layoutBlockList;
	private LinearLayout layoutChatSettingContent;

	/**
	 * Matches the "CHAT" action; registered in onResume and unregistered in onStop.
	 */
	private IntentFilter intentFilter;

	private TextView txtNumberNotification, txtNotificationType;
	/**
	 * Writes into the two action bar text views it is given, so it is built only after
	 * findViewActionBar has bound them.
	 */
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;

	/**
	 * Order matters here: the action bar views, display metrics and slider views must exist before
	 * the receiver, the slider listener and setStyleSeekBar use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// Replaces the title with a custom layout; the notification views are then found inside
		// that view, not in the activity content.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_setting);
		View actionBarView = getSupportActionBar().getCustomView();

		findViewActionBar(actionBarView);

		// RGB_565 stores two bytes per pixel instead of four and has no alpha; these options
		// become the loader's default and are also passed explicitly in updateInformation.
		defaultOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");

		metrics = new DisplayMetrics();
		// Must precede initializeVariables on the next step, since setStyleSeekBar reads
		// metrics.widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		initializeVariables();

		red = this.getResources().getColorStateList(R.color.red);
		grey = this.getResources().getColorStateList(R.color.grey);

		avatar = (CircleImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		txtName = (EditText) findViewById(R.id.txtName);
		imgChangeName = (ImageView) findViewById(R.id.imgChangeName);
		imgChangeName.setOnClickListener(this);
		txtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The mask keeps only the action bits of the IME options; only Done is consumed,
				// and any other action returns false so the default handling runs.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_DONE:
					String name = txtName.getText().toString().trim();
					// A name that trims to empty is refused with a toast and the field stays
					// editable; otherwise it is sent, the check icon turns back into the pen and
					// the field is locked, as in the imgChangeName click.
					if (name.length() > 0)
					{
						txtName.clearFocus();
						updateName(name);
						imgChangeName.setImageResource(R.drawable.ico_editpen);
						txtName.setEnabled(false);
					}
					else
					{
						Toast.makeText(getBaseContext(), "Please input your name!", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});

		txtEmail = (TextView) findViewById(R.id.txtEmail);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		editAvatar = (TextView) findViewById(R.id.editAvatar);
		editAvatar.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// The dots and labels follow every change, but the first change after creation sends
			// nothing; e.g. a stored "100" gives setProgress(2), whose event only clears
			// set_chat_setting_first, and a later move to 3 sends chatting 1000. Whether the user
			// made the change is not checked.
			public void onProgressChanged(SeekBar seekBar, final int progresValue, boolean fromUser) {
				setValueSeekBar(progresValue);
				if (!set_chat_setting_first)
				{
					updateChatSetting(progresValue);
				}
				else
				{
					set_chat_setting_first = false;
				}
			}
		});

		btnAccountSetting = (Button) findViewById(R.id.btnAccountSetting);
		btnAccountSetting.setOnClickListener(this);
		layoutAccountSettingContent = (LinearLayout) findViewById(R.id.layoutAccountSettingContent);

		btnChatSetting = (Button) findViewById(R.id.btnChatSetting);
		btnChatSetting.setOnClickListener(this);
		layoutChatSettingContent = (LinearLayout) findViewById(R.id.layoutChatSettingContent);

		btnAppSetting = (Button) findViewById(R.id.btnAppSetting);
		btnAppSetting.setOnClickListener(this);

		btnSynchronize = (Button) findViewById(R.id.btnSynchronize);
		btnSynchronize.setOnClickListener(this);

		layoutBlockList = (LinearLayout) findViewById(R.id.layoutBlockList);
		layoutBlockList.setOnClickListener(this);

		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);
		layoutFemale = (LinearLayout) findViewById(R.id.layoutFemale);
		layoutMale = (LinearLayout) findViewById(R.id.layoutMale);
		layoutChangeMyGender = (LinearLayout) findViewById(R.id.layoutChangeMyGender);
		layoutChangeMyGender.setOnClickListener(this);

		captureImageInitialization();

		// txtNumberNotification and txtNotificationType were bound by findViewActionBar above, so
		// the receiver gets the live views.
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification, txtNotificationType);
		intentFilter = new IntentFilter();
		// Built once here; registration waits for onResume.
		intentFilter.addAction("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * set_chat_setting_first is cleared on the first progress change, or directly by
	 * updateInformation when the stored position is 0. In that case setProgress(0) on a slider
	 * still at 0 fires no change event that would clear it.
	 */
	boolean set_notification_first = true;
	boolean set_chat_setting_first = true;

	/**
	 * Sends {"auth":{access_token, device_token}, "setting":{"chatting": 10^progress}}; progress
	 * 0..4 becomes 1, 10, 100, 1000 or 10000, which updateInformation maps back through the digit
	 * count minus one.
	 */
	protected void updateChatSetting(final int progresValue) {
		JSONObject jsonobj = new JSONObject();
		JSONObject jsonobjAuth = new JSONObject();
		JSONObject jsonobjSetting = new JSONObject();
		try {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");

			jsonobjAuth.put("access_token", access_token);
			jsonobjAuth.put("device_token", device_token);

			// Math.pow gives a double, e.g. 10^3 = 1000.0, stored as a number, not a string.
			jsonobjSetting.put("chatting", Math.pow(10, progresValue));

			jsonobj.put("auth", jsonobjAuth);
			jsonobj.put("setting", jsonobjSetting);
			UpdateChatSettingRequest updateChatSettingRequest = new UpdateChatSettingRequest(this, jsonobj) {
				@Override
				protected void doMainFunction() {
					// Builds and executes a new request with the same value before the base
					// doMainFunction runs.
					updateChatSetting(progresValue);
					super.doMainFunction();
				}
			};
			updateChatSettingRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Same request shape as the int overload, with "setting":{"notification": isChecked}.
	 */
	protected void updateChatSetting(final boolean isChecked) {
		JSONObject jsonobj = new JSONObject();
		JSONObject jsonobjAuth = new JSONObject();
		JSONObject jsonobjSetting = new JSONObject();
		try {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");

			jsonobjAuth.put("access_token", access_token);
			jsonobjAuth.put("device_token", device_token);

			jsonobjSetting.put("notification", isChecked);

			jsonobj.put("auth", jsonobjAuth);
			jsonobj.put("setting", jsonobjSetting);
			UpdateChatSettingRequest updateChatSettingRequest = new UpdateChatSettingRequest(this, jsonobj) {
				@Override
				protected void doMainFunction() {
					updateChatSetting(isChecked);
					super.doMainFunction();
				}
			};
			updateChatSettingRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// This registration pairs with unregisterReceiver in onStop.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
		// Settings are fetched on every resume, not only at creation.
		getSettingsRequest();
		super.onResume();
	}

	private void getSettingsRequest() {
		// Receives this activity; the override sends a fresh request of the same kind before the
		// base doMainFunction runs.
		AccountSettingsRequest accountSettingsRequest = new AccountSettingsRequest(this) {
			@Override
			protected void doMainFunction() {
				getSettingsRequest();
				super.doMainFunction();
			}
		};
		accountSettingsRequest.execute();
	}

	/**
	 * Both the avatar and its edit label open the same image source dialog. The two setting
	 * sections act as an accordion: opening one gives its button the grey background and up arrow,
	 * resets the other button and collapses its section.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.btnLogout:
			logOut();
			break;
		case R.id.avatar:
			dialog.show();
			break;
		case R.id.editAvatar:
			dialog.show();
			break;
		case R.id.btnAccountSetting:
			// GONE means closed; collapse sets GONE only 600 ms after it starts, so the section
			// counts as open until then.
			if (layoutAccountSettingContent.getVisibility() == View.GONE)
			{
				btnAccountSetting.setBackgroundColor(Color.GRAY);
				btnAccountSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_black, 0);
				btnChatSetting.setBackgroundColor(Color.WHITE);
				btnChatSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_black, 0);
				expand(layoutAccountSettingContent);
				collapse(layoutChatSettingContent);
			}
			else
			{
				btnAccountSetting.setBackgroundColor(Color.WHITE);
				btnAccountSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_black, 0);
				collapse(layoutAccountSettingContent);
			}
			break;
		case R.id.imgChangeName:
			// The name field toggles: while locked, a click swaps in the check icon and enables
			// editing; while enabled, a click submits exactly as the Done key does.
			if (txtName.isEnabled())
			{
				String name = txtName.getText().toString().trim();
				if (name.length() > 0)
				{
					txtName.clearFocus();
					updateName(name);
					imgChangeName.setImageResource(R.drawable.ico_editpen);
					txtName.setEnabled(false);
				}
				else
				{
					Toast.makeText(getBaseContext(), "Please input your name!", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				imgChangeName.setImageResource(R.drawable.ico_check_small);
				txtName.setEnabled(true);
			}
			break;

		case R.id.layoutChangeMyGender:
			intent = new Intent(this, ChangeGenderActivity.class);
			startActivity(intent);
			break;
		case R.id.btnChatSetting:
			if (layoutChatSettingContent.getVisibility() == View.GONE)
			{
				btnAccountSetting.setBackgroundColor(Color.WHITE);
				btnAccountSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_black, 0);
				btnChatSetting.setBackgroundColor(Color.GRAY);
				btnChatSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up_black, 0);
				expand(layoutChatSettingContent);
				collapse(layoutAccountSettingContent);
			}
			else
			{
				btnChatSetting.setBackgroundColor(Color.WHITE);
				btnChatSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_black, 0);
				collapse(layoutChatSettingContent);
			}
			break;
		case R.id.layoutBlockList:
			intent = new Intent(this, BlockListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * With a stored "transactionIdentifier" logout is not offered: the only button opens
	 * BuyFlowerActivity with actionLogout set. Otherwise Yes sends LogoutRequest and No cancels.
	 * Both dialogs use setCancelable(false), so the back key does not dismiss them.
	 */
	private void logOut() {
		final AlertDialog.Builder alertDialogBuilder;
		final AlertDialog alertDialog;

		if (sharedpreferences.contains("transactionIdentifier"))
		{
			alertDialogBuilder = new AlertDialog.Builder(
					SettingsActivity.this);
			alertDialogBuilder.setTitle("Logout !");

			alertDialogBuilder
			.setMessage(
					"You have some unfinished transactions, please go to store screen to complete them")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(SettingsActivity.this, BuyFlowerActivity.class);
									intent.putExtra("actionLogout", true);
									startActivity(intent);
								}
							});

			alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
		else
		{
			alertDialogBuilder = new AlertDialog.Builder(
					SettingsActivity.this);
			alertDialogBuilder.setTitle("Logout !");

			alertDialogBuilder
			.setMessage("Are you sure you want to logout ?")
			.setCancelable(false)
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							// The token is read at the moment Yes is pressed; the preferences are
							// passed along with it.
							access_token = sharedpreferences.getString("access_token", "");
							LogoutRequest logoutRequest = new LogoutRequest(SettingsActivity.this, access_token, sharedpreferences);
							logoutRequest.execute();
						}
					})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	/**
	 * Sends {"auth":{...}, "account":{"screen_name": name}}; both callers trim the name and refuse
	 * it when empty before calling.
	 */
	private void updateName(final String name) {
		JSONObject jsonobj = new JSONObject();
		JSONObject jsonobjAuth = new JSONObject();
		JSONObject jsonobjAccount = new JSONObject();

		try {
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");

			jsonobjAuth.put("access_token", access_token);
			jsonobjAuth.put("device_token", device_token);

			jsonobjAccount.put("screen_name", name);

			jsonobj.put("auth", jsonobjAuth);
			jsonobj.put("account", jsonobjAccount);
			UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(this, jsonobj) {
				@Override
				protected void doMainFunction() {
					updateName(name);
					super.doMainFunction();
				}
			};
			updateProfileRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Animates the height from its current value to 0 over 500 ms, then hides the view 600 ms
	 * after the start, 100 ms after the animation ends. The height left in its layout params is 0
	 * afterwards.
	 */
	private void collapse(final LinearLayout layout) {
		int finalHeight = layout.getHeight();

		ValueAnimator mAnimator = slideAnimator(finalHeight, 0, layout);
		mAnimator.setDuration(500);
		mAnimator.start();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				layout.setVisibility(View.GONE);
			}
		}, 600);
	}

	private void expand(final LinearLayout layout) {
		// Visibility comes first so the layout takes part in measuring and layout while it grows.
		layout.setVisibility(View.VISIBLE);
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// Unspecified specs let the layout report its content height, whatever height the last
		// collapse left in its params; e.g. content of 300 px animates from 0 to 300 over 500 ms.
		layout.measure(widthSpec, heightSpec);

		final int mHeight = layout.getMeasuredHeight();
		ValueAnimator mAnimator;
		mAnimator = slideAnimator(0, mHeight, layout);
		mAnimator.setDuration(500);
		mAnimator.start();
	}

	/**
	 * Binds the notification views from the custom action bar. A click on the announce button
	 * hides the count; if the type text is exactly "CHAT" it clears it and opens ListChatActivity,
	 * otherwise it opens ListNotificationActivity.
	 */
	private void findViewActionBar(View view) {
		txtNumberNotification = (TextView) view.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) view.findViewById(R.id.txtNotificationType);
		ImageButton btnAnnounce = (ImageButton) view.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				txtNumberNotification.setVisibility(View.GONE);
				if (txtNotificationType.getText().toString().equals("CHAT"))
				{
					txtNotificationType.setText(null);
					Intent chatList = new Intent(SettingsActivity.this, ListChatActivity.class);
					startActivity(chatList);
				}
				else
				{
					Intent chatNotification = new Intent(SettingsActivity.this, ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});
	}

	/**
	 * Each frame writes the animated value into the given layout's height.
	 */
	private ValueAnimator slideAnimator(int start, int end, final LinearLayout layout) {

		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();

				ViewGroup.LayoutParams layoutParams = layout
						.getLayoutParams();
				// setLayoutParams requests a new layout, so each frame's height takes effect.
				layoutParams.height = value;
				layout.setLayoutParams(layoutParams);
			}
		});
		return animator;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Matches the registration done in onResume.
		if (chatNotificationBroadcastReceiver != null) {
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}

	/**
	 * Binds the slider views and sizes them; it needs metrics already filled.
	 */
	private void initializeVariables() {
		seekBar = (SeekBar) findViewById(R.id.itemSeekBar);
		layoutSeekBarContent = (LinearLayout) findViewById(R.id.layoutSeekBarContent);

		setStyleSeekBar();
	}

	/**
	 * Sizes the slider to the screen width minus 100 px by the handle bitmap's height, then places
	 * the five dots and their labels. The stops are spaced a quarter of that width minus the
	 * handle width apart, one quarter per gap between five stops.
	 */
	private void setStyleSeekBar() {
		// SRC_IN keeps the drawable's shape and paints it red.
		seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		int seek_width = metrics.widthPixels - 100;

		BitmapDrawable imgHandler = (BitmapDrawable) getResources().getDrawable(R.drawable.handler);
		BitmapDrawable imgDot = (BitmapDrawable) getResources().getDrawable(R.drawable.ico_emptydot);

		int imgHandleWidth = imgHandler.getBitmap().getWidth();
		int imgDotWidth = imgDot.getBitmap().getWidth();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(seek_width, imgHandler.getBitmap().getHeight());

		// The same params object serves the slider and the content row, so both get the same size.
		seekBar.setLayoutParams(lp);
		layoutSeekBarContent.setLayoutParams(lp);

		value1 = (ImageView) findViewById(R.id.value1);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Example: a handle 60 px high and a dot 20 px wide give 30 - 10 = 20 px.
		lp1.leftMargin = imgHandler.getBitmap().getHeight()/2 - imgDot.getBitmap().getWidth()/2;
		lp1.gravity = Gravity.CENTER_VERTICAL;
		value1.setLayoutParams(lp1);

		value10 = (ImageView) findViewById(R.id.value10);
		LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Example: a 1080 px screen gives seek_width 980; with a 60 px handle and a 20 px dot the
		// margin is (980 - 60) / 4 - 20 = 210.
		lp10.leftMargin = (seek_width - imgHandleWidth)/4 - imgDotWidth;
		lp10.gravity = Gravity.CENTER_VERTICAL;
		value10.setLayoutParams(lp10);

		value100 = (ImageView) findViewById(R.id.value100);
		// value100, value1000 and value10000 share lp10 with value10, so a change to it moves all
		// four dots.
		value100.setLayoutParams(lp10);

		value1000 = (ImageView) findViewById(R.id.value1000);
		value1000.setLayoutParams(lp10);

		value10000 = (ImageView) findViewById(R.id.value10000);
		value10000.setLayoutParams(lp10);

		layout1 = (LinearLayout) findViewById(R.id.layout1);
		LinearLayout.LayoutParams lpl1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lpl1.leftMargin = imgHandler.getBitmap().getHeight()/2 - imgDot.getBitmap().getWidth()/2;
		layout1.setLayoutParams(lpl1);

		layout10 = (LinearLayout) findViewById(R.id.layout10);
		LinearLayout.LayoutParams lpl10 = new LinearLayout.LayoutParams(pxFromDp(50), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Labels are 50 dp wide. Example at density 2 with the 230 px quarter above and a 20 px
		// dot: layout10 gets 230 - 50 - 10 = 170 px, and the 100, 1000 and 10000 layouts get 230 -
		// 100 = 130 px.
		lpl10.leftMargin = (seek_width - imgHandleWidth)/4 - pxFromDp(25) - imgDotWidth/2;
		layout10.setLayoutParams(lpl10);

		layout100 = (LinearLayout) findViewById(R.id.layout100);
		LinearLayout.LayoutParams lpl100 = new LinearLayout.LayoutParams(pxFromDp(50), ViewGroup.LayoutParams.WRAP_CONTENT);
		lpl100.leftMargin = (seek_width - imgHandleWidth)/4 - pxFromDp(50);
		layout100.setLayoutParams(lpl100);

		LinearLayout.LayoutParams lpl1000 = new LinearLayout.LayoutParams(pxFromDp(50), ViewGroup.LayoutParams.WRAP_CONTENT);
		lpl1000.leftMargin = (seek_width - imgHandleWidth)/4 - pxFromDp(50);
		layout1000 = (LinearLayout) findViewById(R.id.layout1000);
		layout1000.setLayoutParams(lpl1000);

		layout10000 = (LinearLayout) findViewById(R.id.layout10000);
		LinearLayout.LayoutParams lpl10000 = new LinearLayout.LayoutParams(pxFromDp(50), ViewGroup.LayoutParams.WRAP_CONTENT);
		lpl10000.leftMargin = (seek_width - imgHandleWidth)/4 - pxFromDp(50);
		layout10000.setLayoutParams(lpl10000);

		txt1 = (TextView) findViewById(R.id.txt1);
		txt10 = (TextView) findViewById(R.id.txt10);
		txt100 = (TextView) findViewById(R.id.txt100);
		txt1000 = (TextView) findViewById(R.id.txt1000);
		txt10000 = (TextView) findViewById(R.id.txt10000);
	}

	/**
	 * Progress n turns labels and dots 0 through n red and the rest grey or empty; e.g. 2 marks 1,
	 * 10 and 100. Values outside 0..4 change nothing.
	 */
	private void setValueSeekBar(int progresValue) {
		switch (progresValue) {
		case 0:
			txt1.setTextColor(red);
			txt10.setTextColor(grey);
			txt100.setTextColor(grey);
			txt1000.setTextColor(grey);
			txt10000.setTextColor(grey);
			value1.setImageResource(R.drawable.ico_reddot_setting);
			value10.setImageResource(R.drawable.ico_emptydot);
			value100.setImageResource(R.drawable.ico_emptydot);
			value1000.setImageResource(R.drawable.ico_emptydot);
			value10000.setImageResource(R.drawable.ico_emptydot);
			break;
		case 1:
			txt1.setTextColor(red);
			txt10.setTextColor(red);
			txt100.setTextColor(grey);
			txt1000.setTextColor(grey);
			txt10000.setTextColor(grey);
			value1.setImageResource(R.drawable.ico_reddot_setting);
			value10.setImageResource(R.drawable.ico_reddot_setting);
			value100.setImageResource(R.drawable.ico_emptydot);
			value1000.setImageResource(R.drawable.ico_emptydot);
			value10000.setImageResource(R.drawable.ico_emptydot);
			break;
		case 2:
			value1.setImageResource(R.drawable.ico_reddot_setting);
			value10.setImageResource(R.drawable.ico_reddot_setting);
			value100.setImageResource(R.drawable.ico_reddot_setting);
			value1000.setImageResource(R.drawable.ico_emptydot);
			value10000.setImageResource(R.drawable.ico_emptydot);
			txt1.setTextColor(red);
			txt10.setTextColor(red);
			txt100.setTextColor(red);
			txt1000.setTextColor(grey);
			txt10000.setTextColor(grey);
			break;
		case 3:
			value1.setImageResource(R.drawable.ico_reddot_setting);
			value10.setImageResource(R.drawable.ico_reddot_setting);
			value100.setImageResource(R.drawable.ico_reddot_setting);
			value1000.setImageResource(R.drawable.ico_reddot_setting);
			value10000.setImageResource(R.drawable.ico_emptydot);
			txt1.setTextColor(red);
			txt10.setTextColor(red);
			txt100.setTextColor(red);
			txt1000.setTextColor(red);
			txt10000.setTextColor(grey);
			break;
		case 4:
			value1.setImageResource(R.drawable.ico_reddot_setting);
			value10.setImageResource(R.drawable.ico_reddot_setting);
			value100.setImageResource(R.drawable.ico_reddot_setting);
			value1000.setImageResource(R.drawable.ico_reddot_setting);
			value10000.setImageResource(R.drawable.ico_reddot_setting);
			txt1.setTextColor(red);
			txt10.setTextColor(red);
			txt100.setTextColor(red);
			txt1000.setTextColor(red);
			txt10000.setTextColor(red);
			break;
		default:
			break;
		}
	}

	/**
	 * Truncates toward zero: 25 dp at density 1.5 is 37.5, giving 37.
	 */
	public int pxFromDp(final float dp) {
		return (int) (dp * this.getResources().getDisplayMetrics().density);
	}

	/**
	 * getString and getInt throw JSONException when name, email, mobile, avatar, gender or
	 * chatting is absent, and the views set before that step keep their new values.
	 */
	public void updateInformation(JSONObject user) throws JSONException {
		txtName.setText(user.getString("name"));
		txtName.setSelected(false);
		// Any text change shows the name edit icon.
		txtName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				imgChangeName.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		txtEmail.setText(user.getString("email"));
		// A JSON null read through getString comes back as the text "null", which is shown as an
		// empty phone.
		if (!user.getString("mobile").equals("null"))
		{
			txtPhone.setText(user.getString("mobile"));
		}
		else
		{
			txtPhone.setText("");
		}

		imageLoader.displayImage(user.getString("avatar"), avatar,
				defaultOptions);

		// Gender 0 marks the female side red; any other value marks the male side.
		if (user.getInt("gender") == 0) {
			layoutFemale.setBackgroundResource(R.drawable.border_setting_gender_red_left);
			layoutMale.setBackgroundResource(R.drawable.border_setting_gender_grey_right);
		} else {
			layoutFemale.setBackgroundResource(R.drawable.border_setting_gender_grey_left);
			layoutMale.setBackgroundResource(R.drawable.border_setting_gender_red_right);
		}

		// Position is the digit count minus one: "1" gives 0, "100" gives 2, "10000" gives 4,
		// inverting the 10^n sent by updateChatSetting.
		int position = user.getString("chatting").length() - 1;

		// setProgress fires a change event only when the position moves, so setValueSeekBar is
		// also called directly to paint a position the slider already had.
		if (position != 0)
		{
			seekBar.setProgress(position);
			setValueSeekBar(position);
		}
		else
		{
			seekBar.setProgress(0);
			set_chat_setting_first = false;
		}
	}

	/**
	 * Item 0 takes a camera picture; any other item opens the gallery.
	 */
	private void captureImageInitialization() {
		final String[] items = new String[] {"Take from camera", "Select from gallery"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item ) {
				if (item == 0) {
					takePicture();
				} else {
					chooseImage();
				}
			}
		});

		dialog = builder.create();
	}

	/**
	 * Passes the cropped file and the avatar view to UpdateAvatarRequest; the override repeats the
	 * upload with the same file before the base doMainFunction.
	 */
	private void uploadAvatar(final File f) {
		UpdateAvatarRequest updateAvatarRequest = new UpdateAvatarRequest(this, f, avatar) {
			@Override
			protected void doMainFunction() {
				uploadAvatar(f);
				super.doMainFunction();
			}
		};
		updateAvatarRequest.execute();
	}

	/**
	 * Always writes to the same "cropped" file in the cache directory, so each crop replaces the
	 * last; the result returns to onActivityResult under Crop.REQUEST_CROP.
	 */
	private void beginCrop(Uri source) {
		Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(this);
	}

	/**
	 * The crop output is the file Uri made in beginCrop, turned back into a File through
	 * java.net.URI.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			File f;
			try {
				f = new File(new URI(Crop.getOutput(result).toString()));
				uploadAvatar(f);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	//Image Choosing
	private void chooseImage() {
		// chooserType and filePath are recorded so reinitializeImageChooser can rebuild the same
		// chooser after recreation.
		chooserType = ImageChooserManager.CHOOSE_IMAGE;
		imageChooserManager = new ImageChooserManager(this,
				ImageChooserManager.CHOOSE_IMAGE, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "An error in the implementation process" , Toast.LENGTH_LONG).show();
		}
	}

	private void takePicture() {
		// Same flow as chooseImage, with the camera as the source.
		chooserType = ImageChooserManager.TAKE_PICTURE;
		imageChooserManager = new ImageChooserManager(this,
				ImageChooserManager.TAKE_PICTURE, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "An error in the implementation process" , Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Any returned result ends the pick or the crop, so a later recreation starts no crop.
		isActivityResultOver = false;
		// Any result other than RESULT_OK shows the toast and stops here, except a crop's error
		// result, which handleCrop shows.
		if (resultCode != RESULT_OK && (requestCode != Crop.REQUEST_CROP || resultCode != Crop.RESULT_ERROR)) {
			Toast.makeText(this, "An error in the implementation process" , Toast.LENGTH_LONG).show();
		} else if (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.TAKE_PICTURE) {
			// Null after recreation while the picker was open; rebuilt from the restored type and
			// path.
			if (imageChooserManager == null) {
				reinitializeImageChooser();
			}
			imageChooserManager.submit(requestCode, imageReturnedIntent);
		} else if (requestCode == Crop.REQUEST_CROP) {
			// Reached for RESULT_OK and for Crop.RESULT_ERROR.
			handleCrop(resultCode, imageReturnedIntent);
		}
	}

	/**
	 * Uses chooserType and filePath as restored by onRestoreInstanceState; reinitialize hands the
	 * saved path to the new manager.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType,
				true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// runOnUiThread runs the work at once when already on the UI thread and posts it there
		// otherwise, so the toast and the crop start happen on that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set before the crop starts and cleared by the next onActivityResult, so
				// recreation during the crop restarts it.
				isActivityResultOver = true;
				if (image != null) {
					originalFilePath = image.getFilePathOriginal();
					beginCrop(Uri.fromFile(new File(originalFilePath)));
				} else {
					Toast.makeText(SettingsActivity.this, "An error in the implementation process" , Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingsActivity.this, reason ,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match those read in onRestoreInstanceState.
		outState.putBoolean("activity_result_over", isActivityResultOver);
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		outState.putString("orig",originalFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("chooser_type")) {
				chooserType = savedInstanceState.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path")) {
				filePath = savedInstanceState.getString("media_path");
			}
			if (savedInstanceState.containsKey("activity_result_over")) {
				isActivityResultOver = savedInstanceState
						.getBoolean("activity_result_over");
				// "orig" is read together with the flag it was saved beside, so a restored flag
				// comes with its path.
				originalFilePath = savedInstanceState.getString("orig");
			}
		}
		// If an image had been chosen and its crop had not returned before recreation, cropping
		// starts again from the saved original path.
		if (isActivityResultOver) {
			populateData();
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Needs originalFilePath set; it is called only when the restored flag is true.
	 */
	private void populateData() {
		beginCrop(Uri.fromFile(new File(originalFilePath)));
	}
}
