package com.nativex.monetization.listeners;

import com.nativex.monetization.business.Balance;

import java.util.List;

/** Stand-in for NativeX's currency listener: told the balances redeemed. */
public interface CurrencyListenerV1 extends CurrencyListenerBase {
    void onRedeem(List<Balance> balances);
}
