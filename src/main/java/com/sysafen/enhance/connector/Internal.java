/*
 * Entry points for native code. startJNIInterface turns on native event forwarding in FglEnhance,
 * and the other methods call FglEnhance or the purchase wrapper without callbacks.
 */
package com.sysafen.enhance.connector;

/**
 * JNI Interface Methods
 *
 */
public class Internal {
	
	public static void startJNIInterface()
	{
		FglEnhance.m_isJNIEnabled = true;
	}
	
	public static void showRewardedAdFromJNI(final String placement) {
		FglEnhance.showRewardedAd(null, placement);
	}
	
	public static void showOverlayAdWithPositionJNI(String position) {
		// Only "bottom", in any letter case, selects BOTTOM. Null or any other string gives TOP.
		if (position != null && position.equalsIgnoreCase("bottom")) {
			FglEnhance.showOverlayAdWithPosition(FglEnhance.Position.BOTTOM);
		} else {
			FglEnhance.showOverlayAdWithPosition(FglEnhance.Position.TOP);
		}
	}
	
	public static void showBannerAdWithPositionJNI(String position) {
		showOverlayAdWithPositionJNI(position);
	}
	
	public static void attemptPurchaseJNI(String sku) {
		FglEnhanceInAppPurchases.attemptPurchase(sku, null);
	}	
	
	public static void consumeJNI(String sku) {
		FglEnhanceInAppPurchases.consume(sku, null);
	}	
	
}
