/*
 * Wraps a list adapter and splices ad slots into its rows, at positions computed once by
 * EnhanceAdPositioning from the wrapped item count. The constructor fixes the slots in
 * m_nativeAdsMap, keyed by position in the combined list. Every row query checks that map first.
 * Otherwise it maps the position back to the wrapped adapter by subtracting the slots at or before
 * it. Ad rows get view types numbered after the wrapped adapter's own and are built by a renderer,
 * while non-ad rows are delegated unchanged. Slots stay as computed in the constructor until
 * destroy() removes them.
 */
package co.dorlerio.nativeads;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EnhanceAdAdapter extends BaseAdapter {

    private static final String TAG = "EnhanceAdAdapter";
    /**
     * Built from the construction time in milliseconds and passed to every createAdView call this
     * adapter makes.
     */
    private String m_requesterId;
    /**
     * Registered renderers count toward getViewTypeCount and the ids from
     * getAdRendererIdForNativeAd, but views are built by getAdRendererForNativeAd.
     */
    private Set<EnhanceNativeAdRenderer> m_adRenderers = new HashSet<EnhanceNativeAdRenderer>();

    private final int m_maxAds = 100;
    private final int m_maxAdReuse  = 200;
    private Adapter m_originalAdapter;
    private EnhanceAdPositioning m_adPositioning;
    private String m_waterfallPlacement;
    private int[] m_destinationAdPositions;

    /**
     * Keys are positions in the combined list of wrapped items plus ads, not wrapped-adapter
     * positions.
     */
    private Map<Integer, NativeAdData> m_nativeAdsMap;

    /**
     * Wrapped item count captured before lockNativeAdsForPositions, which uses it as the bound for
     * placing slots.
     */
    private int m_originalItemsCount;
    /**
     * Number of slots put in by lockNativeAdsForPositions and reset to 0 by destroy(); getCount
     * adds it to the wrapped count.
     */
    private int m_placedAdsCount;

    public EnhanceAdAdapter(Adapter originalAdapter, EnhanceAdPositioning adPositioning, String waterfallPlacement) {
        m_originalAdapter = originalAdapter;
        m_adPositioning = adPositioning;
        m_waterfallPlacement = waterfallPlacement;

        m_requesterId = "adapter_" + System.currentTimeMillis();

        // Places are computed from the wrapped count at construction time only.
        m_destinationAdPositions = m_adPositioning.createPlaces(m_originalAdapter.getCount());
        m_nativeAdsMap = new HashMap<>();

        // Must run before lockNativeAdsForPositions, whose bound reads m_originalItemsCount; left
        // at 0, no slot at a non-negative position would be placed.
        onOriginalDataChanged();

        lockNativeAdsForPositions();

        m_originalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                EnhanceAdAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void registerAdRenderer(EnhanceNativeAdRenderer adRenderer) {
        m_adRenderers.add(adRenderer);
    }

    private void onOriginalDataChanged() {
        m_originalItemsCount = m_originalAdapter.getCount();
    }

    @Override
    public int getCount() {
        // Uses the wrapped adapter's current count, not the snapshot in m_originalItemsCount.
        return m_originalAdapter.getCount() + m_placedAdsCount;
    }

    @Override
    public Object getItem(int position) {
        if (m_nativeAdsMap.containsKey(position)) {
            return m_nativeAdsMap.get(position);
        }

        // With slots at 3 and 7, position 5 has one slot at or before it and maps to wrapped item
        // 4, and position 8 maps to item 6.
        int originalPosition = getOriginalItemPosition(position);
        return m_originalAdapter.getItem(originalPosition);
    }

    @Override
    public long getItemId(int position) {
        if (m_nativeAdsMap.containsKey(position)) {
            return -System.identityHashCode(m_nativeAdsMap.get(position)); // negative, to avoid collisions with the original adapter's item IDs
        }
        int originalPosition = getOriginalItemPosition(position);
        return m_originalAdapter.getItemId(originalPosition);
    }

    @Override
    public int getItemViewType(int position) {
        int result = 0;

        if (m_nativeAdsMap.containsKey(position)) {
            NativeAdData nativeAd = m_nativeAdsMap.get(position);
            int rendererId = getAdRendererIdForNativeAd(nativeAd);
            // Ad view types come after the wrapped adapter's types. Renderer ids start at 1 and 0
            // means no renderer supports the ad, so with 3 wrapped types id 0 maps to type 3 and
            // renderer 1 to type 4.
            result = m_originalAdapter.getViewTypeCount() + rendererId;
        }
        else {
            result = m_originalAdapter.getItemViewType(getOriginalItemPosition(position));
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // Adds one extra view type per registered renderer, and one for ads no renderer supports.
        return m_originalAdapter.getViewTypeCount() + m_adRenderers.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = null;

        final boolean hasAd = m_nativeAdsMap.containsKey(position);
        if (hasAd) {
            NativeAdData nativeAdData =  m_nativeAdsMap.get(position);
            if (nativeAdData != null) {
                EnhanceNativeAdRenderer adRenderer = getAdRendererForNativeAd(nativeAdData);
                // A new renderer is created per call and convertView is not passed on, so each ad
                // row gets a freshly built view.
                resultView = adRenderer.createAdView(nativeAdData, m_requesterId);
            }
            else {
                // resultView stays null in this case and is returned as such.
                logDebug("nativeAdData is null in getView method.");
            }
        }
        else {
            // Non-ad rows hand convertView on to the wrapped adapter unchanged.
            resultView = m_originalAdapter.getView(getOriginalItemPosition(position), convertView, parent);
        }

        return resultView;
    }

    /**
     * Puts a slot at each destination position in array order and stops at the first position
     * outside the list, which each placed slot lengthens by one. With 10 items and places
     * {3,7,11,15}, slots go at 3, 7 and 11. This relies on the places being ascending.
     */
    private void lockNativeAdsForPositions() {
        final int len = m_destinationAdPositions.length;

        // Starting at 0 makes the first bound the wrapped count alone.
        m_placedAdsCount = 0;
        for (int i = 0; i < len; i++) {
            final int destinationPosition = m_destinationAdPositions[i];

            // stop once the ad position lies beyond the items range
            if (destinationPosition >= m_originalItemsCount + m_placedAdsCount)
                break;

            NativeAdData nativeAd = new NativeAdData.ExampleNativeAdData();
            m_nativeAdsMap.put(destinationPosition, nativeAd);
            m_placedAdsCount++;
        }

        logDebug("Locked " + m_placedAdsCount + " Native Ads.");
    }

    private int getDestinationItemPosition(int position) {
        return position + getNativeAdsCountBeforePostion(position);
    }

    private int getOriginalItemPosition(int position) {
        return position - getNativeAdsCountBeforePostion(position);
    }

    /**
     * Scans every slot key on each call, so the cost grows with the number of slots; a position
     * that is itself a slot counts that slot too.
     */
    private int getNativeAdsCountBeforePostion(int position) {
        Iterator<Integer> iterator = m_nativeAdsMap.keySet().iterator();
        int adsCountBeforePosition = 0;
        while (iterator.hasNext()) {
            final int adPosition = iterator.next();
            if (adPosition <= position) {
                adsCountBeforePosition++;
            }
        }
        return adsCountBeforePosition;
    }

    private EnhanceNativeAdRenderer getAdRendererForNativeAd(NativeAdData nativeAd) {
        // Returns a new banner renderer on every call, whatever the ad and whatever renderers are
        // registered.
        return new EnhanceStaticNativeBannerRenderer();
    }

    /**
     * Ids are 1-based in the set's iteration order, which for a HashSet does not follow
     * registration order; 0 means no registered renderer supports the ad, and getItemViewType maps
     * it to the extra type counted in getViewTypeCount.
     */
    private int getAdRendererIdForNativeAd(NativeAdData nativeAd) {
        Iterator<EnhanceNativeAdRenderer> iterator = m_adRenderers.iterator();
        int rendererId = 1;
        while (iterator.hasNext()) {
            final EnhanceNativeAdRenderer adRenderer = iterator.next();
            if (adRenderer.supportsAdData(nativeAd)) {
                return rendererId;
            }
            rendererId++;
        }
        return 0;
    }

    private void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public void destroy() {
        // After clearing, every position maps straight to the wrapped adapter and getCount equals
        // the wrapped count.
        m_nativeAdsMap.clear();
        m_placedAdsCount = 0;

        notifyDataSetChanged();
    }
}
