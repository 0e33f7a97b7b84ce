package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Tapjoy event (replaces the vendor class). The network has no content for any
 * event, so a send completes, on the main thread, with none available and nothing to show.
 */
public class TJEvent {
    private final TJEventCallback callback;

    public TJEvent(Context context, String name, TJEventCallback callback) {
        this.callback = callback;
    }

    public void enablePreload(boolean preload) {
    }

    public void send() {
        new Handler(Looper.getMainLooper()).post(() -> callback.sendEventCompleted(this, false));
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
