/*
 * Keeps an account button's visibility in step with both the login state and the form's own
 * visibility rules. While attached, the button is registered on the EventBus, and updateVisibility
 * recomputes the result on each user info change event.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SImageValue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A login, sign-up, logout or remove-account button: shown only while it makes sense for the user's login state
 * (logout and remove account for a logged in user, the others for a user who is not).
 */
public class AccountButtonView<CONTROL extends Control> extends SCustomButtonView<SImageValue, CONTROL> {
    /**
     * Last visibility the form asked for, kept apart so that a login change cannot show a button
     * the form has hidden.
     */
    private boolean visibleByForm = true;

    public AccountButtonView(Context context, CONTROL control) {
        super(context, control);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        // Recomputed on attach because login changes made while detached are not received.
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMessages.UserInfoChanged message) {
        updateVisibility();
    }

    @Override
    public void setVisible(boolean visible) {
        // The form's request is stored rather than applied directly, then merged with the login
        // rule.
        visibleByForm = visible;
        updateVisibility();
    }

    private void updateVisibility() {
        boolean loggedIn = SnappiiApplication.getInstance().getUserInfo() != UserLoginInfo.EMPTY_USER;
        boolean forLoggedInUser = getControl() instanceof LogoutButton || getControl() instanceof RemoveAccountButton;
        // The button shows only when the form allows it and the login state matches its kind: a
        // logout button shows for a logged-in user, while a login button hides for that same user.
        ViewUtils.setVisible(this, visibleByForm && loggedIn == forLoggedInUser);
    }
}
