/*
 * Listener told of a view's value changes. DUMMY ignores every change and says it wants none, so
 * it can stand in for null.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

public interface SViewListener {
    SViewListener DUMMY = new SViewListener() {
        @Override
        public void onValueChanged(SValue value) {
        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    };

    void onValueChanged(SValue value);

    boolean wantReceive();
}
