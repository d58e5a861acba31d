/*
 * Part of the stand-in for the YouTube Android Player API (the real player is hosted by the
 * YouTube app, which this build does not have): the player YouTubePlayerFragment hands out. It
 * plays nothing; it records the video it is told to load and reports the state callbacks of a
 * video that loads and starts, in the real order (onLoading, onLoaded, onVideoStarted, then
 * onPlaying), on the main thread after the call returns, as the real player does.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

class StandInPlayer implements YouTubePlayer {

    private final YouTubePlayerFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnFullscreenListener fullscreenListener;
    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    private boolean fullscreen;
    private String loadedVideoId;

    StandInPlayer(YouTubePlayerFragment fragment) {
        this.fragment = fragment;
    }

    /** The stand-in has no full-screen handling of its own for the flags to change. */
    @Override
    public void setFullscreenControlFlags(int controlFlags) {
    }

    @Override
    public void loadVideo(final String videoId) {
        // Only the id is kept and named on the fragment's panel, where the real player streams the
        // video.
        loadedVideoId = videoId;
        fragment.showVideo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onLoading();
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
                // onBuffering never fires, and since nothing plays on, onPaused, onStopped and
                // onVideoEnded never come either.
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        });
    }

    /** Full screen set by the app; the app is told only of the user's presses of the button. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void setOnFullscreenListener(OnFullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.playbackListener = listener;
    }

    /** The panel has no controls to style. */
    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    /** The full-screen button of the player: switches and tells the app. */
    void pressFullscreenButton() {
        fullscreen = !fullscreen;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreen(fullscreen);
        }
    }

    String getLoadedVideoId() {
        return loadedVideoId;
    }
}
