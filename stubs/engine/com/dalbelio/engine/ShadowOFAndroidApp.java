/*
 * OFAndroidApp's native methods here only append to Engine's list, so no engine is initialised or
 * drawn, and backPressed answers a fixed false.
 */
package com.dalbelio.engine;

import com.dalbelio.openframeworks.OFAndroidApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the native methods of OFAndroidApp, each recorded in Engine. */
@Implements(OFAndroidApp.class)
public class ShadowOFAndroidApp {

    @Implementation
    protected static void init(Object instance, String docPath) {
        Engine.record("init", instance, docPath);
    }

    @Implementation
    protected static void destroy() {
        Engine.record("destroy");
    }

    @Implementation
    protected static void pause() {
        Engine.record("pause");
    }

    @Implementation
    protected static void resume(boolean launchedFromAlarm) {
        Engine.record("resume", launchedFromAlarm);
    }

    @Implementation
    protected static void render() {
        Engine.record("render");
    }

    @Implementation
    protected static void surfaceCreated(boolean isNeedReload) {
        Engine.record("surfaceCreated", isNeedReload);
    }

    @Implementation
    protected static void surfaceChanged(int w, int h) {
        Engine.record("surfaceChanged", w, h);
    }

    @Implementation
    protected static void touchMoved(int index, float x, float y) {
        Engine.record("touchMoved", index, x, y);
    }

    @Implementation
    protected static void touchDown(int index, float x, float y) {
        Engine.record("touchDown", index, x, y);
    }

    @Implementation
    protected static void touchUp(int index, float x, float y) {
        Engine.record("touchUp", index, x, y);
    }

    @Implementation
    protected static void playerCompleted(long nativePlayer) {
        Engine.record("playerCompleted", nativePlayer);
    }

    @Implementation
    protected static boolean backPressed() {
        Engine.record("backPressed");
        return false;
    }
}
