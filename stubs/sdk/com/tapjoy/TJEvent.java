package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Tapjoy event (replaces the vendor class). A send asks the network (TapjoyConnect)
 * for content for the event's name and completes, on the main thread, with whether it had some;
 * content got is ready to show once, and shown content stays on screen until the user closes it
 * (TapjoyConnect.closeContent).
 */
public class TJEvent {
    private final String name;
    private final TJEventCallback callback;
    private boolean ready;

    public TJEvent(Context context, String name, TJEventCallback callback) {
        this.name = name;
        this.callback = callback;
    }

    public void enablePreload(boolean preload) {
    }

    public void send() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = TapjoyConnect.getTapjoyConnectInstance().takeContent(name);
            callback.sendEventCompleted(this, ready);
            if (ready) {
                callback.contentIsReady(this, 1);
            }
        });
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        if (ready) {
            ready = false;
            TapjoyConnect.getTapjoyConnectInstance().show(this);
            callback.contentDidShow(this);
        }
    }

    void close() {
        callback.contentDidDisappear(this);
    }
}
