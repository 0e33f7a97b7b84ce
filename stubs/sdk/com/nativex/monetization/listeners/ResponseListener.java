package com.nativex.monetization.listeners;

/** Stand-in for NativeX's balance query listener. */
public interface ResponseListener {
    void onComplete(boolean isAvailable);
}
