/*
 * Stand-in for com.startapp.android.publish.adsCommon.Ad of the StartApp SDK, which is not part of
 * this build (there is no ad network here). The ad the AdEventListener callbacks are about; the
 * app calls no member of it.
 */
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
}
