/*
 * Plays no video, unlike AppLovin's class, which shows one full screen: show just posts the
 * listener calls to the main thread, rewarding only at percentViewed 100 or more.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppLovin's rewarded video (replaces the vendor class): preload takes the network's
 * next ad, show plays it; listeners are called on the main thread, after the call returns.
 */
public class AppLovinIncentivizedInterstitial {
    private static final int NO_FILL = 204;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd loaded;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(AppLovinAdLoadListener listener) {
        main.post(() -> {
            if (loaded == null && !AppLovinSdk.ADS.isEmpty()) {
                loaded = AppLovinSdk.ADS.remove(0);
            }
            if (loaded != null) {
                listener.adReceived(loaded);
            } else {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }

    public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener) {
        AppLovinAd ad = loaded;
        loaded = null;
        if (ad == null) {
            return;
        }
        main.post(() -> {
            playbackListener.videoPlaybackBegan(ad);
            boolean fullyWatched = ad.percentViewed >= 100;
            if (fullyWatched) {
                Map<String, String> reward = new HashMap<>();
                reward.put("currency", "coins");
                reward.put("amount", ad.amount);
                rewardListener.userRewardVerified(ad, reward);
            }
            playbackListener.videoPlaybackEnded(ad, ad.percentViewed, fullyWatched);
        });
    }
}
