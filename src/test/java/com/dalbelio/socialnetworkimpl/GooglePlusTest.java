/*
 * Exercises GameService's Google+ sign-in and share paths against a GoogleApiClient whose
 * signed-in account each test sets. The engine-facing private methods are called by reflection,
 * and the answers the shadowed native callbacks left in Engine are read back. Sign-in and share
 * dialogs are answered by feeding an activity result through the activity's shadow, and the
 * harness's deliver() follows each step before anything is asserted.
 */
package com.dalbelio.socialnetworkimpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
    private GameHarness game;

    @Before
    public void setUp() {
        // The signed-in account is static and outlives a test, so each test starts signed out; the
        // first test sets one before launching.
        GoogleApiClient.setSignedInAccount(null);
    }

    /** Calls GameService's private method as the engine does through JNI. */
    private Object engineCalls(String name, Object... args) throws Exception {
        // The first declared method with that name is taken, so overloads are not told apart by
        // their argument types.
        for (Method method : GameService.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(game.service, args);
                // Every engine call is followed by deliver(), so the caller asserts only after the
                // harness has handed on what the call set going.
                game.deliver();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void result(int requestCode, int resultCode) {
        shadowOf(game.activity.get()).callOnActivityResult(requestCode, resultCode, null);
        game.deliver();
    }

    private ShadowActivity.IntentForResult shareDialog(String message, long opaque) throws Exception {
        // The message goes into the JSON text as is, so tests pass only plain text; the link is
        // left empty.
        engineCalls("shareToGooglePlus", "{\"link\":\"\",\"message\":\"" + message + "\"}", opaque);
        return shadowOf(game.activity.get()).getNextStartedActivityForResult();
    }

    @Test
    public void withAccountConnectsSharesAndDisconnects() throws Exception {
        GoogleApiClient.setSignedInAccount("person-1");
        game = GameHarness.launch();
        engineCalls("connectToGooglePlus", 3L);
        assertEquals("[connectToGooglePlusCallback(3, true, person-1)]",
                Engine.calls("connectToGooglePlusCallback").toString());
        // Reflection boxes the boolean result, so it is compared with Boolean true.
        assertEquals(true, engineCalls("isConnectToGooglePlus"));

        ShadowActivity.IntentForResult share = shareDialog("Found all", 4L);
        assertEquals("Found all", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        // With an empty link in the request, the share intent's content_url is this store page.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.dalbelio.doodledevil_hd_pay"),
                share.intent.getParcelableExtra("content_url"));
        result(share.requestCode, Activity.RESULT_OK);
        assertEquals("[shareToGooglePlusCallback(4, true)]", Engine.calls("shareToGooglePlusCallback").toString());

        engineCalls("disconnectToGooglePlus");
        assertEquals(false, engineCalls("isConnectToGooglePlus"));
    }

    @Test
    public void withoutAccountSignInIsResolvedAndCancelsAnswerFalse() throws Exception {
        game = GameHarness.launch();
        engineCalls("connectToGooglePlus", 5L);
        // With no account, connecting starts a sign-in through an IntentSender; its request code
        // is reused below to answer that flow twice.
        int signIn = shadowOf(game.activity.get()).getLastIntentSenderRequest().requestCode;
        result(signIn, Activity.RESULT_CANCELED);
        // A second attempt under opaque 6, with the account set only afterwards, so the OK result
        // finds person-2 signed in while the cancelled one gave false and an empty id.
        engineCalls("connectToGooglePlus", 6L);
        GoogleApiClient.setSignedInAccount("person-2");
        result(signIn, Activity.RESULT_OK);
        assertEquals("[connectToGooglePlusCallback(5, false, ), connectToGooglePlusCallback(6, true, person-2)]",
                Engine.calls("connectToGooglePlusCallback").toString());

        result(shareDialog("m", 7L).requestCode, Activity.RESULT_CANCELED);
        assertEquals("[shareToGooglePlusCallback(7, false)]", Engine.calls("shareToGooglePlusCallback").toString());
    }
}
