/*
 * Checks that, without the injected flag, each EnhanceConnector block falls back to dummy dialogs,
 * log lines or default values and reports results as App Inventor events. setUp turns native
 * forwarding off and calls Enhance.initialize(null), dropping static state from an earlier test so
 * Enhance rebinds on its next call. Each test drives blocks, drains the paused main looper and
 * presses dialog buttons through press. It then compares the recorded event strings, or the
 * messages logged under Enhance.TAG.
 */
package co.dorlerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The App Inventor extension's jobs in an app that is not enhanced. */
@RunWith(RobolectricTestRunner.class)
public class EnhanceConnectorTest {

    /** An app's screen: creates the extension as App Inventor does and keeps its events. */
    public static class Screen extends Form {
        /**
         * Each entry is the event name followed by Arrays.toString of its arguments, for example
         * "RewardGranted[1, item]".
         */
        final List<String> events = new ArrayList<String>();
        EnhanceConnector enhance;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            enhance = new EnhanceConnector(this);
        }

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object[] args) {
            events.add(eventName + Arrays.toString(args));
            return true;
        }
    }

    private Screen screen;
    private EnhanceConnector enhance;

    @Before
    public void setUp() {
        // Enhance keeps static state, so native forwarding and the binding are reset before each
        // test.
        Enhance.isJNIEnabled = false;
        Enhance.initialize(null);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        enhance = screen.enhance;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dummy dialog that is showing. */
    static void press(int button) {
        // Idles first so the dialog posted to the UI thread exists, and idles after the click so
        // its queued local broadcasts reach the screen before assertions.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private List<String> logs() {
        List<String> messages = new ArrayList<String>();
        // Only messages under Enhance.TAG count, so log lines from other tags do not affect the
        // comparisons.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Enhance.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void interstitialIsReadyAndShown() {
        assertTrue(enhance.IsInterstitialReady());
        enhance.ShowInterstitialAd();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void rewardedAdGrantedOrDeclined() {
        assertTrue(enhance.IsRewardedAdReady());
        enhance.ShowRewardedAd();
        press(AlertDialog.BUTTON_POSITIVE);
        // A null placement still shows the dummy dialog, since the dummy path does not use the
        // placement.
        enhance.ShowRewardedAdWithPlacement(null);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The granted values come from the dummy dialog's fixed "1" and "item".
        assertEquals(Arrays.asList("RewardGranted[1, item]", "RewardDeclined[]"), screen.events);
    }

    @Test
    public void bannerShownAtTopThenHidden() {
        enhance.ShowBannerAdWithPosition("Top");
        idle();
        PopupWindow banner = shadowOf(screen.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) banner.getContentView().getRootView().getLayoutParams();
        // Only the vertical bits are compared, so horizontal gravity does not affect the check.
        assertEquals(Gravity.TOP, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        enhance.HideBannerAd();
        idle();
        assertFalse(banner.isShowing());
    }

    @Test
    public void offerwallGrantsCurrency() {
        assertTrue(enhance.IsOfferwallReady());
        enhance.ShowOfferwall();
        press(AlertDialog.BUTTON_POSITIVE);
        // 100 is the fixed amount sent by the dummy offerwall's grant button.
        assertEquals(Arrays.asList("CurrencyGranted[100]"), screen.events);
    }

    @Test
    public void specialOfferShown() {
        assertTrue(enhance.IsSpecialOfferReady());
        enhance.ShowSpecialOffer();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void logEventDropsNullName() {
        enhance.LogEvent(null);
        enhance.LogEventWithParameter("level", null, "3");
        // Calls with a null name or key must produce no log line.
        assertTrue(logs().isEmpty());
        enhance.LogEvent("start");
        enhance.LogEventWithParameter("level", "number", "3");
        assertEquals(Arrays.asList("app not enhanced, log event: start",
                "app not enhanced, log event: level number=3"), logs());
    }

    @Test
    public void localNotificationEnabledAndDisabled() {
        enhance.EnableLocalNotification("Come back", "Your reward waits", 60);
        enhance.DisableLocalNotification();
        assertEquals(Arrays.asList("app not enhanced, local notification 'Come back' in 60s",
                "app not enhanced, local notification disabled"), logs());
    }

    @Test
    public void purchaseAcceptedOrDeclined() {
        assertTrue(enhance.IsPurchasingSupported());
        enhance.AttemptPurchase("gems");
        press(AlertDialog.BUTTON_POSITIVE);
        enhance.AttemptPurchase("gems");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("PurchaseSuccess[]", "PurchaseFailed[]"), screen.events);
    }

    @Test
    public void consumeAndRestore() {
        enhance.ConsumePurchase("gems");
        press(AlertDialog.BUTTON_POSITIVE);
        enhance.ManuallyRestorePurchases();
        // Restore is not pressed through a dialog; the failure event is expected directly.
        assertEquals(Arrays.asList("ConsumeSuccess[]", "ManualRestoreFailed[]"), screen.events);
    }

    @Test
    public void productInfoFallsBackToDefaults() {
        assertEquals(0, enhance.GetOwnedItemCount("no_such_sku"));
        assertFalse(enhance.IsItemOwned("no_such_sku"));
        assertEquals("$0.99", enhance.GetPurchaseDisplayPrice("no_such_sku", "$0.99"));
        assertEquals("", enhance.GetPurchaseDisplayPrice("no_such_sku", null));
    }

    @Test
    public void dataConsent() {
        // Without the injected layer, Enhance answers false synchronously, so this event needs no
        // dialog press.
        enhance.RequiresDataConsentOptIn();
        enhance.ShowServiceOptInDialogs("[ads analytics]");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("OnServiceOptInRequirement[false]", "OnOptInDialogsComplete[]"), screen.events);
    }
}
