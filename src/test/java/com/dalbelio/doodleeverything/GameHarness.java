package com.dalbelio.doodleeverything;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalbelio.engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Launches the game as Android does: Game, then GameActivity created, started and resumed, and
 * each Intent it passes to startService delivered in order to one GameService (created once,
 * then onStartCommand per Intent), as the activity manager would.
 */
public final class GameHarness {
    public final ActivityController<GameActivity> activity;
    public GameService service;
    private ServiceController<GameService> serviceController;
    private int startId = 0;

    private GameHarness(ActivityController<GameActivity> activity) {
        this.activity = activity;
    }

    /** A fresh process: the engine and the game's static state start empty. */
    public static GameHarness launch() {
        Engine.clear();
        resetStatic(GameService.class, "mTwitterImpl");
        resetStatic(GameService.class, "mFacebookImpl");
        GameUnlockReceiver.IS_LOCK = GameUnlockReceiver.IS_UNLOCK = GameUnlockReceiver.IS_NEED_RELOAD = false;
        GameHarness game = new GameHarness(Robolectric.buildActivity(GameActivity.class));
        game.activity.create().start().postCreate(null).resume().visible();
        game.deliver();
        game.glIdle();
        return game;
    }

    /** Waits until the GL thread has run every event queued before, such as the engine's init and resume. */
    public void glIdle() {
        CountDownLatch done = new CountDownLatch(1);
        activity.get().getGLView().queueEvent(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the GL thread did not run its events");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands GameService every Intent passed to startService since the last call, in order. */
    public GameHarness deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !GameService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // a bindService Intent, which Robolectric lists too
            }
            if (serviceController == null) {
                serviceController = Robolectric.buildService(GameService.class, intent);
                service = serviceController.create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    private static void resetStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
