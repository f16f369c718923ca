/*
 * Lets native code drive Enhance: startJNIInterface sets Enhance.isJNIEnabled, so purchase,
 * consume and restore outcomes are also sent to fglenhancejni.onEnhanceEvent. The other methods
 * forward to Enhance with null Java callbacks, so native callers learn results from those events,
 * and only after startJNIInterface has run.
 */
package co.dorlerio;

public class Internal {

    public static void startJNIInterface() {
        Enhance.isJNIEnabled = true;
    }

    public static void showRewardedAdFromJNI(String placement) {
        Enhance.showRewardedAd(null, placement);
    }

    public static void showOverlayAdWithPositionJNI(String position) {
        // Any value other than "bottom", in any letter case, including null, falls back to the
        // top.
        if (position != null && position.equalsIgnoreCase("bottom")) {
            Enhance.showBannerAdWithPosition(Enhance.Position.BOTTOM);
        } else {
            Enhance.showBannerAdWithPosition(Enhance.Position.TOP);
        }
    }

    public static void showBannerAdWithPositionJNI(String placement, String position) {
        // A null placement becomes "default" before forwarding.
        if (placement == null) {
            placement = "default";
        }
        if (position != null && position.equalsIgnoreCase("bottom")) {
            Enhance.showBannerAdWithPosition(placement, Enhance.Position.BOTTOM);
        } else {
            Enhance.showBannerAdWithPosition(placement, Enhance.Position.TOP);
        }
    }

    public static void attemptPurchaseJNI(String sku) {
        Enhance.purchases.attemptPurchase(sku, null);
    }

    public static void consumeJNI(String sku) {
        Enhance.purchases.consume(sku, null);
    }

    public static void manuallyRestorePurchasesJNI() {
        Enhance.purchases.manuallyRestorePurchases(null);
    }

}
