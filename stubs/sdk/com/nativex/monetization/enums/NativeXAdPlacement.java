package com.nativex.monetization.enums;

/** Stand-in for NativeX's ad placements. */
public enum NativeXAdPlacement {
    Level_Completed
}
