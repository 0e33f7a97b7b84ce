package com.applovin.sdk;

import java.util.Map;

/** Stand-in for the AppLovin SDK's reward listener. */
public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, Map rewardsMap);

    void userOverQuota(AppLovinAd ad, Map rewardsMap);

    void userRewardRejected(AppLovinAd ad, Map rewardsMap);

    void validationRequestFailed(AppLovinAd ad, int errorCode);

    void userDeclinedToViewAd(AppLovinAd ad);
}
