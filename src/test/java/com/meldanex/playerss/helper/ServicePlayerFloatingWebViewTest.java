/*
 * Robolectric tests for the floating web-view player service. They drive the service through its
 * JavaScript bridge callbacks and its control views, and check the javascript: URLs it injects
 * into the WebView. They also check the text and icons in its overlay window and its notification.
 * Each test first calls startService, which fills the window, web and service fields that every
 * other helper reads. idle then runs the main-looper tasks that the callbacks and broadcasts post.
 */
package com.meldanex.playerss.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.MainActivityFloatingWebview;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import localserver.LocalServer;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicePlayerFloatingWebViewTest {
    /**
     * Path relative to the module directory. The first test compares the loaded page with this
     * file and greps it for the functions and callbacks the service relies on.
     */
    private static final String PAGE = "src/main/res/raw/player.html";

    /**
     * Overlay root view, found by startService among the window manager's views. It is null until
     * startService runs.
     */
    private View window;
    private WebView web;
    private ServicePlayerFloatingWebView service;

    /** A tapped search row in launch mode 2 loads the page; its callbacks drive the UI; the controls inject the page's calls. */
    @Test
    public void tappedRowLoadsPageAndCallbacksDriveThePlayer() throws Exception {
        // The server is stopped in the finally block so that a failed assertion does not leave it
        // running for the next test.
        LocalServer server = AppLaunch.startServer(2);
        try {
            final Activity main = AppLaunch.launch();
            assertTrue(main instanceof MainActivityFloatingWebview);
            // An array holds the intents because the anonymous Condition below can only write to a
            // final holder. Index 0 is the service started at launch, and index 1 is the one
            // started later.
            final Intent[] started = new Intent[2];
            started[0] = shadowOf(main).getNextStartedService();
            assertEquals(ServiceFloating.class.getName(), started[0].getComponent().getClassName());
            // The player service starts after the launch returns, so the test polls for the next
            // started service instead of reading it once.
            assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
                @Override
                public boolean holds() {
                    started[1] = shadowOf(main).getNextStartedService();
                    return started[1] != null;
                }
            }));
            assertEquals(ServicePlayerFloatingWebView.class.getName(), started[1].getComponent().getClassName());
            // The test builds the service itself from the captured intent, so the test holds a
            // live instance with its overlay window.
            startService(started[1]);

            SearchFragment search = null;
            for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (f instanceof SearchFragment) search = (SearchFragment) f;
            }
            // Typing a query and firing IME_ACTION_SEARCH runs the search, whose results fill
            // listview_track from the local server.
            AutoCompleteTextView input = (AutoCompleteTextView) search.getView().findViewById(R.id.auto_text);
            input.requestFocus();
            input.setText("guitar");
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            final ListView tracks = (ListView) search.getView().findViewById(R.id.listview_track);
            // At least two rows are needed so that the ended-state step later has a second video
            // to advance to.
            assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
                @Override
                public boolean holds() {
                    return tracks.getAdapter().getCount() >= 2;
                }
            }));
            VideoObject first = (VideoObject) tracks.getAdapter().getItem(0);
            VideoObject second = (VideoObject) tracks.getAdapter().getItem(1);
            tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, 0);
            // The result is not asserted here; a timeout surfaces as the assertNotNull on the page
            // just below.
            AppLaunch.waitFor(new AppLaunch.Condition() {
                @Override
                public boolean holds() {
                    return shadowOf(web).getLastLoadDataWithBaseURL() != null;
                }
            });

            assertEquals(View.VISIBLE, window.getVisibility());
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            assertNotNull(page);
            assertEquals("https://www.youtube.com", page.baseUrl);
            // The page is loaded as raw data with the YouTube origin as its base URL, not fetched
            // by URL, so it must match the file byte for byte after UTF-8 decoding.
            assertEquals(new String(Files.readAllBytes(Paths.get(PAGE)), StandardCharsets.UTF_8), page.data);
            assertEquals(first.getTitle(), text(R.id.txt_title_bottom_portrait));

            ServicePlayerFloatingWebView.PlayerJsInterface js = bridge();
            // Readiness hides the black cover and only then sends loadVideo for the tapped row. A
            // video picked before readiness waits for this callback.
            js.onPlayerReady();
            idle();
            assertEquals(View.GONE, window.findViewById(R.id.view_black).getVisibility());
            assertEquals("javascript:loadVideo(\"" + first.getVideoId() + "\");", shadowOf(web).getLastLoadedUrl());

            // State 1 means playing: the button shows pause and the loading spinner hides. A click
            // then injects pauseVideo.
            js.onPlayerStateChanged(1);
            idle();
            assertEquals(R.drawable.icon_pause, bgRes(R.id.img_play_pause));
            assertEquals(View.GONE, window.findViewById(R.id.progressBarPlayer).getVisibility());
            click(R.id.img_play_pause);
            assertEquals("javascript:pauseVideo();", shadowOf(web).getLastLoadedUrl());

            // The arguments are seconds. With 30 and 200, the labels read 00:30 and 03:20, and the
            // seek bar works in milliseconds: its max is 200 × 1000 = 200000 and its progress is
            // 30000.
            js.onCurrentTimeChanged(30, 200);
            idle();
            assertEquals("00:30", text(R.id.tv_current_time_play));
            assertEquals("03:20", text(R.id.tv_total_time_play));
            assertEquals("00:30/03:20", text(R.id.txt_time_player));
            SeekBar bar = (SeekBar) window.findViewById(R.id.seekbar_player);
            assertEquals(200000, bar.getMax());
            assertEquals(30000, bar.getProgress());

            // Releasing the bar at 90000 ms sends seekTo(90), which is 90000 / 1000 in whole
            // seconds. The spinner shows until the page reports a new state.
            bar.setProgress(90000);
            service.onStopTrackingTouch(bar);
            assertEquals("javascript:seekTo(90)", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, window.findViewById(R.id.progressBarPlayer).getVisibility());

            // State 2 means paused: the icon flips back to play, and a click injects playVideo.
            js.onPlayerStateChanged(2);
            idle();
            assertEquals(R.drawable.icon_play, bgRes(R.id.img_play_pause));
            click(R.id.img_play_pause);
            assertEquals("javascript:playVideo();", shadowOf(web).getLastLoadedUrl());

            click(R.id.img_quality);
            // The quality request sends the screen width in pixels as a string plus true, and the
            // button switches to the HD icon.
            int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
            assertEquals("javascript:setQuality(\"" + width + "\", true);", shadowOf(web).getLastLoadedUrl());
            assertEquals(R.drawable.icon_hd, bgRes(R.id.img_quality));

            // State 0 means ended. With the default repeat mode and a video after the current one,
            // the service loads the second row, shows its title and resets the elapsed time to
            // 00:00.
            js.onPlayerStateChanged(0);
            idle();
            assertEquals("javascript:loadVideo(\"" + second.getVideoId() + "\");", shadowOf(web).getLastLoadedUrl());
            assertEquals(second.getTitle(), text(R.id.txt_title_bottom_portrait));
            assertEquals("00:00", text(R.id.tv_current_time_play));

            // the page defines every call the service injects and answers through the bridge
            String html = new String(Files.readAllBytes(Paths.get(PAGE)), StandardCharsets.UTF_8);
            // The regexes need each function declared at the start of a line, with exactly one
            // space before the opening brace, so reformatting the page can fail this check.
            for (String fn : new String[] {"loadVideo\\(\\s*\\w+\\s*\\)", "playVideo\\(\\s*\\)", "pauseVideo\\(\\s*\\)",
                    "stopVideo\\(\\s*\\)", "seekTo\\(\\s*\\w+\\s*\\)", "setQuality\\(\\s*\\w+\\s*,\\s*\\w+\\s*\\)"}) {
                assertTrue(fn, Pattern.compile("(?m)^function " + fn + " \\{").matcher(html).find());
            }
            // The callbacks are matched as plain substrings through the interface name that
            // bridge() looks up.
            for (String cb : new String[] {"onPlayerReady()", "onPlayerStateChanged(event.data)", "onCurrentTimeChanged("}) {
                assertTrue(cb, html.contains("PlayerJavaInterface." + cb));
            }
        } finally {
            server.stop();
        }
    }

    /** Time updates act only for the video last sent to the page; state 0 plays the next one per the repeat mode. */
    @Test
    public void timeOnlyForLoadedVideoAndEndedPlaysNext() throws Exception {
        // No server or activity is started here: the list arrives through the item-clicked
        // broadcast, starting at position 2, the last of three videos.
        startService(new Intent(RuntimeEnvironment.getApplication(), ServicePlayerFloatingWebView.class));
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        for (String id : new String[] {"vidAAAAAAAA", "vidBBBBBBBB", "vidCCCCCCCC"}) {
            VideoObject v = new VideoObject();
            v.setVideoId(id);
            v.setTitle("title " + id);
            list.add(v);
        }
        Intent tap = new Intent("action.movie.playerss.ACTION_ITEM_CLICKED");
        tap.putParcelableArrayListExtra("videoLists", list);
        tap.putExtra("videoPosition", 2);
        RuntimeEnvironment.getApplication().sendBroadcast(tap);
        idle();
        ServicePlayerFloatingWebView.PlayerJsInterface js = bridge();

        // before the page is ready nothing was loaded: a time report is not for the current video
        js.onCurrentTimeChanged(30, 200);
        idle();
        assertEquals("00:00", text(R.id.tv_current_time_play));
        // This is the first load, and it goes to position 2. A report of 0 seconds shows 00:00, so
        // only the 30-second report proves that updates are now accepted.
        js.onPlayerReady();
        idle();
        assertEquals("javascript:loadVideo(\"vidCCCCCCCC\");", shadowOf(web).getLastLoadedUrl());
        js.onCurrentTimeChanged(0, 200);
        idle();
        assertEquals("00:00", text(R.id.tv_current_time_play));
        js.onCurrentTimeChanged(30, 200);
        idle();
        assertEquals("00:30", text(R.id.tv_current_time_play));

        // last video, repeat off: nothing more is loaded
        click(R.id.img_play_pause);
        js.onPlayerStateChanged(0);
        idle();
        assertEquals("javascript:playVideo();", shadowOf(web).getLastLoadedUrl());
        assertEquals(R.drawable.icon_play, bgRes(R.id.img_play_pause));
        // repeat one (first tap) replays the same video, after stopping it
        click(R.id.img_repeat);
        assertEquals(R.drawable.icon_repeat_one_white, bgRes(R.id.img_repeat));
        // The icon still shows play, so this click injects playVideo again. The replay is seen as
        // a fresh loadVideo of the same id.
        click(R.id.img_play_pause);
        js.onPlayerStateChanged(0);
        idle();
        assertEquals("javascript:loadVideo(\"vidCCCCCCCC\");", shadowOf(web).getLastLoadedUrl());
        // repeat list (second tap) wraps from the last video to the first
        click(R.id.img_repeat);
        js.onPlayerStateChanged(0);
        idle();
        assertEquals("javascript:loadVideo(\"vidAAAAAAAA\");", shadowOf(web).getLastLoadedUrl());
        assertEquals("title vidAAAAAAAA", text(R.id.txt_title_bottom_portrait));
    }

    /** Playing again after a screen-off pause drops "Paused"; a page error shows its toast, then plays the next video. */
    @Test
    public void playAfterScreenOffAndPageErrorPlaysNext() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startService(new Intent(app, ServicePlayerFloatingWebView.class));
        // Player setting 2 must be set before AppUtils.playVideo for the list to reach this
        // running service, which the final loadVideo check depends on.
        new AppPreferences(app).setEnablePlayer(2);
        AppUtils.playVideo(app, new ArrayList<VideoObject>(Arrays.asList(video("vidAAAAAAAA"), video("vidBBBBBBBB"))), 0);
        idle();
        ServicePlayerFloatingWebView.PlayerJsInterface js = bridge();
        js.onPlayerReady();
        js.onPlayerStateChanged(1);
        idle();
        // Screen-off pauses through the page, and the notification subtext turns to Paused. A
        // later state-1 report clears that subtext to null.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals("javascript:pauseVideo();", shadowOf(web).getLastLoadedUrl());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Paused", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_SUB_TEXT));
        js.onPlayerStateChanged(1);
        idle();
        assertNull(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_SUB_TEXT));

        // A page error shows a toast at once, but the next video only loads after a delay. That is
        // why the clock is advanced by two seconds instead of just idling.
        js.onPlayerError("150");
        idle();
        assertEquals("Video error. Player will auto play next video!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("javascript:loadVideo(\"vidBBBBBBBB\");", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The title is derived from the id so that assertions can predict the title of each video.
     */
    private static VideoObject video(String id) {
        VideoObject v = new VideoObject();
        v.setVideoId(id);
        v.setTitle("title " + id);
        return v;
    }

    /**
     * The service gets start id 1. The overlay is picked as the window-manager view containing
     * R.id.webView; if no such view exists, window stays null and the next line throws.
     */
    private void startService(Intent intent) {
        service = Robolectric.buildService(ServicePlayerFloatingWebView.class, intent).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.webView) != null) window = v;
        }
        web = (WebView) window.findViewById(R.id.webView);
    }

    /**
     * The service registers its bridge on the WebView under PlayerJavaInterface, the name the page
     * calls. Invoking it directly stands in for the page's JavaScript.
     */
    private ServicePlayerFloatingWebView.PlayerJsInterface bridge() {
        return (ServicePlayerFloatingWebView.PlayerJsInterface) shadowOf(web).getJavascriptInterface("PlayerJavaInterface");
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the background drawable was created from, so icons can be compared
     * with R.drawable constants.
     */
    private int bgRes(int id) {
        Drawable d = window.findViewById(id).getBackground();
        return shadowOf(d).getCreatedFromResId();
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        idle();
    }

    /**
     * Runs only tasks already due on the main looper, without advancing the clock, so delayed
     * posts need idleFor instead.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
