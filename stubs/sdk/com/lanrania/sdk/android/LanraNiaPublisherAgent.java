package com.lanrania.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the publisher agent's BrandConnect videos (replaces the vendor class).
 * initializeBrandConnect starts it with no campaign; a run or test hands it campaigns through
 * addCampaign, each watched in full when shown. The listener is called on the main thread, after
 * the call.
 */
public class LanraNiaPublisherAgent {
    private static LanraNiaPublisherAgent instance;
    private final Map<String, Integer> campaigns = new LinkedHashMap<>();
    private OnBrandConnectStateChangedListener listener;

    public static LanraNiaPublisherAgent getInstance(Context context) {
        if (instance == null) {
            instance = new LanraNiaPublisherAgent();
        }
        return instance;
    }

    public static void addCampaign(String name, int credits) {
        instance.campaigns.put(name, credits);
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void initializeBrandConnect(Context context, String applicationKey, String applicationUserId,
            OnBrandConnectStateChangedListener listener, Map<String, String> extraParameters) {
        this.listener = listener;
        campaigns.clear();
        answer(() -> {
            if (campaigns.isEmpty()) {
                listener.onInitFail("No campaigns");
            } else {
                listener.onInitSuccess(new BrandConnectParameters());
            }
        });
    }

    public void showBrandConnect(Context context) {
        answer(() -> {
            if (!campaigns.isEmpty()) {
                String name = campaigns.keySet().iterator().next();
                listener.onAdFinished(name, campaigns.remove(name));
            }
            if (campaigns.isEmpty()) {
                listener.noMoreOffers();
            }
        });
    }

    public void showOfferWall(Context context, String applicationKey, String applicationUserId, Map<String, String> extraParameters) {
    }

    public void applictionPaused() {
    }

    public void applictionResumed() {
    }

    public void applictionStopped(Context context) {
    }

    public void release() {
        listener = null;
    }
}
