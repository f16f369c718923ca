/*
 * Static helpers for native ads: finding the foreground activity by reflection, showing and hiding
 * one native banner in a popup over it, building ad views and list adapters, and generating
 * requester ids. Banner state sits in two static fields shared by displayNativeBanner and
 * hideNativeBanner. Because of that, at most one banner is held at a time, and hideNativeBanner
 * must run before another display succeeds. getNativeAd makes a fresh requester id, obtains ad
 * data for it and asks the renderer to build the view with that same id.
 */
package co.dorlerio.nativeads;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.Map;

public class NativeAdsHelper {
    public static final String TAG = "enhance.sdk.NativeAdsHelper";

    /**
     * Non-null from a successful displayNativeBanner until hideNativeBanner clears it; while set,
     * further display calls return false.
     */
    private static View m_bannerView;
    private static PopupWindow m_bannerWindow;

    // gets the current active activity
    public static Activity getForegroundActivity() {
        // Reads ActivityThread's private activity-record map and returns the activity of the first
        // record whose paused flag is false; map iteration order decides which one if several are
        // unpaused. A reflection failure is logged and yields null, as does finding no unpaused
        // record.
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable t) { Log.e(TAG, "exception getting foreground activity: " + t.toString(), t); }

            return null;
    }

    public static boolean displayNativeBanner(View adView, NativeBannerPosition position) {
        if (adView == null) {
            Log.d(TAG, "Can't show native banner, because adView is null.");
            return false;
        }

        if (m_bannerView != null) {
            Log.d(TAG, "Can't show native banner, because already native banner is displayed.");
            return false;
        }

        Activity activity = getForegroundActivity();
        if (activity == null) {
            Log.d(TAG, "Can't show native banner, because no activity is in the foreground.");
            return false;
        }

        // State is stored before the position check. With a position other than TOP or BOTTOM,
        // such as null, the popup is created but not shown, true is still returned, and later
        // calls are refused until hideNativeBanner.
        m_bannerView = adView;
        m_bannerWindow = new PopupWindow(m_bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Copies the activity's system UI visibility onto the popup content so it matches the
        // activity's system UI state.
        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
        m_bannerWindow.getContentView().setSystemUiVisibility(uiOptions);

        // The root of the activity's decor view anchors the popup; zero offsets with TOP or BOTTOM
        // gravity pin the full-width banner to that edge.
        View overlay = activity.getWindow().getDecorView().getRootView();
        if (position == NativeBannerPosition.TOP) {
            m_bannerWindow.showAtLocation(overlay, Gravity.TOP, 0, 0);
        } else if (position == NativeBannerPosition.BOTTOM) {
            m_bannerWindow.showAtLocation(overlay, Gravity.BOTTOM, 0, 0);
        }

        return true;
    }

    public static boolean hideNativeBanner() {
        if (m_bannerView == null)
            return false;

        // Any exception here is caught, including the NullPointerException for a view without a
        // parent and a ClassCastException for a parent that is not a ViewGroup.
        try {
            ((ViewGroup) m_bannerView.getParent()).removeView(m_bannerView);
        } catch (Exception e) {
            // the view may no longer have a parent; ignore
        }

        // Clearing both fields after dismissing lets the next displayNativeBanner call pass its
        // already-displayed check.
        m_bannerWindow.dismiss();
        m_bannerWindow = null;
        m_bannerView = null;

        return true;
    }

    public static View getNativeAd(EnhanceNativeAdRenderer nativeAdRenderer, String placement) {
        // The one id created here goes both to the data lookup and to createAdView.
        String id = createRandomRequesterId();
        NativeAdData adData = getNativeAdData(placement, id);
        return nativeAdRenderer.createAdView(adData, id);
    }

    private static NativeAdData getNativeAdData(String placement, String id) {
        // returns example data regardless of placement
        return new NativeAdData.ExampleNativeAdData();
    }

    /**
     * A null renderer or null positioning is replaced with a default before the adapter is built.
     */
    public static EnhanceAdAdapter createNativeAdAdapter(Adapter wrappedAdapter, EnhanceNativeAdRenderer renderer, EnhanceAdPositioning positioning, String placement) {
        if (renderer == null) {
            renderer = new EnhanceStaticNativeAdRenderer();
        }

        if (positioning == null) {
            // default positioning for the ads
            positioning = new EnhanceAdPositioning.Builder().
                    atIndexes(new int[]{1, 3}).
                    shift(2).
                    repeat().
                    repeatShift(3).
                    repeatCount(2).
                    build();
        }

        EnhanceAdAdapter adAdapter = new EnhanceAdAdapter(wrappedAdapter, positioning, placement);
        adAdapter.registerAdRenderer(renderer);
        return adAdapter;
    }

    /**
     * Concatenates a millisecond timestamp and a rounded random number from 0 to 10000 with no
     * separator. For example, time 1000 and random 0.5 give "genview_10005000". Different pairs
     * can form the same digits, such as 1 with 234 and 12 with 34.
     */
    public static String createRandomRequesterId() {
        return "genview_" + System.currentTimeMillis() +
                    "" + Math.round(Math.random()*10000);
    }

    /**
     * Returns true for any placement, and the placement is not read.
     */
    public static boolean isNativeAdReady(String placement) {
        // TODO: check if native ad for the placement is ready
        return true;
    }
}
