package com.solrafen.snappii.audio;

import android.view.View;

import com.solrafen.snappii.config.controls.Control;

public class AudioUtils {
    /**
     * Builds an audio id from the hash codes of the form id, the control and the view tag.
     */
    public static String createAudioId(String formId, Control control, View view) {
        return String.valueOf(formId.hashCode()) + String.valueOf(control.hashCode()) + (view.getTag() != null ? view.getTag().hashCode() : "");
    }

}
