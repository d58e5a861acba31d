/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API.
 * The real player is hosted by the YouTube app, which this build does not have. Only the members
 * the app calls are here, under the names the callers use (a(int), a(String), a(boolean), and the
 * listener methods a()..d()); the comment on each gives the member of the real API it stands for.
 * YouTubePlayerFragment hands out the implementation (StandInPlayer).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** setFullscreenControlFlags(int): how the player handles full screen (8 = custom layout). */
    void a(int controlFlags);

    /** loadVideo(String): loads the video and plays it. */
    void a(String videoId);

    /** setFullscreen(boolean). */
    void a(boolean fullscreen);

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
        /** onLoading(). */
        void a();

        void onLoaded(String videoId);

        /** onAdStarted(). */
        void b();

        /** onVideoStarted(). */
        void c();

        /** onVideoEnded(). */
        void d();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        /** onPlaying(). */
        void a();

        /** onPaused(). */
        void b();

        /** onStopped(). */
        void c();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    /** Why a video failed; the stand-in never fails a video. */
    enum ErrorReason {
    }

    enum PlayerStyle {
        DEFAULT
    }
}
