/*
 * Hands the launched game's GL view a GL10 proxy and drives its renderer callbacks by hand. It
 * checks in Engine's record that they reach the native app: surfaceChanged is recorded before
 * surfaceCreated, although onSurfaceCreated is called first. It also checks that the reload flag
 * set on creation is cleared once frames are drawn.
 */
package com.dalbelio.openframeworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameUnlockReceiver;
import com.dalbelio.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class OFAndroidViewTest {

    @Test
    public void surfaceCallbacksReachEngineWithReloadFlag() {
        OFAndroidView view = GameHarness.launch().activity.get().getGLView();
        // Clears what launching recorded, so the expected list holds only the calls made below.
        Engine.clear();
        // Every method of this proxy answers the same string, and GL10 is only an interface, so no
        // real GL context is needed.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> "GL_OES_rgb8_rgba8");
        view.onSurfaceCreated(gl, null);
        assertTrue(GameUnlockReceiver.IS_NEED_RELOAD);
        view.onSurfaceChanged(gl, 1280, 720);
        view.onDrawFrame(gl);
        view.onDrawFrame(gl);
        assertFalse(GameUnlockReceiver.IS_NEED_RELOAD);
        assertEquals("[surfaceChanged(1280, 720), surfaceCreated(true), render(), render()]",
                Engine.calls().toString());
    }
}
