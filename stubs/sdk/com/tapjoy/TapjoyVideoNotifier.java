package com.tapjoy;

/** Stand-in for Tapjoy's video notifier. */
public interface TapjoyVideoNotifier {
    void videoStart();

    void videoError(int statusCode);

    void videoComplete();
}
