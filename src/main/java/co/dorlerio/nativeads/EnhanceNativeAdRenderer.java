/*
 * Base for ad renderers: it keeps one view binder per ad type and leaves building the ad view and
 * deciding which ads are supported to subclasses. Subclasses register binders, then look them up
 * by the ad's type inside createAdView. startObservingAdView is an empty hook they may call after
 * building a view.
 */
package co.dorlerio.nativeads;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class EnhanceNativeAdRenderer {

    private Map<NativeAdData.AdType, ViewBinder> m_viewBinders;

    public EnhanceNativeAdRenderer() {
        m_viewBinders = new HashMap<>();
    }

    public EnhanceNativeAdRenderer(ViewBinder viewBinder) {
        this();
    }

    public void registerSingleViewBinder(ViewBinder viewBinder) {
        // One binder serves both ad types.
        registerViewBinder(NativeAdData.AdType.APP_INSTALL, viewBinder);
        registerViewBinder(NativeAdData.AdType.CONTENT, viewBinder);
    }

    public void registerContentAdViewBinder(ViewBinder viewBinder) {
        registerViewBinder(NativeAdData.AdType.CONTENT, viewBinder);
    }

    public void registerInstallAdViewBinder(ViewBinder viewBinder) {
        registerViewBinder(NativeAdData.AdType.APP_INSTALL, viewBinder);
    }

    public void registerViewBinder(NativeAdData.AdType adType, ViewBinder viewBinder) {
        // A later binder for the same type replaces the earlier one.
        m_viewBinders.put(adType, viewBinder);
    }

    public ViewBinder getViewBinderForAdType(NativeAdData.AdType adType) {
        if (m_viewBinders.containsKey(adType)) {
            return m_viewBinders.get(adType);
        }
        // null tells createAdView that no binder is registered for the type.
        return null;
    }

    public abstract View createAdView(NativeAdData nativeAdData, String requesterId);
    public abstract boolean supportsAdData(NativeAdData nativeAd);

    public void startObservingAdView(View adView, NativeAdData nativeAd, String requesterId) {

    }

    public static class ViewBinder {
        /**
         * Set by one constructor or the other; the field not given stays 0 or null.
         */
        protected int layoutId;
        protected View layoutView;

        public ViewBinder(int layoutId) {
            this.layoutId = layoutId;
        }

        public ViewBinder(View layoutView) {
            this.layoutView = layoutView;
        }
    }

}
