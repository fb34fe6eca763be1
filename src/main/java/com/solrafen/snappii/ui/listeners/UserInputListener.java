package com.solrafen.snappii.ui.listeners;

public interface UserInputListener {
    void onUserInput();
}
