/*
 * App info whose JSON may also carry a customizedApp object, which Gson maps into CustomizedApp;
 * when the key is absent the field stays null.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.application.AppInfo;

public class CustomizedAppInfo extends AppInfo {

    @SerializedName("customizedApp")
    private CustomizedApp customizedApp;

    public CustomizedApp getCustomizedApp() {
        return customizedApp;
    }
}
