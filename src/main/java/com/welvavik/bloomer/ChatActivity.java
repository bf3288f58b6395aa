/*
 * Shows a one-to-one chat screen with the user whose id arrives as the "uid" extra, keeping the
 * conversation in sync with a chat server over HTTP. The flow runs in a chain. onCreate builds a
 * session header if none is stored. onResume, or updateSession once a session exists, loads the
 * history once and then starts pullMessage. pullMessage re-arms itself after each response while
 * the screen is active. Sending posts each message on a background thread and marks its row "sent"
 * or "error". Any response carrying redirect_uri starts RefreshSession, which stores the new
 * auth_session and resumes loading, pulling or resending.
 */
package com.welvavik.bloomer;

import android.app.ActionBar;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.BloomerJson;
import com.welvavik.bloomer.Class.Chat;
import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.activity.DefaultAuthNotPullNotificationChatActivity;
import com.welvavik.bloomer.request.AddBlockRequest;
import com.welvavik.bloomer.request.ConnectChatRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends DefaultAuthNotPullNotificationChatActivity implements View.OnClickListener{
	private LinearLayout layoutContentChat;
	private ScrollView scrollView;
	private EditText contentChat;
	private Button btnSend;
	private Button btnBlockCancel;
	final Handler handler = new Handler();
	/**
	 * Read from the "cridential_ejab" preference in onCreate; createSessionAuth encrypts it into
	 * the session header.
	 */
	private String auth_credential_ejab;
	private String secret_ejab; 
	private String credential_ejab;
	SharedPreferences sharedpreferences;
	private String auth_session;
	LoadingDialog loadingDialog;
	/**
	 * Parsed from the string preference "uid", so a missing value gives 0; pulled messages whose
	 * sender_id matches it are drawn as this user's own rows.
	 */
	int my_id;
	LayoutInflater inflater;
	private String access_token;
	private String device_token;
	/**
	 * Set while a RefreshSession is running; pullMessage skips starting a second refresh while it
	 * is true.
	 */
	private Boolean refreshing_session = false;
	// True while a message.pull request is out, so a second pull chain does not start beside it.
	private volatile Boolean pulling = false;
	Bundle bundle;
	/**
	 * The chat partner's id: sent as "__rev" with each message, used as roster_id in requests, and
	 * compared with sender_id to pick the row layout.
	 */
	int uid;
	ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageButton btnBack;
	private Button btnBlock;
	private RelativeLayout frameBlock;
	private TextView txtNumberNotification;
	private TextView txtNotificationType;
	DisplayImageOptions defaultOptions;
	private LinearLayout layoutContentChatEmpty;
	private TextView txtBlock;
	private RelativeLayout layoutActionChat;
	/**
	 * Becomes true only after updateHistory has handled a payload; onResume and updateSession then
	 * pull rather than reload the history.
	 */
	private Boolean load_history = false;
	/**
	 * True between onStart and onStop; every background callback checks it, so pull and retry
	 * chains end once the screen stops.
	 */
	boolean active = false;
	/**
	 * Separate from handler: it carries only the 60-second pull retries, while handler clears
	 * status labels.
	 */
	Handler handle = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		// The extras must carry "uid"; getExtras returns null when the intent has none, and the
		// next line would then throw.
		bundle = getIntent().getExtras();
		uid = bundle.getInt("uid");
		int typeUser = bundle.getInt("type_user", 0);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_chat);
		View actionBarView = getSupportActionBar().getCustomView();
		findViewActionBar(actionBarView);
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		auth_credential_ejab = sharedpreferences.getString("cridential_ejab", ""); 
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		auth_session = sharedpreferences.getString("auth_session", null);
		// Integer.parseInt throws NumberFormatException if the stored "uid" is not a plain integer
		// string.
		my_id = Integer.parseInt(sharedpreferences.getString("uid", "0"));
		scrollView = (ScrollView) findViewById(R.id.scrollView);		
		layoutContentChat = (LinearLayout) findViewById(R.id.layoutContentChat);
		inflater = LayoutInflater.from(this);
		loadingDialog = new LoadingDialog(this);
		contentChat = (EditText) findViewById(R.id.contentChat);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		// With no stored session, createSessionAuth opens one. Otherwise onResume, which runs
		// after onStart has set active, starts the history or pull.
		if (auth_session == null){
			createSessionAuth();
		}
		// Avatars are cached in memory and on disk and decoded as RGB_565, which uses half the
		// memory of ARGB_8888 and has no alpha.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.build();
		imageLoader.init(config);
		frameBlock = (RelativeLayout) findViewById(R.id.frameBlock);
		btnBlock = (Button) findViewById(R.id.btnBlock);
		btnBlock.setOnClickListener(this);
		btnBlockCancel = (Button) findViewById(R.id.btnBlockCancel);
		btnBlockCancel.setOnClickListener(this);

		layoutContentChatEmpty = (LinearLayout) findViewById(R.id.layoutContentChatEmpty);
		txtBlock = (TextView) findViewById(R.id.txtBlock);
		layoutActionChat = (RelativeLayout) findViewById(R.id.layoutActionChat);
		
		// type_user 1 and 2 both hide the input bar and show a notice; any other value, including
		// the default 0, leaves the chat usable.
		if (typeUser == 1){
			txtBlock.setText("To unlock this person, go to settings and remove this person from the block list");
			txtBlock.setVisibility(View.VISIBLE);
			layoutActionChat.setVisibility(View.GONE);
		} else if (typeUser == 2){
			txtBlock.setText("We are sorry but due to some problems you can not continue chatting with this person any more");
			txtBlock.setVisibility(View.VISIBLE);
			layoutActionChat.setVisibility(View.GONE);
		}
	}
	   @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	    }
	/**
	 * Wires the custom action bar: the title comes from the "user_name" extra, and the two buttons
	 * open the chat list or show the block confirmation frame.
	 */
	private void findViewActionBar(View actionBarView) {
		TextView titleActivity = (TextView) actionBarView.findViewById(R.id.titleActivity);
		titleActivity.setText(bundle.getString("user_name", ""));

		txtNumberNotification = (TextView) actionBarView.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) actionBarView.findViewById(R.id.txtNotificationType);
		
		ImageButton btnAnnounce = (ImageButton) actionBarView.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtNumberNotification.setVisibility(View.GONE);
				Intent chatList = new Intent(ChatActivity.this, ListChatActivity.class);
				startActivity(chatList);
			}
		});
		
		// This local btnBlock is the action-bar image button that only reveals frameBlock; the
		// field btnBlock, inside frameBlock, sends the block request.
		ImageButton btnBlock = (ImageButton) actionBarView.findViewById(R.id.btnBlock);
		btnBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				frameBlock.setVisibility(View.VISIBLE);
			}
		});
	}	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:			
			sendMessage(contentChat.getText().toString());
			break;
		case R.id.btnBlock:
			blockUser(uid);
			break;
		// The cancel case has no break and runs into default, which only breaks, so it just hides
		// the frame.
		case R.id.btnBlockCancel:
			frameBlock.setVisibility(View.GONE);
		default:
			break;
		}
	}
	/**
	 * Builds a block request from fresh token preferences plus the target uid. On success it swaps
	 * the input bar for the same notice type_user 1 shows. The confirmation frame is hidden
	 * whenever the request finishes.
	 */
	private void blockUser(final int uid){
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("uid", uid);
			AddBlockRequest addBlockRequest = new AddBlockRequest(this, jsonobj){
				// The override calls blockUser again with the same uid, building and executing a
				// fresh AddBlockRequest before the superclass step runs.
				protected void doMainFunction() {
					blockUser(uid);
					super.doMainFunction();
				};
				
				protected void onPostExecute(JSONObject json) {
					frameBlock.setVisibility(View.GONE);
					super.onPostExecute(json);
				};
				
				protected void doSuccessFunction(JSONObject json) throws JSONException {
					txtBlock.setText("To unlock this person, go to settings and remove this person from the block list");
					txtBlock.setVisibility(View.VISIBLE);
					layoutActionChat.setVisibility(View.GONE);
					super.doSuccessFunction(json);
				};
			};
			addBlockRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the in-memory and stored session only when the new value is not null; a null leaves
	 * the old session and starts nothing. With the screen active it resumes the chain: history
	 * first if not yet loaded, else a pull. It also closes the shared loading dialog that
	 * createSessionAuth and RefreshSession show.
	 */
	public void updateSession(String auth_session){
		loadingDialog.dismissLoadingDialog();
		if (auth_session != null){
			this.auth_session = auth_session;
			sharedpreferences.edit().putString("auth_session", auth_session).commit();
			if (active == true) {
				Log.e("update", auth_session);
				if (load_history == false) {
					loadHistory();
				} else {
					pullMessage();
				}
			}
			
		}
	}
	
	/**
	 * Builds the connect header "secret:credential:device_token" from the key returned by
	 * StringUtils.generateSessionKey(8). The stored credential is encrypted with a CipherCrypt
	 * made from Config.APP_KEY and that key. The key is then itself encrypted with a default
	 * CipherCrypt, so the plain key never goes into the header. Any exception is only printed,
	 * which leaves the loading dialog shown.
	 */
	private void createSessionAuth() {
		try {
			loadingDialog.showLoadingDialog();
	        secret_ejab = StringUtils.generateSessionKey(8);		    
	        CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY, secret_ejab);		    		    
	        credential_ejab  = cipherCryptCredential.encryptText(auth_credential_ejab);		    
		    CipherCrypt cipherCrypt = new CipherCrypt();
		    secret_ejab = cipherCrypt.encryptText(secret_ejab);
		    
	        String header = secret_ejab + ":" + credential_ejab + ":" + device_token;
	        ConnectChatRequest connectChatRequest = new ConnectChatRequest(this, header);
	        connectChatRequest.execute();
	    } catch (Exception e){
	        e.printStackTrace();
	    }
	}
	
	private void sendMessage(final String content){
		// An empty input sends nothing. Otherwise the row is added first and the network call
		// follows on a new thread.
		if (content.length() > 0){
			Thread background = new Thread(new Runnable() {
				// The row's index, taken on the UI thread as the row is added.
				private int itemPosition;
				@Override
				public void run() {
					try {
						long curentTime = System.currentTimeMillis();
						// The server timestamp is in whole seconds; for example, 1700000000123 ms
						// becomes 1700000000.
						long time = curentTime/1000;
						
						Date d = new Date(curentTime);
				        JSONObject jsonobj = new JSONObject();
				        jsonobj.put("__message", content);
						jsonobj.put("__rev", uid);
						jsonobj.put("timestamp", time);
				        jsonobj.put("timestamp_relative", d.toLocaleString());
				        addMessage(content, time);
				        // Blocking POST on this background thread. The header is auth_session and
				        // device_token joined by a colon, so a null session sends the text "null"
				        // in its place.
				        JSONObject js = BloomerJson.executeHttpPostSendMessage(Config.PRE_SERVER_CHAT+"ajax/message.send", auth_session+":"+device_token, jsonobj);
				        Log.e("t", js.toString());
				        // If the screen has stopped, the response is dropped and the row keeps an
				        // empty status.
				        if (active == true){
				        	updateMessage(js);
				        }
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}

				private void addMessage(final String content, final long time) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (layoutContentChatEmpty.getVisibility() == View.VISIBLE) {
								layoutContentChatEmpty.setVisibility(View.GONE);
							}
							contentChat.setText(null);
							Chat chat = new Chat();
							chat.setContent(content);
							chat.setTime(time);
							chat.setMe(true);
							View v = inflater.inflate(R.layout.item_chat_friend, null, false);
							TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
							txtComment.setText(chat.getContent());
							TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
							txtTime.setText(getTime(time));
							// addMessage and updateMessage are both posted with runOnUiThread from
							// this same thread, so the UI thread runs this assignment before the
							// update reads it. If three rows already exist, itemPosition is 3 and
							// the new row is child 3.
							itemPosition = layoutContentChat.getChildCount();
							layoutContentChat.addView(v);
							
							scrollView.post(new Runnable() {				
								@Override
								public void run() {
									scrollView.fullScroll(ScrollView.FOCUS_DOWN);						
								}
							});
						}
					});
				}

				// Sets the status label on the row at itemPosition. "success" gives "sent". A
				// response with redirect_uri refreshes the session and then resends the same text
				// into that row. Anything else gives "error". Any label is cleared after 5
				// seconds.
				private void updateMessage(final JSONObject js) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// getChildAt returns null if the index is past the end, and
							// findViewById would then throw on the UI thread.
							ViewGroup layout = (ViewGroup) layoutContentChat.getChildAt(itemPosition);
							final TextView tv = (TextView) layout.findViewById(R.id.txtStatus);
							try {
								if(js.getString("status").equals("success")){
									tv.setText("sent");
								}else if (js.has("redirect_uri")){
									RefreshSession refreshSession = new RefreshSession(js.getString("redirect_uri")+"&access_token="+access_token+"&device_token="+device_token, content, itemPosition);
									refreshSession.execute();
								}else {
									tv.setText("error");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									tv.setText(null);
									
								}
							}, 5000);
						}
					});
				}
			});
			background.start();
		}		
	}
	
	/**
	 * Posts text again after a session refresh without adding a row. The status goes to the row at
	 * itemPosition that the first attempt created, and another redirect_uri starts another refresh
	 * and resend.
	 */
	private void resendMessage(final String content, final int itemPosition){
		Thread background = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long curentTime = System.currentTimeMillis();
					// Seconds are cast to int here, which holds until the epoch-second count
					// exceeds Integer.MAX_VALUE (2147483647).
					int time = (int) (curentTime/1000);
					
					Date d = new Date(curentTime);
			        JSONObject jsonobj = new JSONObject();
			        jsonobj.put("__message", content);
					jsonobj.put("__rev", uid);
					jsonobj.put("timestamp", time);
			        jsonobj.put("timestamp_relative", d.toLocaleString());
			        addMessage(content, time);
			        JSONObject js = BloomerJson.executeHttpPostSendMessage(Config.PRE_SERVER_CHAT+"ajax/message.send", auth_session+":"+device_token, jsonobj);
			        Log.e("t", js.toString());
			        if (active == true) {
			        	updateMessage(itemPosition, js);
			        } 
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}

			// Only clears the input box; the row for this message already exists.
			private void addMessage(final String content, final int time) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						contentChat.setText(null);
					}
				});
			}

			private void updateMessage(final int itemPosition, final JSONObject js) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ViewGroup layout = (ViewGroup) layoutContentChat.getChildAt(itemPosition);
						final TextView tv = (TextView) layout.findViewById(R.id.txtStatus);
						try {
							if(js.getString("status").equals("success")){
								tv.setText("sent");
							}else if (js.has("redirect_uri")){
								RefreshSession refreshSession = new RefreshSession(js.getString("redirect_uri")+"&access_token="+access_token+"&device_token="+device_token, content, itemPosition);
								refreshSession.execute();
							}else {
								tv.setText("error");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								tv.setText(null);
								
							}
						}, 5000);
					}
				});
			}
		});
		background.start();
	}
	
	/**
	 * Keeps the long-poll chain going. synchronized plus the pulling flag allow one request in
	 * flight. Each successful response without redirect_uri starts the next pull at once. A null
	 * response or no network retries after 60 seconds. A non-success status ends the chain until
	 * onResume or updateSession restarts it.
	 */
	private synchronized void pullMessage(){
		if (active == true && pulling == false){
			// isNetworkAvailable only checks that an active network exists, so the request may
			// still fail and return null.
			if (!isNetworkAvailable()){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, "Internet connection failed", Toast.LENGTH_LONG).show();
					}
				});
				handle.postDelayed(new Runnable() {					
					@Override
					public void run() {
						pullMessage();					
					}
				}, 60000);
			}else{
				Thread background = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json;
							// roster_id is this chat partner's uid, so the server returns only
							// this conversation; the call blocks until a response or failure.
							json = BloomerJson.executeHttpGetJsonPullMessage(Config.PRE_SERVER_CHAT+"ajax/message.pull?roster_id="+String.valueOf(uid), auth_session+":"+device_token);
							// Cleared before the response is handled so that the pullMessage calls
							// below can start the next request.
							pulling = false;
							if (json != null){
								Log.e("pullMessage", json.toString());
								String status = json.getString("status");
								// Connectivity is checked again after the response; when it is
								// gone, this response's payload is dropped and a pull is retried
								// in 60 seconds.
								if (!isNetworkAvailable()){
									handle.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											if (active == true){
												pullMessage();
											}
										}
									}, 60000);
								}else{
									if (status.equals("success")){
										if (active == true){
											if (json.has("payload") == true){
												JSONArray payload = json.getJSONArray("payload");
												addMessage(payload);
											}
											// A response without an "alert" object throws
											// JSONException, which the catch below turns into an
											// immediate retry.
											int message = json.getJSONObject("alert").getInt("message");
											int notification = json.getJSONObject("alert").getInt("notification");
									        setUnread(message, notification);
											if (json.has("redirect_uri") == true){
												// While a refresh is running, no new refresh and no
												// further pull start here; the refresh's
												// updateSession restarts the chain.
												if (refreshing_session == false){
													Log.e("T", "first");
													RefreshSession refreshSession = new RefreshSession(json.getString("redirect_uri")+"&access_token="+access_token+"&device_token="+device_token);
													refreshSession.execute();
												}							
											}else{
												// Called from the background thread; the
												// synchronized method sees pulling is false and
												// starts the next request.
												pullMessage();
											}
										}
										
									}
								}								
							} else {
								handle.postDelayed(new Runnable() {									
									@Override
									public void run() {
										if (active == true){
											pullMessage();
										}
									}
								}, 60000);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							// Malformed JSON starts the next pull immediately, with no delay.
							if (active == true){
								pullMessage();
							}
						}
					}
					// Appends each payload message at the bottom on the UI thread. Messages from
					// uid use item_chat_me with the sender's avatar; messages from my_id use
					// item_chat_friend without one. A message from anyone else is skipped. A
					// malformed entry is skipped with its stack trace, and the rest are still
					// shown.
					private void addMessage(final JSONArray payload) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								int lenght = payload.length();
								if (lenght > 0) {
									if (layoutContentChatEmpty.getVisibility() == View.VISIBLE) {
										layoutContentChatEmpty.setVisibility(View.GONE);
									}
								}
								for (int i = 0; i < lenght; i++) {
									try {
										JSONObject message = payload.getJSONObject(i);
										int sender_id = message.getInt("sender_id");
	
										if (uid == sender_id) {
											Chat chat = new Chat();
											chat.setContent(message.getString("body"));
											chat.setTime(message.getInt("timestamp"));
											chat.setId(String.valueOf(sender_id));
											View v = inflater.inflate(R.layout.item_chat_me, null, false);
											TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
											txtComment.setText(chat.getContent());
											TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
											int timestamp = message.getInt("timestamp");
											txtTime.setText(getTime(timestamp));
											CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
											ImageAware imageAware = new ImageViewAware(imgAvatar, false);
											imageLoader.displayImage(message.getString("avatar"), imageAware, defaultOptions);
											layoutContentChat.addView(v);
	
											scrollView.post(new Runnable() {
												@Override
												public void run() {
													scrollView.fullScroll(ScrollView.FOCUS_DOWN);
												}
											});
	
										} else if (my_id == sender_id) {
											Chat chat = new Chat();
											chat.setContent(message.getString("body"));
											chat.setTime(message.getInt("timestamp"));
											chat.setMe(true);
											View v = inflater.inflate(R.layout.item_chat_friend, null, false);
											TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
											txtComment.setText(chat.getContent());
											int timestamp = message.getInt("timestamp");
											TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
											txtTime.setText(getTime(timestamp));
											layoutContentChat.addView(v);
	
											scrollView.post(new Runnable() {
												@Override
												public void run() {
													scrollView.fullScroll(ScrollView.FOCUS_DOWN);
												}
											});
	
										}
	
									} catch (JSONException e) {
										e.printStackTrace();
									}
									}
								}
						});
					}
					private void setUnread(final int message, final int notification) {
						runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								
							}
						});
					}
					
				});
				// Set before start so a pullMessage call made before the thread responds finds a
				// request already in flight.
				pulling = true;
				background.start();
			}
		}				
	}
	/**
	 * Starts a LoadHistoryChat for uid with the current session header; updateHistory then loads
	 * the rows and continues the chain.
	 */
	private void loadHistory(){
		LoadHistoryChat loadHistoryChat = new LoadHistoryChat(this, auth_session+":"+device_token, uid);
		loadHistoryChat.execute();
	}
	@Override
	protected void onResume() {
		if (auth_session != null) {
			if (load_history == false) {
				loadHistory();
			} else {
				pullMessage();
			}
		}		
		super.onResume();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    active = true;
	}

	@Override
	public void onStop() {
	    super.onStop();
	    active = false;
	}

	/**
	 * Fetches the history from message.presence for one roster id. It shows its own loading dialog
	 * and hands a success response to updateHistory. The response is ignored if the screen has
	 * stopped or the result is null.
	 */
	private class LoadHistoryChat extends AsyncTask<String, String, JSONObject>{
		 private String url = Config.PRE_SERVER_CHAT+"ajax/message.presence?roster_id=";
		 private Context context;
		 private int uid;
		 private String header;
		 private LoadingDialog loading;       

		 public LoadHistoryChat(Context context, String header, int uid) {
		     this.context = context;
		     this.header = header;
		     this.uid = uid;
		     loading = new LoadingDialog(context);           
		 }
		
		 @Override
		 protected void onPreExecute() {
		     loading.showLoadingDialog();
		 super.onPreExecute();
		 }   
		 
		 @Override
		 protected JSONObject doInBackground(String... arg0) {
		     JSONObject json = BloomerJson.executeHttpGetJson(url+String.valueOf(uid), header);
		     return json;
		 }
		
		 @Override
		 protected void onPostExecute(JSONObject json) {
			     loading.dismissLoadingDialog();
			     if (active == true){
			    	 if (json != null){
						     try {
						         if (json.getString("status").equals("success")){
						         
						             // The hand-off happens only when the context's class is
						             // exactly ChatActivity by simple name; any other context gets
						             // no update.
						             if (context.getClass().getSimpleName().equals("ChatActivity")){
						                 ChatActivity chatActivity = (ChatActivity) context;
						                 chatActivity.updateHistory(json);
						             }       
						                                 
						         }else{
						             // An error response must carry error.msg; otherwise the
						             // JSONException is printed and nothing is shown.
						             Toast.makeText((((ContextWrapper) context).getBaseContext()), json.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show();    
						         }
						     } catch (JSONException e) {
						         e.printStackTrace();
						     }
				     }
			     }
			 
		 }    
	}
	
	/**
	 * Inserts each payload message at index 0, so display order is the reverse of payload order.
	 * For example, payload [A, B, C] shows C, B, A from top to bottom, so the oldest message ends
	 * up on top only if the server sends the newest first. Rows from uid get the avatar layout;
	 * every other sender gets the own-message layout. A missing payload leaves load_history false,
	 * so the history is asked for again next time.
	 */
	public void updateHistory(JSONObject json){
		try {
			if (json.has("payload")){
				JSONArray payload = json.getJSONArray("payload");
				int lenght = payload.length();
				if (lenght == 0) {
					layoutContentChatEmpty.setVisibility(View.VISIBLE);				
				} else {
					layoutContentChatEmpty.setVisibility(View.GONE);
				}
				for (int i = 0; i < lenght; i++){
		        	JSONObject message = payload.getJSONObject(i);
		        	int sender_id = message.getInt("sender_id");
			        String content = message.getString("body");
			        String avatar = message.getString("avatar");
		        	int timestamp = message.getInt("timestamp");
		        	int time = message.getInt("timestamp");
		        // Unlike the pull path, there is no my_id check here: any sender other than uid is
		        // drawn as this user's message.
		        if (uid == sender_id){
		        	Chat chat = new Chat();
		            chat.setContent(content);
		            chat.setTime(time);
		            chat.setId(String.valueOf(sender_id));
		            chat.setAvatar(avatar);
		            View v = inflater.inflate(R.layout.item_chat_me, null, false);
			        TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
			        txtComment.setText(chat.getContent());
			        TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			        txtTime.setText(getTime(timestamp));
			        CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
			        ImageAware imageAware = new ImageViewAware(imgAvatar, false);
			        imageLoader.displayImage(chat.getAvatar(), imageAware, defaultOptions);
			        layoutContentChat.addView(v, 0);
		        }else{
		        	Chat chat = new Chat();
		            chat.setContent(content);
		            chat.setTime(time);
		            chat.setMe(true);
		            View v = inflater.inflate(R.layout.item_chat_friend, null, false);
			        TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
			        txtComment.setText(chat.getContent());
			        TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			        txtTime.setText(getTime(timestamp));
			        layoutContentChat.addView(v, 0);
		        }
		        scrollView.post(new Runnable() {				
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);						
					}
				});
			}
			// After a successful history load, a redirect_uri refreshes the session and lets
			// updateSession start pulling; otherwise pulling starts at once.
			load_history = true;	
			if (json.has("redirect_uri")){
				Log.e("T", "refresh");
				RefreshSession refreshSession = new RefreshSession(json.getString("redirect_uri")+"&access_token="+access_token+"&device_token="+device_token);
				refreshSession.execute();			}else{
				pullMessage();
			}
			} else {
				if (json.has("redirect_uri")){
					Log.e("T", "refresh");
					RefreshSession refreshSession = new RefreshSession(json.getString("redirect_uri")+"&access_token="+access_token+"&device_token="+device_token);
					refreshSession.execute();			
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns epoch seconds into an "HH:mm" label in the fixed zone GMT+7, whatever the device zone
	 * is. For example, 0 gives "07:00" and 3600 gives "08:00". Values above Long.MAX_VALUE / 1000
	 * overflow in the multiplication.
	 */
	public static String getTime(long timestamp){
		long time = timestamp * 1000;
		Timestamp stamp = new Timestamp(time);
		Date date = new Date(stamp.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+7"));
		String formattedDate = sdf.format(date);
		return formattedDate;
	}
	/**
	 * Calls a redirect_uri with the tokens appended and, on success, stores the returned
	 * auth_session through updateSession. The short constructor leaves content null, so nothing is
	 * resent. The long one also resends content into the row at itemPosition.
	 */
	private class RefreshSession extends AsyncTask<String, String, JSONObject>{
		private String url;
		private String content;
		private int itemPosition;
		private RefreshSession(String url){
			this.url = url;
		}
		public RefreshSession(String url, String content, int itemPosition){
			this.url = url;
			this.content = content;
			this.itemPosition = itemPosition;
		}
		@Override
		protected void onPreExecute() {
			// When the screen is inactive, neither the dialog nor the refreshing flag is set, and
			// doInBackground returns null.
			if (active == true) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingDialog.showLoadingDialog();	
					}
				});
				refreshing_session = true;
				super.onPreExecute();
			}
		}
		
		@Override
		protected JSONObject doInBackground(String... arg0) {
			JSONObject json = null;
			if (active == true) {
				// Sent with no auth header; the session travels only in the redirect URL and its
				// appended tokens.
				json = BloomerJson.executeHttpGetJson(url);
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					loadingDialog.dismissLoadingDialog();	
				}
			});
			
			// Cleared before the result is checked, so a failed refresh does not block the next
			// redirect_uri in pullMessage.
			refreshing_session = false;
			if (json != null) {
				try {
					if (json.getString("status").equals("success")) {
						// updateSession restarts the history or pull chain, and the resend below
						// is started after it.
						updateSession(json.getString("auth_session"));
						if (content != null) {
							resendMessage(content, itemPosition);
						}
					} else {
						// A failure response must include error.msg; otherwise the JSONException
						// is printed with no toast.
						Toast.makeText(getBaseContext(), json.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}

	}
	/**
	 * Returns true whenever any active network exists, without checking whether it is connected;
	 * pullMessage uses it to choose between a request and a 60-second retry.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}
}
