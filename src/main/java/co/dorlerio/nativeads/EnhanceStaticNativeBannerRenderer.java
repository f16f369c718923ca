/*
 * Renderer whose default binder is a banner built in code: an icon beside a column holding a bold
 * title and an italic text line, with ids 11, 12 and 13 bound to icon, title and text. The
 * implicit super() runs EnhanceStaticNativeAdRenderer's no-argument constructor, which registers
 * its own default binder first, and registerSingleViewBinder at the end replaces it for both ad
 * types. EnhanceAdAdapter creates one of these for every ad view it builds.
 */
package co.dorlerio.nativeads;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EnhanceStaticNativeBannerRenderer extends EnhanceStaticNativeAdRenderer {

    public EnhanceStaticNativeBannerRenderer() {
        Context context = NativeAdsHelper.getForegroundActivity().getApplicationContext();
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setBackgroundColor(0xFFF9F9F9);
        mainLayout.setId(3456);

        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and apply to the text column inside the row.
        params.setMargins(20, 20, 20, 20);

        ImageView imgView = new ImageView(context);
        imgView.setImageResource(android.R.drawable.ic_menu_add);
        imgView.setId(11);
        TextView titleView = new TextView(context);
        titleView.setId(12);
        // setTextSize with one argument takes scaled pixels.
        titleView.setTextSize(14);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        TextView descView = new TextView(context);
        descView.setId(13);
        descView.setTextSize(12);
        descView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);

        lineLayout.addView(titleView);
        lineLayout.addView(descView);
        mainLayout.addView(imgView);
        mainLayout.addView(lineLayout, params);
        EnhanceStaticNativeAdRenderer.ViewBinder viewBinder = new EnhanceStaticNativeAdRenderer.ViewBinder(mainLayout)
                .setIconId(11)
                .setTitleId(12)
                .setTextId(13);
        registerSingleViewBinder(viewBinder);
    }


}
