package com.solrafen.snappii;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Glide lets a process set its view tag id once, which SnappiiApplication.onCreate does. Android creates the
 * Application once a process, Robolectric once a test in the same class loader: each test's application sets it
 * anew here (registered in robolectric.properties).
 */
@Implements(ViewTarget.class)
public class ShadowViewTarget {

    @Implementation
    protected static void setTagId(int tagId) {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", tagId);
    }
}
