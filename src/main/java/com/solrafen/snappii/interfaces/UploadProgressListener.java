/*
 * Receives upload lifecycle events and progress as transferred and total byte counts.
 */
package com.solrafen.snappii.interfaces;

public interface UploadProgressListener {
    enum UploadEvent {
        STARTED, CANCELED, FINISHED
    }

    void uploadEvent(UploadEvent event);

    void uploadProgressChanged(long transferredBytes, long totalBytes);
}
