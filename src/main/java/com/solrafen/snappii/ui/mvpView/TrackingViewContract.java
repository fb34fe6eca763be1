/*
 * Contract for a tracking view driven by its presenter: it takes text, an icon with optional
 * label, hidden and disabled state, and reports visibility and enablement.
 */
package com.solrafen.snappii.ui.mvpView;

import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.mvpPresenters.TrackingPresenter;

public interface TrackingViewContract extends BaseViewContract<TrackingPresenter>, Refreshable {
    void setText(String text);

    void setIcon(String icon);

    void setIcon(String icon, String label);

    void setHidden(boolean hidden);

    void setDisabled(boolean disabled);

    boolean isVisible();

    boolean isEnabled();
}
