/*
 * Holds the storage configuration, the app database id and the device id needed to fetch an
 * identity token. It keeps these in private SharedPreferences so that a later instance can restore
 * them. One constructor rebuilds this state from the stored values; the other takes fresh values
 * and replaces whatever is stored. getIdentity sends the two ids through the requestor and parses
 * the "result" object of the JSON reply into an Identity holding identityId and token. If nothing
 * complete was stored, the ids and the configuration stay null.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAmazonTokenCommand;

import java.io.IOException;

import timber.log.Timber;

public class AmazonConfigurationProvider {
    private final String DEFAULT_SHAREDPREFERENCES_NAME = "AmazonCachingConfigurationProvider";

    private AmazonConfiguration configuration;
    private final NewSnappiiRequestor requestor;
    private String appDbId;
    private String deviceId;

    public AmazonConfigurationProvider(Context context, NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        // Fields stay null unless all five stored keys are present.
        loadCachedCredentials(context);
    }

    public AmazonConfigurationProvider(Context context, AmazonConfiguration configuration, NewSnappiiRequestor requestor, String appDbId, String deviceId) {
        this.configuration = configuration;
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.deviceId = deviceId;

        // Saving clears the store first, so passing a null configuration or id erases the stored
        // credentials without writing new ones.
        saveCredentials(context);
    }


    public Identity getIdentity() throws IOException {
        GetAmazonTokenCommand command = new GetAmazonTokenCommand.Builder(appDbId, deviceId)
                .build();

        String amazonToken = requestor.getAmazonToken(command);
        return fromJson(amazonToken);
    }

    protected Identity fromJson(String responseJson) throws JsonSyntaxException {
        // The reply must be a JSON object; a missing "result" key yields null here, which the next
        // check turns into a JsonSyntaxException that includes the raw reply.
        JsonObject jsonAmazonToken = new JsonParser().parse(responseJson).getAsJsonObject().getAsJsonObject("result");
        if (jsonAmazonToken == null) {
            throw new JsonSyntaxException("Missing result object in response: " + responseJson);
        }

        Gson gson = new GsonBuilder().serializeNulls().create();
        // Gson fills identityId and token by reflection from keys of the same names; keys that are
        // absent leave those fields null.
        Identity identity = gson.fromJson(jsonAmazonToken, Identity.class);

        Timber.d("fromJson = " + identity.toString());
        return identity;
    }

    public AmazonConfiguration getConfiguration() {
        return configuration;
    }

    public String getDeviceId() {
        return deviceId;
    }




    private void loadCachedCredentials(Context context) {
        Timber.d("Loading credentials from SharedPreferences");
        SharedPreferences mPrefs = getSharedPreferences(context);

        boolean hasAppDbId = mPrefs.contains("appDbId");
        boolean hasDeviceId = mPrefs.contains("deviceId");
        boolean hasBucketLabel = mPrefs.contains("bucketLabel");
        boolean hasBucketName = mPrefs.contains("bucketName");
        boolean hasAuthenticatedRoleARN = mPrefs.contains("authenticatedRoleARN");


        // All five keys must be present; if even one is missing, for example bucketName, nothing
        // is loaded and every field keeps its previous value.
        if (!hasAppDbId || !hasDeviceId || !hasBucketLabel || !hasBucketName || !hasAuthenticatedRoleARN) {
            Timber.d("No valid credentials found in SharedPreferences");
        } else {
            this.appDbId = mPrefs.getString("appDbId", null);
            this.deviceId = mPrefs.getString("deviceId", null);

            String authenticatedRoleARN = mPrefs.getString("authenticatedRoleARN", null);
            String bucketLabel = mPrefs.getString("bucketLabel", null);
            String bucketName = mPrefs.getString("bucketName", null);

            this.configuration = new AmazonConfiguration(bucketLabel, bucketName, authenticatedRoleARN);
        }
    }

    private void saveCredentials(Context context) {
        Timber.d("Save credentials to SharedPreferences");
        SharedPreferences mPrefs = getSharedPreferences(context);
        // This first edit is applied before the next one, so values from an earlier save never mix
        // with the new set.
        mPrefs.edit().clear().apply();

        // All three values must be non-null to write anything; otherwise the store is left empty
        // after the clear above.
        if (configuration != null && appDbId != null && deviceId != null) {
            mPrefs.edit()
                    .putString("appDbId", appDbId)
                    .putString("deviceId", deviceId)
                    .putString("bucketLabel", configuration.getBucketLabel())
                    .putString("bucketName", configuration.getBucketName())
                    .putString("authenticatedRoleARN", configuration.getAuthenticatedRoleARN())
                    .apply();
        }
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(DEFAULT_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public class Identity {
        String identityId;
        String token;
    }
}
