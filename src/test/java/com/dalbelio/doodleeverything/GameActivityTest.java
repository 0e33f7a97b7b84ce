/*
 * Checks GameActivity's side of the game under Robolectric. It covers lifecycle steps reaching the
 * engine and sound, touch and key events reaching the engine, the unlock receiver's static flags,
 * and the splash screen's crop and line placement. Each test starts with GameHarness.launch. After
 * activity steps, deliver gives GameService the queued Intents, and glIdle is called before
 * reading calls made on the GL thread.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbelio.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    @Config(shadows = SoundTest.AndroidSoundPool.class)
    public void lifecycleReachesEngineAndSound() throws Exception {
        GameHarness game = GameHarness.launch();
        AndroidSound sound = game.service.getAndroidSound();
        // Adds a sound, asks to play it, then reports its load complete with sample id 1 and
        // status 0. After that it counts as playing.
        int pos = sound.addSound("splash/splash_layout.xml");
        sound.play(pos, false);
        sound.onLoadComplete(null, 1, 0);
        assertTrue(sound.isPlaying(pos));

        // Pausing must both stop the sound and, once the service has its Intent, send pause to the
        // engine.
        game.activity.pause();
        game.deliver();
        assertNotNull(Engine.await("pause"));
        assertFalse(sound.isPlaying(pos));
        // A stop followed by restart is what sets IS_NEED_RELOAD.
        game.activity.stop().restart();
        assertTrue(GameUnlockReceiver.IS_NEED_RELOAD);
        // The Intent with launchFromAlarm true makes this resume pass true. The launch resume
        // before it and the resume after it pass false, giving the three-entry list below.
        game.activity.newIntent(new Intent().putExtra("launchFromAlarm", true)).resume();
        game.deliver();
        game.activity.pause().resume();
        game.deliver();
        game.glIdle();
        assertEquals("[resume(false), resume(true), resume(false)]", Engine.calls("resume").toString());

        game.activity.pause().stop().saveInstanceState(new Bundle());
        game.glIdle();
        game.activity.destroy();
        // Clearing here means the single pause counted below comes only from the Intents queued by
        // this teardown.
        Engine.clear();
        game.deliver();
        assertEquals("[pause()]", Engine.calls("pause").toString());
    }

    /**
     * Builds a MotionEvent with one pointer per x,y pair, with ids 0, 1 and so on in order. An odd
     * trailing value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAndBackReachEngine() throws Exception {
        GameHarness game = GameHarness.launch();
        GameActivity activity = game.activity.get();
        Engine.clear();
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        View view = activity.getGLView();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 1, 2, 3, 4));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 6, 7, 8));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 5, 6, 7, 8));
        // Back is consumed and sent to the engine; any other key returns false.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        game.glIdle();
        // Down and move report every pointer and then id -1 with the first pointer's position.
        // POINTER_UP reports only the lifted pointer 1, then -1 with pointer 0's position.
        assertEquals("[touchDown(0, 1.0, 2.0), touchDown(1, 3.0, 4.0), touchDown(-1, 1.0, 2.0), "
                + "touchMoved(0, 5.0, 6.0), touchMoved(1, 7.0, 8.0), touchMoved(-1, 5.0, 6.0), "
                + "touchUp(1, 7.0, 8.0), touchUp(-1, 5.0, 6.0), backPressed()]",
                Engine.calls().toString());
        // Back is passed to the engine instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    /**
     * Sends a system broadcast and runs the main looper so the registered receiver has handled it.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlockCountsOnlyAfterScreenOffAndAsksForReload() {
        GameHarness.launch();
        // A user-present with no screen-off before it only sets IS_UNLOCK. Reload is asked for
        // only after screen-off then user-present, which clears both flags.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(GameUnlockReceiver.IS_UNLOCK && !GameUnlockReceiver.IS_NEED_RELOAD);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(GameUnlockReceiver.IS_LOCK && !GameUnlockReceiver.IS_UNLOCK);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(GameUnlockReceiver.IS_LOCK || GameUnlockReceiver.IS_UNLOCK);
        assertTrue(GameUnlockReceiver.IS_NEED_RELOAD);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void splashCroppedByLayoutWithLineThenHidden() {
        GameActivity activity = GameHarness.launch().activity.get();
        ImageView splash = (ImageView) ((ViewGroup) activity.getGLView().getParent()).getChildAt(1);
        Bitmap screen = Bitmap.createBitmap(1366, 1000, Bitmap.Config.ARGB_8888);
        // 1366 wide at the screen's 16:9 is 768 high: the crop starts (1000 - 768) / 2 from the top.
        screen.setPixel(0, 116, Color.RED);
        // Set beforehand so the later assertion shows that showWaitScreen clears it.
        GameUnlockReceiver.IS_LOCK = true;
        activity.showWaitScreen(screen);
        activity.showSplashLine(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(GameUnlockReceiver.IS_LOCK);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Bitmap shown = ((BitmapDrawable) splash.getBackground()).getBitmap();
        assertEquals("1366x768", shown.getWidth() + "x" + shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(0, 0));
        float[] matrix = new float[9];
        splash.getImageMatrix().getValues(matrix);
        // The line is centred horizontally: for a 100-wide line, the translation is half of the
        // splash width minus 100.
        assertEquals((splash.getWidth() - 100) / 2, (int) matrix[Matrix.MTRANS_X]);
        // position_percent 90 of splash_layout.xml
        assertEquals((int) ((splash.getHeight() - 10) * 0.9f) + 10, (int) matrix[Matrix.MTRANS_Y]);

        // Hiding makes the splash invisible and also drops the background bitmap.
        activity.hideWaitScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertNull(splash.getBackground());
    }
}
