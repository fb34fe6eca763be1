/*
 * Loads an interstitial ad for a given unit and shows it as soon as loading finishes, unless the
 * cancel flag is set by then. Every show call builds a new InterstitialAd. The request carries one
 * fixed test device plus every id added through addTestDevice before that call.
 */
package com.solrafen.snappii.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

class InterstitialAdImpl {

    private final static String TAG = InterstitialAdImpl.class.getSimpleName();

    private List<String> testDevices = new ArrayList<>();

    /**
     * Reset at the start of each show and checked in onAdLoaded, which decides whether the loaded
     * ad is displayed.
     */
    private boolean isInterstitialCancelled = false;

    public void show(Context context, String adUnitId) {
        isInterstitialCancelled = false;
        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (!isInterstitialCancelled) {
                    interstitial.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is only logged; nothing is retried or shown.
                super.onAdFailedToLoad(errorCode);
                Log.e(TAG, "Ad loading error:" + errorCode);
            }
        });
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(
                "B3EEABB8EE11C2BE770B684D95219ECB");
        for (String testDevice : testDevices) {
            builder.addTestDevice(testDevice);
        }
        AdRequest adRequest = builder.build();
        interstitial.loadAd(adRequest);
    }

    void addTestDevice(String android_id) {
        testDevices.add(android_id);
    }

    void cancel() {
    }
}
