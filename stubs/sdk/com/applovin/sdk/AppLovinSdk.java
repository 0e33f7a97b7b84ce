package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppLovin SDK (replaces the vendor library): it starts with no ad to serve; a run
 * or test hands it rewarded videos through addAd.
 */
public class AppLovinSdk {
    public static final List<AppLovinAd> ADS = new ArrayList<>();

    public static void initializeSdk(Context context) {
        ADS.clear();
    }

    /** The network gets a video rewarding amount; the user will watch percentViewed of it. */
    public static void addAd(String amount, double percentViewed) {
        ADS.add(new AppLovinAd(amount, percentViewed));
    }
}
