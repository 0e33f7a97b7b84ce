package com.tapjoy;

/** Stand-in for Tapjoy's spend points notifier. */
public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
