/*
 * Contract for obtaining app info, failing with an API exception, and for building the command
 * that fetches it.
 */
package com.solrafen.snappii.application;

import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

public interface AppInfoLoader {
    AppInfo getAppInfo() throws SnappiiApiException;

    GetAppInfoCommand createAppInfoCommand();
}
