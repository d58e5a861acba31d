/*
 * Stand-in for com.facebook.ads.AdError of the Facebook Audience Network SDK, which is not part of
 * this build (there is no ad network here). The stand-in only ever reports "no fill".
 */
package com.facebook.ads;

/**
 * Has no getErrorCode() and no public constructor, unlike the SDK's AdError.
 */
public class AdError {

    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
