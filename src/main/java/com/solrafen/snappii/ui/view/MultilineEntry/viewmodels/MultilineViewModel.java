package com.solrafen.snappii.ui.view.MultilineEntry.viewmodels;

import java.util.List;

/**
 * What a multiline entry row shows: its text lines and the url of its image (null for no image).
 */
public class MultilineViewModel {

    private final List<String> value;
    private final String iconUrl;

    public MultilineViewModel(List<String> value, String iconUrl) {
        this.value = value;
        this.iconUrl = iconUrl;
    }

    public List<String> getValue() {
        return value;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
