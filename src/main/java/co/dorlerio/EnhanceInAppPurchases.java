package co.dorlerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnhanceInAppPurchases {

    static final String TAG = "EnhanceInAppPurchases";

    static Object syncObject = new Object();
    private static boolean iapIsSupported;
    private static PurchaseCallback purchaseCallbacks;
    private static ConsumeCallback consumeCallbacks;
    private static RestoreCallback restoreCallbacks;
    private static Map<String, JSONObject> allProductsCacheMap = new HashMap<String, JSONObject>();

    /**
     * Defines callbacks that can be triggered when the app is attempting a
     * purchase.
     */
    public interface PurchaseCallback {
        /** Triggered when a purchase is successful
         */
        public abstract void onPurchaseSuccess();

        /**
         * Triggered when a purchase is not successful or abandoned.
         */
        public abstract void onPurchaseFailed();
    }

    /**
     * Defines callbacks that can be triggered when the app is attempting to
     * consume items.
     */
    public interface ConsumeCallback {
        /**
         * Triggered when consumption is successful
         */
        public abstract void onConsumeSuccess();

        /**
         * Triggered when consumption is not successful or abandoned.
         */
        public abstract void onConsumeFailed();
    }

    /**
     * Defines callbacks that can be triggered when the app is attempting a
     * restore.
     */
    public interface RestoreCallback {
        /**
         * Triggered when a restore is successful.
         */
        public abstract void onRestoreSuccess();

        /**
         * Triggered when a restore is cancelled or fails.
         */
        public abstract void onRestoreFailed();
    }

    /**
     * Returns if in app purchases are supported on the current device and in
     * the current build.
     */
    public static boolean isSupported() {
        if (Enhance.isEnhanced()) {
            return iapIsSupported;
        } else {
            // Always return true when not enhanced, since we'll display a
            // simulation dialog box
            return true;
        }
    }

    /**
     * Attempts to purchase specified SKU using callbacks provided in the form
     * of an object that extends {@link PurchaseCallback}.
     */
    public static void attemptPurchase(String sku, EnhanceInAppPurchases.PurchaseCallback callbacks) {
        synchronized (syncObject) {
            purchaseCallbacks = callbacks;
        }

        final Activity activity = Enhance.getActivity();

        if (Enhance.isEnhanced()) {
            // Attempt purchase via broadcasted invoke message
            if (isSupported()) {
                activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command",
                        "IAPAttemptPurchase").putExtra("sku", sku));
            } else {
                onPurchaseFailed();
            }
        } else {
            // Simulate a purchase, reusing the receiver for sending a fake event
            final BroadcastReceiver receiver = Enhance.getReceiver();

            Log.d(TAG, "app not enhanced, simulate in-app purchase");

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                    alertbox.setTitle("Enhance - In-app purchase");
                    alertbox.setMessage("Well done! This is a dummy in-app purchase. A real one will appear when the app is enhanced.");

                    alertbox.setPositiveButton("Accept purchase",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
                                            .putExtra("type", "onIAPPurchaseSuccess"));
                                }
                            });

                    alertbox.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
                                    .putExtra("type", "onIAPPurchaseFailed"));
                        }
                    });

                    AlertDialog alertDialog = alertbox.create();

                    alertDialog.setCanceledOnTouchOutside(false);

                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Consumes any purchased items for the specified SKU.
     */
    public static void consume(String sku, EnhanceInAppPurchases.ConsumeCallback callbacks) {
        synchronized (syncObject) {
            consumeCallbacks = callbacks;
        }

        final Activity activity = Enhance.getActivity();

        if (Enhance.isEnhanced()) {
            // Consume via broadcasted invoke message
            if (isSupported()) {
                activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command",
                        "IAPConsume").putExtra("sku", sku));
            } else {
                onConsumeFailed();
            }
        } else {
            // Simulate a consumption, reusing the receiver for sending a fake event
            final BroadcastReceiver receiver = Enhance.getReceiver();

            Log.d(TAG, "app not enhanced, simulate in-app consumption");

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                    alertbox.setTitle("Enhance - In-app consumption");
                    alertbox.setMessage("Well done! This is a dummy in-app consumption. A real one will appear when the app is enhanced.");

                    alertbox.setPositiveButton("Consume purchase",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
                                            .putExtra("type", "onIAPConsumeSuccess"));
                                }
                            });

                    alertbox.setNegativeButton("Fail", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            receiver.onReceive(activity, new Intent("com.sysafen.ADSORB_EVENT")
                                    .putExtra("type", "onIAPConsumeFailed"));
                        }
                    });

                    AlertDialog alertDialog = alertbox.create();

                    alertDialog.setCanceledOnTouchOutside(false);

                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Returns the localised price string for a SKU, if the SDK handles
     * localisation.
     * <p>
     * Returns provided default value if no localised price from SDK is
     * available.
     */
    public static String getDisplayPrice(String sku, String defaultPrice) {
        String displayPrice = defaultPrice;

        try {
            JSONObject productJson = getProductJsonFromCache(sku);

            if (productJson.has("localisedPrice")) {
                displayPrice = productJson.getString("localisedPrice");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return displayPrice;
    }

    /**
     * Checks if a specific item is owned, using SKU, for consumables.
     */
    public static boolean isItemOwned(String sku) {
        return getOwnedItemCount(sku) > 0;
    }

    /**
     * Checks the number of owned items for a specific SKU, useful for
     * consumables.
     */
    public static int getOwnedItemCount(String sku) {
        try {
            JSONObject productJson = getProductJsonFromCache(sku);

            if (productJson != null && !productJson.has("itemCount")) {
                return 0;
            }

            return productJson.getInt("itemCount");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Manually restores purchases.
     */
    public static void manuallyRestorePurchases(EnhanceInAppPurchases.RestoreCallback callbacks) {
        synchronized (syncObject) {
            restoreCallbacks = callbacks;
        }

        if (!Enhance.isEnhanced() || !isSupported()) {
            onRestoreFailed();
            return;
        }

        Activity activity = Enhance.getActivity();
        // Restore products via broadcasted invoke message

        activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command",
                "IAPRestorePurchases"));
    }

    /**
     * Returns the localised title for a SKU, if the SDK handles localisation.
     * <p>
     * Returns provided default value if no localised title from SDK is
     * available.
     */
    public static String getDisplayTitle(String sku, String defaultTitle) {
        String displayTitle = defaultTitle;

        try {
            JSONObject productJson = getProductJsonFromCache(sku);

            if (productJson.has("title")) {
                displayTitle = productJson.getString("title");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return displayTitle;
    }

    /**
     * Returns the localised description for a SKU, if the SDK handles
     * localisation.
     * <p>
     * Returns provided default value if no localised description from SDK is
     * available.
     */
    public static String getDisplayDescription(String sku, String defaultDescription) {
        String displayDesc = defaultDescription;

        try {
            JSONObject productJson = getProductJsonFromCache(sku);

            if (productJson.has("description")) {
                displayDesc = productJson.getString("description");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return displayDesc;
    }

    private static JSONObject getProductJsonFromCache(String sku) {
        Set<String> keyset = allProductsCacheMap.keySet();

        try {
            for (String sdkId : keyset) {
                JSONObject jsonSdkCache = allProductsCacheMap.get(sdkId);

                JSONArray jsonPruductList = jsonSdkCache.getJSONArray("productList");

                int len = jsonPruductList.length();

                for (int i = 0; i < len; i++) {
                    JSONObject jsonProduct = jsonPruductList.getJSONObject(i);

                    if (jsonProduct.get("clientSku").equals(sku)) {
                        return jsonProduct;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Responds to incoming Enhance events.
     * <p>
     * You should not call this directly, as there is no need.
     */
    protected static void onReceiveEnhanceEvent(Context context, Intent intent, String eventType) {
        if (eventType.equals("onIAPAvailable")) {
            iapIsSupported = true;
        } else if (eventType.equals("onIAPPurchaseSuccess")) {
            PurchaseCallback callbacks = null;
            synchronized (syncObject) {
                callbacks = purchaseCallbacks;
                purchaseCallbacks = null;
            }
            if (callbacks != null) {
                callbacks.onPurchaseSuccess();
            }
            if (Enhance.isJNIEnabled) {
                fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_SUCCEEDED.value, null, 0, 0, 0);
            }
        } else if (eventType.equals("onIAPPurchaseFailed")) {
            onPurchaseFailed();
        } else if (eventType.equals("onIAPConsumeSuccess")) {
            ConsumeCallback callbacks = null;
            synchronized (syncObject) {
                callbacks = consumeCallbacks;
                consumeCallbacks = null;
            }
            if (callbacks != null) {
                callbacks.onConsumeSuccess();
            }
            if (Enhance.isJNIEnabled) {
                fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_CONSUME_SUCCEEDED.value, null, 0, 0, 0);
            }
        } else if (eventType.equals("onIAPConsumeFailed")) {
            onConsumeFailed();
        } else if (eventType.equals("onIAPAllProductsCache")) {
            synchronized (syncObject) {
                String allProductsValue = intent.getStringExtra("allProductsCache");
                String sdkId = intent.getStringExtra("sdkId");

                try {
                    allProductsCacheMap.put(sdkId, new JSONObject(allProductsValue));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (eventType.equals("onIAPRestorePurchasesSuccess")) {
            RestoreCallback callbacks = null;
            synchronized (syncObject) {
                callbacks = restoreCallbacks;
                restoreCallbacks = null;
            }
            if (callbacks != null) {
                callbacks.onRestoreSuccess();
            }
            if (Enhance.isJNIEnabled) {
                fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_RESTORE_SUCCESS.value, null, 0, 0, 0);
            }
        } else if (eventType.equals("onIAPRestorePurchasesFailed")) {
            onRestoreFailed();
        }
    }

    private static void onPurchaseFailed() {
        PurchaseCallback callbacks = null;
        synchronized (syncObject) {
            callbacks = purchaseCallbacks;
            purchaseCallbacks = null;
        }
        if (callbacks != null) {
            callbacks.onPurchaseFailed();
        }
        if (Enhance.isJNIEnabled) {
            fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_PURCHASE_FAILED.value, null, 0, 0, 0);
        }
    }

    private static void onConsumeFailed() {
        ConsumeCallback callbacks = null;
        synchronized (syncObject) {
            callbacks = consumeCallbacks;
            consumeCallbacks = null;
        }

        if (callbacks != null) {
            callbacks.onConsumeFailed();
        }
        if (Enhance.isJNIEnabled) {
            fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_CONSUME_FAILED.value, null, 0, 0, 0);
        }
    }

    private static void onRestoreFailed() {
        RestoreCallback callbacks = null;
        synchronized (syncObject) {
            callbacks = restoreCallbacks;
            restoreCallbacks = null;
        }

        if (callbacks != null) {
            callbacks.onRestoreFailed();
        }
        if (Enhance.isJNIEnabled) {
            fglenhancejni.onEnhanceEvent(Enhance.JNIEventType.ENHANCE_EVENT_RESTORE_FAILED.value, null, 0, 0, 0);
        }
    }
}
