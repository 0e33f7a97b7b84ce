package com.nativex.monetization.business;

/** Stand-in for a NativeX currency balance (replaces the vendor class). */
public class Balance {
    private final String amount;
    private final String displayName;

    public Balance(String amount, String displayName) {
        this.amount = amount;
        this.displayName = displayName;
    }

    public String getAmount() {
        return amount;
    }

    public String getDisplayName() {
        return displayName;
    }
}
