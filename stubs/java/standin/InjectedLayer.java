// Stand-in for the injected ad and billing layer (an ad and billing service, not rebuilt).
// Installed into an app the way injection would be, it answers each "com.sysafen.INVOKE" command
// with the "com.sysafen.ADSORB_EVENT" events of shared/enhance-bridge.md, computed from what its
// caller gave it: products, ready placements, app config, reward and currency. Purchases answer
// unpaid unless the caller has said paid. It keeps every command it received.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InjectedLayer extends BroadcastReceiver {

    public static final String SDK_ID = "standin";

    /** Every command received, with its extras. */
    public final List<Intent> commands = new ArrayList<Intent>();

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private String ready = "";
    private String appConfig;
    private int rewardValue;
    private String rewardType;
    private String rewardSdkId;
    private int currencyAmount;
    private boolean paid;
    private boolean permissionGranted;
    private boolean optInRequired;

    private InjectedLayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the app's meta-data fgl.is_injected and registers the receiver of the commands.
     */
    public static InjectedLayer install(Context context) {
        setMetaData(context, "fgl.is_injected", true);
        InjectedLayer layer = new InjectedLayer(context);
        layer.context.registerReceiver(layer, new IntentFilter("com.sysafen.INVOKE"), Context.RECEIVER_EXPORTED);
        return layer;
    }

    /** Puts one value into the app's meta-data, as the manifest would hold it. */
    public static void setMetaData(Context context, String key, Object value) {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        if (value instanceof Boolean) {
            info.metaData.putBoolean(key, (Boolean) value);
        } else {
            info.metaData.putString(key, String.valueOf(value));
        }
    }

    public InjectedLayer product(String sku, String price, String title, String description) throws JSONException {
        products.put(sku, new JSONObject().put("clientSku", sku).put("localisedPrice", price)
                .put("title", title).put("description", description).put("itemCount", 0));
        return this;
    }

    /** The ready placements, each "type:placement". */
    public InjectedLayer ready(String... typePlacements) {
        ready = String.join(",", typePlacements);
        return this;
    }

    public InjectedLayer appConfig(String json) {
        appConfig = json;
        return this;
    }

    public InjectedLayer reward(int value, String type, String sdkId) {
        rewardValue = value;
        rewardType = type;
        rewardSdkId = sdkId;
        return this;
    }

    public InjectedLayer currency(int amount) {
        currencyAmount = amount;
        return this;
    }

    /** Only a test's own call makes purchases succeed. */
    public InjectedLayer paid(boolean paid) {
        this.paid = paid;
        return this;
    }

    public InjectedLayer permission(boolean granted) {
        permissionGranted = granted;
        return this;
    }

    public InjectedLayer optInRequired(boolean required) {
        optInRequired = required;
        return this;
    }

    /** The last command of that name, or null. */
    public Intent command(String name) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (name.equals(commands.get(i).getStringExtra("command"))) {
                return commands.get(i);
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context ignored, Intent intent) {
        commands.add(intent);
        String command = intent.getStringExtra("command");
        String sku = intent.getStringExtra("sku");
        try {
            switch (String.valueOf(command)) {
                case "refreshState":
                    send("onIAPAvailable");
                    sendCache();
                    send("onAdReadiness", "ready", ready);
                    if (appConfig != null) {
                        send("onAppConfigReceived", "config", appConfig);
                    }
                    break;
                case "showInterstitial":
                    send("onInterstitialShowing");
                    send("onInterstitialCompleted");
                    break;
                case "showRewardedAd":
                    send("onRewardedAdShowing");
                    if (rewardType != null) {
                        send("onRewardGranted", "rewardValue", String.valueOf(rewardValue),
                                "rewardType", rewardType, "sdkId", rewardSdkId);
                    } else {
                        send("onRewardUnavailable");
                    }
                    send("onRewardedAdCompleted");
                    break;
                case "showOfferwall":
                    send("onOfferwallShowing");
                    if (currencyAmount > 0) {
                        send("onCurrencyGranted", "currencyAmount", String.valueOf(currencyAmount));
                    }
                    send("onOfferwallCompleted");
                    break;
                case "requestLocalNotificationPermission":
                    send(permissionGranted ? "onPermissionGranted" : "onPermissionRefused");
                    break;
                case "requiresDataConsentOptIn":
                    send("onServiceOptInRequirement", "isUserOptInRequired", String.valueOf(optInRequired));
                    break;
                case "showServiceOptInDialogs":
                    send("onOptInDialogsComplete");
                    break;
                case "IAPAttemptPurchase":
                    if (paid && products.containsKey(sku)) {
                        addCount(sku, 1);
                        sendCache();
                        send("onIAPPurchaseSuccess");
                    } else {
                        send("onIAPPurchaseFailed");
                    }
                    break;
                case "IAPConsume":
                    if (products.containsKey(sku) && products.get(sku).getInt("itemCount") > 0) {
                        addCount(sku, -1);
                        sendCache();
                        send("onIAPConsumeSuccess");
                    } else {
                        send("onIAPConsumeFailed");
                    }
                    break;
                case "IAPRestorePurchases":
                    sendCache();
                    send("onIAPRestorePurchasesSuccess");
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addCount(String sku, int change) throws JSONException {
        JSONObject product = products.get(sku);
        product.put("itemCount", product.getInt("itemCount") + change);
    }

    private void sendCache() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject product : products.values()) {
            list.put(product);
        }
        send("onIAPAllProductsCache", "sdkId", SDK_ID,
                "allProductsCache", new JSONObject().put("productList", list).toString());
    }

    private void send(String type, String... extras) {
        Intent event = new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", type);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            event.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }
}
