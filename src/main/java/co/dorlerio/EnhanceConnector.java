/*
 * Exposes the static Enhance library to App Inventor blocks as a non-visible component. Each block
 * function forwards to a static Enhance or Enhance.purchases call. Most placement-taking functions
 * substitute a default placement name when the block passes null. Asynchronous outcomes come back
 * through anonymous callback objects that call the component's own event methods, and those hand
 * the event name and arguments to EventDispatcher so the app's event blocks run. The currency
 * callback is installed in the constructor, so it is in place before any offerwall is shown. The
 * logging, notification and purchase functions guard against null strings by returning early, or
 * by returning false, 0 or an empty string, instead of calling the library.
 */
package co.dorlerio;

import android.content.Intent;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ActivityResultListener;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.util.Arrays;

@DesignerComponent(
    version = 1001,
    description = "Enhance Drag and Drop Library.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "images/extension.png"
)
@SimpleObject(external=true)
@UsesLibraries(libraries = "Enhance.jar")
public class EnhanceConnector extends AndroidNonvisibleComponent implements ActivityResultListener, Component {

  /**
   * Holds the container the component was created in; the superclass receives only that
   * container's form.
   */
  private final ComponentContainer container;

  /**
   * The runtime calls this when the component is created; it passes the form to the superclass,
   * then installs the currency listener.
   */
  public EnhanceConnector(ComponentContainer container) {
    super(container.$form());
    this.container = container;

    // Registering here, once per construction, means grants reported by the library reach
    // CurrencyGranted whether or not a show call is pending; the anonymous class reaches this
    // instance through EnhanceConnector.this.
    Enhance.setReceivedCurrencyCallback(new Enhance.CurrencyCallback() {
      @Override
      public void onCurrencyGranted(final int currencyAmount) {
        EnhanceConnector.this.CurrencyGranted(currencyAmount);
      }
    });
  }

  /**
   * Present to satisfy ActivityResultListener; the body is empty, so a returned activity result
   * raises no event.
   */
  @Override
  public void resultReturned(final int requestCode, final int resultCode, final Intent data) {
  }

  @SimpleFunction(description = "Check if interstitial ad is ready for custom placement. Returns true if ready, false otherwise.")
  public boolean IsInterstitialReadyForPlacement(final String placement) {
    // Only null triggers the fallback; an empty string passes through unchanged. For example, null
    // becomes isInterstitialReady("default"), while "level2" is passed as "level2".
    final String finalPlacement = (placement == null) ? "default" : placement;
    return Enhance.isInterstitialReady(finalPlacement);
  }

  @SimpleFunction(description = "Check if interstitial ad is ready. Returns true if ready, false otherwise")
  public boolean IsInterstitialReady() {
    // Delegates with the literal "default", so the plain block and the placement block share one
    // path to the library.
    return IsInterstitialReadyForPlacement("default");
  }


  @SimpleFunction(description = "Show interstitial ad with custom placement.")
  public void ShowInterstitialAdWithPlacement(final String placement) {
    final String finalPlacement = (placement == null) ? "default" : placement;
    Enhance.showInterstitialAd(finalPlacement);
  }

  @SimpleFunction(description = "Show interstitial ad.")
  public void ShowInterstitialAd() {
    ShowInterstitialAdWithPlacement("default");
  }


  @SimpleFunction(description = "Check if rewarded ad is ready for custom placement. Returns true if ready, false otherwise.")
  public boolean IsRewardedAdReadyForPlacement(final String placement) {
    // Rewarded ads fall back to "neutral" rather than "default"; this method,
    // ShowRewardedAdWithPlacement and both no-argument variants use the same literal and should be
    // changed together.
    final String finalPlacement = (placement == null) ? "neutral" : placement;
    return Enhance.isRewardedAdReady(finalPlacement);
  }

  @SimpleFunction(description = "Check if rewarded ad is ready. Returns true if ready, false otherwise.")
  public boolean IsRewardedAdReady() {
    return IsRewardedAdReadyForPlacement("neutral");
  }


  @SimpleFunction(description = "Show rewarded ad with custom placement.")
  public void ShowRewardedAdWithPlacement(final String placement) {
    final String finalPlacement = (placement == null) ? "neutral" : placement;

    // The callback carries three outcomes (granted, declined, unavailable), each mapped to one
    // event, and the placement is passed after the callback object.
    Enhance.showRewardedAd(new Enhance.RewardCallback() {
      @Override
      public void onRewardGranted(final int rewardValue, final Enhance.RewardType rewardType) {
        // Translates the library enum into the strings promised by the RewardGranted description;
        // any other constant, or a null rewardType, leaves "unknown".
        String rewardTypeStr = "unknown";
        if (rewardType == Enhance.RewardType.ITEM) {
          rewardTypeStr = "item";
        } else if (rewardType == Enhance.RewardType.COINS) {
          rewardTypeStr = "coins";
        }

        // Goes through the event method rather than calling EventDispatcher here, so every
        // RewardGranted dispatch uses one place.
        EnhanceConnector.this.RewardGranted(rewardValue, rewardTypeStr);
      }

      @Override
      public void onRewardDeclined() {
        EnhanceConnector.this.RewardDeclined();
      }

      @Override
      public void onRewardUnavailable() {
        EnhanceConnector.this.RewardUnavailable();
      }
    }, finalPlacement);
  }

  @SimpleFunction(description = "Show rewarded ad.")
  public void ShowRewardedAd() {
    ShowRewardedAdWithPlacement("neutral");
  }


  @SimpleEvent(description = "This event is raised when reward is granted to the user after rewarded ad is successfully completed. The rewardValue parameter will be a numeric value and the rewardType parameter will be a string with value of 'item', 'coins' or 'unknown'.")
  public void RewardGranted(final int rewardValue, final String rewardType) {
    // The string must equal the event method's name for the runtime to find the matching block,
    // and the arguments follow the order of that block's parameters.
    EventDispatcher.dispatchEvent(this, "RewardGranted", rewardValue, rewardType);
  }

  @SimpleEvent(description = "This event is raised when reward is declined by the user.")
  public void RewardDeclined() {
    EventDispatcher.dispatchEvent(this, "RewardDeclined");
  }

  @SimpleEvent(description = "This event is raised when reward is unavailable.")
  public void RewardUnavailable() {
    EventDispatcher.dispatchEvent(this, "RewardUnavailable");
  }


  @SimpleFunction(description = "Check if banner ad is ready for custom placement. Returns true if ready, false otherwise.")
  public boolean IsBannerAdReadyForPlacement(final String placement) {
    // Same null-to-"default" rule as the interstitial placement functions.
    final String finalPlacement = (placement == null) ? "default" : placement;
    return Enhance.isBannerAdReady(finalPlacement);
  }

  @SimpleFunction(description = "Check if banner ad is ready. Returns true if ready, false otherwise.")
  public boolean IsBannerAdReady() {
    return IsBannerAdReadyForPlacement("default");
  }


  @SimpleFunction(description = "Show banner ad with custom placement. The position parameter should be 'top' or 'bottom'.")
  public void ShowBannerAdWithPositionAndPlacement(final String position, final String placement) {
    final String finalPlacement = (placement == null) ? "default" : placement;

    // BOTTOM is the fallback. Only a position equal to "top" after lowercasing switches to TOP, so
    // "Top" gives TOP while "middle" or "bottom" give BOTTOM.
    Enhance.Position topOrBottom = Enhance.Position.BOTTOM;

    if (position.toLowerCase().equals("top")) {
      topOrBottom = Enhance.Position.TOP;
    }

    Enhance.showBannerAdWithPosition(finalPlacement, topOrBottom);
  }

  @SimpleFunction(description = "Show banner ad. The position parameter should be 'top' or 'bottom'.")
  public void ShowBannerAdWithPosition(final String position) {
    // The placement is fixed to "default", while the position still goes through the same
    // top/bottom check.
    ShowBannerAdWithPositionAndPlacement(position, "default");
  }

  @SimpleFunction(description = "Hide banner ad if shown.")
  public void HideBannerAd() {
    // Takes no placement, so it hides whatever banner the library currently shows.
    Enhance.hideBannerAd();
  }


  @SimpleFunction(description = "Check if offerwall is ready for custom placement. Returns true if ready, false otherwise.")
  public boolean IsOfferwallReadyForPlacement(final String placement) {
    // Same null-to-"default" rule as the other non-rewarded placement functions.
    final String finalPlacement = (placement == null) ? "default" : placement;
    return Enhance.isOfferwallReady(finalPlacement);
  }

  @SimpleFunction(description = "Check if offerwall is ready. Returns true if ready, false otherwise.")
  public boolean IsOfferwallReady() {
    return IsOfferwallReadyForPlacement("default");
  }


  @SimpleFunction(description = "Show offerwall with custom placement.")
  public void ShowOfferwallWithPlacement(final String placement) {
    final String finalPlacement = (placement == null) ? "default" : placement;
    // Any currency earned here is reported later through the constructor's callback, not through
    // this call.
    Enhance.showOfferwall(finalPlacement);
  }

  @SimpleFunction(description = "Show offerwall.")
  public void ShowOfferwall() {
    ShowOfferwallWithPlacement("default");
  }

  @SimpleEvent(description = "This event is raised when offerwall currency is granted to the user. The currencyAmount parameter will be a numeric value.")
  public void CurrencyGranted(final int currencyAmount) {
    // This event is raised from the callback registered in the constructor, so it can fire at any
    // time after construction, not only right after ShowOfferwall.
    EventDispatcher.dispatchEvent(this, "CurrencyGranted", currencyAmount);
  }


  @SimpleFunction(description = "Check if special offer is ready for custom placement. Returns true if ready, false otherwise.")
  public boolean IsSpecialOfferReadyForPlacement(final String placement) {
    // Same null-to-"default" rule as the other non-rewarded placement functions.
    final String finalPlacement = (placement == null) ? "default" : placement;
    return Enhance.isSpecialOfferReady(finalPlacement);
  }

  @SimpleFunction(description = "Check if special offer is ready. Returns true if ready, false otherwise.")
  public boolean IsSpecialOfferReady() {
    return IsSpecialOfferReadyForPlacement("default");
  }


  @SimpleFunction(description = "Show special offer with custom placement.")
  public void ShowSpecialOfferWithPlacement(final String placement) {
    final String finalPlacement = (placement == null) ? "default" : placement;
    Enhance.showSpecialOffer(finalPlacement);
  }

  @SimpleFunction(description = "Show special offer.")
  public void ShowSpecialOffer() {
    ShowSpecialOfferWithPlacement("default");
  }


  @SimpleFunction(description = "Log simple event.")
  public void LogEvent(final String eventName) {
    // A null name returns without logging and without raising any error, so the block silently
    // does nothing.
    if (eventName == null) {
      return;
    }

    Enhance.logEvent(eventName);
  }

  @SimpleFunction(description = "Log event with an additional parameter.")
  public void LogEventWithParameter(final String eventName, final String paramKey, final String paramValue) {
    // All three values must be non-null. If any one is null, nothing is logged at all, not even
    // the bare event name.
    if (eventName == null || paramKey == null || paramValue == null) {
      return;
    }

    Enhance.logEvent(eventName, paramKey, paramValue);
  }


  @SimpleFunction(description = "Enable a new local notification.")
  public void EnableLocalNotification(final String title, final String message, final int delaySeconds) {
    // Only a null title or message stops the call; delaySeconds is forwarded as given, including
    // zero or negative values.
    if (title == null || message == null) {
      return;
    }

    Enhance.enableLocalNotification(title, message, delaySeconds);
  }

  @SimpleFunction(description = "Disable any local notification.")
  public void DisableLocalNotification() {
    // Takes no identifier, so it applies to whatever notification the library has enabled.
    Enhance.disableLocalNotification();
  }


  @SimpleFunction(description = "Check if In-App Purchases are supported. Returns true if yes, false otherwise.")
  public boolean IsPurchasingSupported() {
    // purchases is a static member of Enhance, and every purchase function in this class goes
    // through it.
    return Enhance.purchases.isSupported();
  }

  @SimpleFunction(description = "Start the purchase flow for the given product.")
  public void AttemptPurchase(final String productName) {
    // Returning early means neither PurchaseSuccess nor PurchaseFailed fires for a null name, so
    // blocks waiting on a purchase result get nothing.
    if (productName == null) {
      return;
    }

    // The outcome arrives asynchronously; each callback method maps to exactly one event.
    Enhance.purchases.attemptPurchase(productName, new EnhanceInAppPurchases.PurchaseCallback() {
      @Override
      public void onPurchaseSuccess() {
        EnhanceConnector.this.PurchaseSuccess();
      }

      @Override
      public void onPurchaseFailed() {
        EnhanceConnector.this.PurchaseFailed();
      }
    });
  }


  @SimpleEvent(description = "This event is raised when purchase is finished successfully.")
  public void PurchaseSuccess() {
    EventDispatcher.dispatchEvent(this, "PurchaseSuccess");
  }

  @SimpleEvent(description = "This event is raised when purchase failed.")
  public void PurchaseFailed() {
    EventDispatcher.dispatchEvent(this, "PurchaseFailed");
  }


  @SimpleFunction(description = "Consume the given product from user's inventory.")
  public void ConsumePurchase(final String productName) {
    // Returning early means neither ConsumeSuccess nor ConsumeFailed fires for a null name.
    if (productName == null) {
      return;
    }

    // The consume result is reported through ConsumeSuccess or ConsumeFailed, never as a return
    // value.
    Enhance.purchases.consume(productName, new EnhanceInAppPurchases.ConsumeCallback() {
      @Override
      public void onConsumeSuccess() {
        EnhanceConnector.this.ConsumeSuccess();
      }

      @Override
      public void onConsumeFailed() {
        EnhanceConnector.this.ConsumeFailed();
      }
    });
  }

  @SimpleEvent(description = "This event is raised when product consume is finished successfully.")
  public void ConsumeSuccess() {
    EventDispatcher.dispatchEvent(this, "ConsumeSuccess");
  }

  @SimpleEvent(description = "This event is raised when product consume failed.")
  public void ConsumeFailed() {
    EventDispatcher.dispatchEvent(this, "ConsumeFailed");
  }


  @SimpleFunction(description = "Manually invoke user's inventory update.")
  public void ManuallyRestorePurchases() {
    // Takes no argument, so the restore call and its callback are always made, and one of the two
    // restore events follows.
    Enhance.purchases.manuallyRestorePurchases(new EnhanceInAppPurchases.RestoreCallback() {
      @Override
      public void onRestoreSuccess() {
        EnhanceConnector.this.ManualRestoreSuccess();
      }

      @Override
      public void onRestoreFailed() {
        EnhanceConnector.this.ManualRestoreFailed();
      }
    });
  }

  @SimpleEvent(description = "This event is raised when restore is successful.")
  public void ManualRestoreSuccess() {
    EventDispatcher.dispatchEvent(this, "ManualRestoreSuccess");
  }

  @SimpleEvent(description = "This event is raised when restore failed.")
  public void ManualRestoreFailed() {
    EventDispatcher.dispatchEvent(this, "ManualRestoreFailed");
  }


  @SimpleFunction(description = "Returns true if product is owned by the user, false otherwise.")
  public boolean IsItemOwned(final String productName) {
    // A null name answers false without consulting the library.
    if (productName == null) {
      return false;
    }

    return Enhance.purchases.isItemOwned(productName);
  }

  @SimpleFunction(description = "Returns the number of the given product that user owns.")
  public int GetOwnedItemCount(final String productName) {
    // A null name answers 0, which reads the same as owning none of a real product.
    if (productName == null) {
      return 0;
    }

    return Enhance.purchases.getOwnedItemCount(productName);
  }

  @SimpleFunction(description = "Returns a string containing localised product price.")
  public String GetPurchaseDisplayPrice(final String productName, final String defaultPrice) {
    // If either argument is null, the result is "" rather than the default, so a null defaultPrice
    // yields "" even for a valid product.
    if (productName == null || defaultPrice == null) {
      return "";
    }

    return Enhance.purchases.getDisplayPrice(productName, defaultPrice);
  }

  @SimpleFunction(description = "Returns a string containing localised product title.")
  public String GetPurchaseDisplayTitle(final String productName, final String defaultTitle) {
    // The same rule applies here: a null product or default title yields "".
    if (productName == null || defaultTitle == null) {
      return "";
    }

    return Enhance.purchases.getDisplayTitle(productName, defaultTitle);
  }

  @SimpleFunction(description = "Returns a string containing localised product description.")
  public String GetPurchaseDisplayDescription(final String productName, final String defaultDescription) {
    // The same rule applies here: a null product or default description yields "".
    if (productName == null || defaultDescription == null) {
      return "";
    }

    return Enhance.purchases.getDisplayDescription(productName, defaultDescription);
  }


  @SimpleFunction(description = "This method returns true to the callback method when any kind of opt-in is required by services that are included in your app. This will check if the user is within a country where GDPR regulations are enforced, and whether you have any services that require opt-in which are not already opted into. If this method returns false then all of your SDKs will be operating as normal, or the user has explicitly opted out of data collection/processing.")
  public void RequiresDataConsentOptIn() {
    // The answer comes through the callback and the OnServiceOptInRequirement event, not as a
    // return value, because the method returns void.
    Enhance.requiresDataConsentOptIn(new Enhance.OptInRequiredCallback() {
      @Override
      public void onServiceOptInRequirement(final boolean isUserOptInRequired) {
        EnhanceConnector.this.OnServiceOptInRequirement(isUserOptInRequired);
      }
    });
  }

  @SimpleEvent(description = "This event is raised when a response from RequiresDataConsentOptIn method becomes available.")
  public void OnServiceOptInRequirement(final boolean isUserOptInRequired) {
    // Forwards the library's boolean unchanged as the event's single argument.
    EventDispatcher.dispatchEvent(this, "OnServiceOptInRequirement", isUserOptInRequired);
  }


  @SimpleFunction(description = "Calling this method will opt the current user in to using the services specified in the 'requestedSdks' list. This should be used for any services which don't provide their own opt-in dialogs. You should only call this method after showing a clear consent dialog which contains all of the details regarding consent required by the affected SDKs.")
  public void ServiceTermsOptIn(final String requestedSdks) {
    // Drop the enclosing list brackets, then split the entries on spaces.
    final String processedSdks = requestedSdks.substring(1, requestedSdks.length() - 1);
    // Example: "[a b]" has length 5, substring(1, 4) gives "a b", and split(" ") gives ["a", "b"].
    // Doubled spaces keep empty entries in the middle, so "[a  b]" gives ["a", "", "b"].
    Enhance.serviceTermsOptIn(Arrays.asList(processedSdks.split(" ")));
  }

  @SimpleFunction(description = "Calling this method will opt the current user in to using the services that you selected during the Enhance process. This should be used for any services which don't provide their own opt-in dialogs. You should only call this method after showing a clear consent dialog which contains all of the details regarding consent required by the affected SDKs.")
  public void ServiceTermsOptInAll() {
    // The overload without a list covers the services chosen for the app as a whole.
    Enhance.serviceTermsOptIn();
  }

  @SimpleFunction(description = "This method will instruct all services specified in the list which contain built-in opt-in dialogs to display them. The Enhance process will inform you about which services allow this type of opt-in. Using SDKs with built-in dialogs is the easiest way to ask your users whether they'd like to opt-in.")
  public void ShowServiceOptInDialogs(final String requestedSdks) {
    // Parses the list exactly like ServiceTermsOptIn, so "[a b]" becomes ["a", "b"]; the two
    // parsers must stay in step.
    final String processedSdks = requestedSdks.substring(1, requestedSdks.length() - 1);
    // Completion is reported through OnOptInDialogsComplete, which ShowAllServiceOptInDialogs also
    // raises, so the event does not say which call finished.
    Enhance.showServiceOptInDialogs(Arrays.asList(processedSdks.split(" ")), new Enhance.OnDataConsentOptInComplete() {
      @Override
      public void onDialogComplete() {
        EnhanceConnector.this.OnOptInDialogsComplete();
      }
    });
  }

  @SimpleFunction(description = "This method will instruct any services which contain built-in opt-in dialogs to display them. The Enhance process will inform you about which services allow this type of opt-in. Using SDKs with built-in dialogs is the easiest way to ask your users whether they'd like to opt-in.")
  public void ShowAllServiceOptInDialogs() {
    // The overload without a list asks every service with a built-in dialog, and it reports
    // through the same completion event.
    Enhance.showServiceOptInDialogs(new Enhance.OnDataConsentOptInComplete() {
      @Override
      public void onDialogComplete() {
        EnhanceConnector.this.OnOptInDialogsComplete();
      }
    });
  }

  @SimpleEvent(description = "This event is raised when all data consent opt-in dialogs are closed.")
  public void OnOptInDialogsComplete() {
    EventDispatcher.dispatchEvent(this, "OnOptInDialogsComplete");
  }


  @SimpleFunction(description = "This explicit opt-out will instruct any GDPR compliant services that you're using that the user has specifically declined an opt-in to their data collection and processing. It can also be used to revert a previous opt-in decision by the user - if the user chooses to revoke their consent.")
  public void ServiceTermsOptOut() {
    // No callback is passed, so the opt-out raises no event, and the app gets no confirmation
    // through this component.
    Enhance.serviceTermsOptOut();
  }
}
