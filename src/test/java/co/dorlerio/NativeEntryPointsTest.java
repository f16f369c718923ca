/*
 * Drives the connector through its native-facing Internal entry points and compares, in order, the
 * toString form of each call recorded by NativeSide. setUp loads NativeSide, clears its static
 * call list, initializes Enhance on a plain Activity and starts the JNI interface; tearDown turns
 * the static JNI flag off again. Most tests answer the connector's dialogs with press() and
 * install no InjectedLayer; the banner test installs one and reads the command it received.
 */
package co.dorlerio;

import static co.dorlerio.EnhanceConnectorTest.idle;
import static co.dorlerio.EnhanceConnectorTest.press;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.sysafen.enhance.connector.FglEnhance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.InjectedLayer;
import standin.NativeSide;

/** A game engine's calls, with each result handed to the native side's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeEntryPointsTest {

    private Activity activity;

    @Before
    public void setUp() {
        NativeSide.load();
        // NativeSide.calls is static, so it is emptied before each test's calls are counted.
        NativeSide.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Enhance.initialize(activity);
        Internal.startJNIInterface();
    }

    @After
    public void tearDown() {
        // Enhance.isJNIEnabled is static and outlives this test, so it is turned off for whichever
        // test runs next.
        Enhance.isJNIEnabled = false;
    }

    private static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        for (NativeSide.Call call : NativeSide.calls) {
            calls.add(call.toString());
        }
        return calls;
    }

    @Test
    public void rewardGrantedAndDeclined() {
        Internal.showRewardedAdFromJNI("neutral");
        press(AlertDialog.BUTTON_POSITIVE);
        Internal.showRewardedAdFromJNI("neutral");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("co.dorlerio event 1 (item, 1)", "co.dorlerio event 2 (null, 0)"), calls());
    }

    @Test
    public void purchaseConsumeAndRestore() {
        Internal.attemptPurchaseJNI("gems");
        press(AlertDialog.BUTTON_POSITIVE);
        Internal.attemptPurchaseJNI("gems");
        press(AlertDialog.BUTTON_NEGATIVE);
        Internal.consumeJNI("gems");
        press(AlertDialog.BUTTON_POSITIVE);
        // No press follows the restore, yet four calls are expected, so its call is expected
        // without answering a dialog.
        Internal.manuallyRestorePurchasesJNI();
        assertEquals(Arrays.asList("co.dorlerio event 5 (null, 0)", "co.dorlerio event 6 (null, 0)",
                "co.dorlerio event 7 (null, 0)", "co.dorlerio event 11 (null, 0)"), calls());
    }

    @Test
    public void bannerOfTheDefaultPlacementAtTheBottom() {
        InjectedLayer layer = InjectedLayer.install(activity);
        // install() sets the injected meta-data only now, after setUp's initialize, so initialize
        // is called again with it in place.
        Enhance.initialize(activity);
        // A null placement is expected to reach InjectedLayer as 'default', with the position
        // passed through unchanged.
        Internal.showBannerAdWithPositionJNI(null, "bottom");
        idle();
        Intent command = layer.command("showOverlayAd");
        assertEquals("default", command.getStringExtra("placement"));
        assertEquals("bottom", command.getStringExtra("position"));
    }

    @Test
    public void olderConnectorPassesInterstitialCompletion() {
        // The expected call carries the older connector's package prefix, so the completion must
        // come through FglEnhance and that package's Internal rather than Enhance.
        Enhance.isJNIEnabled = false;
        com.sysafen.enhance.connector.Internal.startJNIInterface();
        FglEnhance.initialize(activity);
        FglEnhance.showInterstitialAd();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("com.sysafen.enhance.connector event 9 (null, 0)"), calls());
    }
}
