/*
 * Checks the app's start through AppLaunch against the local server. It covers which main screen
 * the isEnablePlayer value opens, that the served config and its api key are stored, that a cached
 * download whose file is gone is reset, and that a failed fetch keeps the stored mode. It also
 * checks that a config missing a key stores nothing, and the update prompt driven by versionApp.
 * Most tests keep their LocalServer in the field, which stopServer stops after each test; one test
 * uses a JDK HttpServer that holds its answer on a latch, so the fetch stays pending across a
 * re-creation.
 */
package com.meldanex.playerss;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldanex.playerss.object.VideoObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import localserver.LocalServer;
import unnamed.ApiConfig;
import unnamed.AppPreferences;
import unnamed.VideoCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start with the remote configuration, and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Null when a test never starts a server or stops it itself; stopServer then skips it.
     */
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchStoresTheConfigClearsGoneDownloadsAndOpensTheChosenScreen() throws Exception {
        final VideoCache cache = new VideoCache(RuntimeEnvironment.getApplication());
        VideoObject gone = new VideoObject();
        gone.setVideoId("goneVideo01");
        // A path that does not exist on disk, with download state 1, so launch should treat the
        // file as gone.
        gone.setLocalPath("/nowhere/MusicForYT/goneVideo01.mp4");
        gone.setDownloadState(1);
        cache.addVideo(gone);
        // Mode 1 selects MainActivityFloating, asserted below.
        server = AppLaunch.startServer(1);

        Activity main = AppLaunch.launch();

        assertEquals(MainActivityFloating.class, main.getClass());
        // The key served in the config can be read back after launch, which shows the config was
        // stored.
        assertEquals("local-server-key", ApiConfig.getApiKey(main));
        // The cleanup happens asynchronously, so the empty path is awaited rather than checked
        // right after launch.
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                return cache.getVideo("goneVideo01").getLocalPath().isEmpty();
            }
        }));
        // The download state is reset to 0 along with the path.
        assertEquals(0, cache.getVideo("goneVideo01").getDownloadState());
    }

    @Test
    public void otherModesAndAFailedFetchStillReachAMainScreen() throws Exception {
        server = AppLaunch.startServer(0);
        assertEquals(MainActivity.class, AppLaunch.launch().getClass());
        // The running server now serves mode 2, which the next launch picks up.
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 2"));
        assertEquals(MainActivityFloatingWebview.class, AppLaunch.launch().getClass());
        server.stop();
        // Set to null, so stopServer does not stop the server a second time.
        server = null;
        // The stored mode 2 stays when the fetch fails.
        assertEquals(MainActivityFloatingWebview.class, AppLaunch.launch().getClass());
    }

    /** The start screen re-created (rotated) while the config is fetched opens the main screen once. */
    @Test
    public void aStartScreenRecreatedDuringTheFetchOpensOneMainScreen() throws Exception {
        // Every request blocks on this latch until the activity has been re-created, so the first
        // instance's fetch is still pending then.
        final CountDownLatch answer = new CountDownLatch(1);
        final byte[] config = AppLaunch.config("\"isEnablePlayer\": 0").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which getAddress reports below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler blocked on the latch does not keep the re-created screen's
        // request from being accepted.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                ex.sendResponseHeaders(200, config.length);
                ex.getResponseBody().write(config);
                ex.close();
            }
        });
        slow.start();
        ApiConfig.setServerUrl("http://127.0.0.1:" + slow.getAddress().getPort());
        // Both the first and the re-created GoMainActivity exist before any answer is sent.
        Robolectric.buildActivity(GoMainActivity.class).setup().recreate();
        answer.countDown();
        final List<String> opened = new ArrayList<String>();
        AppLaunch.Condition started = new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                // Drains every activity start recorded at the application level and keeps the
                // class names of those with a component.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null) opened.add(i.getComponent().getClassName());
                }
                return !opened.isEmpty();
            }
        };
        assertTrue(AppLaunch.waitFor(started));
        // About a further second of idling and sleeping gives a second start time to appear; the
        // extra holds() call collects it.
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        started.holds();
        // Exactly one MainActivity, the screen for mode 0, despite the two start screens.
        assertEquals(Arrays.asList(MainActivity.class.getName()), opened);
        // Stops the server with no grace period.
        slow.stop(0);
    }

    @Test
    public void aConfigMissingAKeyStoresNoneOfTheEarlierValues() throws Exception {
        server = AppLaunch.startServer(2);
        // The regex drops the developer key together with its integer value and trailing comma.
        server.setConfig(AppLaunch.config("\"isEnablePlayer\": 2").replaceAll("\"developer\"\\s*:\\s*\\d+,", ""));

        Activity main = AppLaunch.launch();

        // MainActivity opens even though mode 2 was served, since none of the config was stored.
        assertEquals(MainActivity.class, main.getClass());
        // The empty key shows that values read before the missing key were not kept either.
        assertEquals("", ApiConfig.getApiKey(main));
    }

    @Test
    public void aNewVersionCodePromptsOnceAndOkOpensTheStorePage() throws Exception {
        server = AppLaunch.startServer(0);
        // versionApp holds fields split by ';': version code 7, the package, the app name, the
        // description and a final field.
        server.setConfig(AppLaunch.config("\"versionApp\": \"7;com.example.other;Other App;A fresh app;none\""));
        final Activity main = AppLaunch.launch();
        final Intent[] prompt = new Intent[1];
        assertTrue(AppLaunch.waitFor(new AppLaunch.Condition() {
            @Override
            public boolean holds() {
                prompt[0] = shadowOf(main).getNextStartedActivity();
                return prompt[0] != null;
            }
        }));
        assertEquals(DialogActivity.class.getName(), prompt[0].getComponent().getClassName());
        // The stored code 7 is what keeps the second launch below from prompting again.
        assertEquals(7, new AppPreferences(main).getLastVersionCode());

        Activity dialog = Robolectric.buildActivity(DialogActivity.class, prompt[0]).setup().get();
        assertEquals("Other App", ((TextView) dialog.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("A fresh app", ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString());
        // Ok opens the store page of the package given in versionApp.
        dialog.findViewById(R.id.bt_ok).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());

        Activity again = AppLaunch.launch();
        // A real second lets any delayed prompt be posted before idling; a null next activity
        // means no second prompt.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
