package com.solrafen.snappii.ui.view;

public interface SButtonListener {
    boolean onSButtonClick(SView sView);
}
