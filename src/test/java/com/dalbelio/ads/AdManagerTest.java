/*
 * Drives the game's ad layer through GameService after a fresh launch. Each test feeds an ad
 * network's SDK class with content or balances, flushes the main looper, and then checks what the
 * engine was told and what points the service reports. Every test starts from GameHarness.launch
 * followed by initAd, so the networks are set up before any ad or balance is added. Engine.clear
 * runs just before the step under test, so the recorded calls hold only that step's callbacks.
 * Private availability checks on GameService are reached by reflection.
 */
package com.dalbelio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;
import com.nativex.monetization.MonetizationManager;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Rebuilt before every test; its service field is the GameService that received the launch
     * Intents.
     */
    private GameHarness game;

    /**
     * initAd can only run after launch, because the harness holds a GameService only once deliver
     * has handed it the first Intent.
     */
    @Before
    public void launchAndInitAd() {
        game = GameHarness.launch();
        game.service.initAd();
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted there have happened before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a private boolean method of GameService by name, taking one String such as hasOffer
     * or hasInterstitial. A wrong name throws NoSuchMethodException, and a null result fails on
     * unboxing.
     */
    private boolean ask(String method, String ad) throws Exception {
        Method m = GameService.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(game.service, ad);
    }

    /**
     * The recorded engine calls as one string, so tests can compare them whole or search them with
     * contains.
     */
    private static String engine() {
        return Engine.calls().toString();
    }

    @Test
    public void applovinVideoWatchedInFullEndsShowAndRewardsUntilSpent() throws Exception {
        // One video under "7.9" with 100 as the second value. The test later expects 7 points, not
        // 100.
        AppLovinSdk.addAd("7.9", 100);
        idle();
        // Drops the launch and preload calls, so the assertion below sees only what showing the ad
        // triggers.
        Engine.clear();
        game.service.showAd("applovin", "b", true);
        idle();
        // Music goes off first. The end-of-show JSON carries amount 0 even though 7 points are
        // credited, as checked below.
        assertEquals("[turnMusicOffCallback(), endShowAdCallback({\"network\":\"applovin\",\"type\":\"video\",\"amount\":0})]", engine());
        // The shown video was the only one: the next preload finds none.
        assertFalse(ask("hasOffer", "applovin"));
        assertEquals(7, game.service.getAdPoints("applovin", "b"));
        // Spending clears the whole balance, 7 to 0, rather than subtracting a fixed amount.
        game.service.spendAdPoints("applovin", "b");
        assertEquals(0, game.service.getAdPoints("applovin", "b"));
    }

    @Test
    public void tapjoyFollowsNetworkBalanceWithBonusOnlyWhenRaised() {
        // Raising the network balance from 0 to 25 sends the bonus check. Lowering it to 10 below
        // sends nothing.
        TapjoyConnect.setTapPoints(25);
        idle();
        assertTrue(engine().contains("forceCheckBonusCallback(bonus_tapjoy)"));
        assertEquals(25, game.service.getAdPoints("tapjoy", "b"));
        Engine.clear();
        TapjoyConnect.setTapPoints(10);
        idle();
        assertEquals(10, game.service.getAdPoints("tapjoy", "b"));
        // A drop in balance is followed silently: the points read 10 but the engine receives no
        // call.
        assertEquals("[]", engine());
        // The idle lets the spend settle before the balance is read again. The expected result is
        // 0, not some amount below 10.
        game.service.spendAdPoints("tapjoy", "b");
        idle();
        assertEquals(0, game.service.getAdPoints("tapjoy", "b"));
    }

    @Test
    public void tapjoyVideoHandedToTheNetworkIsShownThenTheNextIsAsked() throws Exception {
        // Content under the event name button_press makes an interstitial available only once the
        // looper has run.
        TapjoyConnect.addContent("button_press");
        idle();
        assertTrue(ask("hasInterstitial", "tapjoy"));
        Engine.clear();
        game.service.showAd("tapjoy", "b", true);
        idle();
        // At show time only the music callback is expected; unlike applovin, no endShowAdCallback
        // is sent here.
        assertEquals("[turnMusicOffCallback()]", engine());
        // Closing it sends a new event, which the network has no content for.
        TapjoyConnect.closeContent();
        idle();
        assertFalse(ask("hasInterstitial", "tapjoy"));
    }

    @Test
    public void nativexAddsRedeemedBalancesAndStaysOffWithNonNumericAppId() throws Exception {
        MonetizationManager.enableOfferWall();
        // Three redeemed balances, one of them not a number. The expected total of 15 is 10 plus
        // 5, so "abc" adds nothing.
        MonetizationManager.addBalance("10");
        MonetizationManager.addBalance("abc");
        MonetizationManager.addBalance("5");
        idle();
        // The bonus check comes before the rewarded end callback, which carries the summed amount.
        assertTrue(engine().contains("forceCheckBonusCallback(bonus_nativex), endShowAdCallback({\"network\":\"nativex\",\"type\":\"rewarded\",\"amount\":15})"));
        assertEquals(15, game.service.getAdPoints("nativex", "b"));
        assertTrue(ask("hasOffer", "nativex"));

        // Built directly with the non-numeric app id "abc", this instance reports no offer and 0
        // points.
        NativeXImpl off = new NativeXImpl(game.activity.get(), null, "abc", "user", "app", "package");
        assertFalse(off.hasOffer());
        assertEquals(0, off.getPoints("b"));
    }

    @Test
    public void supersonicCreditsAreReadOnceAndNoKeyHasNoOffer() {
        // A campaign worth 30 credits. After the show, the first getAdPoints returns 30 and the
        // second returns 0, so reading the credits consumes them.
        LanraNiaPublisherAgent.addCampaign("spring", 30);
        idle();
        Engine.clear();
        game.service.showAd("supersonic", "b", true);
        idle();
        // Here the end callback carries the bare network name rather than a JSON object.
        assertEquals("[turnMusicOffCallback(), endShowAdCallback(supersonic)]", engine());
        assertEquals(30, game.service.getAdPoints("supersonic", "b"));
        assertEquals(0, game.service.getAdPoints("supersonic", "b"));
        // An empty key gives an instance with no offer.
        assertFalse(new SupersonicImpl(game.activity.get(), null, "", "user").hasOffer());
    }

    @Test
    public void chartboostShowsCachedInterstitialAndCachesNextOnDismiss() throws Exception {
        // Flushes launch work first. The interstitial added next is then seen as cached only after
        // a further idle, as the two asks show.
        idle();
        Chartboost.addInterstitial();
        assertFalse(ask("hasInterstitial", "chartboost"));
        idle();
        assertTrue(ask("hasInterstitial", "chartboost"));
        Engine.clear();
        game.service.showAd("chartboost", "b", true);
        // The end callback is recorded before any idle, so it happens inside showAd itself.
        assertEquals("[endShowAdCallback({\"network\":\"chartboost\",\"type\":\"fullscreen\",\"amount\":0})]", engine());
        idle();
        // An interstitial added while one is on screen is not cached yet. It becomes cached only
        // after the dismiss and an idle.
        Chartboost.addInterstitial();
        assertFalse(Chartboost.sharedChartboost().hasCachedInterstitial());
        Chartboost.closeInterstitial();
        idle();
        assertTrue(Chartboost.sharedChartboost().hasCachedInterstitial());
    }

    @Test
    public void unknownNetworkDoesNothing() throws Exception {
        idle();
        Engine.clear();
        // An unknown network name goes through both show variants and spend. It must leave points
        // at 0, report no availability and produce no engine calls.
        game.service.showAd("other", "b", true);
        game.service.showAd("other", "b", false);
        game.service.spendAdPoints("other", "b");
        idle();
        assertEquals(0, game.service.getAdPoints("other", "b"));
        assertFalse(ask("hasOffer", "other") || ask("hasInterstitial", "other"));
        assertEquals("[]", engine());
    }

    @Test
    public void pauseAndResumeReachNetworksButTapjoyKeepsSessionOverItsOwnScreen() {
        idle();
        // Each deliver hands the service any Intents queued by the lifecycle step before the
        // session is checked.
        game.activity.pause();
        game.deliver();
        assertFalse(TapjoyConnect.isSessionOpen());
        // A balance added while paused comes back after resume as a rewarded callback of 4.
        MonetizationManager.addBalance("4");
        game.activity.resume();
        game.deliver();
        assertTrue(TapjoyConnect.isSessionOpen());
        assertTrue(engine().contains("endShowAdCallback({\"network\":\"nativex\",\"type\":\"rewarded\",\"amount\":4})"));

        // After showAd with false, the first pause leaves the session open. The session closes
        // only on the pause that follows the next resume.
        game.service.showAd("tapjoy", "b", false);
        game.activity.pause();
        game.deliver();
        assertTrue(TapjoyConnect.isSessionOpen());
        game.activity.resume();
        game.deliver();
        game.activity.pause();
        game.deliver();
        assertFalse(TapjoyConnect.isSessionOpen());
    }
}
