/*
 * Renders an ad either by filling a binder's layout with the ad's raw fields or by using the ad's
 * own view. createAdView looks up the binder for the ad's type and takes its prebuilt view or
 * inflates its layout id. It writes title, text, images and call-to-action text into the child
 * views the binder names, hides the media and rating views, sets click handlers, and lets the ad
 * wrap the result. Views are created with the foreground activity from NativeAdsHelper, so one
 * must be in the foreground when a renderer is built or used. The nested ViewBinder carries the
 * child ids, and 0 means a part is not bound.
 */
package co.dorlerio.nativeads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EnhanceStaticNativeAdRenderer extends EnhanceNativeAdRenderer {

    final static String TAG = "EnhanceStaticNativeAdRenderer";

    /**
     * Builds a default layout in code, an icon with id 11 and a title with id 12 under one parent,
     * and binds it for both ad types.
     */
    public EnhanceStaticNativeAdRenderer() {
        // setting default ViewBinder
        RelativeLayout relParent = new RelativeLayout(NativeAdsHelper.getForegroundActivity().getApplicationContext());
        relParent.setId(3456);
        ImageView imgView = new ImageView(NativeAdsHelper.getForegroundActivity().getApplicationContext());
        imgView.setImageResource(android.R.drawable.ic_menu_add);
        imgView.setId(11);
        relParent.addView(imgView);
        TextView titleView = new TextView(NativeAdsHelper.getForegroundActivity().getApplicationContext());
        titleView.setId(12);
        relParent.addView(titleView);
        ViewBinder viewBinder = new ViewBinder(relParent)
                .setIconId(11)
                .setTitleId(12);
        registerSingleViewBinder(viewBinder);
    }

    /**
     * The implicit super() runs first and creates the binder map before registration.
     */
    public EnhanceStaticNativeAdRenderer(ViewBinder viewBinder) {
        registerSingleViewBinder(viewBinder);
    }

    public EnhanceStaticNativeAdRenderer(ViewBinder installAdViewBinder, ViewBinder contentAdViewBinder) {
        // Install and content ads may use different layouts.
        registerInstallAdViewBinder(installAdViewBinder);
        registerContentAdViewBinder(contentAdViewBinder);
    }

    @Override
    public View createAdView(final NativeAdData nativeAdData, String requesterId) {
        if (nativeAdData == null) {
            Log.d(TAG, "NativeAd is a null, can't create ad view.");
            return null;
        }

        EnhanceNativeAdRenderer.ViewBinder viewBinderNotCasted = getViewBinderForAdType(nativeAdData.m_adType);
        if (viewBinderNotCasted == null) {
            Log.d(TAG, "viewBinder is a null.");
            return null;
        }
        // Binders must be this class's ViewBinder; a base binder registered through
        // registerViewBinder fails this cast.
        final ViewBinder viewBinder = (ViewBinder) viewBinderNotCasted;
        Activity activity = NativeAdsHelper.getForegroundActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View adView = null;

        NativeAdData.RenderType nativeAdType = nativeAdData.getRenderType();

        if (nativeAdType == NativeAdData.RenderType.RAW_DATA) {
            // A prebuilt layoutView is used directly, so every call with that binder fills and
            // returns the same View instance; otherwise the layout id is inflated with no parent.
            adView = viewBinder.layoutView;
            if (adView == null) {
                adView = inflater.inflate(viewBinder.layoutId, null, false);
            }

            // Each id is checked against 0 because unset ids default to 0; a child the layout
            // lacks is skipped.
            if (viewBinder.titleId > 0) {
                TextView titleTxt = (TextView) adView.findViewById(viewBinder.titleId);
                if (titleTxt != null) {
                    titleTxt.setText(nativeAdData.title);
                }
            }

            if (viewBinder.textId > 0) {
                TextView textTxt = (TextView) adView.findViewById(viewBinder.textId);
                if (textTxt != null) {
                    textTxt.setText(nativeAdData.text);
                }
            }

            if (viewBinder.mainImageId > 0) {
                ImageView mainImage = (ImageView) adView.findViewById(viewBinder.mainImageId);
                // A null bitmap leaves the layout's own image, such as the default icon set in the
                // constructors.
                if (mainImage != null && nativeAdData.mainImage != null) {
                    mainImage.setImageBitmap(nativeAdData.mainImage);
                }
            }

            if (viewBinder.iconImageId > 0) {
                ImageView iconImage = (ImageView) adView.findViewById(viewBinder.iconImageId);
                if (iconImage != null && nativeAdData.iconImage != null) {
                    iconImage.setImageBitmap(nativeAdData.iconImage);
                }
            }

            if (viewBinder.mediaViewId > 0) {
                View mediaViewContainer = adView.findViewById(viewBinder.mediaViewId);
                if (mediaViewContainer != null) {
                    // This rendering path shows neither media nor rating, so those views are
                    // hidden.
                    mediaViewContainer.setVisibility(View.GONE);
                }
            }

            if (viewBinder.startRatingViewId > 0) {
                View startRatingView = adView.findViewById(viewBinder.startRatingViewId);
                if (startRatingView != null) {
                    startRatingView.setVisibility(View.GONE);
                }
            }

            Button ctaButton = null;
            if (viewBinder.ctaButtonId > 0) {
                ctaButton = (Button) adView.findViewById(viewBinder.ctaButtonId);
                if (ctaButton != null) {
                    ctaButton.setText(nativeAdData.ctaText);
                }
            }

            // Click handling is attached only when the ad has a click URL; doClick gets whichever
            // activity is in the foreground at click time.
            if (nativeAdData.clickUrl != null) {
                if (ctaButton != null) {
                    ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Posts the click to the main thread's looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nativeAdData.doClick(NativeAdsHelper.getForegroundActivity());
                                }
                            });
                        }
                    });
                }

                // Set on the ad view and every descendant so that a tap anywhere reaches doClick.
                setOnClickListener(adView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nativeAdData.doClick(NativeAdsHelper.getForegroundActivity());
                    }
                });
            }

            // The ad may return a different view than it was given, so the result replaces adView.
            adView = nativeAdData.doCustomViewWrap(activity.getApplicationContext(), adView, viewBinder);
            // Called after wrapping, so the hook receives the final view.
            startObservingAdView(adView, nativeAdData, requesterId);
        } else if (nativeAdType == NativeAdData.RenderType.VIEW) {
            try {
                // In this mode the ad object itself is the view; a failed cast leaves adView null,
                // and the exception is only printed.
                adView = (View) nativeAdData.getOriginalNativeAd();
                // Wrap-content list layout params let the view sit in an AbsListView row.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                adView.setLayoutParams(layoutParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // null for a null ad, a missing binder, a failed cast or a render type other than the two
        // handled.
        return adView;
    }

    @Override
    public boolean supportsAdData(NativeAdData nativeAd) {
        // Accepts every ad, so in EnhanceAdAdapter's id lookup this renderer matches any ad it is
        // asked about.
        return true;
    }

    // applies the listener to the view and all of its descendants
    private void setOnClickListener(View view, View.OnClickListener onClickListener) {
        view.setOnClickListener(onClickListener);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++){
                 setOnClickListener(viewGroup.getChildAt(i), onClickListener);
            }
        }
    }

    /**
     * Adds child view ids to the base binder; every id starts at 0, meaning unbound, and each
     * setter returns the binder for chaining.
     */
    public static class ViewBinder extends EnhanceNativeAdRenderer.ViewBinder {
        private int titleId;
        private int textId;
        private int daaIconId;
        private int ctaButtonId;
        private int mainImageId;
        private int iconImageId;
        private int mediaViewId;
        private int startRatingViewId;
        private int advertiserTextId;

        public ViewBinder(int layoutId) {
            super(layoutId);
        }

        public ViewBinder(View layoutView) {
            super(layoutView);
        }

        public int getTitleId() {
            return titleId;
        }

        public int getCTAId() {
            return ctaButtonId;
        }

        public int getMediaViewId() {
            return mediaViewId;
        }

        public int getMainImageId() {
            return mainImageId;
        }

        public int getIconImageId() {
            return iconImageId;
        }

        public int getStartRatingViewId() {
            return startRatingViewId;
        }

        public int getAdvertiserTextId() {
            return advertiserTextId;
        }

        public ViewBinder setImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public ViewBinder setIconId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public ViewBinder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public ViewBinder setTextId(int textId) {
            this.textId = textId;
            return this;
        }

        public ViewBinder setDaaIconId(int daaIconId) {
            this.daaIconId = daaIconId;
            return this;
        }

        public ViewBinder setCtaButtonId(int ctaButtonId) {
            this.ctaButtonId = ctaButtonId;
            return this;
        }

        public ViewBinder setMediaViewId(int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        public ViewBinder setStartRatingViewId(int startRatingViewId) {
            this.startRatingViewId = startRatingViewId;
            return this;
        }

        public ViewBinder setAdvertiserTextId(int advertiserTextId) {
            this.advertiserTextId = advertiserTextId;
            return this;
        }
    }
}
