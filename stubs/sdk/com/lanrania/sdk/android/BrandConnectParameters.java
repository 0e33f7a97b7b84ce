package com.lanrania.sdk.android;

/** Stand-in for the BrandConnect campaigns an init reports (replaces the vendor class); the game reads none of it. */
public class BrandConnectParameters {
}
