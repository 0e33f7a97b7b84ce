/*
 * Robolectric tests of the Facebook integration against FacebookServer, whose static state holds
 * the logged-in user, links, likes, posts and logged events, and which is reset before each test.
 * A connect starts the Facebook app's login for a result. loginAnswered returns RESULT_OK to it,
 * and whether a user was logged in on FacebookServer decides the outcome. Answers reach the engine
 * asynchronously, so await idles the main looper and polls the engine's recorded calls, and tests
 * compare argument lists. Engine records are cleared between steps that expect the same callback
 * name again.
 */
package com.dalbelio.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;
import com.facebook.FacebookServer;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookImplTest {
    /**
     * Has message, picture and link; a share without the picture fails, as
     * shareFailsWithoutPictureOrSession shows.
     */
    private static final String POST =
            "{ \"message\" : \"hi\", \"picture\" : \"http://p/1.png\", \"link\" : \"http://l\" }";
    private GameHarness game;

    @Before
    public void launch() {
        FacebookServer.reset();
        game = GameHarness.launch();
    }

    /** The device's Facebook app answers the login it was opened for. */
    private void loginAnswered() {
        ShadowActivity activity = shadowOf(game.activity.get());
        // Sends RESULT_OK with no data; success is decided by FacebookServer.logIn having been
        // called, not by this code.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        game.deliver();
    }

    /** Idles the main looper until the engine got that call; its arguments. */
    private static List<Object> await(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. If the call never comes, get(0) throws
        // IndexOutOfBoundsException and fails the test.
        for (int i = 0; i < 500 && Engine.calls(name).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Only the first recorded call is returned, which is why tests clear the engine before a
        // repeated callback.
        return Engine.calls(name).get(0).args;
    }

    @Test
    public void connectShareAndDisconnect() throws Exception {
        FacebookServer.logIn("42", "token42");
        game.service.connectFacebook(1);
        loginAnswered();
        // Arguments: the caller's handle as a long, success, user id and access token. The user id
        // is also kept in shared preferences.
        assertEquals(Arrays.asList(1L, true, "42", "token42"), await("connectFacebookCallback"));
        assertEquals("42", game.service.getSharedPreferences(FacebookImpl.FACEBOOK_USER_ID));
        assertTrue(game.service.isConnectedFacebook());

        game.service.shareFacebook(POST, 2);
        // Answers with the handle and success; FacebookServer records the post's fields as a
        // Bundle.
        assertEquals(Arrays.asList(2L, true), await("shareFacebookCallback"));
        Bundle post = FacebookServer.posts().get(0);
        assertEquals("hi", post.getString("message"));
        assertEquals("http://p/1.png", post.getString("picture"));

        game.service.disconnectFacebook();
        assertFalse(game.service.isConnectedFacebook());
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void failedLoginThenConnectThroughNewSession() throws Exception {
        game.service.connectFacebook(1);
        loginAnswered();
        // With no logged-in user the login fails with an empty id and token; the next connect must
        // start a new session and succeed.
        assertEquals(Arrays.asList(1L, false, "", ""), await("connectFacebookCallback"));
        assertFalse(game.service.isConnectedFacebook());

        Engine.clear();
        FacebookServer.logIn("42", "token42");
        game.service.connectFacebook(2);
        loginAnswered();
        assertEquals(Arrays.asList(2L, true, "42", "token42"), await("connectFacebookCallback"));
    }

    @Test
    public void connectAndShareSharesAfterLoginUnderTheCallersHandle() throws Exception {
        FacebookServer.logIn("42", "token42");
        game.service.connectAndShareFacebook(POST, 3);
        // The user id, asked for on the login's result before the post, is answered first.
        loginAnswered();
        // Both callbacks carry handle 3 from connectAndShareFacebook, and the connect answer comes
        // before the share.
        assertEquals(Arrays.asList(3L, true, "42", "token42"), await("connectFacebookCallback"));
        assertEquals(Arrays.asList(3L, true), await("shareFacebookCallback"));
        assertEquals("http://l", FacebookServer.posts().get(0).getString("link"));
        assertTrue(game.service.isConnectedFacebook());
    }

    @Test
    public void failedLoginFailsConnectAndShareAndDropsItsMessage() throws Exception {
        game.service.connectAndShareFacebook(POST, 3);
        loginAnswered();
        assertEquals(Arrays.asList(3L, false, "", ""), await("connectFacebookCallback"));
        assertEquals(Arrays.asList(3L, false), await("shareFacebookCallback"));
        // A failed login drops the pending message, so a later login does not post it.
        assertNull(FacebookImpl.getShareMsg());
    }

    @Test
    public void savedSessionReopensWithoutLoginInNewActivity() throws Exception {
        FacebookServer.logIn("42", "token42");
        game.service.connectFacebook(1);
        loginAnswered();
        Bundle state = new Bundle();
        game.activity.saveInstanceState(state);
        game.deliver();

        // A new process: no active session nor FacebookImpl; the activity comes back from its state.
        Session.setActiveSession(null);
        Field impl = GameService.class.getDeclaredField("mFacebookImpl");
        impl.setAccessible(true);
        // mFacebookImpl is static, hence the null target object.
        impl.set(null, null);
        // The new activity is created from the saved Bundle; the session is expected to reopen
        // with the saved token and to start no login activity.
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(GameActivity.class).create(state).get());
        game.deliver();
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals("token42", Session.getActiveSession().getAccessToken());
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void shareFailsWithoutPictureOrSession() throws Exception {
        // No picture: this fails even before any session matters. The next share has a picture but
        // no connected session, so it also fails, and nothing is posted.
        game.service.shareFacebook("{ \"message\" : \"hi\", \"link\" : \"http://l\" }", 4);
        assertEquals(Arrays.asList(4L, false), await("shareFacebookCallback"));
        Engine.clear();
        game.service.shareFacebook(POST, 5);
        assertEquals(Arrays.asList(5L, false), await("shareFacebookCallback"));
        assertTrue(FacebookServer.posts().isEmpty());
    }

    /**
     * Each check answers handle i + 1, whether the link's object is liked, and an error text:
     * empty for a registered link and "invalid link" for an unknown one.
     */
    @Test
    public void checkLikeLikedNotLikedAndUnknownLink() throws Exception {
        FacebookServer.logIn("42", "token42");
        FacebookServer.registerLink("http://fb/liked", "7");
        FacebookServer.registerLink("http://fb/other", "8");
        FacebookServer.like("7");
        game.service.connectFacebook(1);
        loginAnswered();
        await("connectFacebookCallback");

        String[] links = { "http://fb/liked", "http://fb/other", "http://fb/unknown" };
        List<?>[] expected = { Arrays.asList(1L, true, ""), Arrays.asList(2L, false, ""),
                Arrays.asList(3L, false, "invalid link") };
        for (int i = 0; i < links.length; i++) {
            Engine.clear();
            game.service.checkLikeFacebook(links[i], i + 1);
            assertEquals(expected[i], await("checkLikeFacebookCallback"));
        }
    }

    @Test
    public void analyticEventAndFlatMessage() throws Exception {
        // Index 0 is the event logged at launch, so the event under test is at index 1.
        assertEquals(Arrays.asList("activateApp", "000000000000000"), FacebookServer.events().get(0));
        // adManaCostEvent is private and is invoked by reflection. It logs fb_mobile_content_view
        // with value 30.0 from the int 30, and a content id that joins the two strings with a
        // colon.
        Method event = GameService.class.getDeclaredMethod("adManaCostEvent",
                String.class, String.class, int.class);
        event.setAccessible(true);
        event.invoke(game.service, "ad", "republic", 30);
        List<Object> logged = FacebookServer.events().get(1);
        assertEquals(Arrays.asList("fb_mobile_content_view", 30.0), logged.subList(0, 2));
        assertEquals("ad:republic", ((Bundle) logged.get(2)).getString("fb_content_id"));

        // Quotes inside a value make it invalid JSON; the flat form is split by hand.
        assertEquals("say \"hi\"", FacebookImpl.parseInJava(
                "{ \"message\" : \"say \"hi\"\", \"link\" : \"http://l\" }").get("message"));
    }
}
