/*
 * Contract for obtaining app info extended with customized-app details.
 */
package com.solrafen.snappii.application.live;

public interface CustomAppInfoLoader {
    CustomizedAppInfo getAppInfo();
}
