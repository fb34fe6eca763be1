package com.solrafen.snappii.ui.view;

public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
