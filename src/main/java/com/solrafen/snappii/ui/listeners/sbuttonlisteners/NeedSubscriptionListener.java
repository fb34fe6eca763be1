package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.application.BusMessages;

import org.greenrobot.eventbus.EventBus;

/**
 * The control is for subscribers only and the user has none: asks for the subscription instead.
 */
public class NeedSubscriptionListener implements Executor {
    private final String controlId;

    public NeedSubscriptionListener(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void execute() {
        EventBus.getDefault().post(new BusMessages.NeedIapSubscription(controlId));
    }
}
