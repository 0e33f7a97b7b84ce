package com.nativex.monetization.listeners;

/** Stand-in for the base of NativeX's currency listeners. */
public interface CurrencyListenerBase {
}
