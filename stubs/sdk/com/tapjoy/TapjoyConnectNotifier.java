package com.tapjoy;

/** Stand-in for Tapjoy's connect notifier. */
public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
