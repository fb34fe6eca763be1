package com.solrafen.snappii;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application as Robolectric makes it for each test (it finds it by this name). All tests share one
 * process, where Glide allows its view tag id to be set only once: it is cleared before the app sets it again.
 */
public class TestSnappiiApplication extends SnappiiApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        super.onCreate();
    }
}
