package com.sysafen.enhance.connector;

import co.dorlerio.Enhance;
import co.dorlerio.EnhanceInAppPurchases;

/**
 * Static wrapper over Enhance.purchases that turns SDK callbacks into this class's interfaces.
 */
public class FglEnhanceInAppPurchases {

	public static boolean isSupported() {
		return Enhance.purchases.isSupported();
	}
	
	public static void attemptPurchase(String sku, final PurchaseCallback callbacks) { 
		
		// The given callbacks are invoked only when the SDK reports a result.
		EnhanceInAppPurchases.PurchaseCallback enhanceCallbacks = new EnhanceInAppPurchases.PurchaseCallback() {
			public void onPurchaseSuccess() {
				callbacks.onPurchaseSuccess();
			}
			public void onPurchaseFailed() {
				callbacks.onPurchaseFailed();
			}
		};
		
		Enhance.purchases.attemptPurchase(sku, enhanceCallbacks);
	}
	
	public static void consume(String sku, final ConsumeCallback callbacks) { 
		
		EnhanceInAppPurchases.ConsumeCallback enhanceCallbacks = new EnhanceInAppPurchases.ConsumeCallback() {
			public void onConsumeSuccess() {
				callbacks.onConsumeSuccess();
			}
			public void onConsumeFailed() {
				callbacks.onConsumeFailed();
			}
		};
		
		Enhance.purchases.consume(sku, enhanceCallbacks);
	}
	
	public static String getDisplayPrice(String sku, String onFailPrice) {
		return Enhance.purchases.getDisplayPrice(sku, onFailPrice);
	}
	
	/**
	 * Checks if an item is owned by the current user
	 * @param itemSKU The product SKU
	 * @return **boolean** Whether or not the user owns the item
	 * @usage <pre><code>
	 * if(FglEnhanceInAppPurchases.isItemOwned("unlock_levels")) {
	 *     // unlock those levels!
	 * }
	 * </code></pre>
	 */
	public static boolean isItemOwned(String itemSKU) {
		// A count of zero or less means not owned.
		return getOwnedItemCount(itemSKU) > 0;
	}
	
	/**
	 * Retrieves the owned quantity of an item
	 * @param itemSKU The product SKU
	 * @return **int** The amount of the item owned by the user
	 * @usage <pre><code>
	 * int numKeys = FglEnhanceInAppPurchases.getOwnedItemCount("unlock_levels");
	 * // now grant those keys
	 * </code></pre>
	 */
	public static int getOwnedItemCount(String itemSKU) {
		return Enhance.purchases.getOwnedItemCount(itemSKU);
	}

	/*
	 * interfaces
	 */

	public interface PurchaseCallback {
		void onPurchaseSuccess();
		void onPurchaseFailed();
	}

	public interface ConsumeCallback {
		void onConsumeSuccess();
		void onConsumeFailed();
	}	
	
}
