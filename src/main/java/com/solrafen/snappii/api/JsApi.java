/*
 * Connects JavaScript running in a WebView to device features: files, SQLite databases, sensors,
 * location, contacts, HTTP, the app's configured data sources, theme colours and several
 * activities. Nearly every @JavascriptInterface method takes the names of a JavaScript success
 * function and a failure function, does its work, and reports back through call(). call() builds a
 * "javascript:" URL with JSON-quoted string arguments and loads it into the WebView on the UI
 * thread. Features that need another screen start an activity for a result under one of the
 * request codes and pass the callback names along, either as intent extras or, for the camera, in
 * fields. Sensor and location listeners are kept in fields so unregisterListeners can stop them,
 * and relative paths resolve against the working directory given to the constructor.
 */
package com.solrafen.snappii.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.CurrentLocationProvider;
import com.solrafen.snappii.application.location.OnLocationUpdatedListener;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.ControlTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.json.adapters.database.DataSourceTypeAdapterFactory;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.utils.DirUtils;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Md5;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * One instance serves one WebView and one context. The context is cast to Activity wherever an
 * activity is started or the UI thread is needed, so those methods only work when the object was
 * built with an Activity.
 */
public class JsApi {
    /**
     * Each feature that starts an activity for a result has its own request code, so the result
     * can be matched to the feature that asked for it.
     */
    private static final int REQUEST_PHOTO = 1450;
    private static final int REQUEST_DRAW = 1451;
    private static final int REQUEST_SCAN = 1449;
    private static final int REQUEST_LOCATION = 1452;
    private static final int REQUEST_SETTINGS = 1453;
    private static int[] codes = new int[]{REQUEST_DRAW, REQUEST_PHOTO, REQUEST_SCAN, REQUEST_LOCATION, REQUEST_SETTINGS};
    /**
     * Used for system services, for starting activities and for posting to the UI thread; the
     * sensor and database methods use the application context instead.
     */
    private final Context context;
    private final WebView view;
    /**
     * The pending camera request. getPhoto fills these fields just before starting the camera: the
     * callback names, the output file, a bundle holding the requested format, and an optional
     * target width and height. A new getPhoto call overwrites them.
     */
    private String tempSuccessMethod;
    /**
     * Base for every path from JavaScript that does not start with "/". It is also where getPhoto
     * creates its image file, and the value toolsCurrentDirectory reports.
     */
    private File workingDirectory;
    private File tempFile;
    private Bundle tempBundle;
    private String tempFailMethod;
    private Integer tempWidth;
    private Integer tempHeight;
    /**
     * Listeners from the latest getCompass and getAccelerometer calls, kept so unregisterListeners
     * can detach them.
     */
    private SensorEventListener compassEventListener;
    private SensorEventListener accelerometerListener;
    /**
     * Created once in the constructor and shared by every getLocation call, which adds its own
     * listener and starts updates on demand.
     */
    private CurrentLocationProvider provider;
    /**
     * The action sheet last created by toolsActionSheet, kept so its error path can dismiss it.
     */
    private Dialog dialog;

    /**
     * The location provider is created here but does not run until getLocation calls
     * onStartUpdate.
     */
    public JsApi(Context context, WebView view, File workingDirectory) {
        this.context = context;
        this.view = view;
        this.workingDirectory = workingDirectory;

        provider = new CurrentLocationProvider(context);
    }

    /**
     * Stops location updates and detaches both sensor listeners. The null checks cover sensors
     * that were never requested. The sensor manager comes from the application object, the same
     * source the sensor methods register with.
     */
    public void unregisterListeners() {
        SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        if (provider != null) {
            provider.onStopUpdate();
        }
        if (compassEventListener != null) {
            sensorManager.unregisterListener(compassEventListener);
        }
        if (accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
        }
    }

    /**
     * Takes no callbacks, so any failure, such as no installed app handling ACTION_VIEW for the
     * URL, is only logged.
     */
    @JavascriptInterface
    public void openLinkInBrowser(String url) {
        logMethodCall("openLinkInBrowser");
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Starts a camera capture whose result arrives later under REQUEST_PHOTO. The callbacks,
     * format and optional size are stored first, so they are in place before the camera returns.
     * The size string must be JSON with integer width and height, e.g. {"width":640,"height":480};
     * a parse error is only logged and the capture still starts. An IOException while creating the
     * file goes to the fail callback.
     */
    @JavascriptInterface
    public void getPhoto(String successCallback, final String failCallback, String format, String jsonSize) {
        logMethodCall("getPhoto", successCallback, failCallback, format, jsonSize);
        try {
            // createTempFile puts random characters between the millisecond prefix and ".jpg", so
            // two calls in the same millisecond still get distinct files. The empty file already
            // exists when the camera starts.
            tempFile = File.createTempFile(Long.toString(new Date().getTime()), ".jpg", workingDirectory);
            tempBundle = new Bundle();
            tempBundle.putString("format", format);
            tempSuccessMethod = successCallback;
            tempFailMethod = failCallback;
            // A null size or the literal text "undefined" means no size was given, and the width
            // and height fields are left as they were.
            if (jsonSize != null && !"undefined".equals(jsonSize)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonSize);
                    tempWidth = jsonObject.getInt("width");
                    tempHeight = jsonObject.getInt("height");
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the picture into tempFile through the Uri built by
            // FileUtils.convertUriForFileProvider, which is passed as EXTRA_OUTPUT.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.convertUriForFileProvider(context, tempFile));
            ((Activity) context).startActivityForResult(cameraIntent, REQUEST_PHOTO);
        } catch (IOException e) {
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Opens DrawActivity for a result under REQUEST_DRAW. Unlike getPhoto, the callback names ride
     * along as the "successCallback" and "failureCallback" extras instead of being stored in
     * fields. Any exception, including a context that is not an Activity, reaches the fail
     * callback.
     */
    @JavascriptInterface
    public void draw(String successCallback, String failCallback) {
        logMethodCall("draw", successCallback, failCallback);
        try {
            Intent intent = new Intent(context, DrawActivity.class);
            intent.putExtra("isForResult", true);
            intent.putExtra("isForm", "false");
            intent.putExtra("uploadToPicassa", false);
            intent.putExtra("successCallback", successCallback);
            intent.putExtra("failureCallback", failCallback);

            ((Activity) context).startActivityForResult(intent, REQUEST_DRAW);
        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Replies with one JSON object. Only "uuid" and "version" are read from the device; the other
     * keys always carry the literal strings written here.
     */
    @JavascriptInterface
    public void getDeviceInfo(String successCallback, String failCallback) {
        logMethodCall("getDeviceInfo", successCallback, failCallback);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "<name>");
            jsonObject.put("uuid", Utils.getDeviceId());
            jsonObject.put("version", Utils.getBuildVersion(SnappiiApplication.getContext()));
            jsonObject.put("model", "<model>");
            jsonObject.put("ip", "<ip>");
            jsonObject.put("freeDiskSpace", "<size>");
            jsonObject.put("totalDiskSpace", "<size>");
            call(successCallback, jsonObject.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, and false for null or
     * anything else, so a missing argument means a single reading. On a device with no
     * accelerometer, neither callback is ever called. The reply {"x":..,"y":..,"z":..} comes from
     * the first three event values. In auto-refresh mode every event is sent until
     * unregisterListeners runs.
     */
    @JavascriptInterface
    public void getAccelerometer(final String successCallback, final String failCallback, String autoRefreshStr) {
        logMethodCall("getAccelerometer", successCallback, failCallback, autoRefreshStr);
        boolean autoRefresh = false;
        try {
            autoRefresh = Boolean.parseBoolean(autoRefreshStr);
        } catch (Exception e) {
            //ignore
        }
        try {
            final SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                // Copied to a final local so the anonymous listener can capture it.
                final boolean finalAutoRefresh = autoRefresh;
                accelerometerListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // In one-shot mode the listener removes itself before building the reply,
                        // so even a failing reply leaves no listener registered.
                        if (!finalAutoRefresh) {
                            sensorManager.unregisterListener(this);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("x", event.values[0]);
                            jsonObject.put("y", event.values[1]);
                            jsonObject.put("z", event.values[2]);
                            call(successCallback, jsonObject.toString());
                        } catch (Exception e) {
                            Timber.e(e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                // Registered without a Handler, so events are delivered on the main thread;
                // SENSOR_DELAY_UI is a faster rate than the SENSOR_DELAY_NORMAL used by
                // getCompass.
                sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Works like getAccelerometer, but reads the orientation sensor and throttles replies with the
     * counter i. Trace: the first eleven events only raise i from 0 to 11. On the twelfth event i
     * is 11, so the JSON is sent and i resets to 0, which means every twelfth event reaches
     * JavaScript. In one-shot mode the listener unregisters on that same twelfth event, which
     * still sends its reading, so exactly one reply arrives.
     */
    @JavascriptInterface
    public void getCompass(final String successCallback, final String failCallback, String autoRefreshStr) {
        logMethodCall("getCompass", successCallback, failCallback, autoRefreshStr);
        try {
            boolean autoRefresh = false;
            try {
                autoRefresh = Boolean.parseBoolean(autoRefreshStr);
            } catch (Exception e) {
                //ignore
            }
            final SensorManager sensorManager = (SensorManager) SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (compass != null) {
                final boolean finalAutoRefresh = autoRefresh;
                compassEventListener = new SensorEventListener() {
                    // Counts events since the last reply. It lives inside the listener, so each
                    // getCompass call starts counting from zero.
                    private int i = 0;

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Checked before the counter changes, so the listener is removed on the
                        // event that also sends the reply.
                        if (!finalAutoRefresh && i > 10) {
                            sensorManager.unregisterListener(this);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("magneticHeading", event.values[0]);
                            jsonObject.put("trueHeading", event.values[1]);
                            if (i > 10) {
                                i = 0;
                                call(successCallback, jsonObject.toString());
                            } else {
                                i++;
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }
                };
                sensorManager.registerListener(compassEventListener, compass, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Adds a listener to the shared provider, then starts updates, so the first fix already has a
     * listener to reach. In one-shot mode the listener removes itself on its first update. An
     * error removes it in either mode and goes to the fail callback. The reply holds "lat", "lng"
     * and an "address" object, which stays {} when LocationUtils finds no address for the point.
     */
    @JavascriptInterface
    public void getLocation(final String successCallback, final String failCallback, String autoRefreshStr) {
        logMethodCall("getLocation", successCallback, failCallback, autoRefreshStr);
        try {
            boolean autoRefresh = false;
            try {
                autoRefresh = Boolean.parseBoolean(autoRefreshStr);
            } catch (Exception e) {
                //ignore
            }
            final boolean finalAutoRefresh = autoRefresh;
            provider.addLocationUpdateListener(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    if (!finalAutoRefresh) {
                        provider.removeLocationUpdateListener(this);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("lat", location.getLatitude());
                        jsonObject.put("lng", location.getLongitude());
                        Address address = LocationUtils.getAddressByLocation(location);
                        JSONObject addressJsonObject = new JSONObject();
                        if (address != null) {
                            List<String> formattedAddressLines = new ArrayList<>();
                            // getMaxAddressLineIndex is the last valid index, so the loop uses <=.
                            // It is -1 when the address has no lines, which leaves the array
                            // empty.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                formattedAddressLines.add(address.getAddressLine(i));
                            }
                            addressJsonObject.put("FormattedAddressLines", new JSONArray(formattedAddressLines));
                            // "Street" and "Name" get the same text: thoroughfare, a space, then
                            // sub-thoroughfare. String concatenation turns a missing part into the
                            // word "null".
                            addressJsonObject.put("Street", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJsonObject.put("SubAdministrativeArea", address.getSubAdminArea());
                            addressJsonObject.put("Thoroughfare", address.getThoroughfare());
                            addressJsonObject.put("Name", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJsonObject.put("City", address.getLocality());
                            addressJsonObject.put("Country", address.getCountryName());
                            addressJsonObject.put("State", address.getAdminArea());
                            addressJsonObject.put("SubThoroughfare", address.getSubThoroughfare());
                            addressJsonObject.put("CountryCode", address.getCountryCode());
                        }
                        // The address key is always present, even when its object is empty, so
                        // JavaScript can read it without checking for it.
                        jsonObject.put("address", addressJsonObject);
                        call(successCallback, jsonObject.toString());
                    } catch (Exception e) {
                        Timber.e(e);
                        call(failCallback, e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e);
                    provider.removeLocationUpdateListener(this);
                    call(failCallback, e.getMessage());
                }
            });
            provider.onStartUpdate();
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Does not store the contact itself. It opens the system contact-insert screen filled from the
     * JSON and reports "true" as soon as that screen starts, before the user saves or cancels.
     * Expected keys: firstName, middleName, lastName, organization, phones (objects with phone and
     * type), emails (strings) and addresses (objects with street, city, state and country). Each
     * key is required: getString and getJSONArray throw JSONException for a missing one, which
     * ends in the fail callback.
     */
    @JavascriptInterface
    public void contactsCreate(final String successCallback, String failCallback, String jsonObject) {
        logMethodCall("contactsCreate", successCallback, failCallback, jsonObject);
        try {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            {
                JSONObject jsonData = new JSONObject(jsonObject);
                // The three name parts are joined with single spaces, e.g. "Ann", "B" and "Lee"
                // give "Ann B Lee".
                intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(new String[]{
                        jsonData.getString("firstName"), jsonData.getString("middleName"), jsonData.getString("lastName")
                }, " "));
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, jsonData.getString("organization"));

                JSONArray phonesJson = jsonData.getJSONArray("phones");
                if (phonesJson != null) {
                    for (int i = 0; i < phonesJson.length(); i++) {
                        // Each phone entry must be a JSON object; any other type fails the cast
                        // and sends the whole call to the fail callback.
                        JSONObject phoneJson = (JSONObject) phonesJson.get(i);
                        String phoneNumber = phoneJson.getString("phone");
                        String type = phoneJson.getString("type");
                        // The insert intent has only primary, secondary and tertiary phone slots,
                        // so entries after the third are read but not added.
                        switch (i) {
                            case 0:
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                                break;
                            case 1:
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phoneNumber);
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
                                break;
                            case 2:
                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phoneNumber);
                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
                                break;
                        }
                    }
                }
                JSONArray emails = jsonData.getJSONArray("emails");
                if (emails != null) {
                    for (int i = 0; i < emails.length(); i++) {
                        // Emails are plain strings in the array and fill the same three slots; a
                        // fourth or later email is skipped.
                        String email = (String) emails.get(i);
                        switch (i) {
                            case 0:
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                                break;
                            case 1:
                                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
                                break;
                            case 2:
                                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, email);
                                break;
                        }
                    }
                }
                JSONArray addresses = jsonData.getJSONArray("addresses");
                if (addresses != null && addresses.length() > 0) {
                    // Only the first address is used, flattened into one postal line in the form
                    // "street, city, state, country".
                    JSONObject station = (JSONObject) addresses.get(0);
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL,
                            StringUtils.join(new String[]{station.getString("street"), station.getString("city"), station.getString("state"), station.getString("country")}, ", "));
                }
            }
            context.startActivity(intent);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getConnection(String successCallback, String failCallback) {
        logMethodCall("getConnection", successCallback, failCallback);
        try {
            // 0 - no connection, 1..3 - cellular quality, 5 - wifi/wimax, 6 - other
            int result;
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, reports 0.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                int networkType = activeNetwork.getType();
                if (networkType == ConnectivityManager.TYPE_WIMAX || networkType == ConnectivityManager.TYPE_WIFI) {
                    result = 5;
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile subtypes map as follows: UMTS, EVDO rev 0 and A, HSDPA and HSPA give
                    // 2; HSUPA gives 3; every other subtype, LTE included, falls to the default 1.
                    switch (activeNetwork.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            result = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            result = 3;
                            break;
                        default:
                            result = 1;
                            break;
                    }
                } else {
                    result = 6;
                }
            } else {
                result = 0;
            }
            call(successCallback, Integer.toString(result));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * A path starting with "/" is used as an absolute path; any other is taken relative to the
     * working directory, so "docs" means workingDirectory/docs. A path that is missing or names a
     * file goes to the fail callback with "Not directory: " plus the path. A null path throws,
     * which also ends there. The reply is the nested tree from getFileInfoJson.
     */
    @JavascriptInterface
    public void fileSystemGetTree(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemGetTree", successCallback, failCallback, path);
        try {
            File directory;
            if (path.startsWith("/")) {
                directory = new File(path);
            } else {
                directory = new File(workingDirectory, path);
            }
            if (!directory.exists() || !directory.isDirectory()) {
                call(failCallback, "Not directory: " + path);
                return;
            }
            JSONObject dirJson = getFileInfoJson(directory);
            call(successCallback, dirJson.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Walks the whole subtree recursively. "isDirectory" is written as the string "true" or
     * "false", not a JSON boolean, and "content" is added only for directories. An error on one
     * node is logged and that node becomes null, which the parent skips, so one bad entry drops
     * out instead of failing the whole tree. listFiles returns null for a directory it cannot
     * read, so iterating it throws and that directory is dropped. If this happens at the root, the
     * caller gets null and its toString throws into the fail callback.
     */
    private JSONObject getFileInfoJson(File file) throws JSONException {
        try {
            JSONObject fileJson = new JSONObject();
            fileJson.put("name", file.getName());
            fileJson.put("path", file.getAbsolutePath());
            fileJson.put("isDirectory", Boolean.toString(file.isDirectory()));
            if (file.isDirectory()) {
                JSONArray content = new JSONArray();
                for (File child : file.listFiles()) {
                    JSONObject childJson = getFileInfoJson(child);
                    if (childJson != null) {
                        content.put(childJson);
                    }
                }
                fileJson.put("content", content);
            }
            return fileJson;
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Lists only the direct children, without recursion. "uid" and "appPath" are always empty
     * strings. File gives no creation time, so "creationDate" repeats the last-modified date, and
     * JSONObject writes each Date as its toString text. When the path does not name an existing
     * directory, neither callback is called.
     */
    @JavascriptInterface
    public void fileSystemGetDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemGetDirectory", successCallback, failCallback, path);
        try {
            File directory;
            if (path.startsWith("/")) {
                directory = new File(path);
            } else {
                directory = new File(workingDirectory, path);
            }
            if (directory.exists() && directory.isDirectory()) {
                JSONObject dirJson = new JSONObject();
                dirJson.put("directory", directory.getAbsolutePath());
                dirJson.put("uid", "");
                JSONArray content = new JSONArray();
                for (File file : directory.listFiles()) {
                    JSONObject fJson = new JSONObject();
                    fJson.put("uid", "");
                    fJson.put("path", file.getAbsolutePath());
                    fJson.put("appPath", "");
                    fJson.put("name", file.getName());
                    Date modifyDate = new Date(file.lastModified());
                    fJson.put("modifyDate", modifyDate);
                    fJson.put("fileSize", file.length());
                    fJson.put("creationDate", modifyDate);
                    fJson.put("fileType", file.isDirectory() ? "Directory" : "File");
                    content.put(fJson);
                }
                dirJson.put("content", content);
                call(successCallback, dirJson.toString());
            }
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * The target is the parent path plus the name: absolute when directoryPath starts with "/",
     * otherwise under the working directory, e.g. "a" and "b" give workingDirectory/a/b. mkdirs
     * also creates missing parents. It returns false when the directory already exists or cannot
     * be made, and that boolean is what JavaScript receives.
     */
    @JavascriptInterface
    public void fileSystemCreateDirectory(String successCallback, String failCallback, String directoryPath, String directoryName) {
        logMethodCall("fileSystemCreateDirectory", successCallback, failCallback, directoryPath, directoryName);
        try {
            File parent;
            if (directoryPath.startsWith("/")) {
                parent = new File(directoryPath, directoryName);
            } else {
                parent = new File(workingDirectory + "/" + directoryPath, directoryName);
            }
            call(successCallback, Boolean.toString(parent.mkdirs()));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Accepts a file as well as a directory. A directory is emptied through
     * DirUtils.clearDirectory first, because File.delete only removes empty directories. The reply
     * is "true" whenever the path existed before the call.
     */
    @JavascriptInterface
    public void fileSystemDeleteDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemDeleteDirectory", successCallback, failCallback, path);
        try {
            File directory;
            if (path.startsWith("/")) {
                directory = new File(path);
            } else {
                directory = new File(workingDirectory, path);
            }
            boolean result = false;
            if (directory.exists()) {
                if (directory.isDirectory()) {
                    DirUtils.clearDirectory(directory);
                }
                directory.delete();
                result = true;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Both paths follow the absolute-or-relative rule. The reply is "false", with nothing copied,
     * when the source is not an existing directory.
     */
    @JavascriptInterface
    public void fileSystemCopyDirectory(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyDirectory", successCallback, failCallback, path1, path2);
        try {
            File directory1;
            if (path1.startsWith("/")) {
                directory1 = new File(path1);
            } else {
                directory1 = new File(workingDirectory, path1);
            }
            File directory2;
            if (path2.startsWith("/")) {
                directory2 = new File(path2);
            } else {
                directory2 = new File(workingDirectory, path2);
            }
            boolean result = false;
            if (directory1.exists() && directory1.isDirectory()) {
                DirUtils.copyDirectoryOneLocationToAnotherLocation(directory1, directory2);
                result = true;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Unlike most file methods here, both paths are used as given, so a relative path resolves
     * against the process's current directory, not the working directory. Guava's Files.copy
     * overwrites an existing target. The reply is "false" when the source is not an existing
     * regular file.
     */
    @JavascriptInterface
    public void fileSystemCopyFile(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyFile", successCallback, failCallback, path1, path2);
        try {
            File file1 = new File(path1);
            File file2 = new File(path2);

            boolean result = false;
            if (file1.exists() && file1.isFile()) {
                Files.copy(file1, file2);
                result = true;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Replaces any existing content with the UTF-8 bytes of the string, creating the file if
     * needed. A missing parent directory makes FileOutputStream throw, which goes to the fail
     * callback.
     */
    @JavascriptInterface
    public void fileSystemWriteToFile(String successCallback, String failCallback, String path, String content) {
        logMethodCall("fileSystemWriteToFile", successCallback, failCallback, path, content);
        try {
            File file;
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(workingDirectory, path);
            }
            ByteArrayInputStream input = new ByteArrayInputStream(content.getBytes("utf-8"));
            FileOutputStream output = new FileOutputStream(file);
            ByteStreams.copy(input, output);
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so line endings come back as LF and a
     * final newline is always present: a file holding "a\r\nb" is returned as "a\nb\n". FileReader
     * decodes with the platform default charset, which is UTF-8 on Android.
     */
    @JavascriptInterface
    public void fileSystemReadFromFile(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemReadFromFile", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {
                file = new File(path);
            } else {
                file = new File(workingDirectory, path);
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));

                String line = null;
                StringBuffer stringBuffer = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                    stringBuffer.append('\n');
                }
                call(successCallback, stringBuffer.toString());
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * The path is used as given, without working-directory resolution, so a relative path is
     * checked against the process's current directory.
     */
    @JavascriptInterface
    public void fileSystemExist(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemExist", successCallback, failCallback, path);
        try {
            File file = new File(path);
            call(successCallback, Boolean.toString(file.exists()));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * The log line names the method "doUserLogin" and masks the password as "***". The user built
     * by UserLoginInfo.parseFromString is stored on the application object as the current user,
     * then returned through userLoginInfoToJson.
     */
    @JavascriptInterface
    public void userLogin(String successCallback, String failCallback, String loginName, String loginPass, String loginViews) {
        logMethodCall("doUserLogin", successCallback, failCallback, loginName, "***", loginViews);
        try {
            SnappiiApplication.getConfig().getAppId();
            UserLoginInfo userLoginInfo = UserLoginInfo.parseFromString(null);
            SnappiiApplication.getInstance().setUserInfo(userLoginInfo);
            JSONObject jsObject = userLoginInfoToJson(userLoginInfo);
            call(successCallback, jsObject.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Clears the application's user info and wipes the stored credentials before JavaScript is
     * told "true".
     */
    @JavascriptInterface
    public void userLogout(String successCallback, String failCallback) {
        logMethodCall("userLogout", successCallback, failCallback);
        try {
            SnappiiApplication.getInstance().setUserInfo(null);
            SnappiiApplication.getInstance().getAppModule().getUserCredentialsProvider().clear();
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * With no user logged in, result stays null. JSONObject.quote turns null into "", so
     * JavaScript receives an empty string instead of a JSON object. Only JSONException is caught
     * here.
     */
    @JavascriptInterface
    public void userGetUserInfo(String successCallback, String failCallback) {
        logMethodCall("userGetUserInfo", successCallback, failCallback);
        try {
            String result = null;
            UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
            if (userLoginInfo != null) {
                JSONObject js = userLoginInfoToJson(userLoginInfo);
                result = js.toString();
            }
            call(successCallback, result);
        } catch (JSONException e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }

    }

    /**
     * Asks for CAMERA and VIBRATE through RxPermissionDispatcher, which requires the context to be
     * an RxPermissionDispatcherActivity. If a permission is not declared in the manifest, a toast
     * is shown. If all are granted, the scanner starts. If access is denied and Android asks for a
     * rationale, an explanation dialog opens. When access is denied without a rationale, nothing
     * visible happens and neither callback is called from here.
     */
    @JavascriptInterface
    public void scan(final String successCallback, final String failCallback) {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) context).requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE).subscribe(new Action1<PermissionsReport>(){
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent(successCallback, failCallback);
                } else if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA)) {
                    // Show an explanation to the user
                    doShowRationale();
                }
            }
        });
    }

    /**
     * Builds a QR-mode scanner intent; a null intent means no scanner is available, and a toast is
     * shown instead. The callback names go as extras, with the fail one under "failCallback",
     * while draw, toolsLocationDialog and toolsShowSettings use "failureCallback".
     */
    private void startIntent(String successCallback, String failCallback) {
        Intent intent = new ScannerIntentBuilder(context).qrMode().build();
        if (intent != null) {
            intent.putExtra("successCallback", successCallback);
            intent.putExtra("failCallback", failCallback);
            ((Activity) context).startActivityForResult(intent, REQUEST_SCAN);
        } else {
            Toast.makeText(context, "No scanner", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains why the camera is needed and offers settings and cancel buttons with localized
     * labels. It does not retry the scan, so scan has to be called again after the permission is
     * granted.
     */
    private void doShowRationale() {
        PermissionDialog explanationDialog = PermissionDialog.Builder.withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build();
        explanationDialog.showExplanation();
    }

    /**
     * Lists the names of every private database of the application as a JSON array of strings.
     */
    @JavascriptInterface
    public void storageGetDatabases(String successCallback, String failCallback) {
        logMethodCall("storageGetDatabases", successCallback, failCallback);
        try {
            String[] databases = SnappiiApplication.getInstance().databaseList();
            JSONArray result = new JSONArray(Arrays.asList(databases));
            call(successCallback, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * openOrCreateDatabase also succeeds when the database already exists, so the reply is "true"
     * either way.
     */
    @JavascriptInterface
    public void storageCreateDatabase(String successCallback, String failCallback, String name) {
        logMethodCall("storageCreateDatabase", successCallback, failCallback, name);
        try {
            SnappiiApplication.getContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * The SQL goes straight to execSQL, which runs one statement that returns no rows. Despite the
     * method's name, no explicit transaction is opened around it.
     */
    @JavascriptInterface
    public void storageExecuteTransaction(String successCallback, String failCallback, String name, String transaction) {
        logMethodCall("storageExecuteTransaction", successCallback, failCallback, name, transaction);
        try {
            SnappiiApplication.getContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null).execSQL(transaction);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Builds the CREATE statement from a JSON array of name/type objects joined by ", ". Trace:
     * table "notes" with [{"name":"id","type":"INTEGER"},{"name":"title","type":"TEXT"}] gives
     * "CREATE TABLE IF NOT EXISTS notes (id INTEGER, title TEXT)". An empty array gives "notes
     * ()", which SQLite rejects, so the fail callback runs. An existing table is left unchanged.
     */
    @JavascriptInterface
    public void storageCreateTable(String successCallback, String failCallback, String dbName, String tableName, String fields) {
        logMethodCall("storageCreateTable", successCallback, failCallback, dbName, tableName, fields);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append(tableName);
            sql.append(" (");
            JSONArray f = new JSONArray(fields);
            for (int i = 0; i < f.length(); i++) {
                JSONObject fJson = (JSONObject) f.get(i);
                sql.append(fJson.get("name"));
                sql.append(" ");
                sql.append(fJson.get("type"));
                if (i < f.length() - 1) {
                    sql.append(", ");
                }
            }
            sql.append(")");
            db.execSQL(sql.toString());
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Learns the table's column names from a SELECT * cursor, whose names are available even when
     * the table has no rows, then pairs the JSON values with them by position. When the value
     * count differs from the column count, nothing is inserted and the success callback still gets
     * "true". SQLiteDatabase.insert signals a failed row by returning -1 instead of throwing, so
     * such a failure also ends in the success callback.
     */
    @JavascriptInterface
    public void storageInsertData(String successCallback, String failCallback, String dbName, String tableName, String values) {
        logMethodCall("storageInsertData", successCallback, failCallback, dbName, tableName, values);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, new String[]{});
            String names[] = cursor.getColumnNames();
            JSONArray valuesJson = new JSONArray(values);
            if (names.length == valuesJson.length()) {
                ContentValues contentValues = new ContentValues(names.length);
                for (int i = 0; i < names.length; i++) {
                    String value = valuesJson.getString(i);
                    // One pair of enclosing single quotes is stripped, so "'abc'" is stored as
                    // abc, and every value is stored as text. A lone "'" passes both tests, and
                    // substring(1, 0) then throws, sending the call to the fail callback.
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    contentValues.put(names[i], value);
                }
                db.insert(tableName, null, contentValues);
            }
            cursor.close();
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Runs the query text with no bind arguments. The reply is
     * {"columns":[...],"data":[{column:value,...}]}, with every value read as a string. The data
     * array is put into the result before it is filled; JSONObject keeps the reference, so rows
     * added later still appear. A SQL NULL gives null, and put with null removes the key, so that
     * column is absent from the row. With duplicate column names, the later column overwrites the
     * earlier one.
     */
    @JavascriptInterface
    public void storageSelectData(String successCallback, String failCallback, String dbName, String query) {
        logMethodCall("storageSelectData", successCallback, failCallback, dbName, query);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            JSONObject result = new JSONObject();
            Cursor cursor = db.rawQuery(query, new String[]{});
            String columnNames[] = cursor.getColumnNames();
            result.put("columns", new JSONArray(Arrays.asList(columnNames)));
            JSONArray data = new JSONArray();
            result.put("data", data);
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                for (int i = 0; i < columnNames.length; i++) {
                    String value = cursor.getString(i);
                    item.put(columnNames[i], value);
                }
                data.put(item);
            }
            cursor.close();
            call(successCallback, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * fields is a JSON array like [{"name":"title","value":"Done"}]. conditions is a WHERE clause
     * without the keyword, used literally because the bind array is empty. A null clause updates
     * every row. The reply is the number of rows changed.
     */
    @JavascriptInterface
    public void storageUpdateData(String successCallback, String failCallback, String dbName, String tableName, String fields, String conditions) {
        logMethodCall("storageUpdateData", successCallback, failCallback, dbName, tableName, fields, conditions);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            JSONArray fieldsJson = new JSONArray(fields);
            ContentValues contentValues = new ContentValues(fieldsJson.length());
            for (int i = 0; i < fieldsJson.length(); i++) {
                JSONObject fJson = (JSONObject) fieldsJson.get(i);
                contentValues.put(fJson.getString("name"), fJson.getString("value"));
            }
            int rows = db.update(tableName, contentValues, conditions, new String[]{});
            call(successCallback, Integer.toString(rows));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * conditions is a literal WHERE clause without the keyword. A null clause deletes every row,
     * but SQLiteDatabase.delete then reports 0; the clause "1" deletes all rows and returns the
     * real count.
     */
    @JavascriptInterface
    public void storageDeleteData(String successCallback, String failCallback, String dbName, String tableName, String conditions) {
        logMethodCall("storageDeleteData", successCallback, failCallback, dbName, tableName, conditions);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            int rows = db.delete(tableName, conditions, new String[]{});
            call(successCallback, Integer.toString(rows));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteTable(String successCallback, String failCallback, String dbName, String tableName) {
        logMethodCall("storageDeleteDatabase", successCallback, failCallback, dbName, tableName);
        try {
            SQLiteDatabase db = SnappiiApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // table names can't be bound as parameters, so the identifier is quoted
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * deleteDatabase returns false when no such database exists, and that boolean is the reply.
     */
    @JavascriptInterface
    public void storageDeleteDatabase(String successCallback, String failCallback, String dbName) {
        logMethodCall("storageDeleteDatabase", successCallback, failCallback, dbName);
        try {
            boolean deleted = SnappiiApplication.getContext().deleteDatabase(dbName);
            call(successCallback, Boolean.toString(deleted));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * An unknown name or a missing config gives null, which call() turns into an empty string for
     * the success callback.
     */
    @JavascriptInterface
    public void datasourcesGetDatasource(String successCallback, String failCallback, String datasourceName) {
        logMethodCall("datasourcesGetDatasource", successCallback, failCallback, datasourceName);
        try {
            String datasourceJson = getDataSourceJson(datasourceName);
            call(successCallback, datasourceJson);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Replies {"data":[...]} with every record of the data source, each field as a
     * {"value","type"} object built by selectJsonFromDatasource. An unknown name makes
     * getDataSourceByName return null, and the next call on it throws into the fail callback.
     */
    @JavascriptInterface
    public void datasourcesGetData(String successCallback, String failCallback, String datasourceName) {
        logMethodCall("datasourcesGetData", successCallback, failCallback, datasourceName);
        try {
            DataSource dataSource = getDataSourceByName(datasourceName);
            Map<String, String> namesTypes = getFieldTypes(dataSource);

            JSONObject result = new JSONObject();
            result.put("data", selectJsonFromDatasource(namesTypes, dataSource.getId(), null, null));
            call(successCallback, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Maps each field's id to its field type. The keys of the fields map are not used; the id is
     * read from each DataField.
     */
    private Map<String, String> getFieldTypes(DataSource dataSource) throws JSONException {
        Map<String, String> namesTypes = new HashMap<>();
        Map<String, DataField> fields = dataSource.getFields();

        for (Map.Entry<String, DataField> entry : fields.entrySet()) {
            DataField field = entry.getValue();
            namesTypes.put(field.getId(), field.getFieldType());
        }

        return namesTypes;
    }

    /**
     * Wraps every raw record value with its field type, looked up by the record key. Trace: record
     * {"f1":"Bob"}, with field f1 of type "text", gives {"f1":{"value":"Bob","type":"text"}}. A
     * key with no matching field gets no "type" entry, since put with null removes it. Each value
     * is cast to String, so a non-string raw value throws.
     */
    private JSONArray selectJsonFromDatasource(Map<String, String> namesTypes, int datasourceId, String sort, List<WhereItem> where) throws Exception {
        List<Map> datasourceRecords = selectFromDatasource(datasourceId, where, sort);
        if (datasourceRecords == null) {
            return null;
        }
        JSONArray dataJson = new JSONArray();
        for (Map record : datasourceRecords) {
            JSONObject recordJson = new JSONObject();
            for (Object key : record.keySet()) {
                String value = (String) record.get(key);
                JSONObject fieldJson = new JSONObject();
                fieldJson.put("value", value);
                fieldJson.put("type", namesTypes.get(key));
                recordJson.put((String) key, fieldJson);
            }
            dataJson.put(recordJson);
        }
        return dataJson;
    }

    /**
     * advancedSearch is optional JSON filter text, parsed by getAdvancedSearchQueryItems, and sort
     * is JSON handed to ParsingUtils. The reply has the same {"data":[...]} form as
     * datasourcesGetData.
     */
    @JavascriptInterface
    public void datasourcesSelectData(String successCallback, String failCallback, String datasourceName, String advancedSearch, String sort) {
        logMethodCall("datasourcesSelectData", successCallback, failCallback, datasourceName, advancedSearch, sort);
        try {
            DataSource dataSource = getDataSourceByName(datasourceName);
            List<WhereItem> where = getAdvancedSearchQueryItems(dataSource, advancedSearch);
            Map<String, String> namesTypes = getFieldTypes(dataSource);

            JSONArray data = selectJsonFromDatasource(namesTypes, dataSource.getId(), sort, where);

            JSONObject result = new JSONObject();
            result.put("data", data);
            call(successCallback, result.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Fetches every match in one page by using Integer.MAX_VALUE as the page size. selectSync
     * blocks the calling thread until the data source answers. The sort text is first parsed into
     * a Gson JsonElement, because ParsingUtils works on that tree; for a null sort, Gson returns
     * null. The raw value map of each item is returned.
     */
    private List<Map> selectFromDatasource(int datasourceId, List<WhereItem> where, String sort) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(datasourceId);
        query.setPageSize(Integer.MAX_VALUE);
        if (where != null) {
            query.setWhereItems(where);
        }
        query.setSortOptions(ParsingUtils.parseServerSortConditions(new Gson().fromJson(sort, JsonElement.class)).serverSortOptions);
        List<Map> records = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            records.add(item.getRawValues());
        }
        return records;
    }

    /**
     * A blank or null string gives an empty list. Otherwise the JSON must hold a "where" array
     * whose entries carry fieldId, operator, comparator and value. Each entry becomes a WhereItem
     * built from the field found by id, the condition matched from the operator text, the value,
     * and the comparator as the and/or joiner. A missing key throws JSONException to the caller.
     */
    private List<WhereItem> getAdvancedSearchQueryItems(DataSource dataSource, String advancedSearch) throws JSONException {
        List<WhereItem> result = new ArrayList<>();
        if (StringUtils.isNotBlank(advancedSearch)) {
            JSONObject jsonAdvancedSearch = new JSONObject(advancedSearch);
            JSONArray whereArray = jsonAdvancedSearch.getJSONArray("where");
            for (int i = 0; i < whereArray.length(); i++) {
                JSONObject whereItem = whereArray.getJSONObject(i);
                DataField dataField = dataSource.getFieldById(whereItem.getString("fieldId"));
                AdvancedSearchCondition condition = AdvancedSearchCondition.getByOperator(whereItem.getString("operator"));
                String andOr = whereItem.getString("comparator");
                String value = whereItem.getString("value");
                WhereItem item = new WhereItem(dataField, condition, value, andOr);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * data must be a flat JSON object of field ids to values, e.g. {"f1":"Bob"}. An unknown data
     * source or an empty object throws into the fail callback. Otherwise the reply is the
     * isSuccess flag returned by DataSourceManager.add.
     */
    @JavascriptInterface
    public void datasourcesAddData(String successCallback, String failCallback, String datasourceName, String data) {
        logMethodCall("datasourcesAddData", successCallback, failCallback, datasourceName, data);
        try {
            DataSource dataSource = getDataSourceByName(datasourceName);
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }
            Map<String, String> fields = parseDataString(data);
            if (fields.isEmpty()) {
                throw new Exception("Empty data map!");
            }
            call(successCallback, Boolean.toString(DataSourceManager.getInstance().add(dataSource.getId(), fields).isSuccess()));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Selects the records matching advancedSearch, then updates each one by its primary-key value
     * with the new fields. A failure on one record is logged together with that record and the
     * loop goes on, so the reply is "true" once every record has been tried. The fields are also
     * copied into the local record map, which only feeds that log message.
     */
    @JavascriptInterface
    public void datasourcesUpdateData(String successCallback, String failCallback, String datasourceName, String data, String advancedSearch) {
        logMethodCall("datasourcesUpdateData", successCallback, failCallback, datasourceName, data, advancedSearch);
        try {
            DataSource dataSource = getDataSourceByName(datasourceName);
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }
            Map<String, String> fields = parseDataString(data);
            if (fields.isEmpty()) {
                throw new Exception("Empty data map!");
            }
            List<WhereItem> where = getAdvancedSearchQueryItems(dataSource, advancedSearch);

            // No sort is passed, so records are updated in whatever order the data source returns
            // them.
            List<Map> datasourceRecords = selectFromDatasource(dataSource.getId(), where, null);
            for (Map record : datasourceRecords) {
                try {
                    for (String key : fields.keySet()) {
                        record.put(key, fields.get(key));
                    }
                    // The key value is read from the record under the id of the data source's
                    // primary-key field and cast to String.
                    DataSourceManager.getInstance().update(dataSource.getId(), (String) record.get(dataSource.getPrimaryKeyField().getId()), fields);
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject(record);
                    Timber.e(e, "Can't update record in Datasource:" + dataSource.getName() + jsonObj.toString());
                }
            }
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Same flow as datasourcesUpdateData: select the matching records, then remove each one by its
     * primary key. Failures on single records are logged and skipped, and the reply is "true"
     * after the loop.
     */
    @JavascriptInterface
    public void datasourcesDeleteData(String successCallback, String failCallback, String datasourceName, String advancedSearch) {
        logMethodCall("datasourcesDeleteData", successCallback, failCallback, datasourceName, advancedSearch);
        try {
            DataSource dataSource = getDataSourceByName(datasourceName);
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + datasourceName);
            }
            List<WhereItem> where = getAdvancedSearchQueryItems(dataSource, advancedSearch);

            List<Map> datasourceRecords = selectFromDatasource(dataSource.getId(), where, null);
            for (Map record : datasourceRecords) {
                try {
                    DataSourceManager.getInstance().remove(dataSource.getId(), (String) record.get(dataSource.getPrimaryKeyField().getId()));
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject(record);
                    Timber.e(e, "Can't delete record in Datasource:" + dataSource.getName() + ", " + jsonObj.toString());
                }
            }
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Turns a flat JSON object into a string map. getString coerces non-string values to text, so
     * {"n":5} yields "5". Used both for data-source field values and for HTTP headers.
     */
    private Map<String, String> parseDataString(String data) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(data);
        for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
            String key = i.next();
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }

    /**
     * Writes the message at info level; no callbacks are involved.
     */
    @JavascriptInterface
    public void log(String message) {
        Timber.i(message);
    }

    /**
     * The result of Md5.md5 goes to the success callback unchanged.
     */
    @JavascriptInterface
    public void toolsMd5(String successCallback, String failCallback, String input) {
        logMethodCall("toolsMd5", successCallback, failCallback, input);
        try {
            String result = Md5.md5(input);
            call(successCallback, result);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Sends the request asynchronously with OkHttp, so this method returns before the answer
     * arrives. Both callbacks fire later on an OkHttp thread, and call() moves them onto the UI
     * thread. Empty or null data means no body; RequestBody.create with a null media type adds no
     * Content-Type. OkHttp rejects a missing body for methods such as POST and a body for GET;
     * that throws here, into the fail callback. headers is a flat JSON object of names to values.
     */
    @JavascriptInterface
    public void toolsWebRequest(String successCallback, String failCallback, String url, String method, String data, String headers) {
        logMethodCall("toolsWebRequest", successCallback, failCallback, url, method, data, headers);
        try {
            Request.Builder request = new Request.Builder().url(url)
                    .method(method, StringUtils.isEmpty(data) ? null : RequestBody.create(null, data));
            if (StringUtils.isNotBlank(headers)) {
                request.headers(Headers.of(parseDataString(headers)));
            }
            HttpClientFactory.createHttpClient().newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call request, IOException e) {
                    Timber.e(e);
                    call(failCallback, e.getMessage());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    // Any completed response counts as success whatever its status code, so a 404
                    // page body also reaches the success callback. string() reads the whole body
                    // and closes it.
                    call(successCallback, response.body().string());
                }
            });
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsCurrentDirectory(String successCallback, String failCallback) {
        logMethodCall("toolsCurrentDirectory", successCallback, failCallback);
        try {
            call(successCallback, workingDirectory.getAbsolutePath());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * latln is JSON like {"lat":..,"lng":..}. If it fails to parse, the error is logged and
     * LocationInActivity still opens, without coordinates. The activity runs under
     * REQUEST_LOCATION with the callback names in its extras. Errors here are only logged, never
     * sent to JavaScript.
     */
    @JavascriptInterface
    public void toolsLocationDialog(String successCallback, String failureCallback, String latln) {
        try {
            Intent intent = new Intent(context, LocationInActivity.class);
            try {
                JSONObject json = new JSONObject(latln);
                intent.putExtra("lng", json.getDouble("lng"));
                intent.putExtra("lat", json.getDouble("lat"));
            } catch (JSONException e) {
                Timber.e(e);
            }
            logMethodCall("toolsLocationDialog", successCallback, failureCallback);
            intent.putExtra("successCallback", successCallback);
            intent.putExtra("failureCallback", failureCallback);

            ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Both paths are used as given. The reply is the absolute path of the target directory once
     * FileUtils.unzip returns.
     */
    @JavascriptInterface
    public void toolsZipDecompress(String successCallback, String failCallback, String zipFile, String targetDir) {
        try {
            File source = new File(zipFile);
            File targetDirectory = new File(targetDir);
            FileUtils.unzip(source, targetDirectory);
            String result = targetDirectory.getAbsolutePath();
            call(successCallback, result);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Every readable source is stored at the top level of the zip, copied through a 2048-byte
     * buffer. Missing or unreadable sources are skipped without notice. Two sources with the same
     * name make putNextEntry throw ZipException for the duplicate entry. A directory source makes
     * FileInputStream throw. Both cases end in the fail callback. The reply is the zip path as
     * given.
     */
    @JavascriptInterface
    public void toolsZipCompress(String successCallback, String failCallback, String sources, String zipPath) {
        try {
            JSONArray sourcesJson = new JSONArray(sources);
            File zipFile = new File(zipPath);
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte data[] = new byte[2048];
            for (int i = 0; i < sourcesJson.length(); i++) {
                String filePath = sourcesJson.getString(i);
                File file = new File(filePath);
                if (file.exists() && file.canRead()) {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream origin = new BufferedInputStream(fis);
                    // The entry takes only the file name and drops the directory part of the path.
                    ZipEntry entry = new ZipEntry(file.getName());
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        zos.write(data, 0, count);
                    }
                    zos.closeEntry();
                    origin.close();
                }
            }
            zos.close();
            String result = zipFile.getPath();
            call(successCallback, result);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Opens SettingsActivity for a result under REQUEST_SETTINGS, with the callback names as
     * extras.
     */
    @JavascriptInterface
    public void toolsShowSettings(String successCallback, String failCallback) {
        logMethodCall("toolsShowSettings", successCallback, failCallback);
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("successCallback", successCallback);
        intent.putExtra("failureCallback", failCallback);
        ((Activity) context).startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /**
     * Downloads on the calling thread, unlike toolsWebRequest. The target file is opened before
     * the connection, so a URL that cannot be read leaves an empty file behind and goes to the
     * fail callback. The reply is the path as given.
     */
    @JavascriptInterface
    public void toolsDownload(String successCallback, String failCallback, String url, String path) {
        try {
            URL url2 = new URL(url);
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = url2.openStream();

            ByteStreams.copy(is, fos);
            is.close();
            fos.close();

            String result = file.getPath();
            call(successCallback, result);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Reads colours from the app theme and replies with nested viewTheme, navBarTheme,
     * searchBarTheme, segmentedControlTheme, tableTheme and buttonTheme objects.
     * segmentedControlTheme is always empty. Each colour is an RGBA object from colorToJson, and
     * "style" and "translucent" are fixed strings.
     */
    @JavascriptInterface
    public void toolsColorTheme(String successCallback, String failCallback) {
        logMethodCall("toolsColorTheme", successCallback, failCallback);
        try {
            JSONObject appTheme = new JSONObject();
            AppTheme theme = SnappiiApplication.getAppTheme();
            {
                JSONObject viewTheme = new JSONObject();
                appTheme.put("viewTheme", viewTheme);
                viewTheme.put("backgroundColor", colorToJson(theme.getBackgroundColor()));
            }
            {
                JSONObject navBarTheme = new JSONObject();
                appTheme.put("navBarTheme", navBarTheme);
                navBarTheme.put("style", "Default");
                navBarTheme.put("translucent", "false");
                navBarTheme.put("tintColor", colorToJson(theme.getNavBarColor()));
            }
            {
                JSONObject searchBarTheme = new JSONObject();
                appTheme.put("searchBarTheme", searchBarTheme);
                searchBarTheme.put("style", "Default");
                searchBarTheme.put("translucent", "false");
                searchBarTheme.put("tintColor", colorToJson(theme.getSearchBackgroundColor()));
            }
            appTheme.put("segmentedControlTheme", new JSONObject());
            {
                JSONObject tableTheme = new JSONObject();
                appTheme.put("tableTheme", tableTheme);
                tableTheme.put("sectionTextColor", colorToJson(theme.getListBackgroundColor()));
                JSONObject headerTheme = new JSONObject();
                tableTheme.put("headerTheme", headerTheme);
                headerTheme.put("backgroundColor", colorToJson(theme.getListHeaderColor()));
                headerTheme.put("textColor", colorToJson(theme.getListTextColor()));
                JSONObject cellTheme = new JSONObject();
                tableTheme.put("cellTheme", cellTheme);
                cellTheme.put("backgroundColor", colorToJson(theme.getListBackgroundColor()));
                cellTheme.put("altBackgroundColor", colorToJson(theme.getListAltBackgroundColor()));
                cellTheme.put("textColor", colorToJson(theme.getListTextColor()));
            }
            {
                JSONObject buttonTheme = new JSONObject();
                appTheme.put("buttonTheme", buttonTheme);

                ControlTheme theme2 = theme.getButtonTheme();

                buttonTheme.put("font", theme.getGlobalFont());
                buttonTheme.put("backgroundColor", colorToJson(theme2.getBackgroundColor()));
                buttonTheme.put("titleColor", colorToJson(theme2.getTextColor()));
            }

            theme.getListHeaderColor();
            theme.getListAltBackgroundColor();
            theme.getListBackgroundColor();
            theme.getListTextColor();
            call(successCallback, appTheme.toString());
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Splits a packed ARGB int into its channels, each from 0 to 255: 0x80FF0000 gives red 255,
     * green 0, blue 0 and alpha 128.
     */
    private JSONObject colorToJson(int color) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("red", Color.red(color));
        result.put("green", Color.green(color));
        result.put("blue", Color.blue(color));
        result.put("alpha", Color.alpha(color));
        return result;
    }

    /**
     * Encodes the UTF-8 bytes as standard Base64 with padding: "hi" becomes "aGk=".
     */
    @JavascriptInterface
    public void toolsBase64Encode(String successCallback, String failCallback, String input) {
        logMethodCall("toolsBase64Encode", successCallback, failCallback, input);
        try {
            String output = encodeString(input.getBytes("UTF-8"));
            call(successCallback, output);
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Guava throws IllegalArgumentException for text that is not valid Base64, which goes to the
     * fail callback.
     */
    @JavascriptInterface
    public void toolsBase64Decode(String successCallback, String failCallback, String input) {
        logMethodCall("toolsBase64Decode", successCallback, failCallback, input);
        try {
            String output = decodeString(input);
            call(successCallback, output);
        } catch (Exception e) {
            Timber.e(e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * btnListJson is an array like [{"btnName":"Delete","btnAction":"removeItem();"}]. The names
     * fill the list rows, and the actions are kept in the same order. This method takes no
     * callbacks: title sets the dialog title, and error is only logged. On failure, the dialog
     * held in the field, whether from this call or an earlier one, is dismissed.
     */
    @JavascriptInterface
    public void toolsActionSheet(String btnListJson, String title, String error) {
        logMethodCall("toolsActionSheet", btnListJson, title, error);
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setCancelable(true);
            JSONArray btnListJsonArray = new JSONArray(btnListJson);
            int length = btnListJsonArray.length();
            final String[] items = new String[length];
            final String[] scripts = new String[length];
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = btnListJsonArray.getJSONObject(i);
                items[i] = jsonObject.getString("btnName");
                scripts[i] = jsonObject.getString("btnAction");
            }
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                // Runs the chosen button's script inside a function that is called at once, so
                // "return" is legal in it and its var declarations stay local.
                public void onClick(DialogInterface dialog, int item) {
                    ((Activity) context).runOnUiThread(new JsCall(view, "javascript: (function(){" + scripts[item] + "})();"));
                }
            });
            dialog = alertDialog.create();
            dialog.show();
        } catch (Exception e) {
            Timber.e(e);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private String encodeString(byte[] src) throws UnsupportedEncodingException {
        return BaseEncoding.base64().encode(src);
    }

    /**
     * The decoded bytes become a String in the platform default charset, which is UTF-8 on
     * Android.
     */
    private String decodeString(String src) {
        return new String(BaseEncoding.base64().decode(src));
    }

    /**
     * Builds and runs a JavaScript call: command is inserted as written, and each argument as a
     * JSON-quoted string literal. Trace: call("done", "a\"b", "c") gives
     * javascript:done("a\"b","c"); with no arguments it gives javascript:done();. JSONObject.quote
     * turns null into "", so a null argument reaches JavaScript as an empty string. A WebView must
     * be used on the UI thread, while JavaScript-interface methods and OkHttp callbacks run on
     * other threads, hence runOnUiThread.
     */
    private void call(String command, String... args) {
        StringBuilder js = new StringBuilder();
        js.append("javascript:");
        js.append(command);
        js.append("(");
        for (int i = 0; i < args.length; i++) {
            js.append(JSONObject.quote(args[i]));
            if (i < args.length - 1) {
                js.append(',');
            }
        }
        js.append(");");
        String result = js.toString();
        Timber.d("Call: " + result);
        ((Activity) context).runOnUiThread(new JsCall(view, result));
    }

    /**
     * Logs the call as a readable signature: ("getPhoto", "ok", "fail") gives "getPhoto(ok,
     * fail)", and null arguments print as "null".
     */
    private void logMethodCall(String method, String... args) {
        StringBuilder signature = new StringBuilder();
        signature.append(method);
        signature.append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                signature.append(", ");
            }
            signature.append(args[i]);
        }
        signature.append(')');
        Timber.i(signature.toString());
    }

    /**
     * Returns null when the name matches nothing. Otherwise Gson serializes the data source with
     * the adapters from DataSourceTypeAdapterFactory.
     */
    private String getDataSourceJson(String datasourceName) throws Exception {
        DataSource dataSource = getDataSourceByName(datasourceName);
        if (dataSource == null) {
            return null;
        }
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new DataSourceTypeAdapterFactory())
                .create();
        return gson.toJson(dataSource);
    }

    /**
     * Linear scan without an early exit, so if two data sources share a name the last one wins. A
     * missing config or no match gives null, and a data source with a null name makes equals
     * throw.
     */
    private DataSource getDataSourceByName(String datasourceName) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return null;
        }
        DataSource newDataSource = null;
        List<DataSource> dataSources = Arrays.asList(config.getDataSources());

        for (DataSource dataSource : dataSources) {
            if (dataSource.getName().equals(datasourceName)) {
                newDataSource = dataSource;
            }
        }
        return newDataSource;
    }

    /**
     * The latitude key is "ltd". "registrationType" and "expirationDate" are always empty strings.
     */
    private JSONObject userLoginInfoToJson(UserLoginInfo userLoginInfo) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("userId", userLoginInfo.getId());
        result.put("userName", userLoginInfo.getName());
        result.put("emailAddress", userLoginInfo.getEmail());
        {
            JSONObject location = new JSONObject();
            location.put("ltd", userLoginInfo.getLatitude());
            location.put("lng", userLoginInfo.getLongitude());
            result.put("location", location);
        }
        result.put("userType", userLoginInfo.getUserType());
        result.put("memberId", userLoginInfo.getMemberId());
        result.put("registrationType", "");
        result.put("expirationDate", "");
        return result;
    }

    /**
     * Runnable that hands a "javascript:" URL to WebView.loadUrl, which runs the script in the
     * current page. call() and the action sheet post it to the UI thread.
     */
    private static class JsCall implements Runnable {
        private final WebView view;
        private String jsFnBody;

        public JsCall(WebView view, String jsFnBody) {
            this.view = view;
            this.jsFnBody = jsFnBody;
        }

        @Override
        public void run() {
            view.loadUrl(jsFnBody);
        }
    }
}
