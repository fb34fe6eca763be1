/*
 * Builds an intent for the platform sound-recording action that asks the recorder to write into
 * the file set with setFile, so setFile has to come before build.
 */
package com.solrafen.snappii.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Intent for a sound recorder that records into the given file.
 */
public class SoundRecorderIntentBuilder {

    private Uri file;

    public SoundRecorderIntentBuilder(Context context) {
    }

    public SoundRecorderIntentBuilder setFile(Uri file) {
        this.file = file;
        return this;
    }

    public Intent build() {
        // Without a file there is no output target, so build returns null instead of an intent and
        // callers must check for that.
        if (file == null) {
            return null;
        }
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file);
        return intent;
    }
}
