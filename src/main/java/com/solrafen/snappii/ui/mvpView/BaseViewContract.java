/*
 * Base of the MVP view contracts; it binds a view to its presenter type.
 */
package com.solrafen.snappii.ui.mvpView;

public interface BaseViewContract<P> {
    void setPresenter(P presenter);
}
