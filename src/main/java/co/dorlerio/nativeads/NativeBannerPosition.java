/*
 * Screen edge, top or bottom, where displayNativeBanner pins the banner.
 */
package co.dorlerio.nativeads;

public enum NativeBannerPosition {
    TOP, BOTTOM
}
