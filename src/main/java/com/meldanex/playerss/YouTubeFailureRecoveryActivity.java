/*
 * Base for screens that host a YouTube player and need to handle failed player initialization. A
 * recoverable error shows the library's error dialog with request code 1; any other error shows a
 * long toast with the formatted reason. When a result for request code 1 returns, the activity
 * retries initialization through the subclass's provider, using the key from ApiConfig.
 */
package com.meldanex.playerss;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import unnamed.ApiConfig;

public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity
        implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_youtube_fragment_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so the retry runs whether or not the recovery succeeded.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            getPlayerProvider().initialize(ApiConfig.getApiKey(getApplicationContext()), this);
        }
    }

    /**
     * Subclasses supply the provider that the retry initializes again.
     */
    protected abstract YouTubePlayer.Provider getPlayerProvider();
}
