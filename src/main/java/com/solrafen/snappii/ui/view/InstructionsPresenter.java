package com.solrafen.snappii.ui.view;

import android.view.View;

public interface InstructionsPresenter {
    View getView();

    void showError();

    void hideError();
}
