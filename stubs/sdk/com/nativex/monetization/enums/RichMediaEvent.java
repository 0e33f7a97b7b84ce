package com.nativex.monetization.enums;

/** Stand-in for NativeX's interstitial events. */
public enum RichMediaEvent {
    FETCHED, NO_AD
}
