package com.nativex.monetization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for NativeX monetization (replaces the vendor class). initialize starts it with no offer
 * wall, no interstitial and nothing to redeem; a run or test hands it those through enableOfferWall,
 * addInterstitial and addBalance. Answers come on the main thread, after the call, and only once
 * initialized.
 */
public class MonetizationManager {
    private static boolean initialized;
    private static boolean offerWall;
    private static int interstitials;
    private static final List<Balance> BALANCES = new ArrayList<>();

    public static void enableOfferWall() {
        offerWall = true;
    }

    public static void addInterstitial() {
        interstitials++;
    }

    public static void addBalance(String amount) {
        BALANCES.add(new Balance(amount, "coins"));
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void initialize(Context context, String appName, int appId, String userId, String packageName) {
        initialized = true;
        offerWall = false;
        interstitials = 0;
        BALANCES.clear();
    }

    public static void enableLogging(boolean enable) {
    }

    public static void createSession(SessionListener listener) {
        answer(() -> listener.createSessionCompleted(initialized, initialized && offerWall, initialized ? "session" : null));
    }

    public static void redeemCurrency(Context context, CurrencyListenerBase listener, boolean showConfirmation) {
        answer(() -> {
            if (initialized && !BALANCES.isEmpty()) {
                List<Balance> redeemed = new ArrayList<>(BALANCES);
                BALANCES.clear();
                ((CurrencyListenerV1) listener).onRedeem(redeemed);
            }
        });
    }

    public static void getAvailableBalances(Context context, ResponseListener listener) {
        answer(() -> listener.onComplete(initialized && !BALANCES.isEmpty()));
    }

    public static void fetchInterstitial(Context context, NativeXAdPlacement placement, OnRichMediaEvent listener) {
        answer(() -> {
            if (initialized && interstitials > 0) {
                listener.onEvent(RichMediaEvent.FETCHED, placement.name());
            } else {
                listener.onEvent(RichMediaEvent.NO_AD, placement.name());
            }
        });
    }

    public static void showInterstitial(Context context, NativeXAdPlacement placement) {
        if (interstitials > 0) {
            interstitials--;
        }
    }

    public static void showOfferWall() {
    }

    public static void release() {
        initialized = false;
    }
}
