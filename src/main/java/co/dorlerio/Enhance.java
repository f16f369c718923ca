/*
 * Routes every ad, purchase, notification, analytics and consent call either to the injected layer
 * through invoke or, when not enhanced, to a log line, a direct callback or a dummy dialog.
 * initialize binds an activity and reads the boolean meta-data "fgl.is_injected" into
 * m_isEnhanced. It also registers a single EnhanceEventIntentReceiver with LocalBroadcastManager.
 * getActivity binds lazily to the foreground activity, so callers need not initialize first. Dummy
 * dialog buttons post event intents locally, and so do the injected layer's results, so both paths
 * end in the same receiver. That receiver updates readiness, hands results to the stored callbacks
 * and forwards them to native code when isJNIEnabled is set. All state is static and shared by
 * every caller.
 */
package co.dorlerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import co.dorlerio.nativeads.EnhanceStaticNativeBannerRenderer;
import co.dorlerio.nativeads.NativeAdsHelper;
import co.dorlerio.nativeads.NativeBannerPosition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The core of the Enhance SDK. In an enhanced app every call is sent to the injected layer as a
 * "com.sysafen.INVOKE" broadcast and results come back as "com.sysafen.ADSORB_EVENT" local
 * broadcasts. In a development build the results are simulated with dummy dialogs.
 */
public class Enhance {

    /**
     * The tests read log lines under this tag and compare their exact text, so changing the tag or
     * a log message breaks them.
     */
    static final String TAG = "Enhance";

    public static final EnhanceInAppPurchases purchases = new EnhanceInAppPurchases();

    /**
     * Set by Internal.startJNIInterface(); results are then also passed to native code.
     */
    public static boolean isJNIEnabled;

    /**
     * Null until initialize runs or getActivity finds a foreground activity.
     */
    private static Activity m_activity;
    /**
     * Reset to false on every initialize and set only from the meta-data flag.
     */
    private static boolean m_isEnhanced;
    /**
     * Kept so the next initialize can unregister it before registering a new one.
     */
    private static BroadcastReceiver m_receiver;

    // "type:placement" entries from the last onAdReadiness event
    private static Set<String> m_readyPlacements = new HashSet<String>();

    /**
     * One-shot: set by showRewardedAd and cleared by the first reward outcome, so a second outcome
     * for the same show only reaches native code.
     */
    private static RewardCallback m_rewardCallback;
    /**
     * Unlike the other callbacks, this one is never cleared by an event.
     */
    private static CurrencyCallback m_currencyCallback;
    /**
     * These three are one-shot: each new request overwrites the pending one, and the matching
     * event clears it.
     */
    private static PermissionCallback m_permissionCallback;
    private static OptInRequiredCallback m_optInRequiredCallback;
    private static OnDataConsentOptInComplete m_optInCompleteCallback;

    /*
     * typedef
     */

    public enum RewardType {
        ITEM,
        COINS
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    /**
     * value is the integer handed to native onEnhanceEvent, so changing a number changes what
     * native code receives for that event.
     */
    public enum JNIEventType {
        ENHANCE_EVENT_NONE(0),
        ENHANCE_EVENT_REWARD_GRANTED(1),
        ENHANCE_EVENT_REWARD_DECLINED(2),
        ENHANCE_EVENT_REWARD_UNAVAILABLE(3),
        ENHANCE_EVENT_CURRENCY_GRANTED(4),
        ENHANCE_EVENT_PURCHASE_SUCCEEDED(5),
        ENHANCE_EVENT_PURCHASE_FAILED(6),
        ENHANCE_EVENT_CONSUME_SUCCEEDED(7),
        ENHANCE_EVENT_CONSUME_FAILED(8),
        ENHANCE_EVENT_INTERSTITIAL_COMPLETED(9),
        ENHANCE_EVENT_RESTORE_SUCCESS(10),
        ENHANCE_EVENT_RESTORE_FAILED(11);

        public final int value;

        JNIEventType(final int newValue) {
            value = newValue;
        }
    }

    /*
     * interfaces
     */

    public interface RewardCallback {
        void onRewardGranted(int rewardValue, RewardType rewardType);
        void onRewardDeclined();
        void onRewardUnavailable();
    }

    public interface CurrencyCallback {
        void onCurrencyGranted(int currencyAmount);
    }

    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionRefused();
    }

    public interface OptInRequiredCallback {
        void onServiceOptInRequirement(boolean isUserOptInRequired);
    }

    public interface OnDataConsentOptInComplete {
        void onDialogComplete();
    }

    /**
     * Receives the events of the injected layer, and the simulated ones when not enhanced.
     */
    private static class EnhanceEventIntentReceiver extends BroadcastReceiver {

        /**
         * Events whose type matches no branch, such as the showing and completed notices, are
         * ignored here.
         */
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.sysafen.ADSORB_EVENT".equals(intent.getAction())) {
                return;
            }

            try {
                String type = intent.getStringExtra("type");
                if (type == null) {
                    return;
                }
                Log.d(TAG, "received Enhance event: " + type);

                // Every type starting with "onIAP" goes to the purchase class, so no other branch
                // may use that prefix.
                if (type.startsWith("onIAP")) {
                    EnhanceInAppPurchases.onReceiveEnhanceEvent(context, intent, type);
                } else if (type.equals("onAdReadiness")) {
                    // Cleared before refilling so readiness reflects only the latest event;
                    // "interstitial:default, rewarded:neutral" yields the two trimmed entries, and
                    // a missing extra leaves nothing ready.
                    m_readyPlacements.clear();
                    String ready = intent.getStringExtra("ready");
                    if (ready != null) {
                        for (String entry : ready.split(",")) {
                            m_readyPlacements.add(entry.trim());
                        }
                    }
                } else if (type.equals("onInterstitialCompleted")) {
                    // Interstitial completion has no Java callback here; it only goes to native
                    // code.
                    onJNIEvent(JNIEventType.ENHANCE_EVENT_INTERSTITIAL_COMPLETED, null, 0);
                } else if (type.equals("onRewardGranted")) {
                    // parseInt throws on a missing or non-numeric extra; the catch below then
                    // skips both the callback and the native event.
                    int rewardValue = Integer.parseInt(intent.getStringExtra("rewardValue"));
                    String rewardType = intent.getStringExtra("rewardType");
                    RewardCallback callback = takeRewardCallback();
                    if (callback != null) {
                        // Only the exact string "coins" maps to COINS; any other value, including
                        // null, gives ITEM.
                        callback.onRewardGranted(rewardValue, "coins".equals(rewardType) ? RewardType.COINS : RewardType.ITEM);
                    }
                    // Native code receives the raw reward type string rather than the enum.
                    onJNIEvent(JNIEventType.ENHANCE_EVENT_REWARD_GRANTED, rewardType, rewardValue);
                } else if (type.equals("onRewardDeclined")) {
                    RewardCallback callback = takeRewardCallback();
                    if (callback != null) {
                        callback.onRewardDeclined();
                    }
                    onJNIEvent(JNIEventType.ENHANCE_EVENT_REWARD_DECLINED, null, 0);
                } else if (type.equals("onRewardUnavailable")) {
                    RewardCallback callback = takeRewardCallback();
                    if (callback != null) {
                        callback.onRewardUnavailable();
                    }
                    onJNIEvent(JNIEventType.ENHANCE_EVENT_REWARD_UNAVAILABLE, null, 0);
                } else if (type.equals("onCurrencyGranted")) {
                    int currencyAmount = Integer.parseInt(intent.getStringExtra("currencyAmount"));
                    if (m_currencyCallback != null) {
                        m_currencyCallback.onCurrencyGranted(currencyAmount);
                    }
                    onJNIEvent(JNIEventType.ENHANCE_EVENT_CURRENCY_GRANTED, null, currencyAmount);
                } else if (type.equals("onPermissionGranted") || type.equals("onPermissionRefused")) {
                    // The callback is cleared before it runs, so a callback that requests
                    // permission again keeps its new registration.
                    PermissionCallback callback = m_permissionCallback;
                    m_permissionCallback = null;
                    if (callback != null && type.equals("onPermissionGranted")) {
                        callback.onPermissionGranted();
                    } else if (callback != null) {
                        callback.onPermissionRefused();
                    }
                } else if (type.equals("onServiceOptInRequirement")) {
                    OptInRequiredCallback callback = m_optInRequiredCallback;
                    m_optInRequiredCallback = null;
                    if (callback != null) {
                        // parseBoolean gives false for a missing extra or anything other than
                        // "true" in any case.
                        callback.onServiceOptInRequirement(Boolean.parseBoolean(intent.getStringExtra("isUserOptInRequired")));
                    }
                } else if (type.equals("onOptInDialogsComplete")) {
                    OnDataConsentOptInComplete callback = m_optInCompleteCallback;
                    m_optInCompleteCallback = null;
                    if (callback != null) {
                        callback.onDialogComplete();
                    }
                }
            } catch (Exception e) {
                // Exceptions and errors from a callback or a parse are logged and the event is
                // dropped, so they do not propagate out of broadcast delivery.
                Log.e(TAG, "exception while processing event: " + e.toString());
                e.printStackTrace();
            } catch (Error e) {
                Log.e(TAG, "error while processing event: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /*
     * setup
     */

    /**
     * Binds the SDK to an activity and registers the event receiver, replacing any earlier one.
     */
    public static void initialize(Activity activity) {
        // Unregistering first keeps repeated initialize calls from leaving two receivers that
        // would each handle every event.
        if (m_receiver != null && m_activity != null) {
            try {
                LocalBroadcastManager.getInstance(m_activity).unregisterReceiver(m_receiver);
            } catch (Exception e) {
                Log.d(TAG, "exception unregistering receiver: " + e.toString());
            }
        }
        // State is reset even for a null activity, so initialize(null) returns the SDK to unbound,
        // not enhanced and without a receiver.
        m_receiver = null;
        m_activity = activity;
        m_isEnhanced = false;
        m_readyPlacements.clear();

        if (activity == null) {
            return;
        }

        try {
            // If the lookup fails, the empty catch leaves m_isEnhanced false, so the app runs with
            // dummy dialogs.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (ai.metaData != null) {
                // getBoolean returns false when the key is absent.
                m_isEnhanced = ai.metaData.getBoolean("fgl.is_injected");
            }
        } catch (Exception ex) { }

        m_receiver = new EnhanceEventIntentReceiver();
        LocalBroadcastManager.getInstance(activity).registerReceiver(m_receiver, new IntentFilter("com.sysafen.ADSORB_EVENT"));

        if (m_isEnhanced) {
            invoke("refreshState");
        }
    }

    public static boolean isEnhanced() {
        // Binds lazily first; otherwise an SDK that was never initialized would report false even
        // inside an enhanced app.
        getActivity();
        return m_isEnhanced;
    }

    /**
     * Lazily binds to the foreground activity when none is set yet. It can still return null.
     */
    public static Activity getActivity() {
        // initialize also registers the receiver, so lazy binding makes events deliverable as
        // well.
        if (m_activity == null) {
            Activity activity = NativeAdsHelper.getForegroundActivity();
            if (activity != null) {
                initialize(activity);
            }
        }
        return m_activity;
    }

    static BroadcastReceiver getReceiver() {
        // Triggers lazy binding so a receiver exists whenever an activity can be found.
        getActivity();
        return m_receiver;
    }

    /*
     * interstitials
     */

    public static boolean isInterstitialReady() {
        return isInterstitialReady("default");
    }

    public static boolean isInterstitialReady(String placement) {
        return isReady("interstitial", placement);
    }

    public static void showInterstitialAd() {
        showInterstitialAd("default");
    }

    public static void showInterstitialAd(String placement) {
        if (isEnhanced()) {
            invoke("showInterstitial", "placement", placement);
            return;
        }
        // The showing event goes out at once, while completion is sent only when Close is pressed.
        sendEvent(event("onInterstitialShowing"));
        showDummyDialog("Enhance - Interstitial ad",
                "This is a dummy interstitial ad. A real one will appear when the app is enhanced.",
                "Close", new Intent[] {event("onInterstitialCompleted")}, null, null);
    }

    /*
     * rewarded ads
     */

    public static boolean isRewardedAdReady() {
        return isRewardedAdReady("neutral");
    }

    public static boolean isRewardedAdReady(String placement) {
        return isReady("rewarded", placement);
    }

    /**
     * The callback may be null; the outcome is then only passed to native code.
     */
    public static void showRewardedAd(RewardCallback callback, String placement) {
        // Stored before the branch so both the enhanced and the dummy outcome reach it; a second
        // call before an outcome replaces the first callback, which then hears nothing.
        m_rewardCallback = callback;

        if (isEnhanced()) {
            invoke("showRewardedAd", "placement", placement);
            return;
        }
        sendEvent(event("onRewardedAdShowing"));
        // The dummy grant sends "1" and "item" as strings, which the receiver parses to 1 and
        // ITEM. The dummy path ignores placement.
        showDummyDialog("Enhance - Rewarded ad",
                "This is a dummy rewarded ad. A real one will appear when the app is enhanced.",
                "Grant reward", new Intent[] {
                        event("onRewardGranted").putExtra("rewardValue", "1").putExtra("rewardType", "item"),
                        event("onRewardedAdCompleted")},
                "Decline", new Intent[] {event("onRewardDeclined"), event("onRewardedAdCompleted")});
    }

    /*
     * banner ads
     */

    public static boolean isBannerAdReady() {
        return isBannerAdReady("default");
    }

    public static boolean isBannerAdReady(String placement) {
        return isReady("banner", placement);
    }

    public static void showBannerAdWithPosition(Position position) {
        showBannerAdWithPosition("default", position);
    }

    public static void showBannerAdWithPosition(final String placement, final Position position) {
        if (isEnhanced()) {
            // TOP maps to "top", and any other value, including null, maps to "bottom".
            invoke("showOverlayAd", "position", position == Position.TOP ? "top" : "bottom", "placement", placement);
            return;
        }
        // Without the injected layer, the banner is built as a native banner for the placement;
        // the view work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View bannerView = NativeAdsHelper.getNativeAd(new EnhanceStaticNativeBannerRenderer(), placement);
                NativeAdsHelper.displayNativeBanner(bannerView,
                        position == Position.TOP ? NativeBannerPosition.TOP : NativeBannerPosition.BOTTOM);
            }
        });
    }

    public static void hideBannerAd() {
        if (isEnhanced()) {
            invoke("hideOverlayAd");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeAdsHelper.hideNativeBanner();
            }
        });
    }

    /*
     * special offers
     */

    public static boolean isSpecialOfferReady() {
        return isSpecialOfferReady("default");
    }

    public static boolean isSpecialOfferReady(String placement) {
        return isReady("specialOffer", placement);
    }

    public static void showSpecialOffer() {
        showSpecialOffer("default");
    }

    public static void showSpecialOffer(String placement) {
        if (isEnhanced()) {
            invoke("showSpecialOffer", "placement", placement);
            return;
        }
        // Close sends no events, because the event array is empty.
        showDummyDialog("Enhance - Special offer",
                "This is a dummy special offer. A real one will appear when the app is enhanced.",
                "Close", new Intent[0], null, null);
    }

    /*
     * offerwall
     */

    public static boolean isOfferwallReady() {
        return isOfferwallReady("default");
    }

    public static boolean isOfferwallReady(String placement) {
        return isReady("offerwall", placement);
    }

    public static void showOfferwall() {
        showOfferwall("default");
    }

    public static void showOfferwall(String placement) {
        if (isEnhanced()) {
            invoke("showOfferwall", "placement", placement);
            return;
        }
        sendEvent(event("onOfferwallShowing"));
        // Granting sends "100", which the receiver parses and passes as 100 to the currency
        // callback and native code; both buttons also send onOfferwallCompleted.
        showDummyDialog("Enhance - Offerwall",
                "This is a dummy offerwall. A real one will appear when the app is enhanced.",
                "Grant currency", new Intent[] {
                        event("onCurrencyGranted").putExtra("currencyAmount", "100"),
                        event("onOfferwallCompleted")},
                "Close", new Intent[] {event("onOfferwallCompleted")});
    }

    /**
     * The callback stays set for every later grant.
     */
    public static void setReceivedCurrencyCallback(CurrencyCallback callback) {
        m_currencyCallback = callback;
    }

    /*
     * local notifications
     */

    public static void requestLocalNotificationPermission(PermissionCallback callback) {
        m_permissionCallback = callback;

        if (isEnhanced()) {
            invoke("requestLocalNotificationPermission");
            return;
        }
        showDummyDialog("Enhance - Local notifications",
                "This is a dummy permission request. A real one will appear when the app is enhanced.",
                "Allow", new Intent[] {event("onPermissionGranted")},
                "Refuse", new Intent[] {event("onPermissionRefused")});
    }

    public static void enableLocalNotification(String title, String message, int delay) {
        if (isEnhanced()) {
            // The delay goes as a string, for example 60 becomes "60".
            invoke("enableLocalNotification", "title", title, "message", message, "delay", String.valueOf(delay));
        } else {
            Log.d(TAG, "app not enhanced, local notification '" + title + "' in " + delay + "s");
        }
    }

    public static void disableLocalNotification() {
        if (isEnhanced()) {
            invoke("disableLocalNotification");
        } else {
            Log.d(TAG, "app not enhanced, local notification disabled");
        }
    }

    /*
     * analytics
     */

    public static void logEvent(String eventType) {
        if (isEnhanced()) {
            invoke("logEvent", "eventType", eventType);
        } else {
            Log.d(TAG, "app not enhanced, log event: " + eventType);
        }
    }

    public static void logEvent(String eventType, String paramKey, String paramValue) {
        if (isEnhanced()) {
            invoke("logEvent", "eventType", eventType, "paramKey", paramKey, "paramValue", paramValue);
        } else {
            Log.d(TAG, "app not enhanced, log event: " + eventType + " " + paramKey + "=" + paramValue);
        }
    }

    /*
     * data consent
     */

    public static void requiresDataConsentOptIn(OptInRequiredCallback callback) {
        if (isEnhanced()) {
            // The callback is stored only here; the dummy path answers false synchronously, before
            // this method returns, and never stores it.
            m_optInRequiredCallback = callback;
            invoke("requiresDataConsentOptIn");
        } else if (callback != null) {
            callback.onServiceOptInRequirement(false);
        }
    }

    public static void serviceTermsOptIn() {
        serviceTermsOptIn(null);
    }

    /**
     * A null list opts in to all services.
     */
    public static void serviceTermsOptIn(List<String> requestedSdks) {
        if (isEnhanced()) {
            // A null list becomes a null value, which invoke drops, so no "sdks" extra is sent.
            invoke("serviceTermsOptIn", "sdks", joinSdks(requestedSdks));
        } else {
            Log.d(TAG, "app not enhanced, opt in: " + requestedSdks);
        }
    }

    public static void showServiceOptInDialogs(OnDataConsentOptInComplete callback) {
        showServiceOptInDialogs(null, callback);
    }

    public static void showServiceOptInDialogs(List<String> requestedSdks, OnDataConsentOptInComplete callback) {
        m_optInCompleteCallback = callback;

        if (isEnhanced()) {
            invoke("showServiceOptInDialogs", "sdks", joinSdks(requestedSdks));
            return;
        }
        showDummyDialog("Enhance - Data consent",
                "This is a dummy opt-in dialog. The services' own dialogs will appear when the app is enhanced.",
                "Close", new Intent[] {event("onOptInDialogsComplete")}, null, null);
    }

    public static void serviceTermsOptOut() {
        if (isEnhanced()) {
            invoke("serviceTermsOptOut");
        } else {
            Log.d(TAG, "app not enhanced, opt out");
        }
    }

    /*
     * utility
     */

    private static boolean isReady(String type, String placement) {
        // When not enhanced, every placement counts as ready so dummy content can be shown.
        if (!isEnhanced()) {
            return true;
        }
        // Exact match on the key; for example "interstitial" and "default" give
        // "interstitial:default".
        return m_readyPlacements.contains(type + ":" + placement);
    }

    private static RewardCallback takeRewardCallback() {
        RewardCallback callback = m_rewardCallback;
        m_rewardCallback = null;
        return callback;
    }

    private static void onJNIEvent(JNIEventType eventType, String param, int value) {
        if (isJNIEnabled) {
            // The last two arguments are always 0.
            fglenhancejni.onEnhanceEvent(eventType.value, param, value, 0, 0);
        }
    }

    private static String joinSdks(List<String> sdks) {
        // For example ["ads", "analytics"] gives "ads,analytics".
        return (sdks == null) ? null : String.join(",", sdks);
    }

    /**
     * Sends a command to the injected layer; extras come as key, value pairs.
     */
    private static void invoke(String command, String... extras) {
        // Uses lazy binding; without any activity the command is logged and dropped.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, command + ": no activity set yet");
            return;
        }
        Intent intent = new Intent("com.sysafen.INVOKE").putExtra("command", command);
        // Extras are read in key, value pairs; an odd trailing key is ignored, so ("a", "1", "b")
        // sends only a.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            // A null value skips its key entirely instead of sending a null extra.
            if (extras[i + 1] != null) {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        // A global broadcast for the injected layer; results come back as local event broadcasts.
        activity.sendBroadcast(intent);
    }

    /**
     * Uses the same action the receiver filters on, so simulated events are handled like real
     * ones.
     */
    private static Intent event(String type) {
        return new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", type);
    }

    /**
     * Simulated events go out like real ones, so every local receiver sees them.
     */
    private static void sendEvent(Intent... events) {
        // LocalBroadcastManager queues the intents and delivers them later on the main looper, so
        // callbacks run after the caller returns.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        for (Intent event : events) {
            manager.sendBroadcast(event);
        }
    }

    /**
     * A dummy dialog for a development build; each button sends its events. A null text leaves
     * the button out.
     */
    private static void showDummyDialog(final String title, final String message,
                                        final String positiveText, final Intent[] positiveEvents,
                                        final String negativeText, final Intent[] negativeEvents) {
        // The dialog builder needs this activity as its context.
        final Activity activity = getActivity();

        Log.d(TAG, "app not enhanced, simulate: " + title);

        // The dialog is created on the UI thread; under a paused test looper it appears only after
        // the looper is idled.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setTitle(title);
                alertbox.setMessage(message);

                alertbox.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        sendEvent(positiveEvents);
                    }
                });

                if (negativeText != null) {
                    alertbox.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            sendEvent(negativeEvents);
                        }
                    });
                }

                AlertDialog alertDialog = alertbox.create();

                // Not cancelable, so back cannot close the dialog without a button press that
                // sends events.
                alertDialog.setCancelable(false);

                alertDialog.show();
            }
        });
    }
}
