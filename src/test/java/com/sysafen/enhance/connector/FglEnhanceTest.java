/*
 * Tests FglEnhance and FglEnhancePlus in two settings: with no InjectedLayer, where the
 * interstitial is answered from an AlertDialog, and with InjectedLayer installed, where results
 * follow the events it broadcasts. setUp turns the static JNI flag off and builds a fresh
 * Activity. Each test then configures InjectedLayer or the app's meta-data, calls
 * FglEnhance.initialize and idles the main looper before asserting. Static values such as
 * m_appConfig and the last reward's SDK id are read right after those calls.
 */
package com.sysafen.enhance.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.InjectedLayer;

@RunWith(RobolectricTestRunner.class)
public class FglEnhanceTest {

    private Activity activity;
    /**
     * Number of times the interstitial callback has run.
     */
    private int completed;

    @Before
    public void setUp() {
        // Static, so it is cleared here in case an earlier test left it set.
        FglEnhance.m_isJNIEnabled = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, which delivers the broadcasts sent so far and
        // any dialog work posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simulatedInterstitialIsShowingUntilClosed() {
        FglEnhance.initialize(activity);
        FglEnhance.setInterstitialCallback(() -> completed++);
        FglEnhance.showInterstitialAd();
        idle();
        // The flag is expected to stay set while the dialog is open and to clear on its positive
        // button, which also runs the callback once.
        assertTrue(FglEnhance.isFullscreenAdShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(FglEnhance.isFullscreenAdShowing());
        assertEquals(1, completed);
    }

    @Test
    public void showingFollowsTheInjectedLayersEvents() {
        InjectedLayer.install(activity).currency(10);
        FglEnhance.initialize(activity);
        final List<Boolean> showing = new ArrayList<Boolean>();
        // registered after the connector's receiver, so it reads the flag each event left
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // onCurrencyGranted does not match, so the four entries come from interstitial
                // showing and completed, then offerwall showing and completed: true, false, true,
                // false.
                if (intent.getStringExtra("type").matches("on(Interstitial|RewardedAd|Offerwall).*")) {
                    showing.add(FglEnhance.isFullscreenAdShowing());
                }
            }
        }, new IntentFilter("com.sysafen.ADSORB_EVENT"));
        FglEnhance.showInterstitialAd();
        FglEnhance.showOfferwall();
        idle();
        assertEquals(Arrays.asList(true, false, true, false), showing);
    }

    @Test
    public void sdkIdOfTheLastGrantedReward() {
        // InjectedLayer answers showRewardedAd with rewardValue '3', rewardType 'item' and sdkId
        // 'adnet' between its showing and completed events.
        InjectedLayer.install(activity).reward(3, "item", "adnet");
        FglEnhance.initialize(activity);
        final List<String> rewards = new ArrayList<String>();
        FglEnhance.showRewardedAd(new FglEnhance.RewardCallback() {
            public void onRewardGranted(int value, FglEnhance.RewardType type) { rewards.add(value + " " + type); }
            public void onRewardDeclined() { }
            public void onRewardUnavailable() { }
        });
        idle();
        assertEquals(Arrays.asList("3 ITEM"), rewards);
        // The sdkId of that grant is expected to be kept for getSdkIdForLastReward.
        assertEquals("adnet", FglEnhancePlus.getSdkIdForLastReward());
    }

    @Test
    public void appConfigIsMergedAcrossEvents() {
        InjectedLayer layer = InjectedLayer.install(activity).appConfig("{\"level\":\"1\",\"skin\":\"red\"}");
        final Map<String, String> received = new HashMap<String, String>();
        // Set before the first initialize so the first delivery is caught; putAll keeps earlier
        // keys in received.
        FglEnhance.setAppConfigCallback(config -> received.putAll(config));
        FglEnhance.initialize(activity);
        idle();
        // InjectedLayer sends whatever JSON appConfig holds when it answers refreshState, so
        // changing it between initialize calls changes what the next answer carries.
        layer.appConfig("{\"level\":\"2\",\"speed\":\"fast\"}");
        FglEnhance.initialize(activity);
        idle();
        // Truncated JSON; level is still expected to be 2 afterwards, so this delivery must not
        // overwrite the values already held.
        layer.appConfig("{\"level\":");
        FglEnhance.initialize(activity);
        idle();
        assertEquals("2", received.get("level"));
        assertEquals("red", received.get("skin"));
        // speed arrived only in the second config, so finding it in m_appConfig shows the
        // malformed third delivery left the stored config intact.
        assertEquals("fast", FglEnhance.m_appConfig.get("speed"));
    }

    @Test
    public void commandsArriveWithTheirExtras() {
        InjectedLayer layer = InjectedLayer.install(activity);
        FglEnhance.initialize(activity);
        FglEnhancePlus.setSdkValue("adnet", "volume", "low");
        FglEnhancePlus.setCurrentScreen("menu");
        FglEnhance.showBannerAdWithRect(1, 2, 300, 50);
        FglEnhance.refreshBannerAd();
        idle();
        Intent value = layer.command("setSDKValue");
        // InjectedLayer keeps every command and command() returns the last of a name, so all four
        // can be checked after one idle.
        assertEquals(Arrays.asList("adnet", "volume", "low"), Arrays.asList(
                value.getStringExtra("id"), value.getStringExtra("key"), value.getStringExtra("value")));
        assertEquals("menu", layer.command("setCurrentScreen").getStringExtra("name"));
        Intent banner = layer.command("showOverlayAd");
        // The rectangle's numbers are expected as string extras, and the placement as 'default'.
        assertEquals(Arrays.asList("1", "2", "300", "50", "default"), Arrays.asList(banner.getStringExtra("x"),
                banner.getStringExtra("y"), banner.getStringExtra("width"), banner.getStringExtra("height"),
                banner.getStringExtra("placement")));
        assertTrue(layer.command("refreshOverlayAd") != null);
    }

    @Test
    public void appValuesComeFromThePackage() throws Exception {
        InjectedLayer.setMetaData(activity, "fgl.enhance.market", "play");
        // Entries are split by ';' and values by ','; the test expects the space before 3 dropped,
        // only the first of several values kept, and null for an absent name.
        InjectedLayer.setMetaData(activity, "fgl.enhance.custom_vars", "speed, 3;mode,a,b;");
        // The package's version is changed before initialize, so the values are already in place
        // when initialize runs.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "2.1";
        info.versionCode = 21;
        FglEnhance.initialize(activity);
        assertEquals("play", FglEnhancePlus.getMarket());
        assertEquals("3", FglEnhancePlus.getConfigVariable("speed"));
        assertEquals("a", FglEnhancePlus.getConfigVariable("mode"));
        assertNull(FglEnhancePlus.getConfigVariable("lives"));
        assertEquals("2.1", FglEnhancePlus.getAppVersionName());
        assertEquals(21, FglEnhancePlus.getAppVersionCode());
    }
}
