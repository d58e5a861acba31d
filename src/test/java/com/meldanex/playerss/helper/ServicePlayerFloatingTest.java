/*
 * Tests the floating player of launch mode 1. setUp starts the local server in that mode and
 * clears the DownloadManager singleton. It also installs media shadow hooks that record every data
 * source handed to a MediaPlayer and keep the last player created. Services are built by hand,
 * ServiceFloating before ServicePlayerFloating, and their overlay windows are found through the
 * shadow window manager, the player's window by its viewTouch child. Most checks wait through
 * AppLaunch.waitFor, either for a recorded source or for a broadcast. Two tests point the app at
 * their own small HTTP server on a free port, so they control the /links/ answers.
 */
package com.meldanex.playerss.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldanex.playerss.AppLaunch;
import com.meldanex.playerss.R;
import com.meldanex.playerss.object.VideoObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ContentRepository;
import unnamed.DownloadManager;
import unnamed.NetworkUtils;
import unnamed.SearchFragment;
import unnamed.VideoCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating player of launch mode 1: ServicePlayerFloating and ServiceFloating's close zone. */
@RunWith(RobolectricTestRunner.class)
public class ServicePlayerFloatingTest {
    private LocalServer server;
    private Application app;
    /**
     * Filled by the media info hook and read by waiting conditions: each data source handed to a
     * MediaPlayer is appended, in order.
     */
    private final List<DataSource> sources = Collections.synchronizedList(new ArrayList<DataSource>());
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws Exception {
        server = AppLaunch.startServer(1);
        app = RuntimeEnvironment.getApplication();
        // Stores launch mode 1 in the preferences as well as in the server's config.
        new AppPreferences(app).setEnablePlayer(1);
        // Reflection clears the static instance, so each test starts with a new DownloadManager.
        Field instance = DownloadManager.class.getDeclaredField("instance"); // one per app (= test)
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                // Every source reports a 60000 ms duration and no preparation delay, so playback
                // can be prepared without real media.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mediaPlayer = player;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's overlay (it has viewTouch) or the close zone. */
    private View window(boolean player) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Returns the first window whose having a viewTouch child matches the flag, or null
            // when none does, for example before a service has added its window.
            if ((v.findViewById(R.id.viewTouch) != null) == player) {
                return v;
            }
        }
        return null;
    }

    private View view(int id) {
        return window(true).findViewById(id);
    }

    private ServicePlayerFloating startPlayer() {
        // The close-zone service is created first; the player service is then created and started
        // with start id 1.
        Robolectric.buildService(ServiceFloating.class).create();
        return Robolectric.buildService(ServicePlayerFloating.class).create().startCommand(0, 1).get();
    }

    private void play(ArrayList<VideoObject> list, int position) {
        AppUtils.playVideo(app, list, position);
        idle();
    }

    private String title() {
        return ((TextView) view(R.id.txt_title_bottom_portrait)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void touch(int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Touches viewTouch at x 10 and the given y, then idles so the touch handlers and anything
        // they post run before the caller checks.
        view(R.id.viewTouch).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
        idle();
    }

    private boolean sent(final String action) throws Exception {
        return AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                // Scans every broadcast sent so far, not only new ones, so a send from earlier in
                // the test also counts.
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(i.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private boolean handedOn(final String source) throws Exception {
        return AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                // Compares through DataSource.toDataSource, so a URL string or a file path matches
                // the recorded source.
                return sources.contains(DataSource.toDataSource(source));
            }
        });
    }

    private String link(String videoId, String quality) throws Exception {
        // Asks the local server for the video's link object and returns the field named by
        // quality, such as sd or hd.
        return new JSONObject(NetworkUtils.request(server.getUrl() + "/links/" + videoId, null)).getString(quality);
    }

    /** A client binding to the running players gets them as they are, with no second window. */
    @Test
    public void bindingToTheRunningPlayersAddsNoWindow() {
        Robolectric.buildService(ServicePlayerFloating.class).create().bind();
        Robolectric.buildService(ServicePlayerFloatingWebView.class).create().bind();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // One window per player service: binding to them added none.
        assertEquals(2, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
    }

    @Test
    public void tappedSearchResultPlaysInTheFloatingPlayer() throws Exception {
        // streaming only: a cache download (isDownload 1) that ends first would play the file, not the HD link
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 1", "\"isDownload\": 0"));
        final Activity main = AppLaunch.launch();
        // A mode 1 launch starts the close-zone service first; once that service is built from its
        // intent, it starts the player service.
        Intent zone = shadowOf(main).getNextStartedService();
        assertEquals(ServiceFloating.class.getName(), zone.getComponent().getClassName());
        Robolectric.buildService(ServiceFloating.class, zone).create().startCommand(0, 1);
        final Intent[] next = new Intent[1];
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                return (next[0] = shadowOf(main).getNextStartedService()) != null;
            }
        }));
        assertEquals(ServicePlayerFloating.class.getName(), next[0].getComponent().getClassName());
        ServicePlayerFloating player = Robolectric.buildService(ServicePlayerFloating.class, next[0])
                .create().startCommand(0, 1).get();

        View search = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Keeps the view of the last SearchFragment in the list.
            search = f instanceof SearchFragment ? f.getView() : search;
        }
        AutoCompleteTextView input = (AutoCompleteTextView) search.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText("guitar");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView tracks = (ListView) search.findViewById(R.id.listview_track);
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            public boolean holds() {
                // Waits for at least three rows, so that row 2 exists.
                return tracks.getAdapter().getCount() > 2;
            }
        }));
        VideoObject tapped = (VideoObject) tracks.getAdapter().getItem(2);
        tracks.performItemClick(tracks.getAdapter().getView(2, null, tracks), 2, 2);

        // The SD link is handed to the player first.
        assertTrue(handedOn(link(tapped.getVideoId(), "sd")));
        assertEquals(View.VISIBLE, window(true).getVisibility());
        assertEquals(tapped.getTitle(), title());
        // The foreground notification's title follows the playing video.
        assertEquals(tapped.getTitle(), shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));

        click(R.id.img_quality); // SD -> HD
        assertTrue(handedOn(link(tapped.getVideoId(), "hd")));
        touch(MotionEvent.ACTION_DOWN, 10); // a tap on the mini player expands it
        touch(MotionEvent.ACTION_UP, 10);
        assertEquals(View.VISIBLE, view(R.id.layout_bottom_player).getVisibility());
        // Expanding the mini player is recorded as full screen in the preferences.
        assertTrue(new AppPreferences(app).isFullScreen());
    }

    @Test
    public void configsIsDownloadOneDownloadsIntoMusicForYTAndPlaysTheFile() throws Exception {
        File file = launchAndPlay(1);
        assertTrue(handedOn(file.getAbsolutePath()));
        assertEquals(8192, file.length());
        // The cache key is the file name without .mp4, which is the video id.
        assertTrue(new VideoCache(app).isCached(file.getName().replace(".mp4", "")));
        assertTrue(sent("action.movie.playerss.update.seekbar"));
    }

    @Test
    public void configsIsDownloadZeroStreamsOnly() throws Exception {
        File file = launchAndPlay(0);
        Thread.sleep(500); // longer than the download above takes
        idle();
        // With isDownload 0, no download file appears.
        assertFalse(file.exists());
    }

    /**
     * From the app's start with the config's isDownload: plays the first "chess" result until its
     * stream link is handed on, and returns the file that a download of it writes.
     */
    private File launchAndPlay(int isDownload) throws Exception {
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 1", "\"isDownload\": " + isDownload));
        AppLaunch.launch();
        startPlayer();
        ArrayList<VideoObject> list = new ContentRepository(app).searchVideos("chess");
        String id = list.get(0).getVideoId();
        play(list, 0);
        assertTrue(handedOn(link(id, "sd")));
        // Uses the external files directory when the platform has one and internal files
        // otherwise; the download goes into its MusicForYT folder, named by the video id.
        File base = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        return new File(base, "MusicForYT/" + id + ".mp4");
    }

    @Test
    public void nextAtTheEndFollowsRepeatAndShuffle() throws Exception {
        startPlayer();
        ArrayList<VideoObject> list = new ContentRepository(app).searchVideos("guitar");
        // Plays the last row, so that next reaches the end of the list.
        int last = list.size() - 1;
        String lastTitle = list.get(last).getTitle();
        play(list, last);
        assertTrue(handedOn(link(list.get(last).getVideoId(), "sd")));
        // Cleared so that the next handedOn sees only sources from later plays.
        sources.clear();
        click(R.id.img_next); // repeat off: the list ends here
        assertEquals(lastTitle, title());
        click(R.id.img_repeat); // off -> one: the same video again, looping
        click(R.id.img_next);
        assertTrue(handedOn(link(list.get(last).getVideoId(), "sd")));
        assertTrue(mediaPlayer.isLooping());
        click(R.id.img_repeat); // one -> all: wraps both ways
        assertFalse(mediaPlayer.isLooping()); // the playing video stops looping
        click(R.id.img_next);
        assertEquals(list.get(0).getTitle(), title());
        click(R.id.img_back);
        assertEquals(lastTitle, title());
        click(R.id.img_repeat); // all -> off; shuffle picks any row, even at the end
        click(R.id.img_shuffle);
        assertTrue(view(R.id.img_shuffle).isSelected());
        // Shuffle may pick the playing row again, so next is tapped up to 20 times until the title
        // changes.
        for (int i = 0; i < 20 && title().equals(lastTitle); i++) {
            click(R.id.img_next);
        }
        assertTrue(!title().equals(lastTitle));
    }

    @Test
    public void unsignedLinksAreRetriedAndMissingLinksTakeTheErrorPath() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer links = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every links request with hd and sd links but no signature, counting the
        // requests.
        links.createContext("/links/", new HttpHandler() { // links without "signature"
            public void handle(HttpExchange ex) throws IOException {
                requests.incrementAndGet();
                byte[] body = "{\"hd\":\"http://127.0.0.1:9/hd\",\"sd\":\"http://127.0.0.1:9/sd\"}".getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        links.start();
        ApiConfig.setServerUrl("http://127.0.0.1:" + links.getAddress().getPort());
        startPlayer();
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        // Three videos played in turn: "unsigned" gets the unsigned links above, "none" has no
        // links on the local server, and the empty id is played last and gets the broken-link
        // toast.
        for (String id : new String[] {"unsigned", "none", ""}) {
            list.add(new VideoObject());
            list.get(list.size() - 1).setVideoId(id);
        }
        play(list, 0);
        assertTrue(sent("action.movie.playerss.send.feedback"));
        assertEquals(5, requests.get()); // the first fetch and 4 retries, then it gives up
        ApiConfig.setServerUrl(server.getUrl()); // which has no links for "none"
        click(R.id.img_next);
        assertTrue(sent("action.movie.playerss.string.repond.null"));
        click(R.id.img_next);
        assertEquals("Link url is broken. Please, watch another video.", ShadowToast.getTextOfLatestToast());
        // No link from any of the three videos reached a MediaPlayer.
        assertTrue(sources.isEmpty());
        links.stop(0);
    }

    /** A video picked while another's links are still fetched is the only one handed to the player. */
    @Test
    public void aFetchOvertakenByAnotherPickIsDropped() throws Exception {
        final CountDownLatch slow = new CountDownLatch(1), answered = new CountDownLatch(1);
        HttpServer links = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the second request be answered while the first request's handler
        // waits on the latch.
        links.setExecutor(Executors.newCachedThreadPool());
        links.createContext("/links/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String id = ex.getRequestURI().getPath().substring("/links/".length());
                try {
                    // Holds back the first video's answer until the second video is already
                    // playing.
                    if (id.equals("first")) slow.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] body = ("{\"hd\":\"http://127.0.0.1:9/" + id + "?signature=1\"}").getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                if (id.equals("first")) answered.countDown();
            }
        });
        links.start();
        ApiConfig.setServerUrl("http://127.0.0.1:" + links.getAddress().getPort());
        startPlayer();
        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
        for (String id : new String[] {"first", "second"}) {
            list.add(new VideoObject());
            list.get(list.size() - 1).setVideoId(id);
        }
        play(list, 0);
        play(list, 1);
        // The second pick plays while the first fetch is still held.
        assertTrue(handedOn("http://127.0.0.1:9/second?signature=1"));
        slow.countDown();
        // Waits until the first answer has been written, then gives its handling time to go on
        // before the sources are counted.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        Thread.sleep(300); // the first video's fetch goes on from its answer
        idle();
        // Only the second video's link was handed on; the late answer for the first video was
        // dropped.
        assertEquals(1, sources.size());
        links.stop(0);
    }

    @Test
    public void closeZoneAndNotificationCloseDismissThePlayer() throws Exception {
        ServicePlayerFloating player = startPlayer();
        AppPreferences prefs = new AppPreferences(app);
        // With the app marked running, dragging to the close zone hides the player and ends its
        // foreground state. In the second part the app is not running, and the notification's
        // close action stops the service itself.
        prefs.setAppRunning(true);
        ArrayList<VideoObject> list = new ContentRepository(app).searchVideos("guitar");
        play(list, 0);
        View zone = window(false);
        // A press shows the close zone, and a move down to y 3000 over it selects it.
        touch(MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, zone.getVisibility());
        touch(MotionEvent.ACTION_MOVE, 3000);
        assertTrue(zone.isSelected());
        Thread.sleep(250); // a drag, not a tap
        touch(MotionEvent.ACTION_UP, 3000);
        assertEquals(View.GONE, zone.getVisibility());
        assertEquals(View.GONE, window(true).getVisibility());
        assertTrue(shadowOf(player).isForegroundStopped()); // the notification is gone

        prefs.setAppRunning(false);
        play(list, 1);
        assertEquals(View.VISIBLE, window(true).getVisibility());
        // Sends the notification's first action, which is the close action this test exercises.
        shadowOf(player).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertTrue(shadowOf(player).isStoppedBySelf()); // the app is not running: the service stops
    }
}
