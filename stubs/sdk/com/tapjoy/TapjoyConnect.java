package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the Tapjoy connection (replaces the vendor class). Each connect makes a new one with
 * a session open and no tap points nor event content on the network's side; a run or test sets
 * that balance through setTapPoints, hands content through addContent, closes shown content
 * through closeContent, as the user would, and reads the session through isSessionOpen. Requests
 * answer on the main thread, after the call.
 */
public class TapjoyConnect {
    private static final String CURRENCY = "Tap Points";
    private static TapjoyConnect instance;
    private int points;
    private boolean sessionOpen = true;
    private final List<String> content = new ArrayList<>();
    private TJEvent shown;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
        instance = new TapjoyConnect();
        answer(notifier::connectSuccess);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public static void setTapPoints(int total) {
        instance.points = total;
    }

    /** The network gets content (a video) for the next send of the event of that name. */
    public static void addContent(String eventName) {
        instance.content.add(eventName);
    }

    public static void closeContent() {
        TJEvent event = instance.shown;
        instance.shown = null;
        if (event != null) {
            event.close();
        }
    }

    boolean takeContent(String eventName) {
        return content.remove(eventName);
    }

    void show(TJEvent event) {
        shown = event;
    }

    public static boolean isSessionOpen() {
        return instance.sessionOpen;
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void setVideoNotifier(TapjoyVideoNotifier notifier) {
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        answer(() -> notifier.getUpdatePoints(CURRENCY, points));
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        answer(() -> {
            if (amount > points) {
                notifier.getSpendPointsResponseFailed("Balance too low");
            } else {
                points -= amount;
                notifier.getSpendPointsResponse(CURRENCY, points);
            }
        });
    }

    public void showOffers(TapjoyOffersNotifier notifier) {
        answer(notifier::getOffersResponse);
    }

    public void enableDisplayAdAutoRefresh(boolean enable) {
    }

    public void appPause() {
        sessionOpen = false;
    }

    public void appResume() {
        sessionOpen = true;
    }

    public void sendShutDownEvent() {
        sessionOpen = false;
    }
}
