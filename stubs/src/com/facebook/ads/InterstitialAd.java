/*
 * Stand-in for com.facebook.ads.InterstitialAd of the Facebook Audience Network SDK, which is not
 * part of this build: there is no ad network here. Every call is logged under the tag "AdStandIn",
 * and a load always answers "no fill": the listener's onError runs on the main thread, as the SDK
 * would call it, unless the ad was destroyed first. Nothing is ever shown.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private static final String TAG = "AdStandIn";

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean destroyed = false;

    /**
     * The context is ignored here; the SDK uses it to load and show the ad.
     */
    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
        Log.i(TAG, "facebook InterstitialAd created, placement \"" + placementId + "\"");
    }

    public void setAdListener(InterstitialAdListener listener) {
        Log.i(TAG, "facebook setAdListener");
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "facebook loadAd, placement \"" + placementId + "\"");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                // A load always ends here, so onAdLoaded and the display callbacks never run.
                AdError error = new AdError(1001, "No fill");
                Log.i(TAG, "facebook onError: " + error);
                listener.onError(InterstitialAd.this, error);
            }
        });
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public boolean show() {
        Log.i(TAG, "facebook show: no ad loaded");
        return false;
    }

    public void destroy() {
        Log.i(TAG, "facebook destroy");
        destroyed = true;
    }
}
