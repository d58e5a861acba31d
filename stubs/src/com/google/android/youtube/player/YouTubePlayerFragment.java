/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerFragment of the YouTube Android
 * Player API: the real one shows a player hosted by the YouTube app, which this build does not
 * have. This framework fragment shows a black panel naming the video it was told to load, and
 * initialize() hands back a StandInPlayer that records that video and reports the player's state
 * callbacks in order, reported as restored when the fragment comes back from saved state (a
 * re-created screen); a tap on the panel is the player's full-screen button. Tests read the
 * loaded video with getLoadedVideoId().
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private StandInPlayer player;
    private TextView screenView;
    private boolean restored;

    public YouTubePlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this flag survives re-creation: the new player starts with no loaded video, while a
        // real player reported as restored resumes the earlier one.
        restored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        float density = inflater.getContext().getResources().getDisplayMetrics().density;
        frame.setMinimumHeight((int) (200 * density));
        screenView = new TextView(inflater.getContext());
        screenView.setTextColor(Color.WHITE);
        screenView.setGravity(Gravity.CENTER);
        frame.addView(screenView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a tap on the panel is the player's full-screen button
                if (player != null) {
                    player.pressFullscreenButton();
                }
            }
        });
        showVideo();
        return frame;
    }

    /**
     * Hands a player to the listener once this fragment's view is on screen (the real player also
     * answers later, never inside this call). A missing key throws, as the real API does.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        if (player == null) {
            player = new StandInPlayer(this);
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                // Success is the only outcome here; the real fragment calls
                // onInitializationFailure when the YouTube app is missing or the key is invalid.
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, restored);
            }
        };
        if (getView() != null) {
            getView().post(deliver);
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    /** The id of the last video the player was told to load, or null before any. */
    public String getLoadedVideoId() {
        return player == null ? null : player.getLoadedVideoId();
    }

    /** Names the loaded video on the black panel. */
    void showVideo() {
        if (screenView != null) {
            String videoId = getLoadedVideoId();
            screenView.setText(videoId == null ? "YouTube player" : "Playing " + videoId);
        }
    }
}
