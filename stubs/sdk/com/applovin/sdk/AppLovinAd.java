package com.applovin.sdk;

/** Stand-in for an AppLovin ad (replaces the vendor type): its reward and how much of it the user watches. */
public class AppLovinAd {
    public final String amount;
    public final double percentViewed;

    AppLovinAd(String amount, double percentViewed) {
        this.amount = amount;
        this.percentViewed = percentViewed;
    }
}
