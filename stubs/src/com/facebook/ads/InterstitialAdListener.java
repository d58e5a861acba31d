/*
 * Stand-in for com.facebook.ads.InterstitialAdListener of the Facebook Audience Network SDK, which
 * is not part of this build (there is no ad network here). The callbacks the app implements.
 */
package com.facebook.ads;

/**
 * Declares all six callbacks itself; the SDK's interface inherits four of them from AdListener.
 */
public interface InterstitialAdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onLoggingImpression(Ad ad);
}
