/*
 * Gives the game details about the host app and sends a few SDK commands. Most methods get the
 * activity through FglEnhance.getHostActivity, which may run FglEnhance.initialize as a side
 * effect. They then read package info or manifest metadata, or send a "com.sysafen.INVOKE"
 * broadcast. Failures are swallowed and turn into fallback values: an empty version name, version
 * code 0, or null. Custom config variables are parsed from metadata once and cached in
 * mConfigVars.
 */
package com.sysafen.enhance.connector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Enhance Plus Interface Methods
 *
 */
public class FglEnhancePlus {

    static final String TAG = "FglEnhancePlus";

    public static void logMessage(String tag, String msg ) {	
        Log.d(tag, msg);
    }

    /**
     * Null until the first getConfigVariable call that has an activity. Once created it is never
     * rebuilt, even if parsing stopped partway.
     */
    private static HashMap<String, String> mConfigVars;

    public static String getAppVersionName() {
        // Stays empty when there is no activity or the lookup fails.
        String version = "";
        try { 
            Activity activity = FglEnhance.getHostActivity();
            if (activity != null) {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.versionName;
            }
        } catch (Exception ex) { }
        return version;
    }

    public static int getAppVersionCode() {
        // Zero means there was no activity or the lookup failed.
        int version = 0;
        try {
            Activity activity = FglEnhance.getHostActivity();
            if (activity != null) {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.versionCode;
            }
        } catch (Exception ex) { }
        return version;
    }

    public static String getMarket() {
        // Stays null when there is no host activity, no metadata, no
        // "fgl.enhance.market" key, or the lookup fails.
        String market = null;
        try {
            Activity activity = FglEnhance.getHostActivity();
            if (activity != null) {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                if (ai.metaData != null) {
                    // Stays null when there is no activity, no metadata, no such key, or the
                    // lookup fails.
                    market = ai.metaData.getString("fgl.enhance.market"); 
                }
            }
        } catch (Exception ex) { }
        return market;
    }

    public static String getConfigVariable(String name) {
        try {
            Activity activity = FglEnhance.getHostActivity();

            // parse the vars if this is the first time they are accessed
            if (mConfigVars == null && activity != null) {

                // The map is created before parsing, so a failure below still leaves a map and
                // later calls skip parsing.
                mConfigVars = new HashMap<String, String>();

                try {

                    // metadata should contain a list of application vars,
                    // parsing those now before pulling out the requested one below
                    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                    if (ai.metaData != null) {

                        // format is var1,default value;var2,another value;
                        String vars = ai.metaData.getString("fgl.enhance.custom_vars"); 

                        // parse
                        String[] varArray = vars.split(";");
                        // For "var1,default value;var2,another value;" the split gives two
                        // entries, because split drops the trailing empty string. Each entry is
                        // split on commas into a trimmed name and value, so var2 maps to "another
                        // value".
                        for (int i = 0; i < varArray.length; i++) {
                            String[] varAndValue = varArray[i].split(",");
                            // An entry without a comma throws here, which ends parsing and keeps
                            // only the entries before it. A value that contains a comma keeps only
                            // its first part, so "a,b,c" stores "b" under "a".
                            String name_var = varAndValue[0];
                            String value_var = varAndValue[1];

                            name_var = name_var.trim();
                            value_var = value_var.trim();

                            mConfigVars.put(name_var, value_var);
                        }

                        Log.d(TAG, "custom vars parsed: " + mConfigVars);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception while parsing config vars: " + ex.toString());
                    ex.printStackTrace();
                }

            }

            // An unknown name, a null name, or a first call with no activity all give null.
            if (name != null && mConfigVars != null && mConfigVars.containsKey(name)) {
                return mConfigVars.get(name);
            }

        } catch (Exception e) { }

        return null;
    }
    
    public static void setSdkValue(String sdkId, String key, String value) {
        try {
            // Uses getActivity. If that stays null, the NullPointerException is swallowed and no
            // command is sent.
            FglEnhance.getActivity()
            .sendBroadcast(new Intent("com.sysafen.INVOKE")
                .putExtra("command", "setSDKValue")
                .putExtra("id", sdkId)
                .putExtra("key", key)
                .putExtra("value", value));
        } catch (Exception ex) { }
    }
    
    public static void setCurrentScreen(String screenName) {
	
        try {
            Log.d(TAG, "setCurrentScreen: " + screenName);
            Activity activity = FglEnhance.getHostActivity();
            if (activity != null) {
                activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
                    .putExtra("command", "setCurrentScreen")
                    .putExtra("name", screenName));
            } else {
				Log.e(TAG, "setCurrentScreen: host activity not set yet");
			}
        } catch (Exception ex) {
            Log.e(TAG, "exception in setCurrentScreen: " + ex.toString(), ex);
        }
        
    }
    
    public static String getSdkIdForLastReward() {
		// Null until an onRewardGranted event arrives.
		return FglEnhance.m_lastRewardSdkId;
	}
	

}
