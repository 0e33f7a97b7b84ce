package com.lanrania.sdk.android.listeners;

import com.lanrania.sdk.android.BrandConnectParameters;

/** Stand-in for the publisher agent's BrandConnect listener. */
public interface OnBrandConnectStateChangedListener {
    void onInitSuccess(BrandConnectParameters campaigns);

    void onInitFail(String description);

    void onAdFinished(String campaignName, int receivedCredits);

    void noMoreOffers();
}
