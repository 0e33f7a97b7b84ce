package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the shared Chartboost SDK (replaces the vendor class). It starts with no
 * interstitial to fill; a run or test adds some through addInterstitial and closes a shown one
 * through closeInterstitial, as the user would. Caching finishes on the main thread, after the call.
 */
public class Chartboost {
    private static final String LOCATION = "Default";
    private static final Chartboost SHARED = new Chartboost();
    private int fill;
    private boolean cached;
    private boolean showing;
    private ChartboostDelegate delegate;

    public static Chartboost sharedChartboost() {
        return SHARED;
    }

    public static void addInterstitial() {
        SHARED.fill++;
    }

    public static void closeInterstitial() {
        if (SHARED.showing) {
            SHARED.showing = false;
            SHARED.delegate.didDismissInterstitial(LOCATION);
            SHARED.delegate.didCloseInterstitial(LOCATION);
        }
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.delegate = delegate;
        fill = 0;
        cached = showing = false;
    }

    public void startSession() {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void cacheInterstitial() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cached && fill > 0) {
                fill--;
                cached = true;
            }
        });
    }

    public boolean hasCachedInterstitial() {
        return cached;
    }

    public void showInterstitial() {
        if (cached) {
            cached = false;
            showing = true;
        }
    }
}
