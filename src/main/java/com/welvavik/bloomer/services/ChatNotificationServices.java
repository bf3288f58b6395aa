/*
 * Polls the chat server once a minute for pending alerts and rebroadcasts them, as long as the
 * preference app_notification_running is true. Polling needs an auth_session. createSessionAuth
 * opens one through ConnectChatRequest, and RefreshSession replaces it when the server sends
 * redirect_uri. updateSession stores the session and pulls at once. The isRequesting flag is
 * shared by the pull thread, the session requests and nextPull, so no new request starts while one
 * is outstanding. The service stops itself when the app flag is off or the server reports a
 * non-success status.
 */
package com.welvavik.bloomer.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavik.bloomer.Class.BloomerJson;
import com.welvavik.bloomer.request.ConnectChatRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatNotificationServices extends Service{
    /**
     * Created along with the service on the main thread, so nextPull and all its delayed reruns
     * run there. onDestroy clears every pending rerun, which ends the chain because each rerun is
     * scheduled only by the one before it.
     */
    Handler handle = new Handler();
    private String device_token;
    private String auth_session;
    private String secret_ejab;
    private String credential_ejab;
    private String access_token;
    private String auth_credential_ejab;
    /**
     * Set from the start of a session or pull request until its reply arrives. While it is set,
     * nextPull starts no work but still schedules the next tick.
     */
    private boolean isRequesting = false;
    SharedPreferences sharedpreferences;

    public final static String ACTION_CHAT_NOTIFICATION = "CHAT";
    public final static String EXTRA_KEY_NEW = "EXTRA_KEY_NEW";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("dfdf", "onCreate");
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        auth_credential_ejab = sharedpreferences.getString("cridential_ejab","");
        access_token = sharedpreferences.getString("access_token","");
        device_token = sharedpreferences.getString("device_token","");
        // Null means there is no session yet, so onStart and nextPull open one instead of pulling.
        auth_session = sharedpreferences.getString("auth_session", null);
    }

    @Override
    public void onDestroy() {
        Log.e("services", "onDestroy");
        handle.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.e("services", "onStart");
        if (auth_session == null) {
            // createSessionAuth sets isRequesting before it returns. As a result, the nextPull
            // right after it skips the pull and only schedules the next tick.
            createSessionAuth();
        }
        nextPull();
    }

    private void nextPull() {
        Log.e("nextPull", String.valueOf(isRequesting));
        boolean isAppRunning = getAppRunning();
        // When the app flag is off, no rerun is scheduled, so the polling chain ends here.
        if (isAppRunning == false) {
            if (isInstanceCreated()) {
                this.stopService(new Intent(this.getBaseContext(),
                        ChatNotificationServices.class));
            }
        } else {
            if (!isRequesting) {
                if (auth_session == null) {
                    createSessionAuth();
                }
                else{
                    pullNotification();
                }
            }
            // xay dung thoi gian pull len server
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Every tick reschedules itself 60000 ms (one minute) later, whether or not it
                    // sent a request.
                    nextPull();
                }
            }, 60000);
        }
    }

    private void pullNotification() {
        if(isInstanceCreated()){
            Boolean flag = isNetworkAvailable();
            if (flag) {
                // The HTTP call blocks, so it runs on its own thread, which reads and writes the
                // service's fields. The header sent is auth_session + ":" + device_token, and the
                // device token is re-read on every pull.
                Thread pullServerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            device_token = sharedpreferences.getString("device_token","");
                            isRequesting = true;
                            Log.e("pre pull", String.valueOf(isRequesting));
                            Log.e("d", "pulling...");
                            JSONObject json = BloomerJson.executeHttpGetJsonPullNotification(Config.PRE_SERVER_CHAT + "ajax/notification.pull",auth_session + ":" + device_token);
                            // Cleared as soon as the call returns, before the reply is examined,
                            // so the next tick may pull again. Replies are ignored if the app flag
                            // turned off during the request.
                            isRequesting = false;

                            Log.e("after pull", String.valueOf(isRequesting));
                            Log.e("d", "pulled");
                            if (isInstanceCreated() && json!=null) {
                                    Log.e("notification.pull", json.toString());
                                    Log.e("getAppRunning()", String.valueOf(getAppRunning()));
                                    if (getAppRunning()) {
                                        Log.e("T1212", json.toString());
                                        if (json.getString("status").equals("success")) {
                                            if (json.has("alert")) {
                                                Bundle extras = new Bundle();

                                                String number = json.getJSONObject("alert").getString("total");
                                                String message = json.getJSONObject("alert").getString("message");
                                                // total and message must be decimal integer strings.
                                                // For example, total "3" with message "2" broadcasts
                                                // number 3 with type CHAT. Total "3" with message
                                                // "0" gives type NOTIFICATION. Total "0" sends
                                                // nothing.
                                                if (Integer.parseInt(number) > 0) {
                                                    extras.putString("number", number);
                                                    if (Integer.parseInt(message) > 0) {
                                                        extras.putString("type", ACTION_CHAT_NOTIFICATION);
                                                    } else {
                                                        extras.putString("type", "NOTIFICATION");
                                                    }

                                                    Intent intent = new Intent();
                                                    // Every alert uses the action "CHAT"; the
                                                    // chat-versus-notification choice travels in the
                                                    // bundle's type field.
                                                    intent.setAction(ACTION_CHAT_NOTIFICATION);
                                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    intent.putExtra(EXTRA_KEY_NEW, extras);
                                                    sendBroadcast(intent);
                                                    Log.e("services", "sendbroadcast");
                                                }
                                            }

                                            if (json.has("redirect_uri")) {
                                                // access_token and device_token are appended to
                                                // redirect_uri with "&", which assumes the URI
                                                // already has a query string.
                                                new RefreshSession(json.getString("redirect_uri") + "&access_token=" + access_token + "&device_token=" + device_token).execute();
                                            }
                                        } else {
                                            // Any status other than "success" stops the service,
                                            // which ends the polling.
                                            if (isInstanceCreated()) {
                                                ChatNotificationServices.this.stopService(new Intent(ChatNotificationServices.this.getBaseContext(),
                                                        ChatNotificationServices.class));
                                            }
                                        }
                                    }
                                }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                pullServerThread.start();
            }
        }
    }

    /**
     * Fetches a new session from a URL supplied by the server. isRequesting blocks pulls while it
     * runs. On a success reply, updateSession stores the new auth_session and pulls at once.
     */
    private class RefreshSession extends AsyncTask<String, String, JSONObject> {

        private String url;

        private RefreshSession(String purl) {
            super();
            this.url = purl;
        }

        @Override
        protected void onPreExecute() {
            isRequesting = true;
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = BloomerJson.executeHttpGetJson(url);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            isRequesting = false;
            if (json != null) {
                try {
                    if (json.getString("status").equals("success")) {
                        updateSession(json.getString("auth_session"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void createSessionAuth() {
        try {
            device_token = sharedpreferences.getString("device_token","");
            // Builds the connect header secret:credential:device_token. First, a session key is
            // made with StringUtils.generateSessionKey(8). The stored credential is encrypted with
            // a CipherCrypt keyed by Config.APP_KEY and that session key. The session key itself
            // is then encrypted with a default CipherCrypt before it goes into the header.
            secret_ejab = StringUtils.generateSessionKey(8);
            CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY,
                    secret_ejab);
            credential_ejab = cipherCryptCredential
                    .encryptText(auth_credential_ejab);
            CipherCrypt cipherCrypt = new CipherCrypt();
            secret_ejab = cipherCrypt.encryptText(secret_ejab);
            String header = secret_ejab + ":" + credential_ejab + ":"
                    + device_token;
            // Only the request's onPostExecute clears this flag. If an exception is thrown while
            // the header is being built, it is only printed, auth_session stays null, and a later
            // tick tries again.
            isRequesting = true;
            ConnectChatRequest connectChatRequest = new ConnectChatRequest(this,
                    header) {
                @Override
                protected void onPostExecute(JSONObject json) {
                    isRequesting = false;
                    super.onPostExecute(json);
                }
            };
            connectChatRequest.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null value clears the session in memory without touching preferences, so the next tick
     * opens a new one. A non-null value is committed synchronously and a pull starts right away.
     */
    public void updateSession(String pauthSession) {
        auth_session = pauthSession;
        if (pauthSession != null) {
            sharedpreferences.edit().putString("auth_session", pauthSession).commit();
            Log.e("update", "auth_session updated");
            pullNotification();
        }
    }

    public boolean getAppRunning() {
        // A missing preference counts as false, so the service stops at its next tick until the
        // app sets the flag.
        return sharedpreferences.getBoolean("app_notification_running",false);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null)
            return false;
        return true;
    }

    /**
     * Searches the system's list of running services for this class name; Integer.MAX_VALUE keeps
     * the list uncapped.
     */
    public boolean isInstanceCreated() {
        boolean ret = false;
        for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.welvavik.bloomer.services.ChatNotificationServices".equals(serviceInfo.service.getClassName())) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
