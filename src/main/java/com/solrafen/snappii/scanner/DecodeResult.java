/*
 * Scan outcome: whether the code was a QR code, and its data.
 */
package com.solrafen.snappii.scanner;

public interface DecodeResult {

    boolean isQrCode();

    String getCodeData();
}
