/*
 * Checks native ad views, the adapter that mixes ads into a list, the arithmetic of ad places and
 * the single native banner, each on an Activity built by Robolectric in setUp. The controller is
 * kept so a test can take that activity through pause, stop and destroy. Views come from
 * NativeAdsHelper.getNativeAd with either the default renderer or one bound to a caller's layout.
 * The adapter tests read rows back through getItem and tell ad rows, which hold NativeAdData, from
 * the wrapped list's items.
 */
package co.dorlerio.nativeads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest {

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @Test
    public void nativeAdFromDefaultRenderer() {
        // The test expects the default renderer's title view under id 12.
        TextView title = (TextView) NativeAdsHelper.getNativeAd(new EnhanceStaticNativeAdRenderer(), "default").findViewById(12);
        assertEquals("Enhance Test", title.getText().toString());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void nativeAdOnLowDensityScreen() {
        TextView title = (TextView) NativeAdsHelper.getNativeAd(new EnhanceStaticNativeAdRenderer(), "default").findViewById(12);
        assertEquals("Enhance Test", title.getText().toString());
    }

    @Test
    public void nativeAdFromBoundView() {
        LinearLayout layout = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(21);
        TextView text = new TextView(activity);
        text.setId(22);
        ImageView icon = new ImageView(activity);
        icon.setId(23);
        layout.addView(title);
        layout.addView(text);
        layout.addView(icon);
        EnhanceStaticNativeAdRenderer.ViewBinder binder = new EnhanceStaticNativeAdRenderer.ViewBinder(layout)
                .setTitleId(21).setTextId(22).setIconId(23).setStartRatingViewId(24); // no view 24 in the layout
        // With a binder the returned view is expected to be the caller's own layout, not a new
        // one.
        assertEquals(layout, NativeAdsHelper.getNativeAd(new EnhanceStaticNativeAdRenderer(binder), "default"));
        assertEquals("Enhance Test", title.getText().toString());
        assertEquals("This is a place holder test for native ads", text.getText().toString());
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void adapterShowsEveryItemBetweenAds() {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            items.add("item " + i);
        }
        EnhanceAdAdapter adapter = NativeAdsHelper.createNativeAdAdapter(
                new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items), null, null, "default");
        // Ten items and four ads: rows 0-2 are items 0-2, row 3 an ad, row 4 item 3, row 5 an ad,
        // rows 6-8 items 4-6, row 9 an ad, row 10 item 7, row 11 an ad and rows 12-13 items 8-9.
        assertEquals(14, adapter.getCount());
        List<Integer> adRows = new ArrayList<Integer>();
        List<Object> shown = new ArrayList<Object>();
        for (int row = 0; row < adapter.getCount(); row++) {
            if (adapter.getItem(row) instanceof NativeAdData) {
                adRows.add(row);
            } else {
                shown.add(adapter.getItem(row));
            }
        }
        assertEquals(List.of(3, 5, 9, 11), adRows);
        assertEquals(items, shown);
        // Row 0 is a wrapped item, and its view is expected to carry layout params when built for
        // a ListView parent.
        assertNotNull(adapter.getView(0, null, new ListView(activity)).getLayoutParams());
        adapter.destroy();
        // After destroy the adapter is expected to report only the wrapped list's ten rows.
        assertEquals(10, adapter.getCount());
    }

    @Test
    public void adRowsWithoutRendererKeepTheirOwnViewType() {
        ArrayAdapter<String> wrapped = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, List.of("a", "b", "c"));
        // Built directly with one ad at index 1 and no renderer.
        EnhanceAdAdapter adapter = new EnhanceAdAdapter(wrapped, new EnhanceAdPositioning.Builder().atIndex(1).build(), "default");
        assertTrue(adapter.getItem(1) instanceof NativeAdData);
        // ArrayAdapter has one view type, 0, so the ad row is expected to take type 1 and the
        // total to be 2.
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(2, adapter.getViewTypeCount());
    }

    @Test
    public void placesFromPositioning() {
        EnhanceAdPositioning unlimited = new EnhanceAdPositioning.Builder()
                .atIndexes(new int[] {1, 3}).shift(2).repeat().repeatShift(4).build();
        // Indexes 1 and 3 moved by the shift of 2 give 3 and 5; with repeatShift(4) that pair
        // recurs every 7 rows, and for 20 items eight places are expected.
        assertArrayEquals(new int[] {3, 5, 10, 12, 17, 19, 24, 26}, unlimited.createPlaces(20));
        EnhanceAdPositioning counted = new EnhanceAdPositioning.Builder()
                .atIndexes(new int[] {1, 3}).shift(2).repeat().repeatShift(3).repeatCount(2).build();
        // With repeatShift(3) the pair recurs every 6 rows, and repeatCount(2) stops after the
        // first pair plus two repeats, six places, though 100 items would allow more.
        assertArrayEquals(new int[] {3, 5, 9, 11, 15, 17}, counted.createPlaces(100));
        EnhanceAdPositioning once = new EnhanceAdPositioning.Builder().atIndex(4).shift(1).build();
        // Without repeat() only index 4 moved by 1 is placed.
        assertArrayEquals(new int[] {5}, once.createPlaces(100));
    }

    @Test
    public void oneNativeBannerAtATime() {
        // The only activity is destroyed first, and display is expected to refuse while none is
        // live.
        controller.pause().stop().destroy();
        assertFalse(NativeAdsHelper.displayNativeBanner(new TextView(activity), NativeBannerPosition.BOTTOM));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(NativeAdsHelper.displayNativeBanner(new TextView(activity), NativeBannerPosition.BOTTOM));
        // A banner is already shown, so a second display is expected to fail whatever its
        // position.
        assertFalse(NativeAdsHelper.displayNativeBanner(new TextView(activity), NativeBannerPosition.TOP));
        assertTrue(NativeAdsHelper.hideNativeBanner());
        assertTrue(NativeAdsHelper.displayNativeBanner(new TextView(activity), NativeBannerPosition.TOP));
        assertTrue(NativeAdsHelper.hideNativeBanner());
        // Nothing is shown any more, so hide reports false.
        assertFalse(NativeAdsHelper.hideNativeBanner());
    }
}
