package com.solrafen.snappii.imageloader;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Puts the loaded image into the view's StateListDrawable background for one state. Several of these targets
 * load into one view, so each keeps its own request (by its id) instead of the view's tag.
 */
public class StateListDrawableTarget extends ViewTarget<View, Drawable> {

    private final int[] state;
    private final int id;
    private Request request;

    public StateListDrawableTarget(View view, int[] state, int id) {
        super(view);
        this.state = state;
        this.id = id;
    }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        Drawable background = view.getBackground();
        if (!(background instanceof StateListDrawable)) {
            return;
        }
        ((StateListDrawable) background).addState(state, resource);
        // the state is unchanged, so reset it to make the drawable pick its new child
        background.setState(StateSet.NOTHING);
        background.setState(view.getDrawableState());
        view.invalidate();
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "StateListDrawableTarget{id=" + id + ", view=" + view + "}";
    }
}
