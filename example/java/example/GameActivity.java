/*
 * Starts the older FglEnhance connector in onCreate and registers callbacks that print
 * interstitial completion, granted currency and app config. Then it shows ten level rows in a
 * ListView whose adapter is built by NativeAdsHelper around a plain ArrayAdapter. The launcher
 * reads the list field to find where ad rows were placed.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.dorlerio.nativeads.NativeAdsHelper;

import com.sysafen.enhance.connector.FglEnhance;

import java.util.ArrayList;
import java.util.List;

/** A game's activity: it starts the older connector, sets its callbacks and lists levels with ads. */
public class GameActivity extends Activity {

    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FglEnhance.initialize(this);
        FglEnhance.setInterstitialCallback(() -> System.out.println("    -> interstitial completed"));
        FglEnhance.setCurrencyCallback(amount -> System.out.println("    -> currency granted " + amount));
        FglEnhance.setAppConfigCallback(config -> System.out.println("    -> app config " + config));

        // Builds "Level 1" to "Level 10", all Strings, which is how the launcher tells them from
        // ad rows.
        List<String> levels = new ArrayList<String>();
        for (int i = 1; i <= 10; i++) {
            levels.add("Level " + i);
        }
        list = new ListView(this);
        // The wrapping adapter uses the "default" placement; the ArrayAdapter supplies the level
        // rows.
        list.setAdapter(NativeAdsHelper.createNativeAdAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, levels), null, null, "default"));
        setContentView(list);
    }
}
