/*
 * Robolectric tests of the Google Play Games link, with the signed-in account, unlocked
 * achievements and leaderboard scores kept in static state that is reset before each test. With an
 * account, a connect succeeds at once. Without one, it starts a resolution with request code 5000,
 * and that screen's result decides the sign-in. Achievement and leaderboard screens start for a
 * result with code 5001. Connect callbacks are compared as the string of the engine's recorded
 * calls.
 */
package com.dalbelio.gamesocialnetworkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.engine.Engine;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private static final String ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private GameHarness game;

    @Before
    public void setUp() {
        GoogleApiClient.setSignedInAccount(null);
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.scores.clear();
    }

    private String connectCallbacks() {
        return Engine.calls("connectToSocialNetworkCallback").toString();
    }

    private void connect(long opaque) {
        game.service.connectToGameCenter(opaque);
        game.deliver();
    }

    private void result(int requestCode, int resultCode) {
        shadowOf(game.activity.get()).callOnActivityResult(requestCode, resultCode, null);
        game.deliver();
    }

    private String nextScreen() {
        ShadowActivity.IntentForResult started = shadowOf(game.activity.get()).getNextStartedActivityForResult();
        // Both screens use request code 5001, which the reconnect test answers.
        assertEquals(5001, started.requestCode);
        return started.intent.getAction();
    }

    @Test
    public void withAccountConnectsReportsAndShowsScreens() {
        GoogleApiClient.setSignedInAccount("player");
        game = GameHarness.launch();
        connect(7);
        assertEquals("[connectToSocialNetworkCallback(7, true)]", connectCallbacks());

        // The game's names map to Play ids: first_element becomes achievement-first-element and
        // elements_found becomes leaderboard-elements-found; the score is kept as a long.
        game.service.reportAchievement("first_element", 100f);
        game.service.reportScore("elements_found", 42);
        assertEquals(Collections.singleton("achievement-first-element"), Games.Achievements.unlocked);
        assertEquals(Collections.singletonMap("leaderboard-elements-found", 42L), Games.Leaderboards.scores);

        game.service.showAchievements();
        assertEquals(ACHIEVEMENTS, nextScreen());
        game.service.showLeaderboard("elements_found");
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", nextScreen());
    }

    @Test
    public void withoutAccountTheResolutionDecidesTheSignIn() {
        game = GameHarness.launch();
        connect(8);
        // Without an account the connect starts an intent sender with code 5000 and reports
        // nothing until its result arrives.
        assertEquals(5000, shadowOf(game.activity.get()).getLastIntentSenderRequest().requestCode);
        assertEquals("[]", connectCallbacks());
        // RESULT_CANCELED reports failure under handle 8.
        result(5000, Activity.RESULT_CANCELED);
        assertEquals("[connectToSocialNetworkCallback(8, false)]", connectCallbacks());

        connect(9);
        // The resolution's screen stops the game's activity until it answers.
        game.activity.pause().stop().restart();
        game.deliver();
        // The account exists before RESULT_OK arrives, so the sign-in for handle 9 succeeds after
        // the activity restart.
        GoogleApiClient.setSignedInAccount("player");
        result(5000, Activity.RESULT_OK);
        assertEquals("[connectToSocialNetworkCallback(8, false), connectToSocialNetworkCallback(9, true)]",
                connectCallbacks());
    }

    @Test
    public void reconnectRequiredAndActivityStopDropTheSignIn() {
        GoogleApiClient.setSignedInAccount("player");
        game = GameHarness.launch();
        connect(1);
        // 10001 is Play Games' reconnect-required result on a 5001 screen. It drops the sign-in,
        // so the achievement is not reported, yet showAchievements still starts its screen.
        result(5001, 10001);
        game.service.reportAchievement("all_elements", 100f);
        assertTrue(Games.Achievements.unlocked.isEmpty());
        game.service.showAchievements();
        game.deliver();
        assertEquals(ACHIEVEMENTS, nextScreen());

        // Stopping the activity also drops the sign-in, so the score is not stored; the next
        // connect succeeds because the account is still set.
        game.activity.pause().stop();
        game.deliver();
        game.service.reportScore("elements_found", 5);
        assertTrue(Games.Leaderboards.scores.isEmpty());
        connect(2);
        assertEquals("[connectToSocialNetworkCallback(1, true), connectToSocialNetworkCallback(2, true)]",
                connectCallbacks());
    }
}
