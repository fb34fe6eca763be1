/*
 * Registers the Photo loader with Glide so that requests can take a Photo as their model.
 */
package com.solrafen.snappii.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * Glide's processor writes GlideApp, GlideRequests and GlideRequest from this module.
 */
@GlideModule
public final class SnappiiGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append adds this factory after any loaders already registered for Photo.
        registry.append(Photo.class, InputStream.class, new PhotoLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False stops Glide from scanning the manifest for older GlideModule entries.
        return false;
    }
}
