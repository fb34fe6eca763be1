package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

public interface HasLinkedLabel {
    void setLinkedLabel(SView label);

    SView getLinkedLabel();
}
