package com.solrafen.snappii.ui.view;

public interface BackButtonListener {
    boolean onBackButtonPressed();
}
