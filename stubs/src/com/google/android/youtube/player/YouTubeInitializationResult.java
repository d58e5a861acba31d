/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube Android
 * Player API (the real player is hosted by the YouTube app, which this build does not have). The
 * stand-in player always initialises, so no result reaches the app; these are the two kinds the
 * app's failure handling tells apart: one the user can recover from and one they cannot.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Only two of the real enum's many values are here.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING(true),
    DEVELOPER_KEY_INVALID(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    /** The dialog that would lead the user to install the YouTube app; here it only says so. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // The requestCode is ignored: nothing is started, so no result comes back for it.
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube app is needed to play videos (" + name() + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
