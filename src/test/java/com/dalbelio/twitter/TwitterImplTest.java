/*
 * Runs TwitterImpl's connect, share, follow-check and disconnect flows end to end against a local
 * TwitterServer that twitter4j is pointed at. The browser is played by reading the started VIEW
 * intent and building CallbackActivity with the callback URL. Each test begins with the server
 * reset, user 42 named player, and a fresh launch. restart() drops the TwitterImpl instance but
 * keeps the preferences, so a test can show the access token survives. Results are read with
 * Engine.await, as callbacks may come off the main thread. Engine.clear() between steps stops a
 * later await from returning an earlier call of the same name.
 */
package com.dalbelio.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.engine.Engine;
import com.dalbelio.services.TwitterServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterImplTest {
    private static String base;
    private GameHarness game;

    @BeforeClass
    public static void startServer() throws Exception {
        // twitter4j reads these when its classes load, so before any of them does.
        base = TwitterServer.start();
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
    }

    @AfterClass
    public static void stopServer() {
        TwitterServer.stop();
    }

    @Before
    public void setUp() {
        // The server's users, tokens and statuses live outside the test instance, so they are
        // reset and the player added before every launch.
        TwitterServer.reset();
        TwitterServer.addUser(42, "player");
        restart();
    }

    /** A fresh process; the shared preferences are kept. */
    private void restart() {
        // Without nulling the singleton the relaunched game would keep the old instance, and a
        // test could not tell in-memory state from what was read back from preferences.
        TwitterImpl.setInstance(null);
        game = GameHarness.launch();
    }

    /** The request token of the authorise page the browser was opened on. */
    private String browse() throws InterruptedException {
        Intent intent;
        // The authorise page is opened after a request-token fetch that may run on another thread.
        // The main looper is therefore idled and polled every 10 ms, up to 500 times (about 5 s);
        // on timeout intent stays null and the next line throws.
        for (int wait = 0; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith(base + "oauth/authorize?"));
        return intent.getData().getQueryParameter("oauth_token");
    }

    private void callback(String query) {
        // Creating the activity with this VIEW intent plays the browser being sent back after the
        // user's choice.
        Robolectric.buildActivity(CallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.gamestudio.example/twitter-callback?" + query))).create();
    }

    /** The browser and the user: the user authorises the request token. */
    private void authorise() throws InterruptedException {
        String token = browse();
        // The server gives a verifier for a token it issued, so the access-token exchange can
        // succeed.
        callback("oauth_token=" + token + "&oauth_verifier=" + TwitterServer.authorise(token, "player"));
    }

    private void connect() throws InterruptedException {
        game.service.connectTwitter(1);
        authorise();
        // Arguments are opaque, success and the user id as a string.
        assertEquals(asList(1L, true, "42"), Engine.await("connectTwitterCallback").args);
        // Cleared so each test's later await finds new calls, not this connect callback.
        Engine.clear();
    }

    @Test
    public void connectStoresTheAccessToken() throws Exception {
        connect();
        assertTrue(game.service.isConnectedTwitter());
    }

    @Test
    public void connectFailsWhenRefusedOrWithAVerifierNotIssued() throws Exception {
        game.service.connectTwitter(1);
        // A denied parameter in place of a verifier answers false with a null id.
        callback("denied=" + browse());
        assertEquals(asList(1L, false, null), Engine.await("connectTwitterCallback").args);
        Engine.clear();
        game.service.connectTwitter(2);
        // A verifier the server never issued fails the same way, and nothing is stored.
        callback("oauth_token=" + browse() + "&oauth_verifier=guessed");
        assertEquals(asList(2L, false, null), Engine.await("connectTwitterCallback").args);
        assertFalse(game.service.isConnectedTwitter());
    }

    @Test
    public void sharePostsAlsoAfterARestart() throws Exception {
        connect();
        game.service.shareTwitter("Hello", 2);
        assertEquals(asList(2L, true), Engine.await("shareTwitterCallback").args);
        // The second share runs in a relaunched game, so it can post only with the token loaded
        // from preferences.
        restart();
        game.service.shareTwitter("Again", 3);
        assertEquals(asList(3L, true), Engine.await("shareTwitterCallback").args);
        // Statuses carry the poster's name, so both posts were made as player.
        assertEquals(asList("player: Hello", "player: Again"), TwitterServer.statuses());
    }

    @Test
    public void connectAndSharePostsAfterTheCallback() throws Exception {
        game.service.connectAndShareTwitter("Hi", 4);
        authorise();
        assertEquals(asList(4L, true), Engine.await("shareTwitterCallback").args);
        assertEquals(asList("player: Hi"), TwitterServer.statuses());
        // Connect-and-share reports only through the share callback, never the connect one.
        assertTrue(Engine.calls("connectTwitterCallback").isEmpty());
    }

    @Test
    public void checkFollowAfterARestart() throws Exception {
        TwitterServer.addUser(7, "studio");
        TwitterServer.addUser(8, "fan");
        TwitterServer.follow("player", "studio");
        TwitterServer.follow("fan", "player");
        connect();
        restart();
        game.service.checkFollowTwitter("studio", 5);
        // Three outcomes are checked. A user the player follows gives true with an empty message.
        // A user who only follows the player gives "user not follow". An unknown name gives
        // "invalid request".
        assertEquals(asList(5L, true, ""), Engine.await("checkFollowTwitterCallback").args);
        Engine.clear();
        game.service.checkFollowTwitter("fan", 6);
        assertEquals(asList(6L, false, "user not follow"), Engine.await("checkFollowTwitterCallback").args);
        Engine.clear();
        game.service.checkFollowTwitter("nobody", 7);
        assertEquals(asList(7L, false, "invalid request"), Engine.await("checkFollowTwitterCallback").args);
    }

    @Test
    public void disconnectForgetsTheAccountAndAFailedShareIsDropped() throws Exception {
        connect();
        game.service.disconnectTwitter();
        assertFalse(game.service.isConnectedTwitter());
        game.service.shareTwitter("Bye", 2);
        // After disconnect a share answers false.
        assertEquals(asList(2L, false), Engine.await("shareTwitterCallback").args);
        Engine.clear();
        connect();
        // Reconnecting posts nothing, so the failed "Bye" share was not kept for later.
        assertTrue(TwitterServer.statuses().isEmpty());
    }
}
