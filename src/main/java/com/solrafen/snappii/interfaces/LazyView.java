/*
 * Views that hand their value to a callback instead of returning it.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

public interface LazyView {
    void getLazyValue(LazyValueCallback callback);

    interface LazyValueCallback {
        void onValueReceived(SValue value);
    }
}
