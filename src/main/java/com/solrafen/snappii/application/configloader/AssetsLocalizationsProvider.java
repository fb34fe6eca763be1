package com.solrafen.snappii.application.configloader;

import android.content.Context;
import android.content.res.Resources;

import com.solrafen.snappii.application.LocalizationProvider;

import org.apache.commons.lang3.StringEscapeUtils;

public class AssetsLocalizationsProvider extends LocalizationProvider {

    private final Context applicationContext;
    private final String packageName;
    public AssetsLocalizationsProvider(Context context) {
        // Keeps the application context rather than the caller's context, so the provider can
        // outlive an Activity.
        this.applicationContext = context.getApplicationContext();
        this.packageName = applicationContext.getPackageName();
    }

    @Override
    public void load() {
    }

    @Override
    public String get(String key) {
        String result = null;

        // getIdentifier returns 0 for an unknown key, and getString(0) then throws
        // NotFoundException.
        final int resId = applicationContext.getResources().getIdentifier(key, "string", packageName);
        try {
            result = escapeUnicodeString(applicationContext.getResources().getString(resId));
        } catch (Resources.NotFoundException e) {
            // do not do anything
        }

        // Null means the key has no string resource.
        return result;
    }

    private static String escapeUnicodeString(String string) {
        return StringEscapeUtils.unescapeJava(string.replace("\\U", "\\u"));
    }
}
