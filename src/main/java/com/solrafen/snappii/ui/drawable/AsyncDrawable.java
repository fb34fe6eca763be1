/*
 * Wraps a transparent colour until Glide delivers the image for the url, then swaps that image in
 * as the wrapped drawable. If the url is null or blank, no request is made and the drawable stays
 * transparent.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.solrafen.snappii.SnappiiApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * A drawable that shows nothing until the image at its url is loaded, then draws that image in its bounds.
 */
public class AsyncDrawable extends DrawableWrapper {

    public AsyncDrawable(String url) {
        super(new ColorDrawable(Color.TRANSPARENT));
        if (StringUtils.isNotBlank(url)) {
            Glide.with(SnappiiApplication.getContext())
                    .load(url)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            setImage(resource);
                        }
                    });
        }
    }

    /**
     * The image arrives after bounds and state were set on this wrapper, so it copies them before
     * it is wrapped. invalidateSelf then asks the host to redraw with the image.
     */
    private void setImage(Drawable image) {
        image.setBounds(getBounds());
        image.setState(getState());
        setWrappedDrawable(image);
        invalidateSelf();
    }
}
