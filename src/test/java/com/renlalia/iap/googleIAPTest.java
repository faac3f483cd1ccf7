/*
 * Tests googleIAP, the singleton billing bridge, against an in-process billing service installed
 * through PlayStoreApp. Results are read from the OnResult messages it sends to Unity. setup()
 * installs a store class, puts two SKUs on sale and calls Setup with the base64 public key. pay()
 * starts a purchase, finish() ends the purchase screen, and settle() lets background work and
 * main-looper posts run. PaidStore signs each purchase with signingKey, so switching that key to
 * otherKeys produces signatures the app's key does not match.
 */
package com.renlalia.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PlayStoreApp;
import com.renlalia.crazydragon.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class googleIAPTest {
    static KeyPair keys, otherKeys;
    static PrivateKey signingKey;

    /** The store switched to paid: it charges and signs each purchase with signingKey. */
    public static class PaidStore extends InAppBillingService {
        @Override
        protected String charge(String data) {
            try {
                Signature s = Signature.getInstance("SHA1withRSA");
                s.initSign(signingKey);
                s.update(data.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The same googleIAP instance serves every test, so start() drops its inventory and stop()
     * disposes it.
     */
    private final googleIAP iap = googleIAP.Instance();
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        if (keys == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            keys = g.generateKeyPair();
            otherKeys = g.generateKeyPair();
        }
        // Reset for each test because paidPurchaseIsVerifiedOwnedAndConsumed switches it to the
        // other key.
        signingKey = keys.getPrivate();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        iap.mInventory = null;
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        iap.Dispose();
    }

    private void setup(Class<? extends InAppBillingService> store) throws Exception {
        // A null store installs nothing, so Setup runs against whatever store is already
        // installed, or none at all.
        if (store != null) {
            InAppBillingService s = PlayStoreApp.install(store);
            s.sell("gem", "Gems", "$0.99");
            s.sell("pack", "Pack", "$2.99");
        }
        iap.Setup("Shop", new String[] {"gem", "pack"},
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), false);
        settle();
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of idling and 10 ms sleeps, about 200 ms, give the helper's background
        // work time to post its answers.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private JSONObject pay(String sku) throws Exception {
        iap.payForProduct(sku, "payload");
        return finish();
    }

    private JSONObject finish() throws Exception {
        PlayStoreApp.finishPurchase(controller.get());
        settle();
        return last();
    }

    private static JSONObject last() throws Exception {
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("OnResult", m[1]);
        return new JSONObject(m[2]);
    }

    @Test
    public void payBeforeSetupAndSetupWithoutBillingServiceFail() throws Exception {
        iap.payForProduct("gem", "payload");
        // Paying before Setup answers at once with errorCode 998. After Setup fails for lack of a
        // billing service there are two messages, and the second goes to the Shop object with
        // result 0.
        assertEquals(998, last().getInt("errorCode"));
        setup(null);
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(0, last().getInt("result"));
        assertEquals("Shop", UnityPlayer.messages.get(1)[0]);
    }

    @Test
    public void unpaidStoreSellsOwnsNothingAndCancelsPurchase() throws Exception {
        setup(InAppBillingService.class);
        assertTrue(UnityPlayer.messages.isEmpty());
        JSONObject d = new JSONObject(iap.getPrudctDetail("gem"));
        assertEquals(1, d.getInt("result"));
        assertEquals("gem Gems $0.99", d.getString("id") + " " + d.getString("title") + " " + d.getString("price"));
        assertEquals(0, new JSONObject(iap.getPrudctDetail("unknown")).getInt("result"));

        iap.payForProduct("gem", "payload");
        // The second request, made while the first purchase is still open, is refused with
        // errorCode 999.
        iap.payForProduct("gem", "payload");
        assertEquals(999, last().getInt("errorCode"));
        JSONObject r = finish();
        assertEquals(0, r.getInt("result"));
        // The stock store takes no payment, so the purchase ends cancelled; errorCode 1 is the
        // store's user-cancelled code.
        assertEquals(1, r.getInt("errorCode"));
        assertFalse(iap.consumeForPrudct("gem"));
    }

    @Test
    public void paidPurchaseIsVerifiedOwnedAndConsumed() throws Exception {
        setup(PaidStore.class);
        JSONObject r = pay("gem");
        assertEquals(1, r.getInt("result"));
        JSONObject data = new JSONObject(r.getString("object"));
        assertEquals(data.getString("orderId"), r.getString("txid"));
        assertEquals("gem", r.getString("product"));
        assertEquals("gem", data.getString("productId"));
        assertFalse(r.getString("signature").isEmpty());

        UnityPlayer.messages.clear();
        setup(null);
        // Running Setup again reports the owned, unconsumed purchase once, with the same JSON as
        // the purchase answer.
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(r.toString(), last().toString());

        assertTrue(iap.consumeForPrudct("gem"));
        settle();
        // Consuming sends no further message to Unity, and a second consume finds nothing left.
        assertEquals(1, UnityPlayer.messages.size());
        assertFalse(iap.consumeForPrudct("gem"));

        signingKey = otherKeys.getPrivate();
        // When the purchase is signed with a key that does not match the public key, it is
        // answered as failed and leaves nothing the app can consume.
        r = pay("gem");
        assertEquals(0, r.getInt("result"));
        assertFalse(iap.consumeForPrudct("gem"));
    }

    @Test
    public void destroyDisposesHelper() throws Exception {
        setup(InAppBillingService.class);
        controller.pause().stop().destroy();
        // Destroying the activity unbinds the billing service connection; after that, payments
        // fail as they do before Setup.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        iap.payForProduct("gem", "payload");
        assertEquals(998, last().getInt("errorCode"));
    }
}
