/*
 * Wraps the Enhance SDK for a host game: most ad, offer, currency, notification and analytics
 * calls pass straight to the Enhance class, with small adapters that map this class's callback
 * interfaces and enums onto Enhance's. initialize must run first with the game's activity. It
 * registers a local receiver whose events update static showing flags, the app config map and the
 * last reward SDK id, which isFullscreenAdShowing, setAppConfigCallback and FglEnhancePlus later
 * read. Banner rect and refresh requests instead go out as "com.sysafen.INVOKE" broadcasts through
 * the stored activity. When no activity is stored, getActivity and getHostActivity find a
 * foreground one by reflection and initialize with it.
 */
package com.sysafen.enhance.connector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.dorlerio.Enhance;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Enhance SDK Interface Methods
 *
 */
public class FglEnhance {

	static final String TAG = "FglEnhance";
	static final String CONNECTOR_VERSION = "2.5.8";

	/**
	 * Context for registering the receiver and sending INVOKE broadcasts. It is null until
	 * initialize or a lazy lookup succeeds, and initialize clears it when it tears down an old
	 * receiver.
	 */
	static Activity m_activity;

	static InterstitialCallback m_interstitialCallbacks;
	/**
	 * Called on each config event, and once right away when it is set.
	 */
	static AppConfigCallback m_appConfigCallbacks;
	
	/**
	 * Filled from the "sdkId" extra of onRewardGranted events and read by
	 * FglEnhancePlus.getSdkIdForLastReward. It stays null until the first such event and is not
	 * cleared by later events.
	 */
	static String m_lastRewardSdkId;
	
	static boolean m_isEnhanced;

	/**
	 * The three showing flags change only through receiver events, so all are false until the
	 * first showing event arrives.
	 */
	static boolean m_isInterstitialShowing;
	static boolean m_isRewardedAdShowing;
	static boolean m_isOfferwallShowing;
	
	/**
	 * Merged from every onAppConfigReceived event, so keys from earlier configs stay unless a
	 * later one overwrites them. Callbacks receive this live map itself.
	 */
	static Map<String, String> m_appConfig = new HashMap<String, String>();
		
	/**
	 * Set by Internal.startJNIInterface. While it is false, interstitial completion is not
	 * forwarded to native code.
	 */
	protected static boolean m_isJNIEnabled;

	// receiver for Enhance events, registered in initialize()
	static EnhanceEventIntentReceiver m_receiver;

	/**
	 * Keeps the showing flags and m_appConfig in step with "com.sysafen.ADSORB_EVENT" local
	 * broadcasts. Events with no "type" extra, or with a type not listed below, are ignored.
	 */
	private static class EnhanceEventIntentReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive " + intent);

			// Checks the action again, even though the filter in initialize registers only this
			// one.
			if (intent != null && intent.getAction().equals("com.sysafen.ADSORB_EVENT")) {
				try {
					String type = intent.getStringExtra("type");
					if (type != null) {
						Log.d(TAG, "received Enhance event: " + type);

					    if (type.equals("onInterstitialCompleted")) {

							// The flag is cleared before the callback runs, so a callback that
							// checks isFullscreenAdShowing sees the interstitial as closed.
							m_isInterstitialShowing = false;
							if(m_interstitialCallbacks != null) {
								m_interstitialCallbacks.onInterstitialCompleted();
							}
							if (m_isJNIEnabled) {
								// Sends event number 9 with no data string and all three numeric
								// fields zero.
								fglenhancejni.onEnhanceEvent(JNIEventType.ENHANCE_EVENT_INTERSTITIAL_COMPLETED.value, null, 0, 0, 0);
							}

						} else if (type.equals("onAppConfigReceived")) {

							String config = intent.getStringExtra("config");

							// Copies each top-level key with getString. A parse failure is caught
							// below and logged, and any keys already put into the map stay there.
							JSONObject obj = new JSONObject(config);
							Iterator<String> keys = obj.keys();
							while(keys.hasNext()) {
								String key = keys.next();
								String value = obj.getString(key);
								m_appConfig.put(key, value);
							}

							Log.d(TAG, "app config received");
							if (m_appConfigCallbacks != null) {
								m_appConfigCallbacks.onAppConfigReceived(m_appConfig);
							}

						} else if (type.equals("onOfferwallShowing")) {
							
							m_isOfferwallShowing = true;
							
						} else if (type.equals("onOfferwallCompleted")) {
							
							m_isOfferwallShowing = false;
							
						} else if (type.equals("onInterstitialShowing")) {
							
							m_isInterstitialShowing = true;
							
						} else if (type.equals("onRewardGranted")) {
							// Records only the SDK id. Clearing the rewarded-ad flag is left to
							// the completed, declined or unavailable events.
							m_lastRewardSdkId = intent.getStringExtra("sdkId");
						} else if (type.equals("onRewardDeclined")) {
							
							m_isRewardedAdShowing = false;
							
						} else if (type.equals("onRewardUnavailable")) {
							
							m_isRewardedAdShowing = false;
						
						} else if (type.equals("onRewardedAdShowing")) {

							m_isRewardedAdShowing = true;
							
						} else if (type.equals("onRewardedAdCompleted")) {
							
							m_isRewardedAdShowing = false;
							
						}
					}		
				} catch (Exception e) {
					// Exceptions and Errors are both logged here, so a bad event does not
					// propagate out of onReceive.
					Log.e(TAG, "exception while processing event: " + e.toString());
					e.printStackTrace();
				} catch (Error e) {
					Log.e(TAG, "error while processing event: " + e.toString());
					e.printStackTrace();
				}
			}
		}	

	}

	
	/**
	 * Can be called again with a new activity. It first unregisters the old receiver from the old
	 * activity, then re-reads the "fgl.is_injected" metadata flag into m_isEnhanced. Next it
	 * registers a receiver on the new activity and broadcasts a refreshState command.
	 * Enhance.initialize runs last, with the activity passed in.
	 */
	public static void initialize(Activity activity) {

		Log.d(TAG, "initialize enhance connector version " + CONNECTOR_VERSION);

		// if we already have a receiver, destroy it
		if (m_receiver != null && m_activity != null) {

			Log.d(TAG, "unregister receiver");
			
			try { // catch any exceptions that may arise
				// Must use the activity the receiver was registered with, which is why m_activity
				// is cleared only after this call.
				LocalBroadcastManager.getInstance(m_activity).unregisterReceiver(m_receiver);
			} catch (Exception e) {
				Log.d(TAG, "exception unregistering receiver: " + e.toString());
				e.printStackTrace();
			} catch (Error e) {
				Log.e(TAG, "error unregistering receiver: " + e.toString());
				e.printStackTrace();
			}

			m_receiver = null;
			m_activity = null;
		}

        // check if currently injected
		m_isEnhanced = false;
		// The flag is reset before this check, so a null activity or a failed lookup leaves it
		// false. A missing key also reads as false.
		if (activity != null) {
			try {
				ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (ai.metaData != null) {
					m_isEnhanced = ai.metaData.getBoolean("fgl.is_injected"); 
				}
			} catch (Exception ex) { }	
		}
		
		// In the usual case m_receiver is null here after the teardown above, so the receiver is
		// rebuilt for the new activity.
		if(m_receiver == null) {

			Log.d(TAG, "register receiver");

			m_activity = activity;

			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.sysafen.ADSORB_EVENT");
				m_receiver = new EnhanceEventIntentReceiver();
				LocalBroadcastManager.getInstance(m_activity).registerReceiver(m_receiver, filter);
			} catch (Exception e) {
				Log.e(TAG, "exception registering receiver: " + e.toString());
				e.printStackTrace();
			} catch (Error e) {
				Log.e(TAG, "error registering receiver: " + e.toString());
				e.printStackTrace();
			}
			
			// send state update
			try {
				// Requests refreshState through a global broadcast on the activity, whereas the
				// receiver listens on LocalBroadcastManager. A null activity throws here, and the
				// exception is ignored.
				m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
						.putExtra("command", "refreshState"));
			} catch (Exception ex) { }
		}

		// setup Enhance on the java side
		Enhance.initialize(activity);
	
	}

	protected static BroadcastReceiver getReceiver() {
		return m_receiver;
	}
	
	/**
	 * Initializes lazily from the foreground activity when none is stored. The result can still be
	 * null if no foreground activity is found.
	 */
	protected static Activity getActivity() {
		if (m_activity == null) {
			Activity activity = getForegroundActivity();
			if (activity != null) {
				initialize(activity);
			}
		}
		return m_activity;
	}
	
	public static boolean isEnhanced() {
		return Enhance.isEnhanced();
	}

	/* 
	 * interfaces
	 */

	public interface InterstitialCallback {
		void onInterstitialCompleted();
	}
	
	public interface RewardCallback {
		void onRewardGranted(int value, RewardType type);
		void onRewardDeclined();
		void onRewardUnavailable();
	}

	public interface CurrencyCallback {
		void onCurrencyGranted(int value);
	}

	public interface AppConfigCallback {
		void onAppConfigReceived(Map<String, String> config);
	}

	public interface PermissionCallback {
		void onPermissionGranted();
		void onPermissionRefused();
	}

	/*
	 * interstitials
	 */
	
	public static final String PLACEMENT_DEFAULT = "default";
	public static final String INTERSTITIAL_PLACEMENT_DEFAULT = "default";
	public static final String INTERSTITIAL_PLACEMENT_LEVEL_COMPLETED = "level_completed";
	
	public static void setInterstitialCallback(InterstitialCallback callbacks) {
		m_interstitialCallbacks = callbacks;
	}
	
	public static boolean isInterstitialReady() {
		return Enhance.isInterstitialReady();
	}

	@SuppressLint("DefaultLocale")
	public static boolean isInterstitialReady(String placement) {
		return Enhance.isInterstitialReady(placement);
	}
	
	public static void showInterstitialAd() {
		Enhance.showInterstitialAd();
	}

	@SuppressLint("DefaultLocale")
	public static void showInterstitialAd(String placement) {
		Enhance.showInterstitialAd(placement);
	}
	
	/*
	 * rewarded ads
	 */
	
	public static final String REWARDED_PLACEMENT_SUCCESS = "success";
	public static final String REWARDED_PLACEMENT_HELPER = "helper";
	public static final String REWARDED_PLACEMENT_NEUTRAL = "neutral";
	
	public enum RewardType {
		ITEM,
		COINS
	}

	public static boolean isRewardedAdReady() {
		return Enhance.isRewardedAdReady();
	}

	@SuppressLint("DefaultLocale")
	public static boolean isRewardedAdReady(String placement) {
    	return Enhance.isRewardedAdReady(placement);
    }

	public static void showRewardedAd(final RewardCallback callbacks) {
		// A rewarded ad shown without a placement uses the neutral placement.
		showRewardedAd(callbacks, REWARDED_PLACEMENT_NEUTRAL);
	}

	@SuppressLint("DefaultLocale") 
	public static void showRewardedAd(final RewardCallback callbacks, String placement) {

		// Maps Enhance's reward callback onto this class's interface. COINS maps to COINS and any
		// other Enhance type maps to ITEM, so 5 coins arrive as (5, COINS).
		Enhance.RewardCallback enhanceCallbacks = new Enhance.RewardCallback() {
			public void onRewardGranted(int amount, Enhance.RewardType type) {
				RewardType rewardType = RewardType.ITEM;
				if (type == Enhance.RewardType.COINS) {
					rewardType = RewardType.COINS;
				}
				callbacks.onRewardGranted(amount, rewardType);
			}
			public void onRewardDeclined() {
				callbacks.onRewardDeclined();
			}
			public void onRewardUnavailable() {
				callbacks.onRewardUnavailable();
			}
		};

		Enhance.showRewardedAd(enhanceCallbacks, placement);
	}
	
	/*
	 * overlay ads (legacy terminology)
	 */

	public enum Position {
		TOP,
		BOTTOM
	}

	public static boolean isOverlayAdReady() {
		// The overlay methods forward to their banner counterparts, so they use the same default
		// placement.
		return isBannerAdReady();
	}
	
	public static void showOverlayAdWithPosition(final Position position) {
		showBannerAdWithPosition(position);
	}
	
	public static void showOverlayAdWithRect(int x, int y, int width, int height) {
		showBannerAdWithRect(x, y, width, height);
	}
    
	public static void hideOverlayAd() {
		hideBannerAd();
    }

	public static void refreshOverlayAd() {
		refreshBannerAd();
	}

	/*
	 * banner ads
	 */

	public static boolean isBannerAdReady() {
		return Enhance.isBannerAdReady();
	}

	@SuppressLint("DefaultLocale")
	public static boolean isBannerAdReady(String placement) {
		return Enhance.isBannerAdReady(placement);
	}

	public static void showBannerAdWithPosition(final Position position) {
		FglEnhance.showBannerAdWithPosition(PLACEMENT_DEFAULT, position);
	}
	
	public static void showBannerAdWithPosition(final String placement, final Position position) {

		// Any position other than TOP, including null, shows the banner at the bottom.
		Enhance.Position enhancePosition = Enhance.Position.BOTTOM;
		if (position == Position.TOP) {
			enhancePosition = Enhance.Position.TOP;
		}

		Enhance.showBannerAdWithPosition(placement, enhancePosition);
	}
	
	public static void showBannerAdWithRect(int x, int y, int width, int height) {
		FglEnhance.showBannerAdWithRect(PLACEMENT_DEFAULT, x, y, width, height);
	}
	
	public static void showBannerAdWithRect(final String placement, int x, int y, int width, int height) {

		// A null placement becomes "default". The rect is sent as string extras over a
		// "com.sysafen.INVOKE" broadcast. If m_activity is unset, the exception is swallowed and
		// nothing is shown.
		String locPlace = placement;
		if (locPlace == null) {
			locPlace = PLACEMENT_DEFAULT;
		}
		
		try { // catch any exceptions that may arise
			// For (10, 20, 320, 50) the extras are the strings "10", "20", "320" and "50".
			m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
				.putExtra("command", "showOverlayAd")
				.putExtra("x", String.valueOf(x))
				.putExtra("y", String.valueOf(y))
				.putExtra("width", String.valueOf(width))
				.putExtra("height", String.valueOf(height))
				.putExtra("placement", locPlace));
		} catch (Exception ex) { }
	}

	public static void hideBannerAd() {
		Enhance.hideBannerAd();
	}
	
	/**
	 * Unlike hideBannerAd, this goes through an INVOKE broadcast. With no stored activity the
	 * NullPointerException is swallowed and nothing happens.
	 */
	public static void refreshBannerAd() {
		try { // catch any exceptions that may arise
			m_activity.sendBroadcast(new Intent("com.sysafen.INVOKE")
				.putExtra("command", "refreshOverlayAd"));
		} catch (Exception ex) { }

	}

	/*
	 * special offer
	 */

	public static boolean isSpecialOfferReady() {
		return Enhance.isSpecialOfferReady();
	}

	@SuppressLint("DefaultLocale")
	public static boolean isSpecialOfferReady(String placement) {
		return Enhance.isSpecialOfferReady(placement);
	}
	
	public static void showSpecialOffer() {
		Enhance.showSpecialOffer();
	}

	public static void showSpecialOffer(String placement) {
		Enhance.showSpecialOffer(placement);
	}

	/*
	 * currency speciality
	 */
	
	public static void setCurrencyCallback(final CurrencyCallback callback) {

		// Forwards the granted amount unchanged to the game's callback.
		Enhance.CurrencyCallback enhanceCallback = new Enhance.CurrencyCallback() {
			public void onCurrencyGranted(int value) {
				callback.onCurrencyGranted(value);
			}
		};

		Enhance.setReceivedCurrencyCallback(enhanceCallback);
	}

	/*
	 * app config
	 */

	public static void setAppConfigCallback(AppConfigCallback callback) {
		m_appConfigCallbacks = callback;
		
		// m_appConfig is never null, so a non-null callback is called at once with whatever config
		// has arrived, possibly an empty map. It is called again on each later config event.
		if (m_appConfigCallbacks != null && m_appConfig != null) {
			m_appConfigCallbacks.onAppConfigReceived(m_appConfig);
		}
	}

	/*
	 * offer wall
	 */
	
	public static boolean isOfferwallReady() {
    	return Enhance.isOfferwallReady();
    }

	@SuppressLint("DefaultLocale")
	public static boolean isOfferwallReady(String placement) {
    	return Enhance.isOfferwallReady(placement);
    }

	public static void showOfferwall() {
		Enhance.showOfferwall();
	}

	public static void showOfferwall(String placement) {
		Enhance.showOfferwall(placement);
	}
	
	/*
	 * status
	 */
	
	public static boolean isFullscreenAdShowing() {
		// True while any one of the three flags is set.
		return m_isInterstitialShowing || m_isRewardedAdShowing || m_isOfferwallShowing;
	}
	
	/*
	 * local notification
	 */
	
	public static void requestLocalNotificationPermission(final PermissionCallback callback) {
		
		Enhance.PermissionCallback enhanceCallback = new Enhance.PermissionCallback() {
			public void onPermissionGranted() {
				callback.onPermissionGranted();
			}
			public void onPermissionRefused() {
				callback.onPermissionRefused();
			}
		};
		
		Enhance.requestLocalNotificationPermission(enhanceCallback);
	}
	
	public static void enableLocalNotification(String title, String message, int trigger) {
		Enhance.enableLocalNotification(title, message, trigger);
	}
	
	public static void disableLocalNotification() {
		Enhance.disableLocalNotification();
	}

	/*
	 * analytics
	 */
	
	public static void logEvent(String eventName) {
		Enhance.logEvent(eventName);
	}
	
	public static void logEvent(String eventName, String paramName, String paramValue) {
		Enhance.logEvent(eventName, paramName, paramValue);
	}
	
	/*
	 * utility
	 */

	static Activity getHostActivity() {
		// Uses the same lazy lookup as getActivity, but returns null early without calling
		// initialize when no foreground activity exists.
		if (m_activity == null) {
			Activity activity = getForegroundActivity();
			if (activity == null) {
				return null;
			}
			initialize(activity);
		}
		return m_activity;
	}
	
	/**
	 * Reads ActivityThread's internal activity records by reflection and returns the first record
	 * whose paused field is false. When several are unpaused, the map's iteration order decides
	 * which one is returned. Any failure, including a missing field on a given platform, is logged
	 * and gives null.
	 */
	private static Activity getForegroundActivity(){   
		try   
		{    
			Class activityThreadClass = Class.forName("android.app.ActivityThread");   
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);   
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");   
			activitiesField.setAccessible(true);    
			Map activities = (Map) activitiesField.get(activityThread);        
			for(Object activityRecord:activities.values()) {     
				Class activityRecordClass = activityRecord.getClass();     
				Field pausedField = activityRecordClass.getDeclaredField("paused");     
				pausedField.setAccessible(true);     
				if(!pausedField.getBoolean(activityRecord)) {      
					Field activityField = activityRecordClass.getDeclaredField("activity");      
					activityField.setAccessible(true);      
					return (Activity) activityField.get(activityRecord);
				}   
			}   
			return null;    
		} catch (Throwable t) {    
			Log.e(TAG, "exception getting foreground activity: " + t.toString(), t);
			return null;   
		}  
	}
	
	/*
	 * typedef
	 */
	
	public enum JNIEventType {
		/**
		 * These numbers are passed as event_type to the native onEnhanceEvent, so changing one
		 * changes what native code receives. Only INTERSTITIAL_COMPLETED is sent in this class.
		 */
		ENHANCE_EVENT_NONE(0),
		ENHANCE_EVENT_REWARD_GRANTED(1),
		ENHANCE_EVENT_REWARD_DECLINED(2),
		ENHANCE_EVENT_REWARD_UNAVAILABLE(3),
		ENHANCE_EVENT_CURRENCY_GRANTED(4),
		ENHANCE_EVENT_PURCHASE_SUCCEEDED(5),
		ENHANCE_EVENT_PURCHASE_FAILED(6),
		ENHANCE_EVENT_CONSUME_SUCCEEDED(7),
		ENHANCE_EVENT_CONSUME_FAILED(8),
		ENHANCE_EVENT_INTERSTITIAL_COMPLETED(9);
				
	    public final int value;
		JNIEventType(final int newValue) {
			value = newValue;
	    }
		
	}
	
	
}
