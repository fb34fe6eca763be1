/*
 * Keeps the container views of a form and passes each formula-driven change of a value, enabled
 * state or visibility to all of them.
 */
package com.solrafen.snappii.ui.view.form;

import android.database.Observable;

import com.solrafen.snappii.values.SValue;

/**
 * The container views of a form, told of the changes the form's formulas make.
 */
public class ContainerDataObservable extends Observable<ContainerDataObserver> {

    @Override
    public void registerObserver(ContainerDataObserver observer) {
        // The base class throws on a second registration of the same observer, so a repeat is
        // ignored here instead.
        synchronized (mObservers) {
            if (mObservers.contains(observer)) {
                return;
            }
        }
        super.registerObserver(observer);
    }

    public void notifyValueChanged(SValue value) {
        // A null value is not sent; the id-based notices have no such check.
        if (value == null) {
            return;
        }
        synchronized (mObservers) {
            // Goes from the newest observer to the oldest, as the base class stores them in
            // registration order.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).valueChanged(value);
            }
        }
    }

    public void notifyEnableChanged(String controlId, boolean enabled) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).enableChanged(controlId, enabled);
            }
        }
    }

    public void notifyVisibleChanged(String controlId, boolean visible) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).visibleChanged(controlId, visible);
            }
        }
    }
}
