/*
 * Fetches a GCM token for a sender and posts it, with device, user and app identifiers, to the
 * request processor URL from the app config. On a successful response it stores the token under
 * "registration_id" in the "appconfig" preferences. start() packs senderId, appGuid and
 * pushChannel into an intent, and onHandleIntent reads them back on the IntentService worker
 * thread. onHandleIntent then fetches the token and calls sendRegistrationToServer, which enqueues
 * an asynchronous OkHttp call. An exception while fetching the token or building the request, or a
 * failed call, deletes the token through unregister on a new thread.
 */
package com.solrafen.snappii.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    /**
     * Android creates services through a public no-argument constructor; the name passed up labels
     * the IntentService worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("GCM start registration");
        final Bundle extras = intent.getExtras();
        // An intent without extras gives null ids and pushChannel 0, which reach the early return
        // below.
        final String senderId = extras != null ? extras.getString("senderId", null) : null;
        final String appGuid = extras != null ? extras.getString("appGuid", null) : null;
        final int pushChannel = extras != null ? extras.getInt("pushChannel", 0) : 0;
        if (StringUtils.isEmpty(senderId) || StringUtils.isEmpty(appGuid)) {
            Timber.e("Unable to register for GCM without senderId or appGuid");
            return;
        }
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            Timber.v("InstanceID: " + instanceID.getId());
            // getToken blocks, which fits here because onHandleIntent runs on the worker thread
            // rather than the main thread.
            String token = instanceID.getToken(senderId, "GCM", null);
            Timber.i(String.format("SenderId: %s, GCM Registration Token: %s", senderId, token));
            sendRegistrationToServer(token, appGuid, senderId, pushChannel, "GCM");
        } catch (Exception e) {
            Timber.e(e, "Failed to complete token refresh");
            unregister(this, senderId);
        }
    }


    /**
     * Registers {@code token} with the Snappii Server to begin receiving notifications.
     */
    private void sendRegistrationToServer(final String token, String appGuid, final String senderId, final int pushChannel, String tokenEmittingSystem) {
        Config config = SnappiiApplication.getConfig();
        // A missing config skips registration without deleting the token.
        if (config == null) {
            Timber.e("Config is null. Goodbye");
            return;
        }
        String deviceId = Utils.getDeviceId();
        String processorUrl = config.getRequestProcessorUrl();
        int userId = SnappiiApplication.getInstance().getUserInfo().getID();
        String appId = getPackageName();
        Timber.i("On register notification (new API): appId=" + appId + ", deviceId=" + deviceId);
        FormBody body = new FormBody.Builder()
                .add("cmd", "registerForNotification")
                .add("appId", appId)
                .add("userId", String.valueOf(userId))
                .add("deviceId", deviceId)
                .add("deviceToken", token)
                .add("platform", Integer.toString(2))
                .add("appGUID", appGuid)
                .add("tokenEmittingSystem", tokenEmittingSystem)
                .add("deviceTokenType", String.valueOf(pushChannel))
                .build();
        // HttpUrl.parse returns null for an unparsable URL, and building the request with it then
        // throws into the catch in onHandleIntent.
        HttpUrl url = HttpUrl.parse(processorUrl);
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();
        final Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        // The same timestamp prefixes the request and failure log lines so they can be matched.
        final long startTime = System.currentTimeMillis();
        Timber.d("--> " + startTime + formBodyToString(body));
        // enqueue returns at once and the callbacks run later on OkHttp's threads, possibly after
        // onHandleIntent has returned.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.e(e, "<-- " + startTime + " " + e.getMessage());
                unregister(RegistrationIntentService.this, senderId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx response stores the token; any other status leaves preferences
                // unchanged and does not unregister.
                if (response.isSuccessful()) {
                    SharedPreferences.Editor editor = PreferenceManager.getSharedPreferences("appconfig").edit();
                    editor.putString("registration_id", token);
                    editor.apply();
                }
                // Closing the body releases the underlying connection back to OkHttp.
                response.body().close();
            }
        });
    }

    /**
     * deleteToken blocks, so it runs on a fresh thread; errors are only logged and the caller is
     * never told the outcome.
     */
    public static void unregister(Context context, final String senderId) {
        Timber.d("Unregister notifications from " + senderId);
        final InstanceID instanceID = InstanceID.getInstance(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instanceID.deleteToken(senderId, "GCM");
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }).start();
    }

    /**
     * The extra keys here must match the ones read in onHandleIntent, or registration stops at the
     * missing-id check.
     */
    public static void start(Context context, String senderId, String appGuid, int pushChannel) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("senderId", senderId);
        intent.putExtra("appGuid", appGuid);
        intent.putExtra("pushChannel", pushChannel);
        context.startService(intent);
    }

    /**
     * Joins encoded pairs for logging only, e.g. "cmd=registerForNotification&appId=...".
     */
    private String formBodyToString(FormBody body) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.size(); i++) {
            sb.append(i > 0 ? "&" : "").append(body.encodedName(i)).append("=").append(body.encodedValue(i));
        }
        return sb.toString();
    }
}
