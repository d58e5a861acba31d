/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API.
 * The real player is hosted by the YouTube app, which this build does not have. Only the members
 * the app calls are here, under the real API's names. YouTubePlayerFragment hands out the
 * implementation (StandInPlayer).
 */
package com.google.android.youtube.player;

/**
 * Declares no FULLSCREEN_FLAG_ constants, so callers pass numbers such as 8, the real
 * FULLSCREEN_FLAG_CUSTOM_LAYOUT; play, pause and release are absent too.
 */
public interface YouTubePlayer {

    /** How the player handles full screen (8 = custom layout). */
    void setFullscreenControlFlags(int controlFlags);

    /** Loads the video and plays it. */
    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStyle(PlayerStyle style);

    /** What a player can be asked for: YouTubePlayerFragment is one. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    /** The player's state callbacks, called in this order for a video. */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    /** Why a video failed; the stand-in never fails a video. */
    enum ErrorReason {
    }

    enum PlayerStyle {
        /**
         * The real enum also has MINIMAL and CHROMELESS.
         */
        DEFAULT
    }
}
