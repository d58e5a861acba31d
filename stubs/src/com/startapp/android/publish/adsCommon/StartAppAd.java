/*
 * Stand-in for com.startapp.android.publish.adsCommon.StartAppAd of the StartApp SDK, which is not
 * part of this build: there is no ad network here. Every call is logged under the tag "AdStandIn".
 * A load always answers "no fill": a listener given to loadAd gets onFailedToReceiveAd on the main
 * thread, as the SDK would call it; isReady() is always false and nothing is ever shown.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    private static final String TAG = "AdStandIn";

    public StartAppAd(Context context) {
        Log.i(TAG, "startapp StartAppAd created");
    }

    public static void init(Context context, String publisherId, String appId) {
        // Only logs the ids, whereas the real SDK sets itself up with them.
        Log.i(TAG, "startapp init, publisher \"" + publisherId + "\", app \"" + appId + "\"");
    }

    public static void disableSplash() {
        Log.i(TAG, "startapp disableSplash");
    }

    /** Nothing is ever received, so no ad is ready. */
    public boolean isReady() {
        Log.i(TAG, "startapp isReady: false");
        return false;
    }

    /** Nothing is ever received, so nothing is shown. */
    public boolean showAd() {
        Log.i(TAG, "startapp showAd: no ad ready");
        return false;
    }

    public void loadAd() {
        // The real SDK starts an ad request here; this overload only logs and, with no listener,
        // reports nothing.
        Log.i(TAG, "startapp loadAd: no fill");
    }

    public void loadAd(final AdEventListener listener) {
        Log.i(TAG, "startapp loadAd with listener");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "startapp onFailedToReceiveAd: no fill");
                listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }
}
