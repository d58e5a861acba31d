/*
 * Plays search results in the player screen under launch mode 0 and checks UP NEXT, RELATED, the
 * video loaded in the YouTube fragment and the watch history in the video cache. Each test
 * launches the app first. A play intent then comes either from a tapped search row or from
 * AppUtils.playVideo, and open() builds the player activity from that intent. Lists fill from
 * network requests, so every check after a load polls with AppLaunch.waitFor instead of reading
 * once. RELATED rows are compared with what the server returns for the same /related/ path.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.meldanex.playerss.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.ContentRepository;
import unnamed.NetworkUtils;
import unnamed.RelatedAdapter;
import unnamed.SearchFragmentTest;
import unnamed.VideoAdapter2;
import unnamed.VideoCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video played in the player screen (launch mode 0), with UP NEXT, RELATED and history. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public final LocalServerRule server = new LocalServerRule(0);
    private Activity main;

    @Before
    public void start() throws Exception {
        // Launches the app to its main screen before each test; the rule has already started the
        // server by then.
        main = AppLaunch.launch();
    }

    @Test
    public void tappedSearchResultPlaysWithUpNextRelatedAndHistory() throws Exception {
        View search = SearchFragmentTest.fragment(main).getView();
        SearchFragmentTest.type(search, "guitar", true);
        SearchFragmentTest.waitResults(search);
        Intent started = SearchFragmentTest.tap(search, R.id.listview_track, 1);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the whole result list and the tapped index, so the video played is
        // the list entry at that index.
        ArrayList<VideoObject> list = started.getParcelableArrayListExtra("videoLists");
        assertEquals(1, started.getIntExtra("videoPosition", -1));
        final VideoObject video = list.get(1);

        PlayerActivity player = open(started, list.size());
        RecyclerView upNext = upNext(player);
        VideoAdapter2 relatedAdapter = (VideoAdapter2) related(player).getAdapter();
        assertEquals(video.getVideoId(), youTube(player).getLoadedVideoId());
        // Only the UP NEXT row of the playing video shows the playing mark.
        assertEquals(View.VISIBLE, playingMark(upNext, 1));
        assertEquals(View.GONE, playingMark(upNext, 0));

        // Fetches the same related page the app asked for, so RELATED must match it id for id, in
        // order.
        JSONArray served = new JSONObject(NetworkUtils.request(
                ApiConfig.SERVER_URL + "/related/" + video.getVideoId(), null)).getJSONArray("items");
        for (int i = 0; i < served.length(); i++) {
            assertEquals(served.getJSONObject(i).getString("id"), relatedAdapter.getItems().get(i).getVideoId());
        }
        // History is newest first, so the played video is entry 0.
        assertEquals(video.getVideoId(), new VideoCache(main).getHistory().get(0).getVideoId());

        // Tapping UP NEXT row 0 plays that video in the same screen, moves the playing mark to it
        // and puts it at the head of the history.
        tap(player, upNext, 0, list.get(0).getVideoId());
        assertEquals(View.VISIBLE, playingMark(upNext, 0));
        assertEquals(list.get(0).getVideoId(), new VideoCache(main).getHistory().get(0).getVideoId());
    }

    @Test
    public void relatedTapPlaysInTheSameScreen() throws Exception {
        ArrayList<VideoObject> list = new ContentRepository(main).searchVideos("guitar");
        AppUtils.playVideo(main, list, 0);
        PlayerActivity player = open(shadowOf(main).getNextStartedActivity(), list.size());
        RecyclerView related = related(player);
        ArrayList<VideoObject> rows = ((VideoAdapter2) related.getAdapter()).getItems();
        VideoObject first = rows.get(0), tapped = rows.get(1);
        tap(player, related, 1, tapped.getVideoId());
        // Neither screen started another activity, so the related video played in this player.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(player).getNextStartedActivity());
        ArrayList<VideoObject> upNext = ((RelatedAdapter) upNext(player).getAdapter()).getVideos();
        // The tapped related video is added to UP NEXT right after the video that was playing, at
        // index 1.
        assertEquals(first.getVideoId(), upNext.get(0).getVideoId());
        assertEquals(tapped.getVideoId(), upNext.get(1).getVideoId());
        assertEquals(View.VISIBLE, playingMark(upNext(player), 1));
        ArrayList<VideoObject> history = new VideoCache(main).getHistory();
        // Two plays give two history entries, with the tapped video first.
        assertEquals(2, history.size());
        assertEquals(tapped.getVideoId(), history.get(0).getVideoId());
    }

    @Test
    public void positionOutsideTheListPlaysNothing() throws Exception {
        ArrayList<VideoObject> list = new ContentRepository(main).searchVideos("guitar");
        // A position equal to the list size is one past the last index.
        AppUtils.playVideo(main, list, list.size());
        PlayerActivity player = open(shadowOf(main).getNextStartedActivity(), list.size());
        // Nothing is loaded into the player and nothing is added to the history.
        assertNull(youTube(player).getLoadedVideoId());
        assertTrue(new VideoCache(main).getHistory().isEmpty());
    }

    @Test
    public void secondPlayUpdatesTheHistoryEntry() throws Exception {
        ArrayList<VideoObject> list = new ContentRepository(main).searchVideos("guitar");
        AppUtils.playVideo(main, list, 0);
        PlayerActivity player = open(shadowOf(main).getNextStartedActivity(), list.size());
        tap(player, upNext(player), 1, list.get(1).getVideoId());
        tap(player, upNext(player), 0, list.get(0).getVideoId());
        ArrayList<VideoObject> history = new VideoCache(main).getHistory();
        // Playing a video a second time moves its entry back to the head instead of adding a new
        // one, so two distinct videos still give two entries, newest first.
        assertEquals(2, history.size());
        assertEquals(list.get(0).getVideoId(), history.get(0).getVideoId());
        assertEquals(list.get(1).getVideoId(), history.get(1).getVideoId());
    }

    /** A re-created screen gets its player back restored, and a list's play still reaches that player. */
    @Test
    public void recreatedScreenPlaysOnTheRestoredPlayer() throws Exception {
        ArrayList<VideoObject> list = new ContentRepository(main).searchVideos("guitar");
        AppUtils.playVideo(main, list, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        // recreate() rebuilds the activity the way a configuration change does; the play below
        // goes to the new instance.
        final PlayerActivity player = screen.recreate().get();
        final String videoId = list.get(1).getVideoId();
        AppUtils.playVideo(player, list, 1);
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                return videoId.equals(youTube(player).getLoadedVideoId());
            }
        }));
    }

    /**
     * RELATED: a video set while a page loads still pages later; a scroll to the end while a new
     * video's list loads does not stop that list from showing.
     */
    @Test
    public void relatedListFollowsANewVideoSetWhileLoading() throws Exception {
        ArrayList<VideoObject> list = new ContentRepository(main).searchVideos("kitchen");
        AppUtils.playVideo(main, list, 0);
        PlayerActivity player = open(shadowOf(main).getNextStartedActivity(), list.size());
        final RecyclerView related = related(player);
        // Scrolls RELATED far past its end, which makes it load its next page, and then sets
        // another video while that load runs.
        related.scrollBy(0, 100000);
        player.relatedFragment.setVideo(list.get(1));
        final int firstPage = showsRelatedOf(related, list.get(1).getVideoId());
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                ArrayList<VideoObject> shown = ((VideoAdapter2) related.getAdapter()).getItems();
                // Done once the list holds more than the first page and its last row is not null,
                // since a null row does not count as loaded. Otherwise the list is scrolled up and
                // back to the end, so it sees its end again and can ask for the next page.
                if (shown.size() > firstPage && shown.get(shown.size() - 1) != null) return true;
                related.scrollBy(0, -1000);
                related.scrollBy(0, 100000);
                return false;
            }
        }));

        // Setting a new video and scrolling to the end at once must still leave that video's first
        // page showing.
        player.relatedFragment.setVideo(list.get(2));
        related.scrollBy(0, 100000);
        showsRelatedOf(related, list.get(2).getVideoId());
    }

    /** Waits until RELATED starts with the server's first page of related videos of this video; returns its size. */
    private static int showsRelatedOf(final RecyclerView related, String videoId) throws Exception {
        final JSONArray served = new JSONObject(NetworkUtils.request(
                ApiConfig.SERVER_URL + "/related/" + videoId, null)).getJSONArray("items");
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() throws Exception {
                ArrayList<VideoObject> shown = ((VideoAdapter2) related.getAdapter()).getItems();
                // Every served id must sit at the same index with no null row before it; rows
                // after the served page are allowed.
                for (int i = 0; i < served.length(); i++) {
                    if (shown.size() <= i || shown.get(i) == null
                            || !served.getJSONObject(i).getString("id").equals(shown.get(i).getVideoId())) return false;
                }
                return true;
            }
        }));
        // The served page size, which the caller uses as the threshold for a second page.
        return served.length();
    }

    /** Builds the player screen from the started intent and waits until UP NEXT shows the list. */
    private static PlayerActivity open(Intent started, final int count) throws Exception {
        final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                // Waits until UP NEXT holds exactly as many rows as the list passed in the intent.
                return upNext(player).getAdapter().getItemCount() == count;
            }
        }));
        return player;
    }

    /** Taps a row of UP NEXT or RELATED and waits until the player loads the video. */
    private static void tap(final PlayerActivity player, RecyclerView list, int position, final String videoId) throws Exception {
        // The row must be laid out, since findViewHolderForAdapterPosition returns null for a row
        // that is not.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                return videoId.equals(youTube(player).getLoadedVideoId());
            }
        }));
    }

    private static RecyclerView upNext(PlayerActivity player) {
        return (RecyclerView) player.playlistFragment.getView().findViewById(R.id.card_recycler_view);
    }

    /** RELATED, once it shows the related videos. */
    private static RecyclerView related(PlayerActivity player) throws Exception {
        final RecyclerView related = (RecyclerView) player.relatedFragment.getView().findViewById(R.id.card_recycler_view);
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                // Waits until RELATED holds more than one row.
                return related.getAdapter().getItemCount() > 1;
            }
        }));
        return related;
    }

    private static YouTubePlayerFragment youTube(PlayerActivity player) {
        return (YouTubePlayerFragment) player.getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
    }

    /**
     * Visibility of the row's playing label: the tests expect View.VISIBLE on the playing row and
     * View.GONE on the others.
     */
    private static int playingMark(RecyclerView upNext, int position) {
        return upNext.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.txt_up_next_playing).getVisibility();
    }
}
