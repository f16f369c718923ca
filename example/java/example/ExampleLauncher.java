/*
 * Runs the same sequence of extension and game calls twice under Robolectric, printing each call,
 * its return value and the events it raises. The first pass runs before anything is installed, so
 * results come from dummy dialogs that press clicks. The second pass installs InjectedLayer with a
 * product, two ready placements, a reward, currency and app config. It then loads NativeSide,
 * turns on native forwarding and resets Enhance before repeating. Dialogs and local broadcasts
 * wait on the main looper, so idle is called between steps to run them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Adapter;

import co.dorlerio.Enhance;

import com.sysafen.enhance.connector.FglEnhance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.InjectedLayer;
import standin.NativeSide;

/**
 * Starts the App Inventor screen and the game under Robolectric (Android's host here), first in
 * an app that is not enhanced, then with the injected layer and the native side of stubs/, and
 * prints each call with what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    static void print(String line) {
        System.out.println(line);
    }

    static void idle() {
        // Robolectric keeps the main looper paused, so dialogs posted with runOnUiThread and
        // queued local broadcasts run only when this drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dummy dialog, if one is open. */
    static void press(int button) {
        idle();
        // getLatestDialog can return a dialog that is already dismissed, and in the enhanced pass
        // no dummy dialog is shown at all, hence both checks before clicking.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("    [dummy dialog, pressed '" + dialog.getButton(button).getText() + "']");
            dialog.getButton(button).performClick();
        }
        idle();
    }

    @Test
    public void run() throws Exception {
        print("== Not enhanced: dummy dialogs ==");
        calls();

        print("== Enhanced: the injected layer and the native side of stubs/ ==");
        InjectedLayer layer = InjectedLayer.install(RuntimeEnvironment.getApplication())
                .product("gems", "1,99 €", "Gems", "A bag of gems")
                .ready("interstitial:default", "rewarded:neutral")
                .reward(5, "coins", "adnet").currency(50).appConfig("{\"difficulty\":\"hard\"}");
        NativeSide.load();
        co.dorlerio.Internal.startJNIInterface();
        // initialize(null) drops the bound activity, receiver and readiness, so the next Enhance
        // call rebinds through getActivity and reads the meta-data flag again.
        Enhance.initialize(null); // the app starts again, now enhanced
        calls();
        print("  native side received: " + NativeSide.calls);
        print("  injected layer received " + layer.commands.size() + " commands");
    }

    private void calls() {
        // A fresh screen each pass, so a new connector is created in onCreate after Enhance was
        // reset.
        ExampleScreen screen = Robolectric.buildActivity(ExampleScreen.class).setup().get();
        print("  App Inventor screen:");
        print("  ShowRewardedAd()");
        screen.enhance.ShowRewardedAd();
        press(AlertDialog.BUTTON_POSITIVE);
        print("  IsInterstitialReady() = " + screen.enhance.IsInterstitialReady());
        print("  AttemptPurchase(\"gems\")");
        screen.enhance.AttemptPurchase("gems");
        press(AlertDialog.BUTTON_POSITIVE);
        print("  GetOwnedItemCount(\"gems\") = " + screen.enhance.GetOwnedItemCount("gems"));
        print("  GetPurchaseDisplayPrice(\"gems\", \"$1.99\") = " + screen.enhance.GetPurchaseDisplayPrice("gems", "$1.99"));
        print("  RequiresDataConsentOptIn()");
        screen.enhance.RequiresDataConsentOptIn();
        // Drains any events the consent request posts, since no dialog press follows it.
        idle();

        print("  Game activity:");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        Adapter adapter = game.list.getAdapter();
        print("  level list: " + adapter.getCount() + " rows, first ad at row " + firstAdRow(adapter));
        print("  FglEnhance.showInterstitialAd()");
        FglEnhance.showInterstitialAd();
        press(AlertDialog.BUTTON_POSITIVE);
        print("  FglEnhance.showOfferwall()");
        FglEnhance.showOfferwall();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Level rows are Strings, so the first item of another type is taken as an ad; for items
     * "Level 1", "Level 2", then a non-String item, this returns 2, and -1 when every row is a
     * String.
     */
    private static int firstAdRow(Adapter adapter) {
        for (int row = 0; row < adapter.getCount(); row++) {
            if (!(adapter.getItem(row) instanceof String)) {
                return row;
            }
        }
        return -1;
    }
}
