/*
 * Robolectric tests of in-app billing against PlayStoreBilling, bound as the service for the
 * com.android.vending component so the game finds a store at launch. Billing answers from a worker
 * thread onto the main looper, so answer polls the engine, requires exactly one call of the name
 * and clears the record. Buying goes through the store's intent sender; endBuyScreen replays the
 * user finishing that screen by feeding the pending intent's saved result back to the activity.
 * Purchases are signed with a fresh RSA key, and the signed-purchase test builds billing with the
 * matching public key.
 */
package com.dalbelio.inappimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppImplTest {
    /**
     * JUnit makes a new test instance per test method, so products added here do not carry over.
     */
    private final PlayStoreBilling store = new PlayStoreBilling(RuntimeEnvironment.getApplication());

    @Test
    public void priceListFromTheBoundStore() throws Exception {
        store.addProduct("a", "$1");
        store.addProduct("b", "$2");
        GameHarness game = launchWith(store);
        assertTrue(game.service.isInAppEnabled());
        game.service.retrievePriceList("a,b", 5);
        // The first argument is a JSON object string mapping each sku to its price; the second is
        // handle 5.
        Engine.Call call = answer("retrievePriceListCallback");
        JSONObject prices = new JSONObject((String) call.arg(0));
        assertEquals(2, prices.length());
        assertEquals("$1", prices.get("a"));
        assertEquals("$2", prices.get("b"));
        assertEquals(5L, call.arg(1));
    }

    @Test
    public void withoutTheStoreBillingIsOffAndTheEngineGetsNothing() {
        // Launched without binding a store.
        GameHarness game = GameHarness.launch();
        assertFalse(game.service.isInAppEnabled());
        Engine.clear();
        game.service.buyInApp("a", 1);
        game.service.consumeInApp("a", 2);
        game.service.retrievePurchases(3);
        game.service.retrievePriceList("a", 4);
        game.deliver();
        // None of the four calls reaches the engine, even after deliver.
        assertTrue(Engine.calls().isEmpty());
    }

    @Test
    public void listOf45IsAskedInBatchesOf20And5AndAnsweredOnce() throws Exception {
        final List<Integer> batches = new ArrayList<>();
        // Records the size of each ITEM_ID_LIST that the game asks about.
        PlayStoreBilling store = new PlayStoreBilling(RuntimeEnvironment.getApplication()) {
            @Override
            public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                batches.add(skus.getStringArrayList("ITEM_ID_LIST").size());
                return super.getSkuDetails(apiVersion, packageName, type, skus);
            }
        };
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            skus.add("p" + i);
            store.addProduct("p" + i, "$" + i);
        }
        GameHarness game = launchWith(store);
        game.service.retrievePriceList(String.join(",", skus), 6);
        JSONObject prices = new JSONObject((String) answer("retrievePriceListCallback").arg(0));
        assertEquals(45, prices.length());
        assertEquals("$44", prices.get("p44"));
        // 45 skus are asked in batches of at most 20 (20, 20, then the remaining 5), yet the
        // engine is answered once with all 45 prices.
        assertEquals(Arrays.asList(20, 20, 5), batches);
    }

    @Test
    public void buyCancelledUnverifiedOrAlreadyOwnedFails() throws Exception {
        store.addProduct("a", "$1");
        GameHarness game = launchWith(store);
        game.service.buyInApp("a", 1);
        endBuyScreen(game);
        // Buy callback: handle, receipt, success, error text and a fifth value. RESPONSE_CODE 1
        // became RESULT_CANCELED, reported as inapp_user_cancelled.
        assertEquals(Arrays.asList(1L, "", false, "inapp_user_cancelled", ""), answer("buyInAppCallback").args);

        // Signed with a key that is not the game's.
        store.completePurchasesSignedWith(keys().getPrivate());
        game.service.buyInApp("a", 2);
        endBuyScreen(game);
        assertEquals(Arrays.asList(2L, "", false, "Purchase signature verification failed", ""),
                answer("buyInAppCallback").args);

        // The store holds "a" as owned after the second buy, so this one fails without a buy
        // screen.
        game.service.buyInApp("a", 3);
        assertEquals(Arrays.asList(3L, "", false, "already_owned", ""), answer("buyInAppCallback").args);
    }

    @Test
    public void signedPurchaseIsListedThenConsumed() throws Exception {
        KeyPair keys = keys();
        store.addProduct("a", "$1");
        store.completePurchasesSignedWith(keys.getPrivate());
        GameHarness game = launchWith(store);
        // Built with the matching public key, its X.509 bytes in Base64, and request code 10002.
        // It replaces the private mInternalInAppSystem, and onCreate runs so that it binds to the
        // store before the buy.
        InAppImpl billing = new InAppImpl(game.activity.get(),
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), 10002);
        Field field = GameService.class.getDeclaredField("mInternalInAppSystem");
        field.setAccessible(true);
        field.set(game.service, billing);
        billing.onCreate();
        game.deliver();

        game.service.buyInApp("a", 1);
        Intent screen = endBuyScreen(game);
        Engine.Call bought = answer("buyInAppCallback");
        // Checks arguments 0, 2, 3 and 4; argument 1, the receipt, is checked below.
        assertEquals(Arrays.asList(1L, true, "", ""), Arrays.asList(bought.arg(0), bought.arg(2), bought.arg(3), bought.arg(4)));
        JSONObject receipt = new JSONObject((String) bought.arg(1));
        String data = screen.getStringExtra("INAPP_PURCHASE_DATA");
        // The receipt JSON copies the buy screen's purchase data under Data and its signature
        // under Sig.
        assertEquals(data, receipt.get("Data"));
        assertEquals(screen.getStringExtra("INAPP_DATA_SIGNATURE"), receipt.get("Sig"));

        game.service.retrievePurchases(2);
        // Each owned item is listed with its orderId as the receipt.
        assertEquals(Arrays.asList("[ { \"name\": \"a\", \"receipt\":\"" + new JSONObject(data).get("orderId") + "\" } ]", 2L),
                answer("retrievePurchasesCallback").args);
        game.service.consumeInApp("a", 3);
        // After a consume the list is "[  ]", and a second consume fails with "Consuming a (Item
        // not owned)".
        assertEquals(Arrays.asList(3L, true, ""), answer("consumeInAppCallback").args);
        game.service.retrievePurchases(4);
        assertEquals(Arrays.asList("[  ]", 4L), answer("retrievePurchasesCallback").args);
        game.service.consumeInApp("a", 5);
        assertEquals(Arrays.asList(5L, false, "Consuming a (Item not owned)"), answer("consumeInAppCallback").args);
    }

    private static GameHarness launchWith(PlayStoreBilling store) {
        // Binding to this component returns the given store object as the service.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        return GameHarness.launch();
    }

    private static KeyPair keys() throws Exception {
        // A new key pair on every call, so no two tests share keys.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The engine's one answer of that name; billing answers on the main looper from a worker thread. */
    private static Engine.Call answer(String name) throws InterruptedException {
        // Sleeps before each idle so that the worker thread has time to post; gives up after about
        // five seconds.
        for (int i = 0; i < 500 && Engine.calls(name).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Engine.Call> calls = Engine.calls(name);
        // Clearing lets the next answer of the same name be read as the only one.
        Engine.clear();
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    /** The user ends the store's buy screen; its result reaches GameActivity as on a device. */
    private static Intent endBuyScreen(GameHarness game) {
        ShadowActivity activity = shadowOf(game.activity.get());
        ShadowActivity.IntentSenderRequest request = activity.getLastIntentSenderRequest();
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        activity.callOnActivityResult(request.requestCode,
                result.getIntExtra("RESPONSE_CODE", 1) == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        game.deliver();
        return result;
    }
}
