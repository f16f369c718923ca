/*
 * Holds one native ad's display assets (texts, image URLs, bitmaps, tracker and click URLs)
 * together with the ad network's own ad object of type T, and keeps per-requester state for that
 * ad. The requester state lives in a map keyed by requester id. incrementRequesterUsage creates an
 * entry on first use, and only entries created that way can later record an impression. The base
 * hooks for custom view wrapping, click, impression and related-view registration do nothing or
 * pass the view through. loadAssets fills every asset field with fixed text and generated bitmaps,
 * reaching resources through the foreground activity.
 */
package co.dorlerio.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public abstract class NativeAdData<T> {
    public String title;
    public String text;
    public String ctaText;

    public String mainImageUrl;
    public String iconImageUrl;

    public Bitmap mainImage;
    public Bitmap iconImage;

    public String clickTrackerUrl;
    public String impressionTrackerUrl;

    public String clickUrl;


    public enum RenderType { RAW_DATA, VIEW }

    public enum AdType { APP_INSTALL, CONTENT }

    /**
     * Set only in the constructor and exposed only through getRenderType.
     */
    private RenderType m_renderType;
    protected AdType m_adType;
    protected T m_originalNativeAd;
    private String m_networkCode;
    /**
     * Maps a requester id to that requester's usage and impression state; it is created empty in
     * the constructor, so it is never null.
     */
    private Map<String, AdRequester> m_requesterMap;
    private AssetsListener m_assetsListener;
    /**
     * Null until setAdView is called.
     */
    private View m_adView;

    /**
     * Counts how often one requester used this ad and whether its impression was recorded; the
     * impression flag only ever goes from false to true, as nothing here resets it.
     */
    public static final class AdRequester {
        private String m_id;
        private int m_usage;
        private boolean m_isImpressionRegistered;

        public AdRequester(String id) {
            m_id = id;
        }

        public void incrementUsage() {
            m_usage++;
        }

        public int getUsage() {
            return m_usage;
        }

        public boolean isImpressionRegistered() {
            return m_isImpressionRegistered;
        }

        public void registerImpression() {
            m_isImpressionRegistered = true;
        }
    }

    public interface AssetsListener {
        void onAssetsLoaded();
    }

    /**
     * Raw subtype with T left unbound; it passes null as the network ad and fills its assets at
     * once, so constructing it needs a foreground activity.
     */
    public static class ExampleNativeAdData extends NativeAdData {
        public ExampleNativeAdData() {
            super(RenderType.RAW_DATA, AdType.CONTENT , "test", null);
            loadAssets();
        }
    }

    public NativeAdData(RenderType renderType, AdType adType, String networkCode, T originalNativeAd) {
        m_renderType = renderType;
        m_adType = adType;
        m_networkCode = networkCode;
        m_originalNativeAd = originalNativeAd;
        m_requesterMap = new HashMap<>();
    }

    public void loadAssets() {
        title = "Enhance Test";
        text = "This is a place holder test for native ads";
        ctaText = "This is the call to action text.";

        // create a dummy image for testing
        Resources resources = NativeAdsHelper.getForegroundActivity().getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 128 px at 160 dpi, scaled by density: 480 dpi gives 384 px; 120 dpi gives 96 px.
        int xy = 128*metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
        Rect rect = new Rect(0,0, xy, xy);
        // Square ARGB_8888 bitmap sized from rect, then filled edge to edge with one opaque
        // colour.
        Bitmap localBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas localCanvas = new Canvas(localBitmap);

        int intColor = Color.argb(0xff, 0xff, 0x64, 0x7d);
        Paint localPaint = new Paint();
        localPaint.setColor(intColor);
        localCanvas.drawRect(rect, localPaint);

        // The cast on the next line assumes the system play icon loads as a BitmapDrawable; any
        // other drawable type throws ClassCastException.
        Drawable myDrawable = NativeAdsHelper.getForegroundActivity().getApplicationContext().getResources().getDrawable(android.R.drawable.ic_media_play);
        Bitmap icon = ((BitmapDrawable) myDrawable).getBitmap();

        // set testing images
        iconImage = icon;
        mainImage = localBitmap;
    }

    /**
     * The base version returns the given view unchanged and ignores the context and binder.
     */
    public View doCustomViewWrap(Context context, View originalView, EnhanceStaticNativeAdRenderer.ViewBinder viewBinder) {
        return originalView;
    }

    public void doClick(Activity activity) { }

    public void doImpression(Activity activity) { }

    public void registerRelatedAdView() {

    }

    /**
     * Null ids are ignored; the first call for an id creates its entry, so two calls for "a" leave
     * its usage at 2.
     */
    public void incrementRequesterUsage(String id) {
        if (id == null) {
            return;
        }

        if (!m_requesterMap.containsKey(id)) {
            m_requesterMap.put(id, new AdRequester(id));
        }

        m_requesterMap.get(id).incrementUsage();
    }

    /**
     * A null or unknown id reads as 0 and does not create an entry.
     */
    public int getRequesterUsage(String id) {
        if (id == null || !m_requesterMap.containsKey(id)) {
            return 0;
        }

        return m_requesterMap.get(id).getUsage();
    }

    public boolean isImpressionRegisteredFor(String id) {
        if (id == null || !m_requesterMap.containsKey(id)) {
            return false;
        }

        return m_requesterMap.get(id).isImpressionRegistered();
    }

    /**
     * Only marks ids already created by incrementRequesterUsage; for an unknown id the call does
     * nothing and isImpressionRegisteredFor keeps returning false.
     */
    public void registerImpressionFor(String id) {
        if (id == null || !m_requesterMap.containsKey(id)) {
            return;
        }

        m_requesterMap.get(id).registerImpression();
    }

    public void setAdView(View adView) {
        this.m_adView = adView;
    }

    public View getAdView() {
        return m_adView;
    }

    public String getNetworkCode() {
        return m_networkCode;
    }

    public RenderType getRenderType() { return m_renderType; }

    public T getOriginalNativeAd() { return m_originalNativeAd; }
}
