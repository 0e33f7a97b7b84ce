/*
 * Launches the game once and checks the wiring. The service's application must be Game, and the GL
 * view's parent must hold the OFAndroidView first and an ImageView second. The engine's init must
 * receive the service and the absolute path of the files directory, which then exists. The first
 * resume the engine sees carries false.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbelio.engine.Engine;
import com.dalbelio.openframeworks.OFAndroidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {

    @Test
    public void launchCreatesViewsServiceAndInitialisesEngineWithFilesDir() {
        GameHarness game = GameHarness.launch();
        assertTrue(game.service.getApplication() instanceof Game);

        ViewGroup root = (ViewGroup) game.activity.get().getGLView().getParent();
        assertTrue(root.getChildAt(0) instanceof OFAndroidView);
        assertTrue(root.getChildAt(1) instanceof ImageView);

        // Waits for the init call to be recorded, then reads its two arguments.
        Engine.Call init = Engine.await("init");
        assertSame(game.service, init.arg(0));
        File files = new File(game.service.getApplicationInfo().dataDir, "files");
        assertEquals(files.getAbsolutePath(), init.arg(1));
        assertTrue(files.isDirectory());
        assertEquals(false, Engine.await("resume").arg(0));
    }
}
