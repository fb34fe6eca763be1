/*
 * Shows one banner ad at a time inside a container view and passes lifecycle calls on to it. show
 * first destroys any earlier banner, then builds a smart-banner AdView, attaches it to the
 * container and loads a request carrying every test device added so far. pause, resume and destroy
 * do nothing while no banner exists.
 */
package com.solrafen.snappii.ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

class BannerAd {

    /**
     * Read only when show builds its request, so a device added after show takes effect from the
     * next show.
     */
    private final List<String> testDevices = new ArrayList<>();

    private AdView adView;

    void show(ViewGroup container, String adUnitId) {
        // Detaches and frees any earlier banner, so calling show twice leaves one AdView in the
        // container, not two.
        destroy();
        adView = new AdView(container.getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);

        AdRequest.Builder builder = new AdRequest.Builder();
        for (String testDevice : testDevices) {
            builder.addTestDevice(testDevice);
        }
        adView.loadAd(builder.build());
    }

    void addTestDevice(String androidId) {
        testDevices.add(androidId);
    }

    void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    void destroy() {
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
    }
}
