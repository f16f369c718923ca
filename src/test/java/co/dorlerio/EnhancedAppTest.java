/*
 * Exercises the connector's purchase, ad-readiness, reward and SDK-configuration calls in an app
 * where InjectedLayer is installed. Each test checks what comes back through callbacks, screen
 * events and the commands InjectedLayer recorded. setUp gives InjectedLayer one product, two ready
 * placements and a reward before Enhance.initialize runs, then idles. The two callback objects
 * append to the shared results list, so its order is the order the answers were handled. Each
 * action is followed by idle() before asserting, because InjectedLayer answers commands with
 * broadcasts rather than within the call.
 */
package co.dorlerio;

import static co.dorlerio.EnhanceConnectorTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.InjectedLayer;

/** The jobs in an enhanced app, answered by the injected layer's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnhancedAppTest {

    private EnhanceConnectorTest.Screen screen;
    private InjectedLayer layer;
    /**
     * Outcomes of purchase, consume and reward callbacks in arrival order; JUnit builds a new test
     * instance per method, so each test starts with it empty.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Static, so it is set off here in case an earlier test in the same run left it on.
        Enhance.isJNIEnabled = false;
        screen = Robolectric.buildActivity(EnhanceConnectorTest.Screen.class).setup().get();
        // InjectedLayer is installed and given its answers before Enhance.initialize, so its
        // meta-data, product cache, readiness and reward are already in place when initialize
        // runs.
        layer = InjectedLayer.install(screen)
                .product("gems", "1,99 €", "Gems", "A bag of gems")
                .ready("interstitial:default", "rewarded:neutral")
                .reward(5, "coins", "adnet");
        Enhance.initialize(screen);
        idle();
    }

    private final EnhanceInAppPurchases.PurchaseCallback purchase = new EnhanceInAppPurchases.PurchaseCallback() {
        public void onPurchaseSuccess() { results.add("purchased"); }
        public void onPurchaseFailed() { results.add("purchase failed"); }
    };

    private final EnhanceInAppPurchases.ConsumeCallback consume = new EnhanceInAppPurchases.ConsumeCallback() {
        public void onConsumeSuccess() { results.add("consumed"); }
        public void onConsumeFailed() { results.add("consume failed"); }
    };

    @Test
    public void productInfoComesFromTheCache() {
        assertTrue(Enhance.isEnhanced());
        // 'gems' has a localised price from product(), so the fallback '$2' is not used here.
        assertEquals("1,99 €", Enhance.purchases.getDisplayPrice("gems", "$2"));
        assertEquals("Gems", Enhance.purchases.getDisplayTitle("gems", "?"));
        assertEquals("A bag of gems", Enhance.purchases.getDisplayDescription("gems", "?"));
        // 'coins' was never registered with InjectedLayer, so the fallback comes back unchanged.
        assertEquals("$2", Enhance.purchases.getDisplayPrice("coins", "$2"));
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsPaid() {
        // InjectedLayer has not been told paid yet, so this attempt answers onIAPPurchaseFailed;
        // after paid(true) the second raises itemCount to 1 and sends the cache before success.
        Enhance.purchases.attemptPurchase("gems", purchase);
        idle();
        layer.paid(true);
        Enhance.purchases.attemptPurchase("gems", purchase);
        idle();
        assertEquals(Arrays.asList("purchase failed", "purchased"), results);
        assertEquals(1, Enhance.purchases.getOwnedItemCount("gems"));
        // command() returns the last IAPAttemptPurchase received, whose 'sku' extra carries the
        // product.
        assertEquals("gems", layer.command("IAPAttemptPurchase").getStringExtra("sku"));
    }

    @Test
    public void consumeLowersTheCountAndFailsAtZero() {
        layer.paid(true);
        Enhance.purchases.attemptPurchase("gems", purchase);
        idle();
        // One purchase left itemCount at 1, so the first consume drops it to 0; the second finds 0
        // and InjectedLayer answers onIAPConsumeFailed.
        Enhance.purchases.consume("gems", consume);
        idle();
        assertEquals(0, Enhance.purchases.getOwnedItemCount("gems"));
        Enhance.purchases.consume("gems", consume);
        idle();
        assertEquals(Arrays.asList("purchased", "consumed", "consume failed"), results);
    }

    @Test
    public void restoreSucceeds() {
        screen.enhance.ManuallyRestorePurchases();
        idle();
        // Exactly one screen event is expected, ManualRestoreSuccess, with an empty argument list.
        assertEquals(Arrays.asList("ManualRestoreSuccess[]"), screen.events);
    }

    @Test
    public void readyOnlyForReportedPlacements() {
        // Only 'interstitial:default' and 'rewarded:neutral' were reported, so other placements
        // and any banner are expected not ready.
        assertTrue(Enhance.isInterstitialReady());
        assertFalse(Enhance.isInterstitialReady("level_completed"));
        assertTrue(screen.enhance.IsRewardedAdReady());
        assertFalse(Enhance.isRewardedAdReady("helper"));
        assertFalse(Enhance.isBannerAdReady());
    }

    @Test
    public void rewardGrantedThroughEvents() {
        // This show reports the reward as a screen event, while the later call with a callback
        // reports it only to the callback, so each list holds one entry.
        screen.enhance.ShowRewardedAd();
        idle();
        Enhance.showRewardedAd(new Enhance.RewardCallback() {
            public void onRewardGranted(int value, Enhance.RewardType type) { results.add(value + " " + type); }
            public void onRewardDeclined() { results.add("declined"); }
            public void onRewardUnavailable() { results.add("unavailable"); }
        }, "success");
        idle();
        assertEquals(Arrays.asList("RewardGranted[5, coins]"), screen.events);
        // The type string 'coins' reaches the callback as the enum constant COINS.
        assertEquals(Arrays.asList("5 COINS"), results);
        // command() gives the most recent showRewardedAd, the one sent with placement 'success'.
        assertEquals("success", layer.command("showRewardedAd").getStringExtra("placement"));
    }

    @Test
    public void sdkConfigurationCommand() {
        EnhanceSettings.setSdkConfiguration("adnet", "testMode", "on");
        idle();
        // Each argument travels as its own string extra of the single setSdkConfiguration command.
        Intent command = layer.command("setSdkConfiguration");
        assertEquals("adnet", command.getStringExtra("sdkId"));
        assertEquals("testMode", command.getStringExtra("configurationKey"));
        assertEquals("on", command.getStringExtra("configurationValue"));
    }
}
