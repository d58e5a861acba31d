/*
 * Stand-in for com.facebook.ads.Ad of the Facebook Audience Network SDK, which is not part of this
 * build (there is no ad network here). The ad the listener callbacks are about; the app calls no
 * member of it.
 */
package com.facebook.ads;

/**
 * Lacks the SDK interface's members, such as destroy().
 */
public interface Ad {
}
