/*
 * Always builds a LiveAppLoader for the given context, requestor and request, so every load goes
 * through the live path.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public class AppLoaderFactoryImpl {

    public AppLoader create(Context context, NewSnappiiRequestor requestor, AppLoadRequest request) {
        return new LiveAppLoader(context, requestor, request);
    }
}
