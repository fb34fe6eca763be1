/*
 * Static facade over a single InterstitialAdImpl and a single BannerAd. init must run first, and
 * SnappiiApplication.onCreate calls it; it creates both helpers and gives each the same test
 * device ids. Calls into each helper are serialized on that helper's class object. The show
 * methods throw IllegalStateException before init, while pause, resume and destroy have no such
 * check.
 */
package com.solrafen.snappii.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class SAds {

    private static final String TAG = "SAds";
    private static InterstitialAdImpl interstitialAd;
    private static BannerAd bannerAd;

    private SAds() {
        throw new UnsupportedOperationException("No instances");
    }

    /**
     * Each call replaces both helpers, so test ids registered by an earlier call are dropped.
     */
    public static void init(String... testDevices) {
        synchronized (InterstitialAdImpl.class) {
            interstitialAd = new InterstitialAdImpl();
            for (String testDevice : testDevices) {
                interstitialAd.addTestDevice(testDevice);
            }
        }
        synchronized (BannerAd.class) {
            bannerAd = new BannerAd();
            for (String testDevice : testDevices) {
                bannerAd.addTestDevice(testDevice);
            }
        }
    }

    /**
     * The null check runs before the synchronized block so that a missing init fails fast with a
     * clear message.
     */
    public static void showInterstitial(Activity activity, String adUnitId) {
        checkInterstitialInitialized();
        synchronized (InterstitialAdImpl.class) {
            interstitialAd.show(activity, adUnitId);
        }
    }

    public static void showBanner(ViewGroup container, String adUnitId) {
        checkBannerInititalized();
        synchronized (BannerAd.class) {
            SAds.bannerAd.show(container, adUnitId);
        }
    }

    /**
     * Pause and resume reach only the banner; the interstitial has no lifecycle hooks here.
     */
    public static void pause() {
        synchronized (BannerAd.class) {
            bannerAd.pause();
        }
    }

    /**
     * Destroys the banner first, then asks the interstitial helper to cancel, each under its own
     * lock.
     */
    public static void destroy() {
        synchronized (BannerAd.class) {
            bannerAd.destroy();
        }
        synchronized (InterstitialAdImpl.class) {
            interstitialAd.cancel();
        }
    }

    public static void resume() {
        synchronized (BannerAd.class) {
            bannerAd.resume();
        }
    }

    private static void checkInterstitialInitialized() {
        if (interstitialAd == null) {
            synchronized (InterstitialAdImpl.class) {
                if (interstitialAd == null) {
                    throwIllegalState();
                }
            }
        }
    }

    private static void checkBannerInititalized() {
        if (bannerAd == null) {
            synchronized (InterstitialAdImpl.class) {
                if (bannerAd == null) {
                    throwIllegalState();
                }
            }
        }
    }

    private static void throwIllegalState() {
        throw new IllegalStateException("Must call init() first");
    }
}
