package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.RichMediaEvent;

/** Stand-in for NativeX's interstitial event listener. */
public interface OnRichMediaEvent {
    void onEvent(RichMediaEvent event, String feedback);
}
