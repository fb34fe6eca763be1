/*
 * Holds a bucket label, a bucket name and a role ARN, read from the amazonS3Settings object of a
 * config JSON. fromJson maps that object onto the fields by name through Gson, so JSON keys must
 * match the field names, and any absent key leaves its field null. When the settings object is
 * missing, fixed default values are used instead.
 */
package com.solrafen.snappii.network.amazon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

public class AmazonConfiguration {
    private String bucketLabel;
    private String bucketName;
    private String authenticatedRoleARN;

    public AmazonConfiguration() {
    }

    public AmazonConfiguration(String bucketLabel, String bucketName, String authenticatedRoleARN) {
        this.bucketLabel = bucketLabel;
        this.bucketName = bucketName;
        this.authenticatedRoleARN = authenticatedRoleARN;
    }

    public String getBucketLabel() {
        return bucketLabel;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getAuthenticatedRoleARN() {
        return authenticatedRoleARN;
    }

    /**
     * Throws JsonSyntaxException when the settings element cannot be mapped onto this class, e.g.
     * when it is a plain string rather than an object.
     */
    public static AmazonConfiguration fromJson(JsonObject configXmlJson) throws JsonSyntaxException {
        AmazonConfiguration amazonConfiguration;
        if (configXmlJson.has("amazonS3Settings")) {
            JsonElement amazonS3Settings = configXmlJson.get("amazonS3Settings");
            Gson gson = new GsonBuilder().serializeNulls().create();
            amazonConfiguration = gson.fromJson(amazonS3Settings, AmazonConfiguration.class);
        } else {
            amazonConfiguration = new AmazonConfiguration("APP_STORAGE",
                    "YOUR_BUCKET_NAME",
                    "arn:aws:iam::000000000000:role/YOUR_ROLE_NAME");
        }

        // The class does not override toString, so this logs the class name and hash rather than
        // the field values.
        Timber.d("fromJson = " + amazonConfiguration.toString());
        return amazonConfiguration;
    }
}
