/*
 * Stand-in for com.startapp.android.publish.adsCommon.adListeners.AdEventListener of the StartApp
 * SDK, which is not part of this build (there is no ad network here). The callbacks of a load.
 */
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
