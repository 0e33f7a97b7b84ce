package com.dalbelio.doodleeverything;

import android.view.View;
import android.view.ViewGroup;

import com.dalbelio.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=GameLauncher` launches the game as Android does, then prints
 * what the engine stand-in received and the activity's view tree. Surefire skips it otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void launch() {
        GameHarness game = GameHarness.launch();
        System.out.println("Application: " + game.service.getApplication().getClass().getName());
        System.out.println("Engine received:");
        for (Engine.Call call : Engine.calls()) {
            System.out.println("  " + call);
        }
        System.out.println("Views:");
        print(game.activity.get().getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
