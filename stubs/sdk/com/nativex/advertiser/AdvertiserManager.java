package com.nativex.advertiser;

import android.content.Context;

/** Stand-in for NativeX's advertiser tracking (replaces the vendor class): it reports app runs to no server, so it has nothing to answer. */
public class AdvertiserManager {
    public static void initialize(Context context, boolean enableLogging) {
    }

    public static void appWasRun(int appId) {
    }

    public static void release() {
    }
}
