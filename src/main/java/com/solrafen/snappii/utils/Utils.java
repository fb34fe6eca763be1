/*
 * Gathers static helpers for the app. Strings are localized through the app module's
 * LocalizationProvider, and device, subscription and unfinished-submission tags are replaced in
 * text. Currency strings are formatted and parsed with a locale format stripped of its symbol. The
 * class also checks connectivity and device size, converts dp to pixels and launches external apps
 * or their settings or store pages. Several methods read shared state from SnappiiApplication
 * (config, app module, user info) and fall back to defaults when the module is absent.
 */
package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.LocalizationProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.common.LocalizedString;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AvailableForSubscribers;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.ui.activities.StartActivity;
import com.solrafen.snappii.ui.view.OfflineModeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import timber.log.Timber;

public class Utils
{
    /**
     * replaceDeviceTags reads these patterns by index, so their order must match the index
     * comments; the (?i) prefix makes each tag match regardless of case.
     */
    public static final String[] DEVICE_VALUES = {
            "(?i)<device.language>",        // 0
            "(?i)<device.model>",           // 1
            "(?i)<device.version>",         // 2
            "(?i)<device.platform>",        // 3
            "(?i)<device.id>",              // 4
    };

    /**
     * The resource string is localized first, then "%@" placeholders become "%s" and each
     * backslash-quote pair becomes a plain quote before String.format applies the args.
     */
    public static String getLocalString(Context context, String key, int res, Object... args) {
        String defString = getLocalString(context, key, res);
        defString = defString.replaceAll("%@", "%s"); // backward compatibility
        defString = defString.replaceAll("\\\\\"", "\""); // replace in %1$s"
        return String.format(defString, args);
    }

    public static String guid() {
        return UUID.randomUUID().toString();
    }

    public static String getApplicationName(Context context, String pkgName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkgName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Returns "(unknown)" when the package is not installed.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Falls back to "1" if the package info cannot be read.
     */
    public static String getBuildVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            Timber.e(e, "On get build version");
        }
        return "1";
    }

    public static String getDeviceId() {
        return DeviceInfo.getInstance(SnappiiApplication.getContext()).getDeviceId();
    }

    /**
     * The non-greedy pattern removes each <...> run on its own, so "<b>Hi</b> &quot;x&quot;"
     * becomes "Hi \"x\"".
     */
    public static String removeTags(String string) {
        return string.replaceAll("\\<.*?\\>", "").replace("&quot;", "\"");
    }

    public static String getLocalString(String key) {
        // Uses "--" as the default when the key has no localization.
        return getLocalString(key, "--");
    }

    public static String getLocalString(Context context, String key, int res) {
        return getLocalString(key, context.getResources().getString(res));
    }

    /**
     * Returns the default when there is no app module or no localization provider.
     */
    public static String getLocalString(String key, String def) {

        SnappiiAppModule module = SnappiiApplication.getInstance().getAppModule();
        if (module != null) {
            LocalizationProvider localizationProvider = module.getLocalizationProvider();
            return localizationProvider != null ? localizationProvider.get(key, def) : def;
        } else {
            return def;
        }
    }

    public static String getLocalString(LocalizedString key) {
        return getLocalString(key.getLocalizationId(), key.getDefaultString());
    }

    /**
     * The dialog can be dismissed with back, and its single button text comes from the "okButton"
     * localization key.
     */
    public static void showAlertMessage(String message, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isConnected() {
        // The app's offline mode overrides real connectivity; otherwise the active network must be
        // both connected and available.
        if (OfflineModeManager.getInstance().isOffline()==true) {
            return false;
        } else {
            ConnectivityManager cm = (ConnectivityManager) SnappiiApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return (ni != null && ni.isConnected() && ni.isAvailable());
        }
    }

    public static boolean canPreformSecondClick(long oldMillis) {
        // Strictly more than 500 ms must have passed, so a second click at exactly 500 ms is
        // rejected.
        return (System.currentTimeMillis() - oldMillis) > 500;
    }

    public static String getCurrencyFromBigDecimal(BigDecimal amount) {
        return getCurrencyFormat().format(amount);
    }

    /**
     * Starts from the default locale's currency format, empties the currency symbol and then
     * removes the currency placeholder and no-break space from the pattern. A pattern such as
     * "¤#,##0.00" becomes "#,##0.00", so 1234.5 formats as "1,234.50". setParseBigDecimal makes
     * parse return a BigDecimal.
     */
    private static DecimalFormat getCurrencyFormat() {
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        format.setDecimalFormatSymbols(symbols);
        format.applyPattern(format.toPattern().replace("\u00A0", "").replace("\u00A4", "").trim()); // Remove the incorrect NoBreakSpace
        format.setParseBigDecimal(true);
        return format;
    }

    /**
     * For that pattern, "1,234.50" parses to 1234.50; unparseable input returns an empty string.
     */
    public static String getBigDecimalFromCurrency(String amount) {
        DecimalFormat format = getCurrencyFormat();
        BigDecimal decimalAmount = null;
        try {
            decimalAmount = (BigDecimal) format.parse(amount);
        } catch (ParseException e) {
            Timber.e(e.getMessage());
        }
        return decimalAmount == null ? "" : decimalAmount.toString();
    }

    /**
     * Rounds half up to two places before formatting, so "12.345" becomes 12.35 and is formatted
     * as "12.35"; non-numeric input returns an empty string.
     */
    public static String convertBigDecimalToCurrency(String value) {
        BigDecimal result = null;
        try {
            BigDecimal bdValue = new BigDecimal(value);
            result = bdValue.setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
        return result == null ? "" : getCurrencyFromBigDecimal(result);
    }

    public static String replaceDeviceTags(String inString) {
        return replaceDeviceTags(inString, false);
    }

    public static String replaceUnfinishedSubmissions(String text, boolean addQuotes) {
        return replaceAll(text, "(?i)<submissions.unfinished>", String.valueOf(getUnfinishedSubmissions()), addQuotes);
    }

    /**
     * Reads the count stored by SubmitUtils.updateUnfinishedCount, or 0 when there is no app
     * module.
     */
    private static int getUnfinishedSubmissions() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if(appModule != null){
            return appModule.getAppPrefsProvider().getAppPrefs().getUnfinishedSubmissions();
        }
        return 0;
    }

    /**
     * Does nothing when the app module is absent.
     */
    public static void setUnfinishedSubmissions(int unfinishedSubmissions) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        if(appModule != null){
            appModule.getAppPrefsProvider().getAppPrefs().setUnfinishedSubmissions(unfinishedSubmissions);
        }
    }

    /**
     * TIMESTAMP is replaced with the current date and time in the default locale's date-time
     * format.
     */
    public static String replaceDeviceTags(String inString, boolean addQuotes) {
        String retString = inString;
        if(org.apache.commons.lang3.StringUtils.containsIgnoreCase(retString, "TIMESTAMP")) {
            // timestamp is already locale and timezone aware
            retString = retString.replace("TIMESTAMP", SimpleDateFormat.getDateTimeInstance().format(new Date()));
        }
        // When no "<device" text is present, the method returns early and DeviceInfo is never
        // fetched.
        if(!org.apache.commons.lang3.StringUtils.containsIgnoreCase(retString, "<device")) { // speedup
            return retString;
        }
        DeviceInfo info = DeviceInfo.getInstance(SnappiiApplication.getContext());
        retString = replaceAll(retString, DEVICE_VALUES[2], info.getDeviceAndroidVersion(), addQuotes); // android version
        retString = replaceAll(retString, DEVICE_VALUES[1], info.getDeviceModel(), addQuotes); // device name
        retString = replaceAll(retString, DEVICE_VALUES[0], info.getDeviceLanguage(), addQuotes); // get language as two letters abbreviation
        retString = replaceAll(retString, DEVICE_VALUES[4], info.getDeviceId(), addQuotes); // device id
        retString = replaceAll(retString, DEVICE_VALUES[3], "android", addQuotes);
        return retString;
    }

    public static String replaceSubscriptionTags(String text) {
        return replaceSubscriptionTags(text, false);
    }

    public static String replaceSubscriptionTags(String text, boolean addQuotes) {
        return replaceAll(text, "(?i)<currentSubscription.status>", PurchaseHelper.getSubscriptionStatusString(), addQuotes);
    }

    /**
     * The tag is a regex and the replacement goes through String.replaceAll, so a "$" or backslash
     * in replaceWith is treated specially. With addQuotes the value is wrapped in double quotes.
     */
    private static String replaceAll(String text, String tag, String replaceWith, boolean addQuotes) {
        if(addQuotes == true) {
            return text.replaceAll(tag, "\"" + replaceWith + "\"");
        } else {
            return text.replaceAll(tag, replaceWith);
        }
    }

    /**
     * Builds an object literal with unquoted keys; a missing user becomes an empty UserLoginInfo.
     */
    public static String getUserInfoInJSON() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if(userInfo == null) {
            userInfo = new UserLoginInfo();
        }
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append(String.format("userId:\"%s\",", userInfo.getId()));
        result.append(String.format("userName:\"%s\",", userInfo.getName()));
        result.append(String.format("emailAddress:\"%s\",", userInfo.getEmail()));
        // Commas in the coordinates become dots so they do not clash with the comma separator:
        // "45,5" and "10,2" give "45.5,10.2".
        result.append(String.format("location:\"%s\",", String.format("%s,%s", userInfo.getLatitude().replace(",", "."),
                userInfo.getLongitude().replace(",", "."))));
        result.append(String.format("userType:\"%s\",", userInfo.getUserType()));
        result.append(String.format("memberId:\"%s\"}", userInfo.getMemberId()));
        return result.toString();
    }

    /**
     * Pixels divided by dots per inch give inches per side, and the diagonal follows from
     * Pythagoras. For 1080x1920 at 400 dpi: 2.7 and 4.8 inches give about 5.51, below 6.5, so
     * LARGE is returned. Only XLARGE or LARGE is ever returned.
     */
    public static int getDeviceType() {
        DisplayMetrics metrics = SnappiiApplication.getContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float widthDp = widthPixels / metrics.xdpi;
        float heightDp = heightPixels / metrics.ydpi;
        double screenInches = Math.sqrt(widthDp * widthDp + heightDp * heightDp);
        if (screenInches >= 6.5) {
            return Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet() {
        return getDeviceType() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Hands out consecutive ints starting at the initial value: new Sequence(1).next() yields 1,
     * then 2, then 3.
     */
    public static class Sequence {
        private int value;

        public Sequence(int init) {
            value = init;
        }

        public int next() {
            return value++;
        }
    }

    public static void saveBitmapToFile(File fileName, Bitmap bmp) throws IOException {
        FileOutputStream out = new FileOutputStream(fileName);
        // PNG is lossless, so the quality argument of 90 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.flush();
        out.close();
    }

    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.625 gives
        // 26.75, stored as 26.
        return (int)(dp * scale + 0.5f);
    }

    public static String checkStringForNull(String inputString) {
        // Only null becomes "N/A"; an empty string is returned unchanged.
        return org.apache.commons.lang3.StringUtils.defaultString(inputString, "N/A");
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view is a no-op; clearing focus stops the view from reopening the keyboard.
        if(view != null) {
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Only a JsonSyntaxException counts as not JSON.
     */
    public static boolean maybeJson(String str) {
        try {
            new JsonParser().parse(str);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * The target package comes from the intent. If the app is installed and enabled, the intent is
     * launched. If it is installed but disabled, the user is sent to its app details settings. If
     * it is not installed, the NameNotFoundException branch opens a store intent.
     */
    public static void runExternalApp(Context context, String appName, Intent intent) {
        String thirdPartyPackageName = intent.getPackage();

        PackageManager packageManager = context.getPackageManager();

        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(thirdPartyPackageName, 0);
            final boolean isApplicationEnabled = applicationInfo.enabled;

            if (isApplicationEnabled) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "You must enable \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
                Uri uri = Uri.parse("package:" + thirdPartyPackageName);
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                // The settings or store intent is started only when some activity resolves it;
                // otherwise the failure is logged and shown as a toast.
                if (settingsIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(settingsIntent);
                } else {
                    Timber.e("Applications does not found on device");
                    Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "You must install \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
            Intent i = PlayStoreIntent.create(thirdPartyPackageName);
            if (i.resolveActivity(packageManager) != null) {
                context.startActivity(i);
            } else {
                Timber.e("Applications does not found on device");
                Toast.makeText(context, "Applications does not found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When the config is null, the activity is finished and StartActivity is launched with
     * NEW_TASK and CLEAR_TOP. It returns true so the caller can stop its own setup.
     */
    public static boolean checkConfigAndGoodbye(Activity activity) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Timber.e("Config is null. Goodbye");
            final Intent intent = new Intent(activity, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.finish();
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Treats a location as empty when either coordinate is exactly 0, not only when both are.
     */
    public static boolean isLocationEmpty(Location location) {
        return location == null
                || (Double.compare(location.getLongitude(), 0) == 0 || Double.compare(location.getLatitude(), 0) == 0);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * A subscription is needed when the control itself, or the control it wraps, is marked
     * subscribers-only. The subscription and trial check runs only after one of those flags is
     * found to be true.
     */
    public static boolean needSubscription(Control screenControl) {
        return (isAvailableForSubscribersOnlyControl(screenControl) || isAvailableForSubscribersOnlyWrappedControl(screenControl)) &&
                PurchaseHelper.isSubscriptionNotPurchasedAndTrialExpired();
    }

    private static boolean isAvailableForSubscribersOnlyControl(Control screenControl) {
        return (screenControl instanceof AvailableForSubscribers && ((AvailableForSubscribers) screenControl).isAvailableForSubscribersOnly());
    }

    /**
     * Only container controls have their wrapped control checked.
     */
    private static boolean isAvailableForSubscribersOnlyWrappedControl(Control screenControl) {
        return (screenControl.isControlContainer() && screenControl.getWrappedControl() instanceof AvailableForSubscribers &&
                ((AvailableForSubscribers) screenControl.getWrappedControl()).isAvailableForSubscribersOnly());
    }

}
