package com.solrafen.snappii.ui.view;

public interface WaitActivityResult {
    boolean onActivityResult(SBundle bundle);
}
