package com.solrafen.snappii.ui.view;

import com.snappii_corp.task_manager.R;

public final class CustomViewStates {
    public static final int[] REQUIRED_STATE_SET = {R.attr.state_required};
    public static final int[] ENABLE_VIEW_STATE_SET = {R.attr.state_view_enabled};

    private CustomViewStates() {
    }
}
