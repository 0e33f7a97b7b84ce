package com.chartboost.sdk;

/** Stand-in for the Chartboost SDK's delegate (replaces the vendor class): the interstitial events it reports, doing nothing unless overridden. */
public abstract class ChartboostDelegate {
    public void didDismissInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }
}
