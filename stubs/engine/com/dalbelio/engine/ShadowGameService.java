/*
 * Under Robolectric these bodies run in place of GameService's native engine callbacks, so nothing
 * reaches a native library. Each call only appends its name and arguments, in parameter order, to
 * Engine's list and leaves no other effect.
 */
package com.dalbelio.engine;

import com.dalbelio.doodleeverything.GameService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Engine stand-in: GameService's native callbacks into the engine, each recorded in Engine.
 * isSplashScreenActive answers false.
 */
@Implements(GameService.class)
public class ShadowGameService extends ShadowService {

    @Implementation
    protected static void retrievePriceListCallback(String prices, long opaque) {
        Engine.record("retrievePriceListCallback", prices, opaque);
    }

    @Implementation
    protected static void retrievePurchasesCallback(String items, long opaque) {
        Engine.record("retrievePurchasesCallback", items, opaque);
    }

    @Implementation
    protected static void buyInAppCallback(long opaque, String receiptString, boolean success, String errorMsg, String inAppId) {
        Engine.record("buyInAppCallback", opaque, receiptString, success, errorMsg, inAppId);
    }

    @Implementation
    protected static void consumeInAppCallback(long opaque, boolean success, String errorMsg) {
        Engine.record("consumeInAppCallback", opaque, success, errorMsg);
    }

    @Implementation
    protected static boolean isSplashScreenActive() {
        Engine.record("isSplashScreenActive");
        return false;
    }

    @Implementation
    protected static void loadResourceCallback(long opaque, byte[] data, int size) {
        Engine.record("loadResourceCallback", opaque, data, size);
    }

    @Implementation
    protected static void buyManaCallbackExternalInAppSystem(long opaque, boolean isBuy) {
        Engine.record("buyManaCallbackExternalInAppSystem", opaque, isBuy);
    }

    @Implementation
    protected static void connectToSocialNetworkCallback(long opaque, boolean result) {
        Engine.record("connectToSocialNetworkCallback", opaque, result);
    }

    @Implementation
    protected static void connectToGooglePlusCallback(long opaque, boolean isConnect, String id) {
        Engine.record("connectToGooglePlusCallback", opaque, isConnect, id);
    }

    @Implementation
    protected static void shareToGooglePlusCallback(long opaque, boolean isConnect) {
        Engine.record("shareToGooglePlusCallback", opaque, isConnect);
    }

    @Implementation
    protected static void connectTwitterCallback(long opaque, boolean isConnect, String id) {
        Engine.record("connectTwitterCallback", opaque, isConnect, id);
    }

    @Implementation
    protected static void shareTwitterCallback(long opaque, boolean isSharing) {
        Engine.record("shareTwitterCallback", opaque, isSharing);
    }

    @Implementation
    protected static void checkFollowTwitterCallback(long opaque, boolean isLike, String msg) {
        Engine.record("checkFollowTwitterCallback", opaque, isLike, msg);
    }

    @Implementation
    protected static void connectFacebookCallback(long opaque, boolean isConnect, String id, String accessToken) {
        Engine.record("connectFacebookCallback", opaque, isConnect, id, accessToken);
    }

    @Implementation
    protected static void shareFacebookCallback(long opaque, boolean isSharing) {
        Engine.record("shareFacebookCallback", opaque, isSharing);
    }

    @Implementation
    protected static void checkLikeFacebookCallback(long opaque, boolean isLike, String msg) {
        Engine.record("checkLikeFacebookCallback", opaque, isLike, msg);
    }

    @Implementation
    protected static void checkLicensingCallback(boolean success) {
        Engine.record("checkLicensingCallback", success);
    }

    @Implementation
    protected static void endShowAdCallback(String data) {
        Engine.record("endShowAdCallback", data);
    }

    @Implementation
    protected static void forceCheckBonusCallback(String data) {
        Engine.record("forceCheckBonusCallback", data);
    }

    @Implementation
    protected static void turnMusicOffCallback() {
        Engine.record("turnMusicOffCallback");
    }

    @Implementation
    protected static void updateMusicSettingCallback() {
        Engine.record("updateMusicSettingCallback");
    }
}
