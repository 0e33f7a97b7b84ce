package com.nativex.monetization.listeners;

/** Stand-in for NativeX's session listener. */
public interface SessionListener {
    void createSessionCompleted(boolean sessionSuccess, boolean isOfferWallEnabled, String sessionId);
}
