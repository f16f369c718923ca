package co.dorlerio;

import android.app.Activity;
import android.content.Intent;

/**
 * Provides the ability to customize and configure your Enhance
 * integration. 
 */
public class EnhanceSettings {

    static final String TAG = "EnhanceSettings";
    
    /**
     * Sets Enhance SDK configuration for a specific SDK on the current device.
     * Key/value can be provided as per each SDK's unique configuration options.
     */
    public static void setSdkConfiguration(String sdkId, String configurationKey, String configurationValue) {
        final Activity activity = Enhance.getActivity();

        if (activity != null) {
            activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
                    .putExtra("command", "setSdkConfiguration")
                    .putExtra("sdkId", sdkId)
                    .putExtra("configurationKey", configurationKey)
                    .putExtra("configurationValue", configurationValue));
        }
    }
    
}
