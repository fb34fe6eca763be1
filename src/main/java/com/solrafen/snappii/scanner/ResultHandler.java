/*
 * Callback that receives the DecodeResult once a scan completes.
 */
package com.solrafen.snappii.scanner;

public interface ResultHandler {

    void onCompleted(DecodeResult result);
}
